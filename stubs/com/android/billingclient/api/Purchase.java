// Stand-in for the Play Billing Library's Purchase: a purchase held in the in-memory store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {
    private static int orders = 0;

    private final List<String> products;
    final String productType;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA.0000-" + ++orders;
    boolean acknowledged = false;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    /**
     * Takes an id and type; the library's constructor takes the purchase JSON and its signature.
     */
    public Purchase(String productId, String productType) {
        this.products = Collections.singletonList(productId);
        this.productType = productType;
    }

    public List<String> getProducts() {
        return products;
    }

    // The store records completed purchases only
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
