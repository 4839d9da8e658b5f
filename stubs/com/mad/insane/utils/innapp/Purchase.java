/*
 * Stand-in for a billing purchase: its item type and sku. See IabHelper.java.
 */
package com.mad.insane.utils.innapp;

public class Purchase {

    private final String itemType;
    private final String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
