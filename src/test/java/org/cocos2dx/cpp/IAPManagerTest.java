/*
 * Drives the IAPManager's static calls against the in-memory store of the BillingClient stub. It
 * checks each outcome through the Boolean flags written via Cocos2dxHelper, the
 * AdManager.CanShowAppOpen field and Robolectric's latest toast. Before each test, clearStore
 * resets that shared static state and lists the two products again; start then creates
 * AppActivity, which builds the IAPManager. hold places a completed purchase in the store as if
 * the user already owned it, and userPays decides whether the stubbed purchase screen pays or
 * cancels. The stub answers every billing call before returning, so each assertion can directly
 * follow the call it checks.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Each job as the game's C++ calls it through JNI, once AppActivity has created the IAPManager
@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
    private static final String REMOVE_ADS = "org.cocos2dx.cpp.remove_ads";
    private static final String COINS = "org.cocos2dx.cpp.coins";

    /**
     * The store, flags and ad field are static and outlive a single test, so a purchase or flag
     * left by an earlier test would otherwise change the result of the next.
     */
    @Before
    public void clearStore() {
        BillingClient.storeProducts.clear();
        BillingClient.storePurchases.clear();
        BillingClient.userPays = false;
        Cocos2dxHelper.userDefault.clear();
        AdManager.CanShowAppOpen = true;
        // Adds remove_ads first and coins second, which is the order the remove(0) in the
        // unlisted-item test relies on.
        StartApp.listProducts();
    }

    private static void start() {
        Robolectric.setupActivity(AppActivity.class);
    }

    /**
     * The purchase starts out unacknowledged, so a later isAcknowledged() of true shows the
     * manager acknowledged it.
     */
    private static Purchase hold(String productId) {
        Purchase purchase = new Purchase(productId, BillingClient.ProductType.INAPP);
        BillingClient.storePurchases.add(purchase);
        return purchase;
    }

    /**
     * Gives null for a key that was never written, which lets the assertions tell "never set"
     * apart from "set to false".
     */
    private static Boolean flag(String key) {
        return Cocos2dxHelper.userDefault.get(key);
    }

    @Test
    public void startConnectsAndRestoresRemoveAdsSilently() {
        hold(REMOVE_ADS);
        start();
        assertTrue(IAPManager.Is_Initialized());
        assertEquals(true, flag("RemoveAds_Purchased"));
        // Restoring at start writes the RemoveAds flag but neither the restore-success flag nor a
        // toast, unlike RestoreRemoveAds.
        assertNull(flag("iap_restore_success"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getProductPriceGivesEachItemsFormattedPrice() {
        start();
        // The stub formats 1990000 micros as 1990000 / 1,000,000 = 1.99 in USD, giving "$1.99";
        // 990000 micros gives "$0.99".
        assertEquals("$1.99", IAPManager.Get_Product_Price("remove_ads"));
        assertEquals("$0.99", IAPManager.Get_Product_Price("coins"));
    }

    @Test
    public void getProductPriceIsEmptyForAnItemNotConfiguredOrNotListed() {
        // Index 0 is remove_ads, so remove_ads stays a known item that the store no longer lists,
        // while gems is not known at all.
        BillingClient.storeProducts.remove(0);
        start();
        assertEquals("", IAPManager.Get_Product_Price("gems"));
        assertEquals("", IAPManager.Get_Product_Price("remove_ads"));
    }

    @Test
    public void purchaseIsCancelledWhileUnpaid() {
        start();
        IAPManager.Purchase_Product("remove_ads");
        // With userPays false the stub reports USER_CANCELED with a null purchase list, so the
        // success flag is false and no purchase reaches the store.
        assertEquals(false, flag("iap_success"));
        // A cancelled purchase screen still counts as a purchase result, so the app-open ad flag
        // is cleared.
        assertFalse(AdManager.CanShowAppOpen);
        assertFalse(IAPManager.RemovedAds());
        assertTrue(BillingClient.storePurchases.isEmpty());
    }

    @Test
    public void paidRemoveAdsIsAcknowledgedAndRemovesAds() {
        start();
        BillingClient.userPays = true;
        IAPManager.Purchase_Product("remove_ads");
        assertEquals(true, flag("iap_success"));
        assertEquals(true, flag("RemoveAds_Purchased"));
        assertTrue(IAPManager.RemovedAds());
        // Exactly one purchase shows that the purchase screen ran once and the manager did not
        // consume the item.
        assertEquals(1, BillingClient.storePurchases.size());
        assertTrue(BillingClient.storePurchases.get(0).isAcknowledged());
    }

    @Test
    public void paidConsumableIsConsumedAndCanBeBoughtAgain() {
        start();
        BillingClient.userPays = true;
        IAPManager.Purchase_Product("coins");
        assertEquals(true, flag("iap_success"));
        // Consuming removes the purchase from the stub's store, which is what lets the same item
        // be bought a second time.
        assertTrue(BillingClient.storePurchases.isEmpty());
        // Clears the flags so that the next assertion sees only what the second purchase wrote.
        Cocos2dxHelper.userDefault.clear();
        IAPManager.Purchase_Product("coins");
        assertEquals(true, flag("iap_success"));
        assertNull(flag("RemoveAds_Purchased"));
        assertFalse(IAPManager.RemovedAds());
    }

    @Test
    public void heldRemoveAdsSetsFlagsWithoutPurchaseScreen() {
        start();
        Purchase held = hold(REMOVE_ADS);
        // If the purchase screen ran here, the paying stub would add a second purchase, so the
        // size of 1 checked below shows that it was skipped.
        BillingClient.userPays = true;
        IAPManager.Purchase_Product("remove_ads");
        assertEquals(true, flag("iap_success"));
        assertEquals(true, flag("RemoveAds_Purchased"));
        assertTrue(IAPManager.RemovedAds());
        // No purchase screen produced a result, so the app-open ad flag keeps its value of true.
        assertTrue(AdManager.CanShowAppOpen);
        assertEquals(1, BillingClient.storePurchases.size());
        assertTrue(held.isAcknowledged());
    }

    @Test
    public void purchaseOfAnItemNotConfiguredFails() {
        start();
        IAPManager.Purchase_Product("gems");
        assertEquals(false, flag("iap_success"));
        // Failing on an unknown item happens before any purchase result, so the app-open ad flag
        // stays true.
        assertTrue(AdManager.CanShowAppOpen);
    }

    @Test
    public void restoreRemoveAdsRestoresWhatTheStoreHolds() {
        start();
        // The purchase is held only after start, so the restore must query the store again rather
        // than reuse what start found.
        hold(REMOVE_ADS);
        IAPManager.RestoreRemoveAds();
        assertEquals(true, flag("RemoveAds_Purchased"));
        assertEquals(true, flag("iap_restore_success"));
        assertEquals("Restored Remove Ads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreRemoveAdsFailsWhenTheStoreHoldsNoneOrOnlyTheConsumable() {
        start();
        IAPManager.RestoreRemoveAds();
        assertEquals(false, flag("iap_restore_success"));
        // Clears the first failure so the second false can only come from the call that finds only
        // coins.
        Cocos2dxHelper.userDefault.clear();
        hold(COINS);
        IAPManager.RestoreRemoveAds();
        assertEquals(false, flag("iap_restore_success"));
        assertNull(flag("RemoveAds_Purchased"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedAdsIsFalseUntilRemoveAdsIsHeldAtAFreshStart() {
        start();
        hold(REMOVE_ADS);
        // RemovedAds does not ask the store, so a purchase added after start shows only once start
        // runs again.
        assertFalse(IAPManager.RemovedAds());
        start();
        assertTrue(IAPManager.RemovedAds());
    }
}
