/*
 * Launches MainActivity under Robolectric with a WebView package set, then drives the
 * BazaarBilling plugin through the bridge's JavaScript entry point, as page script would. call
 * posts a JSON message to the androidBridge interface, waits for the bridge to handle it, idles
 * the main looper, and parses the answer from the last JavaScript the WebView evaluated. data and
 * error pull the resolved data or the error code out of that answer. Billing runs on the Payment
 * stub, whose purchases sit in a static list; the paid test turns on its private static flag by
 * reflection and resets it afterwards.
 */
package space.obrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import ir.cafebazaar.poolakey.Payment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Bridge bridge;
    /**
     * JUnit builds a new instance for each test, so callback ids restart at 1 in every test.
     */
    private int calls;

    @Before
    public void launch() {
        // Set before buildActivity, so the package is in place when setup creates the bridge.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    // Calls as the page's JavaScript does; returns the bridge's answer to the page
    private JSObject call(String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
                + id + "\",\"pluginId\":\"BazaarBilling\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // A countdown posted to the bridge's executor and awaited here runs only after the plugin
        // call queued ahead of it.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await();
        // The answer is evaluated as JavaScript from the main thread, so idling the looper makes
        // it the last evaluated script.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The script passes the JSON answer as its one argument, so the text between the first '('
        // and the last ')' is that JSON.
        JSObject answer = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // This fails if the last script answers some other call.
        assertEquals(id, answer.getString("callbackId"));
        return answer;
    }

    private JSObject data(String method, String options) throws Exception {
        return call(method, options).getJSObject("data");
    }

    private String error(String method, String options) throws Exception {
        return call(method, options).getJSObject("error").getString("code");
    }

    @Test
    public void launchRunsTheBridgeWithBillingRegistered() {
        assertTrue(bridge.getPlugin("BazaarBilling").getInstance() instanceof BazaarBillingPlugin);
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void connectAnswersConnectedAndReconnectsOnANewKey() throws Exception {
        // Two connects with the same key and one with no key all answer connected, because the
        // stub's connect always succeeds.
        assertTrue(data("connect", "{\"rsaPublicKey\":\"KEY\"}").getBool("connected"));
        assertTrue(data("connect", "{\"rsaPublicKey\":\"KEY\"}").getBool("connected"));
        assertTrue(data("connect", "{}").getBool("connected"));
    }

    @Test
    public void purchaseNeedsAProductAndIsCancelledUnpaid() throws Exception {
        data("connect", "{}");
        assertEquals("INVALID", error("purchase", "{}"));
        // The stub cancels every unpaid flow, so even a valid productId ends CANCELLED.
        assertEquals("CANCELLED", error("purchase", "{\"productId\":\"coins\"}"));
    }

    @Test
    public void consumeNeedsAnOwnedToken() throws Exception {
        data("connect", "{}");
        assertEquals("INVALID", error("consume", "{}"));
        assertEquals("FAILED", error("consume", "{\"purchaseToken\":\"unknown\"}"));
    }

    @Test
    public void getPurchasesNeedsAConnection() throws Exception {
        // No connect has run yet in this test.
        assertEquals("NOT_CONNECTED", error("getPurchases", "{}"));
        data("connect", "{}");
        // Zero holds only while the stub's static list is empty, so the paid test must consume
        // what it buys.
        assertEquals(0, data("getPurchases", "{}").getJSONArray("purchases").length());
    }

    @Test
    public void paidPurchaseIsListedThenConsumed() throws Exception {
        data("connect", "{}");
        Field paid = Payment.class.getDeclaredField("paid");
        paid.setAccessible(true);
        // The field is static, so the target passed to set is null.
        paid.set(null, true);
        try {
            JSObject info = data("purchase", "{\"productId\":\"coins\",\"payload\":\"p1\"}");
            assertEquals("p1", info.getString("payload"));
            String token = info.getString("purchaseToken");
            assertEquals(token, data("getPurchases", "{}").getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));
            assertTrue(data("consume", "{\"purchaseToken\":\"" + token + "\"}").getBool("consumed"));
        } finally {
            paid.set(null, false);
        }
    }
}
