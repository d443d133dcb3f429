// Stand-in for the app store's billing: not the store's code. This inventory owns nothing.
package com.ixrilor.ust.billing;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
