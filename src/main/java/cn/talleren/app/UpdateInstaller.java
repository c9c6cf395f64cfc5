/*
 * Opens a validated download URL in a browser through a VIEW intent, shows a toast when something
 * fails, and returns whether an activity was started.
 */
package cn.talleren.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens the update download URL in a browser. */
public final class UpdateInstaller {
    private UpdateInstaller() {}

    /**
     * Opens the validated HTTPS download URL in a browser.
     */
    public static boolean start(Activity activity, UpdateInfo info) {
        // No toast is shown when the activity cannot host one.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // The URL is checked again with the same HTTPS rules that parse uses.
        if (info == null || !UpdateHttpClient.isHttpsUrl(info.apkUrl)) {
            Toast.makeText(activity, "更新下载地址无效，请重新检查更新", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // CATEGORY_BROWSABLE limits the targets to activities that accept browsable links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可打开下载地址的浏览器，请先安装浏览器后重试",
                    Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(activity, "系统暂不允许打开下载地址，请检查浏览器设置后重试",
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
