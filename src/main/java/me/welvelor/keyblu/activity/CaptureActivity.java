/*
 * Scans QR codes from the live camera preview. The camera is opened in onResume once permission is
 * granted and released in onPause. The preview starts when both the camera and the surface exist,
 * whichever comes second. Each preview frame arrives in onPreviewFrame, where its luminance plane
 * is given to one reused zxing QRCodeReader. The first decoded text stops further frames, is
 * returned with RESULT_OK and closes the screen. A denied permission or a camera that cannot be
 * opened closes the screen with a toast.
 */
package me.welvelor.keyblu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.litesuits.android.log.Log;
import com.litesuits.common.assist.Toastor;

import java.io.IOException;
import java.util.List;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * 扫描二维码: decodes the camera's preview frames until one holds a QR code, then returns its text
 * in the extra "result" with RESULT_OK.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    /**
     * Request code that ties the permission answer back to this request.
     */
    private static final int CAMERA_PERMISSION = 1;
    /**
     * One reader serves every frame and is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Whether the preview surface currently exists. The preview can start only while it is true.
     */
    private boolean hasSurface;
    private Toastor toastor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
    }

    @Override
    protected void initData() {
        toastor = new Toastor(this);
        // Only asks. The camera itself is opened in onResume, once the check there passes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface callback is added here and removed in onPause, so surface events are handled
        // only while the screen is in the foreground.
        holder.addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        holder.removeCallback(this);
        // Releasing in onPause frees the camera for other apps. onResume opens it again.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled, which is treated the same as a denial.
        if (requestCode == CAMERA_PERMISSION && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            toastor.showSingletonToast(R.string.capture_camera_fail);
            finish();
        }
    }

    private void openCamera() {
        // onResume can run many times, and this guard keeps a second open from replacing a live
        // camera.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera is busy or not allowed; both cases end at the check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera: " + e);
        }
        if (camera == null) {
            toastor.showSingletonToast(R.string.capture_camera_fail);
            finish();
            return;
        }
        // Only turns what is displayed for a portrait screen. The frame bytes keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the camera lists it, since setting an unsupported mode
        // makes setParameters throw.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The camera was opened on the main thread, so every frame arrives there.
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The preview needs a display before it starts, and this call throws IOException if
            // the surface is unusable.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview: " + e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release, so no frame is delivered for a camera that
            // is already gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Covers the case where the camera was opened before the surface existed. startPreview
        // does nothing while camera is null.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The preview cannot draw once its surface is gone. It restarts on the next
        // surfaceCreated.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * A preview frame is NV21: its first width*height bytes are the luminance plane zxing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after a result has been accepted are ignored.
        if (data == null || isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A short buffer would make the luminance source fail. Example: a 1280x720 preview needs
        // at least 921600 bytes.
        if (data.length < size.width * size.height) {
            return;
        }
        String text = null;
        try {
            // Reads the whole frame, from 0,0 at full width and height, without mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Runs after both success and failure, so no state is carried into the next frame.
            reader.reset();
        }
        if (text != null) {
            Log.i(TAG, "result:" + text);
            // Stops more frames from reaching this callback while the activity finishes.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        }
    }
}
