/*
 * Bridges web calls to the Poolakey billing SDK, and connect must succeed first: purchase, consume
 * and getPurchases each reject with NOT_CONNECTED unless the shared connection reports Connected.
 * connect builds a new Payment and Connection, and those fields plus rsaKey are the state every
 * later method reads. Each call stays open until one SDK callback resolves or rejects it. Purchase
 * results are turned into plain objects by toJs. The connection is dropped when the plugin is
 * destroyed.
 */
package space.obrolor.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.cafebazaar.poolakey.Connection;
import ir.cafebazaar.poolakey.ConnectionState;
import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import kotlin.Unit;

/**
 * Capacitor wiring for the Cafe Bazaar Poolakey SDK. Each method keeps its
 * PluginCall open until the async Bazaar callback fires, then resolves/rejects.
 */
@CapacitorPlugin(name = "BazaarBilling")
public class BazaarBillingPlugin extends Plugin {

    /**
     * Replaced on every rebuilding connect, so later methods always use whatever the most recent
     * connect created.
     */
    private Payment payment;
    private Connection connection;
    /**
     * Key behind the current connection, compared on the next connect to decide whether the
     * connection can be reused.
     */
    private String rsaKey;

    /**
     * True only when a connection exists and its state is Connected; a connection still connecting
     * or already dropped counts as not connected.
     */
    private boolean connected() {
        return connection != null && connection.getState() instanceof ConnectionState.Connected;
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // An absent key defaults to empty, which selects SecurityCheck.Disable below instead of
        // Enable.
        String key = call.getString("rsaPublicKey", "");
        // A live connection with the same key resolves at once; a different key, even with a live
        // connection, falls through and rebuilds everything.
        if (connected() && key.equals(rsaKey)) {
            call.resolve(new JSObject().put("connected", true));
            return;
        }
        try {
            // The old connection is disconnected before the payment and connection fields are
            // overwritten.
            if (connection != null) {
                connection.disconnect();
            }
            rsaKey = key;
            SecurityCheck security = key.isEmpty()
                    ? SecurityCheck.Disable.INSTANCE
                    : new SecurityCheck.Enable(key);
            payment = new Payment(getContext(), new PaymentConfiguration(security));
            // Only the first connection event settles the call
            final boolean[] settled = {false};
            connection = payment.connect(callback -> {
                callback.connectionSucceed(() -> {
                    if (!settled[0]) {
                        settled[0] = true;
                        call.resolve(new JSObject().put("connected", true));
                    }
                    return Unit.INSTANCE;
                });
                callback.connectionFailed(thrown -> {
                    if (!settled[0]) {
                        settled[0] = true;
                        // String.valueOf yields "null" for a missing message instead of throwing.
                        call.reject(String.valueOf(thrown.getMessage()), "NOT_CONNECTED");
                    }
                    return Unit.INSTANCE;
                });
                callback.disconnected(() -> {
                    if (!settled[0]) {
                        settled[0] = true;
                        call.reject("Disconnected from Cafe Bazaar", "NOT_CONNECTED");
                    }
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()), "NOT_CONNECTED");
        }
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        if (productId == null || productId.isEmpty()) {
            call.reject("productId is required", "INVALID");
            return;
        }
        if (!connected()) {
            call.reject("Not connected to Cafe Bazaar", "NOT_CONNECTED");
            return;
        }
        String payload = call.getString("payload", "");
        // The flow is started on the UI thread and hands the activity's result registry to the SDK
        // to receive the outcome.
        getActivity().runOnUiThread(() -> {
            try {
                PurchaseRequest request = new PurchaseRequest(productId, payload, null);
                payment.purchaseProduct(getActivity().getActivityResultRegistry(), request, callback -> {
                    // The flow starting is not an outcome, so the call stays open until success,
                    // cancel or failure arrives.
                    callback.purchaseFlowBegan(() -> Unit.INSTANCE);
                    callback.failedToBeginFlow(thrown -> {
                        call.reject(String.valueOf(thrown.getMessage()), "FAILED");
                        return Unit.INSTANCE;
                    });
                    callback.purchaseSucceed(info -> {
                        call.resolve(toJs(info));
                        return Unit.INSTANCE;
                    });
                    callback.purchaseCanceled(() -> {
                        call.reject("Purchase cancelled", "CANCELLED");
                        return Unit.INSTANCE;
                    });
                    callback.purchaseFailed(thrown -> {
                        call.reject(String.valueOf(thrown.getMessage()), "FAILED");
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                });
            } catch (Exception e) {
                // Errors thrown while starting the flow are reported as FAILED, the same code
                // failedToBeginFlow uses.
                call.reject(String.valueOf(e.getMessage()), "FAILED");
            }
        });
    }

    @PluginMethod
    public void consume(PluginCall call) {
        String token = call.getString("purchaseToken");
        if (token == null || token.isEmpty()) {
            call.reject("purchaseToken is required", "INVALID");
            return;
        }
        if (!connected()) {
            call.reject("Not connected to Cafe Bazaar", "NOT_CONNECTED");
            return;
        }
        // The token is the purchaseToken that toJs exposes from a purchase or purchase query.
        payment.consumeProduct(token, callback -> {
            callback.consumeSucceed(() -> {
                call.resolve(new JSObject().put("consumed", true));
                return Unit.INSTANCE;
            });
            callback.consumeFailed(thrown -> {
                call.reject(String.valueOf(thrown.getMessage()), "FAILED");
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void getPurchases(PluginCall call) {
        if (!connected()) {
            call.reject("Not connected to Cafe Bazaar", "NOT_CONNECTED");
            return;
        }
        payment.getPurchasedProducts(callback -> {
            callback.querySucceed(purchases -> {
                JSArray list = new JSArray();
                // Each purchase goes through toJs; an empty result resolves with an empty array,
                // not a rejection.
                for (PurchaseInfo p : purchases) {
                    list.put(toJs(p));
                }
                call.resolve(new JSObject().put("purchases", list));
                return Unit.INSTANCE;
            });
            callback.queryFailed(thrown -> {
                call.reject(String.valueOf(thrown.getMessage()), "FAILED");
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Copies the five fields the web side receives, including purchaseToken, which consume later
     * needs.
     */
    private static JSObject toJs(PurchaseInfo info) {
        JSObject o = new JSObject();
        o.put("productId", info.getProductId());
        o.put("purchaseToken", info.getPurchaseToken());
        o.put("orderId", info.getOrderId());
        o.put("payload", info.getPayload());
        o.put("purchaseTime", info.getPurchaseTime());
        return o;
    }

    @Override
    protected void handleOnDestroy() {
        // Connection is null if connect never ran, so the check avoids disconnecting nothing
        // before parent cleanup.
        if (connection != null) {
            connection.disconnect();
        }
        super.handleOnDestroy();
    }
}
