/*
 * Stand-in for the scanner screen of the ZXing Barcode Scanner app (com.google.zxing.client.android.CaptureActivity),
 * which no registry serves as a library; the QR plug-in (m.client.library.plugin.qr.WNInterfaceQr) starts it by name.
 * Only what the plug-in uses: it reads extra cb_func, shows the camera preview (android.hardware.Camera) under the
 * plug-in's viewfinder (m.client.library.plugin.qr.view.ClipView), decodes the preview frames with zxing core
 * (com.google.zxing:core) and returns RESULT_OK with extras cb_func, cb_data (the decoded text) and cb_format
 * (the barcode format name). Leaving without a code (back) returns RESULT_CANCELED with cb_func.
 *
 * Frames come in through onPreviewFrame (the Camera.PreviewCallback this screen registers): an NV21 frame of the
 * preview size the camera was given (getPreviewWidth/getPreviewHeight).
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import m.client.library.plugin.qr.view.ClipView;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	private final MultiFormatReader reader = new MultiFormatReader();

	private String callback = "";
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean previewing = false;
	private boolean done = false;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String cb = getIntent().getStringExtra("cb_func");
		callback = cb == null ? "" : cb;

		// 코드를 읽지 못하고 닫히면 (back 등) CANCEL
		Intent cancel = new Intent();
		cancel.putExtra("cb_func", callback);
		setResult(RESULT_CANCELED, cancel);

		FrameLayout root = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ClipView clipView = new ClipView(this);
		clipView.setUseGuideLine(true);
		root.addView(clipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	private void openCamera() {
		if (camera != null || done) {
			return;
		}

		// 후면 카메라 (없으면 첫 카메라)
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		if (cameraId < 0 && Camera.getNumberOfCameras() > 0) {
			cameraId = 0;
		}
		if (cameraId < 0) {
			Log.e(TAG, "no camera");
			finish();
			return;
		}

		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "camera open failed: " + e);
			camera = null;
			finish();
			return;
		}
		Camera.getCameraInfo(cameraId, info);

		Camera.Parameters params = camera.getParameters();
		if (params.getSupportedFocusModes() != null
				&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;

		camera.setDisplayOrientation(getDisplayOrientation(info));
		camera.setOneShotPreviewCallback(this);

		if (hasSurface) {
			startPreview();
		}
	}

	private int getDisplayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private void startPreview() {
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			Log.e(TAG, "preview failed: " + e);
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * 카메라 미리보기 한 장 (NV21, previewWidth x previewHeight). 코드를 읽으면 결과를 돌려주고 닫는다.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (done || data == null) {
			return;
		}

		Result result = decode(data, previewWidth, previewHeight);
		if (result == null) {
			// 다음 한 장
			if (camera != null) {
				camera.setOneShotPreviewCallback(this);
			}
			return;
		}

		done = true;
		Log.i(TAG, "decoded [" + result.getBarcodeFormat() + "] " + result.getText());

		Intent intent = new Intent();
		intent.putExtra("cb_func", callback);
		intent.putExtra("cb_data", result.getText());
		intent.putExtra("cb_format", result.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	private Result decode(byte[] data, int width, int height) {
		if (width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
