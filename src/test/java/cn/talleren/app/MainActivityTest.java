package cn.talleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** What a user starts on MainActivity, driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After public void endSession() {
        AppState.finish("已停止");
    }

    private MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private View view(String tag) {
        View found = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, found);
        return found;
    }

    private String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    private void click(String tag) {
        view(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tick() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @Test public void opensOnThreeTabsShowingStateAndSavedSettings() {
        AppSettings saved = new AppSettings();
        saved.sharing = false;
        saved.host = "192.168.1.30";
        saved.port = 10200;
        saved.save(app);
        AppState.status("测试状态");
        open();
        assertEquals("主页", text("tab-0"));
        assertEquals("卫星", text("tab-1"));
        assertEquals("设置", text("tab-2"));
        assertTrue(view("mode-receive").isSelected());
        assertEquals("192.168.1.30", text("host"));
        assertEquals("10200", text("port"));
        tick();
        assertEquals("测试状态", text("status"));
        click("tab-1");
        assertTrue(view("satellite-page").isShown());
        assertTrue("the page scrolls", view("satellite-page").getParent() instanceof ScrollView);
        assertTrue(!view("status").isShown());
    }

    @Test public void sharingOverWifiShowsAddressAndQrCode() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        open();
        assertEquals("本机地址 192.168.1.23  端口 10110", text("connection-code"));
        ((EditText) view("port")).setText("24680");
        tick();
        assertEquals("本机地址 192.168.1.23  端口 24680", text("connection-code"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) view("connection-qr")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(ConnectionCode.encode("192.168.1.23", 24680), decoded);
    }

    @Test public void scanResultFillsHostAndPortOrShowsTheError() {
        AppSettings receive = new AppSettings();
        receive.sharing = false;
        receive.save(app);
        open();
        click("scan");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(
                QrScanActivity.EXTRA_CONNECTION_URI, ConnectionCode.encode("192.168.1.20", 10111)));
        assertEquals("192.168.1.20", text("host"));
        assertEquals("10111", text("port"));
        assertEquals(10111, AppSettings.load(app).port);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED,
                new Intent().putExtra(QrScanActivity.EXTRA_ERROR, "未授权相机。"));
        assertEquals("未授权相机。", text("home-message"));
    }

    @Test public void startStopAndTestButtonsSendTheServiceActions() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        open();
        ((EditText) view("port")).setText("10300");
        click("start");
        assertEquals(GpsService.ACTION_START, shadowOf(activity).getNextStartedService().getAction());
        assertEquals(10300, AppSettings.load(app).port);
        click("stop");
        assertEquals(GpsService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
        click("test-location");
        assertEquals(GpsService.ACTION_TEST_LOCATION,
                shadowOf(activity).getNextStartedService().getAction());
        click("stop-test-location");
        assertEquals(GpsService.ACTION_STOP_TEST_LOCATION,
                shadowOf(activity).getNextStartedService().getAction());
    }

    @Test public void startAsksMissingPermissionsFirst() {
        open();
        click("start");
        assertEquals(null, shadowOf(activity).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        assertEquals(GpsService.ACTION_START, shadowOf(activity).getNextStartedService().getAction());
    }

    @Test public void resumeOnOpenStartsTheRecordedSession() {
        AppSettings settings = new AppSettings();
        settings.resumeOnOpen = true;
        settings.save(app);
        AppSettings recorded = new AppSettings();
        recorded.sharing = false;
        recorded.host = "192.168.1.40";
        SessionRecovery.recordStarted(app, recorded);
        open();
        assertEquals(GpsService.ACTION_START, shadowOf(activity).getNextStartedService().getAction());
        assertEquals("192.168.1.40", AppSettings.load(app).host);
    }

    @Test public void satelliteTabFollowsEachSnapshot() {
        AppSettings settings = new AppSettings();
        AppState.begin(settings);
        AppState.satellites(Arrays.asList(
                new AppState.Satellite(3, 1, 40f, 50f, 30f, true),
                new AppState.Satellite(7, 5, 120f, 20f, 22f, false)), false, true);
        open();
        click("tab-1");
        tick();
        assertEquals("2", text("sat-total-visible"));
        assertEquals("1", text("sat-total-used"));
    }

    @Test public void logCardShowsNotesNewestLast() {
        open();
        AppState.note("第一条");
        AppState.note("第二条");
        tick();
        String log = text("log");
        assertTrue(log, log.indexOf("第一条") < log.indexOf("第二条"));
        assertTrue(log, log.endsWith("第二条"));
    }

    @Test public void rootModuleCheckShowsItsMessage() throws Exception {
        open();
        click("tab-2");
        click("check-root");
        for (int i = 0; i < 200 && text("root-status").startsWith("正在检测"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text("root-status"), text("root-status").startsWith("系统定位模块未就绪"));
    }

    @Test public void screenAndBackgroundSettingsApply() {
        open();
        click("tab-2");
        click("keep-screen-on");
        assertTrue(AppSettings.load(app).keepScreenOn);
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click("start-on-boot");
        assertTrue(AppSettings.load(app).startOnBoot);
        assertEquals("允许精确位置", text("location-stage-action"));
        click("location-stage-action");
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        SessionRecovery.notice(app, "系统暂不允许后台恢复");
        tick();
        assertEquals("系统暂不允许后台恢复", text("recovery-notice"));
    }

    @Test public void updateAddressMustBeHttpsAndUnsetAddressIsReported() {
        open();
        click("tab-2");
        click("check-update");
        assertTrue(text("update-status"), text("update-status").startsWith("尚未配置更新地址，请先设置 HTTPS 更新地址"));
        ((EditText) view("feed-url")).setText("http://example.com/update.json");
        click("save-feed");
        assertEquals("更新地址必须是有效的 HTTPS 地址", text("update-status"));
    }
}
