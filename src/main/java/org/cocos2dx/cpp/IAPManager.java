/*
 * Wraps the Play Billing client for a Cocos2d-x game. The constructor reads product keys and ids
 * from the iap_config.json asset, builds the client with a purchase listener, and connects. Once
 * setup succeeds, product details are queried and stored, and an owned remove-ads purchase is
 * restored. Static entry points route the game's calls through the instance kept in iapManager to
 * purchaseProduct, getProductPrice and restoreRemoveAds, which look items up by config key.
 * Outcomes are written as boolean keys through Cocos2dxHelper; remove-ads is acknowledged and
 * kept, while any other bought item is consumed.
 */
package org.cocos2dx.cpp;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
    private static final String TAG = "IAPManager";
    /**
     * Holds the most recently constructed instance; every static method goes through it and
     * returns a default or logs when it is still null.
     */
    private static IAPManager iapManager;

    private static AppActivity mGameActivity;
    /**
     * Maps a config key such as "remove_ads" to its store product id; being static, a later
     * construction writes into the same map, overwriting equal keys.
     */
    private static final HashMap<String, String> configProducts = new HashMap<>();

    /**
     * isReady becomes true only after a successful setup and false after a disconnect, while
     * isConnecting stops overlapping startConnection calls.
     */
    private boolean isReady = false;
    private boolean isConnecting = false;
    private boolean removedAds = false;

    /**
     * Stays null until the first product details query answers, so lookups made before then return
     * null.
     */
    private List<ProductDetails> products = null;
    private final BillingClient billingClient;
    /**
     * Remains null if the config has no "remove_ads" entry; String.equals(null) is false, so no
     * product then counts as remove-ads.
     */
    private String removeAdsID;

    public IAPManager(AppActivity gameActivity) {
        Log.d(TAG, "Initializing");
        iapManager = this;
        mGameActivity = gameActivity;
        // Loads Iap Config From Assets
        try {
            // The whole asset is read into one buffer sized by available() and parsed, expecting
            // the shape {"android":{"items":{"<key>":{"id":"<product id>"}}}}.
            InputStream is = mGameActivity.getAssets().open("iap_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String configJSON = new String(buffer);
            JSONObject json = new JSONObject(configJSON);
            JSONObject items = json.getJSONObject("android").getJSONObject("items");

            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String id = items.getJSONObject(key).getString("id");
                Log.d(TAG, id);
                if (key.equals("remove_ads")) {
                    removeAdsID = id;
                }
                configProducts.put(key, id);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // Receives the result of each billing flow; every outcome sets iap_success and clears
        // AdManager.CanShowAppOpen, but only an OK result with a list hands purchases to
        // handlePurchase.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                Log.d(TAG, "Purchase Completed, Handling Purchases");
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
                Cocos2dxHelper.setBoolForKey("iap_success", true);
				AdManager.CanShowAppOpen = false;
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "Purchase Failed" + billingResult.getDebugMessage());
                Cocos2dxHelper.setBoolForKey("iap_success", false);
			    AdManager.CanShowAppOpen = false;
            } else {
                Log.d(TAG, "Purchase Failed" + billingResult.getDebugMessage());
                Cocos2dxHelper.setBoolForKey("iap_success", false);
			    AdManager.CanShowAppOpen = false;
            }
        };

        // Pending purchases are enabled for one-time products, and the listener above receives
        // every purchase update from this client.
        billingClient = BillingClient.newBuilder(mGameActivity).setListener(purchasesUpdatedListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        startConnection();
    }

    /**
     * Starts at most one connection attempt at a time. A successful setup marks the client ready,
     * queries product details and silently restores remove-ads; a disconnect resets both flags so
     * that Is_Initialized can try again.
     */
    void startConnection() {
        if (isConnecting) {
            return;
        }
        isConnecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isReady = true;
                    loadProducts();
                    restoreRemoveAds(false);
                    isConnecting = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isReady = false;
                isConnecting = false;
            }
        });
    }

    /**
     * Handles only purchases in the PURCHASED state, so pending ones are left alone here. Each
     * product id in the purchase is matched against the loaded details to detect remove-ads and to
     * log the item and its price. The result then chooses between acknowledging the purchase and
     * consuming it.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (products == null || products.isEmpty()) {
                Log.w(TAG, "handlePurchase: products list is null/empty, cannot match purchase details.");
            }

            // Set when any product in this purchase equals removeAdsID; it picks the acknowledge
            // branch instead of consuming.
            boolean isRemovePurchase = false;
            for (String productId : purchase.getProducts()) {
                for (ProductDetails details : products) {
                    if (details == null) continue;

                    if (details.getProductId().equals(productId)) {
                        if (details.getProductId().equals(removeAdsID)) {
                            removedAds = true;
                            Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", true);
                            isRemovePurchase = true;
                        }
						Log.d(TAG, "Purchase Success: " + details.getProductId());
                        Log.d(TAG, "========= Item =========");
                        Log.d(TAG, "Name: " + details.getName());
                        Log.d(TAG, "ID: " + details.getProductId());
                        Log.d(TAG, "Title: " + details.getTitle());
                        Log.d(TAG, "Desc: " + details.getDescription());
                        // The price comes from the one-time offer; a formatted price shown as 0.99
                        // has a micros value of 990000, which is the amount times 1,000,000.
                        Log.d(TAG, "Price: " + Objects.requireNonNull(details.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                        Log.d(TAG, "Price Value: " + details.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        Log.d(TAG, "Currency: " + details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        Log.d(TAG, "orderID: " + purchase.getOrderId());
                    }
                }
            }

            // A remove-ads purchase is acknowledged once so it stays owned; one that is already
            // acknowledged needs no further call.
            if (isRemovePurchase) {
               if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "Acknowledged RemoveAds");
                        }
                    };
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    return;
                }
            } else {
                // Consuming removes ownership, so the same product can be bought again through
                // purchaseProduct.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> Log.d(TAG, "Consumed Product");
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }
    }

    /**
     * Builds one INAPP query entry per configured id, then stores the list returned by the async
     * query in products, replacing any earlier list.
     */
    public void loadProducts() {
        List<QueryProductDetailsParams.Product> productParams = new ArrayList<>();

        for (String productKey : configProducts.keySet()) {
            QueryProductDetailsParams.Product productParam =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(Objects.requireNonNull(configProducts.get(productKey)))
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            productParams.add(productParam);
        }

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(productParams);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    // getProductDetails and handlePurchase read this list afterwards, so prices
                    // and purchases resolve only after this callback has run.
                    products = productDetailsResult.getProductDetailsList();

                });
    }

    /**
     * Takes a config key, not a product id. The key is resolved to loaded details, and the
     * purchase UI opens only if no PURCHASED purchase already contains that product; the outcome
     * then arrives in the purchase listener.
     */
    void purchaseProduct(String id) {
        ProductDetails productDetails = getProductDetails(id);

        if (productDetails != null) {
            // A fresh query of owned INAPP purchases checks ownership first; a non-OK result ends
            // here without a flow or any flag written.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    boolean isAlreadyOwned = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().contains(productDetails.getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            isAlreadyOwned = true;
							Log.d(TAG, "Already owned product: " + productDetails.getProductId());
							// An owned remove-ads item is treated as a success: the flags are set,
							// the purchase is acknowledged if needed, and no billing flow opens.
							// An owned item of another kind opens nothing and sets no flag.
							if (productDetails.getProductId().equals(removeAdsID)) {
								removedAds = true;
								Cocos2dxHelper.setBoolForKey("iap_success", true);
								Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", true);
								if (!purchase.isAcknowledged()) {
									AcknowledgePurchaseParams acknowledgePurchaseParams =
											AcknowledgePurchaseParams.newBuilder()
													.setPurchaseToken(purchase.getPurchaseToken())
													.build();
									AcknowledgePurchaseResponseListener listener = billingResult1 -> Log.d(TAG, "Acknowledged RemoveAds.");
									billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
								}
								return;
							}
                        }
                    }

                    if (!isAlreadyOwned) {
                        BillingFlowParams.ProductDetailsParams productDetailsParams;
                        // A subscription uses its first offer's token when offers exist; INAPP
                        // products, which are all that loadProducts queries, take the plain branch
                        // below.
                        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                            if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                                ProductDetails.SubscriptionOfferDetails selectedOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                                String offerToken = selectedOfferDetails.getOfferToken();
                                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build();
                            } else {
                                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build();
                            }
                        } else {
                            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build();
                        }

                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        // Needs the activity to show the purchase screen; the result is delivered
                        // later to purchasesUpdatedListener, not returned here.
                        billingClient.launchBillingFlow(mGameActivity, billingFlowParams);
                    }
                }
            });
        } else {
            Log.d(TAG, "Purchase Failed : productDetails is null");
            // Details are missing when products have not loaded yet or the key is unknown, so
            // failure is recorded at once.
            Cocos2dxHelper.setBoolForKey("iap_success", false);
        }
    }

    /**
     * Queries owned INAPP purchases and, for a PURCHASED one containing removeAdsID, sets
     * removedAds and RemoveAds_Purchased. With toast true it also records iap_restore_success as
     * true, shows a toast and returns, or records false when nothing matched. With toast false no
     * restore key is written.
     */
    void restoreRemoveAds(boolean toast) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (!purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                for (String productID : purchase.getProducts()) {
                                    if (productID.equals(removeAdsID)) {
									 	Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", true);
										removedAds = true;

										Log.d(TAG, "Restore Success: " + removeAdsID);

										if (toast) {
											Cocos2dxHelper.setBoolForKey("iap_restore_success", true);
											// Posted with runOnUiThread so the toast is created
											// and shown on the UI thread.
											mGameActivity.runOnUiThread(() -> {
												Toast toastMessage = Toast.makeText(mGameActivity, "Restored Remove Ads", Toast.LENGTH_SHORT);
												toastMessage.show();
											});
											return;
										}
                                    }
                                }
                            }
                        }
                    }
					if(toast) {
						Cocos2dxHelper.setBoolForKey("iap_restore_success", false);
					}
                });
    }

    /**
     * Resolves a config key in two steps: from key to id through configProducts, then a linear
     * scan of products for that id, for example "remove_ads" to removeAdsID to its details.
     * Returns null before details load, when either collection is empty, when the key is unknown,
     * or when no loaded details carry the id.
     */
    ProductDetails getProductDetails(String itemName) {
        if (products == null) {
            Log.d(TAG, "Product Is Empty");
            return null;
        }
        if (configProducts.isEmpty() || products.isEmpty()) {
            Log.d(TAG, "Product List Is Empty");
            return null;
        }
        String id = configProducts.get(itemName);
        if (id == null) {
            Log.d(TAG, "No productId found with name: " + itemName);
            return null;
        }
        for (ProductDetails product : products) {
            if (product != null && product.getProductId().equals(id)) {
                return product;
            }
        }
        Log.d(TAG, "Failed to fetch product details for id: " + id);
        return null;
    }

    /**
     * Returns the one-time offer's formatted price, or an empty string when no details resolve for
     * the key.
     */
    String getProductPrice(String itemName) {
        ProductDetails details = getProductDetails(itemName);
        if (details != null) {
            return Objects.requireNonNull(details.getOneTimePurchaseOfferDetails()).getFormattedPrice();
        }
        return "";
    }

    /**
     * When the client is not ready, this also starts a new connection attempt, so polling it
     * drives reconnection. It returns the current flag without waiting for that attempt.
     */
    public static boolean Is_Initialized() {
        if (iapManager == null) {
            Log.w(TAG, "Is_Initialized called before IAPManager constructed");
            return false;
        }

        if (!iapManager.isReady) {
            iapManager.startConnection();
        }

        return iapManager.isReady;
    }

    /**
     * Does nothing but log when no instance exists, so iap_success is left unchanged in that case.
     */
    public static void Purchase_Product(String itemName) {
        if (iapManager == null) {
            Log.w(TAG, "Purchase_Product called but iapManager is null");
            return;
        }
        iapManager.purchaseProduct(itemName);
    }

    /**
     * Returns an empty string when no instance exists, the same as for a key that does not
     * resolve.
     */
    public static String Get_Product_Price(String itemName) {
        if (iapManager == null) {
            Log.w(TAG, "Get_Product_Price called but iapManager is null");
            return "";
        }

        return iapManager.getProductPrice(itemName);
    }

    /**
     * Stays false until a purchase, ownership check or restore has found remove-ads owned. The
     * flag lives only in memory, while RemoveAds_Purchased is also written through Cocos2dxHelper.
     */
    public static boolean RemovedAds() {
        return iapManager != null && iapManager.removedAds;
    }

    /**
     * Passes true so the outcome is reported through iap_restore_success and, on success, a toast.
     */
    public static void RestoreRemoveAds() {
        if (iapManager == null) {
            Log.w(TAG, "RestoreRemoveAds called but iapManager is null");
            return;
        }
        iapManager.restoreRemoveAds(true);
    }
}
