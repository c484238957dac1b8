/*
 * Exposes one Capacitor method, open, which takes a scheme and an optional url from the web layer
 * and resolves the call once an activity starts, or rejects it with a reason string the caller can
 * check.
 */
package cn.garbero.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {
  private static final String TAG = "AlipayPlugin";
  private static final String ALIPAY_PKG = "com.eg.android.AlipayGphone";

  @PluginMethod
  public void open(PluginCall call) {
    String scheme = call.getString("scheme");
    String url = call.getString("url");

    // A missing or empty scheme rejects at once, so no intent is built and the url fallback is
    // never tried.
    if (scheme == null || scheme.isEmpty()) {
      call.reject("缺少跳转地址");
      return;
    }

    try {
      // 优先用 alipays 协议直接唤起支付宝；未安装时直接失败，其他异常时回退到网页链接。
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
      // Pinning the package stops any other handler from taking the URI: without that package,
      // startActivity throws ActivityNotFoundException.
      intent.setPackage(ALIPAY_PKG);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (getActivity() != null) {
        getActivity().startActivity(intent);
      } else {
        getContext().startActivity(intent);
      }
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("NOT_INSTALLED");
    } catch (Exception e) {
      Log.e(TAG, "alipays scheme failed", e);
      if (url != null && !url.isEmpty()) {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(intent);
          call.resolve();
          return;
        } catch (Exception ignored) {}
      }
      // Reached when url is absent or its launch also throws, giving the same reason as a missing
      // app.
      call.reject("NOT_INSTALLED");
    }
  }
}
