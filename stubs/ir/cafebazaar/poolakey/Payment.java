// Stand-in for Cafe Bazaar's billing SDK, Poolakey, and its billing service: connecting succeeds,
// a purchase answers unpaid (the flow begins, then it is cancelled).
package ir.cafebazaar.poolakey;

import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;

import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class Payment {

    private static final List<PurchaseInfo> owned = new CopyOnWriteArrayList<>();
    // Whether the user pays: only tests set it
    private static boolean paid;

    /**
     * Both arguments are ignored, so an Enable check verifies no signature here, unlike Poolakey,
     * which checks purchases against the RSA key.
     */
    public Payment(Context context, PaymentConfiguration configuration) { }

    public Connection connect(Function1<ConnectionCallback, Unit> build) {
        ConnectionCallback callback = new ConnectionCallback();
        build.invoke(callback);
        Connection connection = new Connection(callback.disconnected);
        // Success is reported at once, before connect returns; Poolakey reports it only after
        // binding to the Bazaar service.
        callback.succeed.invoke();
        return connection;
    }

    public void purchaseProduct(ActivityResultRegistry registry, PurchaseRequest request,
                                Function1<PurchaseCallback, Unit> build) {
        PurchaseCallback callback = new PurchaseCallback();
        build.invoke(callback);
        // The registry is ignored and no Bazaar purchase screen opens.
        callback.began.invoke();
        if (!paid) {
            callback.canceled.invoke();
            return;
        }
        PurchaseInfo info = new PurchaseInfo(request.getProductId(), UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), request.getPayload(), System.currentTimeMillis());
        owned.add(info);
        callback.succeed.invoke(info);
    }

    public void consumeProduct(String purchaseToken, Function1<ConsumeCallback, Unit> build) {
        ConsumeCallback callback = new ConsumeCallback();
        build.invoke(callback);
        if (owned.removeIf(info -> info.getPurchaseToken().equals(purchaseToken))) {
            callback.succeed.invoke();
        } else {
            callback.failed.invoke(new IllegalStateException("Not owned: " + purchaseToken));
        }
    }

    public void getPurchasedProducts(Function1<PurchaseQueryCallback, Unit> build) {
        PurchaseQueryCallback callback = new PurchaseQueryCallback();
        build.invoke(callback);
        callback.succeed.invoke(owned);
    }

    // The builders that the caller's lambdas fill; no connect, flow or query fails here

    public static final class ConnectionCallback {
        private Function0<Unit> succeed;
        private Function0<Unit> disconnected;
        public void connectionSucceed(Function0<Unit> f) { succeed = f; }
        public void connectionFailed(Function1<Throwable, Unit> f) { }
        public void disconnected(Function0<Unit> f) { disconnected = f; }
    }

    public static final class PurchaseCallback {
        private Function0<Unit> began;
        private Function0<Unit> canceled;
        private Function1<PurchaseInfo, Unit> succeed;
        public void purchaseFlowBegan(Function0<Unit> f) { began = f; }
        public void failedToBeginFlow(Function1<Throwable, Unit> f) { }
        public void purchaseSucceed(Function1<PurchaseInfo, Unit> f) { succeed = f; }
        public void purchaseCanceled(Function0<Unit> f) { canceled = f; }
        public void purchaseFailed(Function1<Throwable, Unit> f) { }
    }

    public static final class ConsumeCallback {
        private Function0<Unit> succeed;
        private Function1<Throwable, Unit> failed;
        public void consumeSucceed(Function0<Unit> f) { succeed = f; }
        public void consumeFailed(Function1<Throwable, Unit> f) { failed = f; }
    }

    public static final class PurchaseQueryCallback {
        private Function1<List<PurchaseInfo>, Unit> succeed;
        public void querySucceed(Function1<List<PurchaseInfo>, Unit> f) { succeed = f; }
        public void queryFailed(Function1<Throwable, Unit> f) { }
    }
}
