// Stand-in for the Amazon In-App Purchasing SDK: the receipt of a purchase.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns a String here; the real SDK's toJSON returns a JSONObject.
     */
    public String toJSON() {
        return "{\"receiptId\":\"" + receiptId + "\",\"sku\":\"" + sku + "\",\"canceled\":" + canceled + "}";
    }
}
