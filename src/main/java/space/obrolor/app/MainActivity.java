/*
 * Registers the billing plugin before super.onCreate starts the bridge, so web code can reach it.
 */
package space.obrolor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(BazaarBillingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
