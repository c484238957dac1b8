/*
 * Hosts the Capacitor bridge, registering two plug-in classes before the superclass onCreate
 * builds the bridge.
 */
package cn.garbero.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AlipayPlugin.class);
    registerPlugin(ShareApkPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
