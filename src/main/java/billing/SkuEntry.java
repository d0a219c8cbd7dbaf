/*
 * SkuDetailsCallable copies each sku into the ITEM_ID_LIST of its query.
 */
package billing;

/**
 * One SKU id of a details query.
 */
public final class SkuEntry {
    public final String sku;

    public SkuEntry(String sku) {
        this.sku = sku;
    }
}
