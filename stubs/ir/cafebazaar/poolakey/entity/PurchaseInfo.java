// Stand-in for Poolakey's purchase info (see poolakey.Payment).
package ir.cafebazaar.poolakey.entity;

/**
 * Keeps five fields; Poolakey's also carries packageName, purchaseState, originalJson and
 * dataSignature.
 */
public class PurchaseInfo {

    private final String productId, purchaseToken, orderId, payload;
    private final long purchaseTime;

    public PurchaseInfo(String productId, String purchaseToken, String orderId, String payload, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.payload = payload;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() { return productId; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getOrderId() { return orderId; }
    public String getPayload() { return payload; }
    public long getPurchaseTime() { return purchaseTime; }
}
