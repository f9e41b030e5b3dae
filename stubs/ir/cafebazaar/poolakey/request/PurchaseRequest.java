// Stand-in for Poolakey's purchase request (see poolakey.Payment).
package ir.cafebazaar.poolakey.request;

public class PurchaseRequest {

    private final String productId, payload;

    /**
     * dynamicPriceToken is dropped; Poolakey's request keeps it.
     */
    public PurchaseRequest(String productId, String payload, String dynamicPriceToken) {
        this.productId = productId;
        this.payload = payload;
    }

    public String getProductId() { return productId; }
    public String getPayload() { return payload; }
}
