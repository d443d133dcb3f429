// Stand-in for the app store's billing: not the store's code. Nothing is ever bought through it:
// the inventory owns nothing and every purchase answers unpaid.
package com.ixrilor.ust.billing;

public class Billing {

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    public Inventory queryInventory() {
        return new Inventory();
    }

    public void purchase(String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, false);
    }
}
