/*
 * Shares the app's own installed APK through the system share sheet. shareInstaller copies the
 * package file from sourceDir into a share folder under the cache directory, with copy doing the
 * byte transfer, then exposes the copy as a FileProvider content URI in an ACTION_SEND intent
 * wrapped in a chooser. Every failure ends in call.reject with a message, and success resolves
 * with no data.
 */
package cn.garbero.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "AppShare")
public class ShareApkPlugin extends Plugin {
  private static final String TAG = "ShareApkPlugin";

  @PluginMethod
  public void shareInstaller(PluginCall call) {
    try {
      // Used when versionName is null or empty, giving the file name "YouXia-1.0.0.apk".
      String versionName = "1.0.0";
      PackageInfo pkg = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      if (pkg.versionName != null && !pkg.versionName.isEmpty()) versionName = pkg.versionName;

      File source = new File(getContext().getApplicationInfo().sourceDir);
      if (!source.exists()) {
        call.reject("找不到安装包文件");
        return;
      }

      File shareDir = new File(getContext().getCacheDir(), "share");
      if (!shareDir.exists() && !shareDir.mkdirs()) {
        call.reject("无法创建分享缓存目录");
        return;
      }
      File shareFile = new File(shareDir, "YouXia-" + versionName + ".apk");
      // 已有同大小的缓存副本时不再重复复制
      if (!shareFile.exists() || shareFile.length() != source.length()) {
        copy(source, shareFile);
      }

      // The authority must match a FileProvider declared for the app whose paths cover this cache
      // folder; otherwise this throws, and the generic catch below rejects with that message.
      Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        shareFile
      );

      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("application/vnd.android.package-archive");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_SUBJECT, "分享");
      send.putExtra(Intent.EXTRA_TEXT, "apk安装包");
      // The ClipData together with the read-grant flag lets the receiving app open the content
      // URI; the chooser repeats the flag.
      send.setClipData(ClipData.newUri(getContext().getContentResolver(), "游匣安装包", uri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Intent chooser = Intent.createChooser(send, "分享游匣安装包");
      chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (getActivity() != null) {
        getActivity().startActivity(chooser);
      } else {
        // With no activity, starting from a plain context needs NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
      }
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("这台设备没有可用的分享应用");
    } catch (Exception e) {
      Log.e(TAG, "shareInstaller failed", e);
      // Falls back to a fixed text when the exception carries no message.
      call.reject(e.getMessage() != null ? e.getMessage() : "分享安装包失败");
    }
  }

  /**
   * Overwrites target by streaming source through an 8192-byte buffer until read returns -1. Both
   * streams are closed in finally even after a failure, and close errors are swallowed.
   */
  private void copy(File source, File target) throws Exception {
    InputStream input = new FileInputStream(source);
    OutputStream output = new FileOutputStream(target);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    } finally {
      try { input.close(); } catch (Exception ignored) {}
      try { output.close(); } catch (Exception ignored) {}
    }
  }
}
