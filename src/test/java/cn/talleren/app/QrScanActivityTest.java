package cn.talleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A camera frame holding a QR code becomes the scan result. */
@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    private static final int WIDTH = 640, HEIGHT = 480;

    @Test public void frameWithConnectionCodeReturnsItsUri() throws Exception {
        String code = ConnectionCode.encode("192.168.1.20", 10110);
        QrScanActivity activity = scan(code);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(code, shadowOf(activity).getResultIntent()
                .getStringExtra(QrScanActivity.EXTRA_CONNECTION_URI));
    }

    @Test public void frameWithOtherTextKeepsScanning() throws Exception {
        QrScanActivity activity = scan("https://example.com/not-a-connection");
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(texts(activity).contains("不是支持的 GPS共享局域网连接码，请扫描共享端 App 内的二维码。"));
    }

    static org.robolectric.shadows.ShadowActivity shadowOf(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }

    private static QrScanActivity scan(String text) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrScanActivity> controller =
                Robolectric.buildActivity(QrScanActivity.class).setup();
        QrScanActivity activity = controller.get();
        android.view.SurfaceView preview = find(activity.getWindow().getDecorView(), android.view.SurfaceView.class);
        activity.surfaceCreated(preview.getHolder());
        Camera camera = waitForCamera(activity);
        ShadowCamera shadowCamera = Shadow.extract(camera);
        // The device has been up longer than the scanner's decode and message intervals.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        shadowCamera.invokePreviewCallback(frame(text, WIDTH, HEIGHT));
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return activity;
    }

    private static Camera waitForCamera(QrScanActivity activity) throws Exception {
        java.lang.reflect.Field field = QrScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            Camera camera = (Camera) field.get(activity);
            if (camera != null && ((ShadowCamera) Shadow.extract(camera)).isPreviewing()) return camera;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("camera was not opened");
    }

    /** An NV21 frame whose luminance plane holds the QR code of text. */
    static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 200);
        int left = (width - 400) / 2, top = (height - 400) / 2;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (matrix.get(x, y)) nv21[(top + y) * width + left + x] = 0;
            }
        }
        return nv21;
    }

    static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(Activity activity) {
        List<String> found = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(android.view.View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }
}
