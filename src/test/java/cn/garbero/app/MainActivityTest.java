/*
 * Robolectric tests that start MainActivity and drive its plug-ins through the Capacitor bridge
 * the way the web page would. The call helper posts a JSON message to the bridge's JavaScript
 * interface. It then waits for the bridge thread and runs the main looper, and returns the last
 * script the WebView evaluated. Each test gets a fresh activity and bridge from start. Tests cover
 * plug-in registration, Alipay intents and rejections, and sharing a cache copy of the app's APK
 * through a content URI.
 */
package cn.garbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private Bridge bridge;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  /** Calls a plug-in method as the web part does and returns the answer the bridge evaluates. */
  private String call(String pluginId, String methodName, String options) throws Exception {
    WebView webView = bridge.getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
        + methodName + "\",\"options\":" + options + "}");
    // Queuing the countdown behind the plug-in call on the bridge's executor means the await
    // returns only after that call has run.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Idling the main looper flushes the JavaScript evaluation the bridge posted to carry the
    // plug-in's answer.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void startsWithBothPluginsAndTheAppsResources() {
    assertNotNull(bridge.getPlugin("Alipay"));
    assertNotNull(bridge.getPlugin("AppShare"));
    assertEquals("游匣", activity.getString(R.string.app_name));
  }

  @Test
  public void alipayOpenStartsAlipayOrRejects() throws Exception {
    assertTrue(call("Alipay", "open", "{\"scheme\":\"alipays://platformapi/startapp\"}").contains("\"success\":true"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("alipays://platformapi/startapp", intent.getDataString());
    assertEquals("com.eg.android.AlipayGphone", intent.getPackage());

    // An empty options object has no scheme, so the call is expected to be rejected with the
    // missing-address message.
    assertTrue(call("Alipay", "open", "{}").contains("缺少跳转地址"));

    // With activity checking on, startActivity fails when no matching activity is known, which the
    // plug-in is expected to report as NOT_INSTALLED.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(call("Alipay", "open", "{\"scheme\":\"alipays://platformapi/startapp\"}").contains("NOT_INSTALLED"));
  }

  @Test
  public void shareInstallerSharesACopyOfTheInstaller() throws Exception {
    File source = new File(activity.getFilesDir(), "base.apk");
    Files.write(source.toPath(), new byte[20000]);
    // Pointing sourceDir at the 20000-byte file makes it stand as the installed APK.
    activity.getApplicationInfo().sourceDir = source.getPath();
    File copy = new File(activity.getCacheDir(), "share/YouXia-1.0.0.apk");
    copy.getParentFile().mkdirs();
    // A stale one-byte file already at the share path checks that the plug-in overwrites the copy
    // instead of reusing it.
    Files.write(copy.toPath(), new byte[1]);

    assertTrue(call("AppShare", "shareInstaller", "{}").contains("\"success\":true"));
    // Equal lengths show the stale copy was replaced with the full source.
    assertEquals(source.length(), copy.length());
    // The started activity is a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent.
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/vnd.android.package-archive", send.getType());
    assertEquals("content://cn.garbero.app.fileprovider/share/YouXia-1.0.0.apk",
      send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    source.delete();
    // With the source gone, the next share is expected to fail with the missing-installer message.
    assertTrue(call("AppShare", "shareInstaller", "{}").contains("找不到安装包文件"));
  }
}
