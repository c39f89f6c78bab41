package org.cocos2dx.cpp;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The app's start, with Robolectric as the device: lists the store's products, as the Play Console would,
// starts AppActivity and asks the IAPManager what the game's C++ asks it. Run: mvn -B -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String[] ITEMS = {"remove_ads", "coins"};

    static void listProducts() {
        BillingClient.storeProducts.add(new ProductDetails("org.cocos2dx.cpp.remove_ads", BillingClient.ProductType.INAPP,
                "Remove Ads", "Remove Ads", "Removes the ads for good", 1990000, "USD"));
        BillingClient.storeProducts.add(new ProductDetails("org.cocos2dx.cpp.coins", BillingClient.ProductType.INAPP,
                "Coins", "100 Coins", "A bag of 100 coins", 990000, "USD"));
    }

    @Test
    public void start() {
        listProducts();
        for (ProductDetails details : BillingClient.storeProducts) {
            System.out.println("Listed: " + details.getProductId() + " " + details.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }
        ShadowLog.stream = System.out;
        Robolectric.setupActivity(AppActivity.class);
        System.out.println("Is_Initialized: " + IAPManager.Is_Initialized());
        for (String item : ITEMS) {
            System.out.println("Get_Product_Price(" + item + "): " + IAPManager.Get_Product_Price(item));
        }
        System.out.println("RemovedAds: " + IAPManager.RemovedAds());
    }
}
