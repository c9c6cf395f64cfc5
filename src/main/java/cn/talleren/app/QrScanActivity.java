/*
 * Shows a live camera preview with a square guide, decodes throttled preview frames on a
 * background thread and returns the URI of the first frame that parses as a ConnectionCode. The
 * lifecycle, surface and permission callbacks all go through startIfReady, which posts openCamera
 * to the worker thread tagged with the current generation. Each pause, surface loss, destroy or
 * failure bumps generation, so work started earlier fails active() and stops. Opening, frame
 * handling, refocusing and release run on the worker thread, while status text, layout and dialogs
 * are posted to the main handler. The result is RESULT_CANCELED by default, RESULT_OK with
 * EXTRA_CONNECTION_URI on success, or RESULT_CANCELED with EXTRA_ERROR after the failure dialog.
 */
package cn.talleren.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Scans a TalleRen connection QR code with the OS camera framework only. */
public final class QrScanActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * Result extra holding code.toUri() from the parsed code; it is set only together with
   * RESULT_OK.
   */
  public static final String EXTRA_CONNECTION_URI =
      "cn.talleren.app.CONNECTION_URI";
  /**
   * Result extra holding the failure text; showFailure attaches it to RESULT_CANCELED.
   */
  public static final String EXTRA_ERROR =
      "cn.talleren.app.SCAN_ERROR";

  /**
   * Request code checked in onRequestPermissionsResult, which ignores results for any other code.
   */
  private static final int CAMERA_PERMISSION = 81;

  private final Handler main = new Handler(Looper.getMainLooper());
  private SurfaceView preview;
  private PreviewFrame frame;
  private TextView status;
  private HandlerThread cameraThread;
  private Handler worker;
  private Camera camera;
  /**
   * These flags are written on the main thread and read by worker-thread callbacks through
   * active(), hence volatile.
   */
  private volatile boolean resumed;
  private volatile boolean surfaceReady;
  private volatile boolean completed;
  /**
   * Incremented only on the main thread; camera work captures it at the start and stops once it no
   * longer matches.
   */
  private volatile int generation;
  /**
   * Limits the permission prompt to one request per activity instance, so a denial followed by a
   * resume does not prompt again.
   */
  private boolean permissionRequested;
  private boolean showingError;
  /**
   * Written by openCamera from the size the camera actually applied; consumeFrame uses them for
   * decoding and buffer sizing.
   */
  private int previewWidth;
  private int previewHeight;
  /**
   * Uptime in milliseconds of the last decode attempt; zero makes the next frame decode at once.
   */
  private long lastDecode;
  private long lastInvalidMessage;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Default result, so leaving through the back button or the back control reports a cancel with
    // no extras.
    setResult(RESULT_CANCELED);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(11, 15, 29));
    // Pads the root by the system window insets so the bar and status stay clear of the system
    // bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets;
    });

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this);
    back.setText("返回");
    back.setOnClickListener(v -> finish());
    bar.addView(back, new LinearLayout.LayoutParams(dp(84), dp(52)));
    bar.addView(text("扫描共享端连接码", 20),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    root.addView(bar);
    root.addView(text("先让两台设备连接同一 Wi-Fi 或热点，再对准 GPS共享的连接二维码。", 15));

    frame = new PreviewFrame();
    preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    frame.addView(preview);
    frame.addView(new ScanGuide());
    // -1 is MATCH_PARENT; height 0 with weight 1 gives the preview all the vertical space left
    // after the bar, hint and status.
    root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));

    status = text("正在准备相机…", 15);
    status.setGravity(Gravity.CENTER);
    status.setMinHeight(dp(72));
    root.addView(status);
    setContentView(root);
    root.requestApplyInsets();

    // Camera callbacks arrive on the looper of the thread that opened the camera, so opening on
    // this thread keeps all camera work here.
    cameraThread = new HandlerThread("GpsQrCamera");
    cameraThread.start();
    worker = new Handler(cameraThread.getLooper());
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // A resume starts a new generation, so an openCamera queued before the last pause is ignored.
    generation++;
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startIfReady();
    } else if (!permissionRequested && !showingError) {
      permissionRequested = true;
      requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
    }
  }

  @Override protected void onPause() {
    resumed = false;
    generation++;
    Handler current = worker;
    // Release is posted instead of done here because the camera field belongs to the worker
    // thread.
    if (current != null) current.post(this::releaseCamera);
    super.onPause();
  }

  @Override protected void onDestroy() {
    resumed = false;
    generation++;
    Handler current = worker;
    // Release and quit share one runnable so release runs first; quitSafely still lets already
    // queued messages finish.
    if (current != null) current.post(() -> {
      releaseCamera();
      cameraThread.quitSafely();
    });
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    if (request != CAMERA_PERMISSION) return;
    // An empty results array counts as a denial.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      startIfReady();
    } else {
      showFailure("未授权相机。可返回后手动填写共享端地址，或在系统应用权限中允许相机后重试。");
    }
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    startIfReady();
  }

  /**
   * Can repeat after surfaceCreated; extra opens are harmless because openCamera returns when a
   * camera is already set.
   */
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    startIfReady();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    // The new generation makes frames still in flight fail active() before the release runs.
    generation++;
    Handler current = worker;
    if (current != null) current.post(this::releaseCamera);
  }

  private void startIfReady() {
    Handler current = worker;
    // Permission is checked again because it can be revoked while the activity is paused.
    if (!resumed || !surfaceReady || completed || showingError || current == null
        || checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) return;
    // Captured now so that any state change before the worker runs makes openCamera back out.
    int start = generation;
    current.post(() -> openCamera(start));
  }

  private boolean active(int start) {
    return resumed && surfaceReady && !completed && generation == start;
  }

  private void openCamera(int start) {
    // camera != null keeps several queued startIfReady posts from opening a second camera.
    if (!active(start) || camera != null) return;
    Camera opened = null;
    try {
      if (checkSelfPermission(Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED) {
        fail(start, "相机权限已撤销，请重新授权或手动填写地址。");
        return;
      }
      int count = Camera.getNumberOfCameras();
      if (count == 0) {
        fail(start, "这台设备没有可用相机，请手动填写共享端地址和端口。");
        return;
      }

      Camera.CameraInfo facing = new Camera.CameraInfo();
      // Falls back to camera 0 when none faces back.
      int selected = 0;
      for (int i = 0; i < count; i++) {
        Camera.getCameraInfo(i, facing);
        if (facing.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          selected = i;
          break;
        }
      }
      // Queried again because after the loop facing holds the last camera inspected, which differs
      // from selected when no back camera exists.
      Camera.getCameraInfo(selected, facing);

      opened = Camera.open(selected);
      // Camera.open can block, so the state is checked again and a camera opened for a stale
      // generation is released at once.
      if (!active(start)) {
        opened.release();
        return;
      }
      Camera.Parameters parameters = opened.getParameters();
      List<Integer> formats = parameters.getSupportedPreviewFormats();
      // A null format list is accepted; the buffer size below assumes NV21's 12 bits per pixel.
      if (formats != null && !formats.contains(ImageFormat.NV21)) {
        throw new IllegalStateException("相机不支持扫码所需的图像格式");
      }
      Camera.Size size = chooseSize(parameters.getSupportedPreviewSizes());
      parameters.setPreviewSize(size.width, size.height);
      parameters.setPreviewFormat(ImageFormat.NV21);
      List<String> focus = parameters.getSupportedFocusModes();
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }
      opened.setParameters(parameters);
      // Reads back the applied size because the driver may differ from the request; the bound of
      // 2,073,600 equals 1920 × 1080 and caps the buffer.
      Camera.Size applied = opened.getParameters().getPreviewSize();
      previewWidth = applied.width;
      previewHeight = applied.height;
      if ((long) previewWidth * previewHeight > 2_073_600L
          || previewWidth > 1920
          || previewHeight > 1920) {
        throw new IllegalStateException("相机预览尺寸过大");
      }

      int rotation = previewOrientation(facing);
      opened.setDisplayOrientation(rotation);
      opened.setPreviewDisplay(preview.getHolder());
      // A 90 or 270 degree display rotation makes the on-screen picture portrait, e.g. 1280×720 at
      // 90 degrees gives aspect 720/1280 = 0.5625.
      double aspect = rotation % 180 == 0
          ? (double) previewWidth / previewHeight
          : (double) previewHeight / previewWidth;
      // Layout changes must happen on the main thread and are skipped if this attempt is already
      // stale.
      main.post(() -> {
        if (active(start)) {
          frame.aspect = aspect;
          frame.requestLayout();
        }
      });

      // Stored before the callbacks are set, so their checks against the camera field pass for
      // this instance.
      camera = opened;
      lastDecode = 0L;
      opened.setErrorCallback((error, failed) -> {
        // The identity check keeps an error from a camera that was already released or replaced
        // from closing the current one.
        if (camera == failed) {
          releaseCamera();
          fail(start, "相机暂不可用，请关闭其他相机应用后重试，或手动填写地址。");
        }
      });
      opened.setPreviewCallbackWithBuffer((data, source) -> consumeFrame(data, source, start));
      // One buffer only: consumeFrame hands it back after each frame, so at most one frame is in
      // flight; 1280×720 needs 1,382,400 bytes.
      opened.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
      opened.startPreview();
      // Auto mode focuses once per autoFocus call, so focusAgain repeats it; continuous mode needs
      // no repeat.
      if (Camera.Parameters.FOCUS_MODE_AUTO.equals(
          opened.getParameters().getFocusMode())) focusAgain(opened, start);
      updateStatus(start, "将完整二维码放入取景框，识别后只填入连接配置。");
    } catch (Exception unavailable) {
      // Once the camera is stored in the field, releaseCamera() takes care of it.
      if (opened != null && opened != camera) {
        try { opened.release(); } catch (RuntimeException ignored) { }
      }
      releaseCamera();
      // Failures of an attempt that is already stale stay silent.
      if (active(start)) {
        fail(start, "无法打开相机，请关闭其他相机应用后重试，或返回手动填写地址。");
      }
    }
  }

  private void consumeFrame(byte[] data, Camera source, int start) {
    // Drops frames from a camera that was released or replaced after this callback was queued.
    if (!active(start) || camera != source) return;
    long now = SystemClock.uptimeMillis();
    try {
      // Frames within 180 ms of the last attempt are skipped but still returned below; at 30 fps
      // roughly every sixth frame is decoded.
      if (now - lastDecode >= 180L) {
        lastDecode = now;
        String raw = QrCodec.decodeLuminance(data, previewWidth, previewHeight);
        if (raw != null && active(start)) {
          try {
            ConnectionCode code = ConnectionCode.parse(raw);
            // Set before release and before posting the result so active() is false for all later
            // work, including startIfReady.
            completed = true;
            releaseCamera();
            main.post(() -> {
              if (!isFinishing() && !isDestroyed()) {
                setResult(RESULT_OK,
                    new Intent().putExtra(EXTRA_CONNECTION_URI, code.toUri()));
                finish();
              }
            });
            return;
          } catch (IllegalArgumentException ignored) {
            // Limits the invalid-code message to one per 1.2 s so the status does not change on
            // every decoded frame.
            if (now - lastInvalidMessage >= 1_200L) {
              lastInvalidMessage = now;
              updateStatus(start, "不是支持的 GPS共享局域网连接码，请扫描共享端 App 内的二维码。");
            }
          }
        }
      }
    } catch (RuntimeException ignored) { }
    // After success, release or a stale generation the buffer is not returned, which ends the
    // preview callbacks.
    if (!active(start) || camera != source) return;
    try {
      // A null or short buffer is replaced with a full-size one so the camera always holds one
      // usable buffer.
      source.addCallbackBuffer(data == null || data.length < previewWidth * previewHeight * 3 / 2
          ? new byte[previewWidth * previewHeight * 3 / 2] : data);
    } catch (RuntimeException reopenNeeded) {
      releaseCamera();
      fail(start, "相机预览已中断，请返回后重试。");
    }
  }

  /**
   * Reschedules itself every 1.5 s until the generation changes or a different camera is current;
   * autoFocus failures only skip that round.
   */
  private void focusAgain(Camera current, int start) {
    if (!active(start) || camera != current) return;
    try {
      current.autoFocus((success, field) -> { });
    } catch (RuntimeException ignored) { }
    worker.postDelayed(() -> focusAgain(current, start), 1_500L);
  }

  private void releaseCamera() {
    // The field is cleared first so that repeated calls do nothing and late callbacks fail their
    // check against it.
    Camera current = camera;
    camera = null;
    if (current == null) return;
    try {
      current.setPreviewCallbackWithBuffer(null);
    } catch (RuntimeException ignored) { }
    try {
      current.setErrorCallback(null);
    } catch (RuntimeException ignored) { }
    try {
      current.stopPreview();
    } catch (RuntimeException ignored) { }
    try {
      current.release();
    } catch (RuntimeException ignored) { }
  }

  /**
   * Posted so the view is touched on the main thread; messages from a stale generation are
   * dropped.
   */
  private void updateStatus(int start, String message) {
    main.post(() -> {
      if (active(start) && !isFinishing()) status.setText(message);
    });
  }

  private void fail(int start, String message) {
    main.post(() -> {
      // The active check keeps a stale attempt from opening the dialog after a pause or surface
      // loss.
      if (active(start)) showFailure(message);
    });
  }

  private void showFailure(String message) {
    // At most one dialog per activity, and a completed scan takes priority over any later failure.
    if (isFinishing() || isDestroyed() || completed || showingError) return;
    showingError = true;
    // The generation bump stops the current camera work and showingError blocks startIfReady from
    // reopening it.
    generation++;
    Handler current = worker;
    if (current != null) current.post(this::releaseCamera);
    setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, message));
    status.setText(message);
    new AlertDialog.Builder(this)
        .setTitle("无法扫码")
        .setMessage(message)
        .setPositiveButton("返回", (dialog, button) -> finish())
        .setOnCancelListener(dialog -> finish())
        .show();
  }

  /**
   * Keeps even sizes with each side from 240 to 1920 and at most 1920×1080 pixels, then picks the
   * pixel count nearest 1280×720 (921,600); e.g. 1280×720 (distance 0) beats 960×720 (distance
   * 230,400), and ties keep the earlier size.
   */
  private static Camera.Size chooseSize(List<Camera.Size> sizes) {
    if (sizes == null || sizes.isEmpty()) throw new IllegalStateException("没有可用预览尺寸");
    Camera.Size best = null;
    long bestDistance = Long.MAX_VALUE;
    for (Camera.Size candidate : sizes) {
      long pixels = (long) candidate.width * candidate.height;
      if (candidate.width < 240 || candidate.height < 240
          || candidate.width > 1920
          || candidate.height > 1920
          || pixels > 2_073_600L
          || (candidate.width & 1) != 0 || (candidate.height & 1) != 0) continue;
      long distance = Math.abs(pixels - 1_280L * 720L);
      if (distance < bestDistance) {
        best = candidate;
        bestDistance = distance;
      }
    }
    // Both exceptions are caught in openCamera and shown as a camera failure.
    if (best == null) throw new IllegalStateException("没有合适的相机预览尺寸");
    return best;
  }

  private int previewOrientation(Camera.CameraInfo info) {
    int rotation;
    switch (getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90: rotation = 90; break;
      case Surface.ROTATION_180: rotation = 180; break;
      case Surface.ROTATION_270: rotation = 270; break;
      default: rotation = 0;
    }
    // Front cameras are mirrored, hence the extra negation; e.g. a back camera mounted at 90 with
    // display rotation 0 gives (90 − 0 + 360) % 360 = 90.
    return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        ? (360 - (info.orientation + rotation) % 360) % 360
        : (info.orientation - rotation + 360) % 360;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(Color.rgb(228, 233, 245));
    view.setTextSize(size);
    view.setPadding(dp(16), dp(10), dp(16), dp(10));
    return view;
  }

  /**
   * Converts density-independent pixels to pixels, e.g. 16 dp at density 2.75 gives 44 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Centres the preview at the camera aspect inside the black frame and stretches the guide over
   * the whole frame; 0.75 applies until openCamera posts the real aspect.
   */
  private final class PreviewFrame extends FrameLayout {
    double aspect = 0.75;

    PreviewFrame() {
      super(QrScanActivity.this);
      setBackgroundColor(Color.BLACK);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int width = right - left;
      int height = bottom - top;
      int childWidth = width;
      int childHeight = (int) Math.round(childWidth / aspect);
      // When the full width would be too tall, height is fitted instead, e.g. 1080×1500 at 0.5625
      // gives 1920 > 1500, so the preview is 844×1500.
      if (childHeight > height) {
        childHeight = height;
        childWidth = (int) Math.round(childHeight * aspect);
      }
      // Child 0 is the SurfaceView and child 1 the ScanGuide, in the order onCreate adds them.
      getChildAt(0).layout((width - childWidth) / 2, (height - childHeight) / 2,
          (width + childWidth) / 2, (height + childHeight) / 2);
      getChildAt(1).layout(0, 0, width, height);
    }
  }

  private final class ScanGuide extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ScanGuide() {
      super(QrScanActivity.this);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      // The square side is 78% of the preview's shorter side, centred in the guide view, which
      // spans the whole frame.
      float side = Math.min(preview.getWidth(), preview.getHeight()) * 0.78f;
      float left = (getWidth() - side) / 2f;
      float top = (getHeight() - side) / 2f;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(2));
      paint.setColor(Color.rgb(18, 214, 191));
      canvas.drawRect(left, top, left + side, top + side, paint);
    }
  }
}
