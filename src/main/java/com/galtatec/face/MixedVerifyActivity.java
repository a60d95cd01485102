/*
 * Full-screen camera activity that takes one face photo under a countdown and returns its file
 * name to the caller. onCreate reads the count extra and starts a runnable that lowers it every 10
 * ms. surfaceCreated opens the camera and starts preview, and the record button stops the
 * countdown and triggers takePicture 300 ms later through shutterHandler. pictureCallback passes
 * the JPEG to CameraHelper, saves its output in the files directory and finishes. Every exit,
 * including timeout, camera failure and the back key, finishes with RESULT_OK and a result extra
 * of success or fail plus a msg.
 */
package com.galtatec.face;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mybofeng.assist.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class MixedVerifyActivity extends Activity implements
		SurfaceHolder.Callback {
	private static final String TAG = "MixedVerifyActivity";
	private SurfaceView surfaceView;
	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Camera 1 is tried first; openCamera switches to 0 when the device reports only one camera.
	 */
	private int cameraId = 1;
	private boolean previewing = false;
	/**
	 * Blocks a second takePicture before pictureCallback runs; cleared when a shot starts and set
	 * again after the shot is handled or on resume.
	 */
	private boolean canTakePicture = true;
	private boolean paused = false;
	private Handler uiHandler = new Handler();
	private TextView hintText;
	private boolean countingDown = false;
	private boolean showInterruptHint = false;
	private Toast toast;

	private CameraHelper cameraHelper;
	private final int shutterDelayMs = 300;
	private ImageButton recordButton;
	/**
	 * Ticks left at 10 ms each, so the default 500 allows about five seconds before timing out.
	 */
	private int countdown = 500;
	/**
	 * Reschedules itself every 10 ms until the count reaches 0, then finishes with a timeout
	 * failure; the record button and onDestroy remove it from uiHandler.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			countdown--;
			if (countdown == 0) {
				Intent i = new Intent();
				i.putExtra("result", "fail");
				i.putExtra("msg", "超时,请在拍摄倒数时间内完成拍摄");
				setResult(Activity.RESULT_OK, i);
				finish();
			} else {
				hintText.setText("拍摄倒数计时:" + countdown);
				uiHandler.postDelayed(countdownRunnable, 10);
			}
		}
	};

	private void showToast(String toastString) {
		toast.setText(toastString);
		toast.show();
	}

	@SuppressLint("ShowToast")
	private void initViews() {
		surfaceView = findViewById(R.id.sfv_preview);
		surfaceView.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(this);

		hintText = findViewById(R.id.txt_hint);
		hintText.setText("拍摄倒计时:" + countdown);
		recordButton = findViewById(R.id.btn_record);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		recordButton.setOnClickListener(clickListener);
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	// 开始拍摄照片
	private void takePicture() {
		try {
			// Does nothing when there is no camera or a shot is already in progress.
			if (camera == null || !canTakePicture) {
				return;
			}
			Log.d(TAG, "takePicture");
			camera.takePicture(shutterCallback, null, pictureCallback);
			canTakePicture = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler shutterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 停止预览，拍摄照片
				takePicture();
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiHandler.removeCallbacks(countdownRunnable);
			// Stops the countdown first so it cannot time out while the 300 ms shutter delay and
			// capture are pending.
			shutterHandler.sendEmptyMessageDelayed(2, shutterDelayMs);
		}
	};

	private void openCamera() {
		if (camera != null) {
			return;
		}
		if (Camera.getNumberOfCameras() == 1) {
			cameraId = 0;
		}

		try {
			// canUseCamera opens and releases a throwaway camera to detect one that cannot be
			// opened; on failure the activity finishes with a permission hint.
			if (!canUseCamera()) {
				Intent i = new Intent();
				i.putExtra("result", "fail");
				i.putExtra(
						"msg",
						"第一次进入考勤助手是否禁止了摄像权限,如果是,请删除重装,并且在进入时许可一切权限");
				setResult(Activity.RESULT_OK, i);
				finish();
				return;
			}

			camera = Camera.open(cameraId);
			if (camera != null) {
				// Orientation and parameters are set before the preview size is read, because
				// configureLayout sizes the surface from the size the camera actually chose.
				camera.setDisplayOrientation(CameraHelper.getDisplayOrientation(this, cameraId));
				camera.setParameters(cameraHelper.getCameraParameters(this, camera, cameraId));

				previewSize = camera.getParameters().getPreviewSize();
				configureLayout();
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.startPreview();
				previewing = true;
			}
		} catch (Exception e) {
			// Any exception releases the partly opened camera and returns the exception message as
			// a failure.
			releaseCamera();
			Intent i = new Intent();
			i.putExtra("result", "fail");
			i.putExtra("msg", e.getLocalizedMessage());
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Clearing the field lets openCamera open the camera again when the surface is
			// recreated.
			camera = null;
		}
	}

	// 按预览尺寸设置预览控件大小并居中
	private void configureLayout() {
		Point point = cameraHelper.getSurfaceSize(previewSize);
		// Uses point.y as the width and point.x as the height, and centres the view in its parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(point.y, point.x);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(params);
	}

	public boolean canUseCamera() {
		boolean result = true;

		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			camera.setParameters(camera.getParameters());
		} catch (Exception e) {
			result = false;
		}

		if (camera != null) {
			camera.release();
			camera = null;
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mixed_verify);
		Intent it = getIntent();
		// The count extra is required and must parse as an int; Face always supplies one.
		countdown = Integer.parseInt(it.getStringExtra("count"));

		cameraHelper = CameraHelper.getInstance(this);
		initViews();
		uiHandler.postDelayed(countdownRunnable, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacks(countdownRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns a user-cancel failure with RESULT_OK, so Face forwards it through its 9999
		// branch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("result", "fail");
			i.putExtra("msg", "用户取消");
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		paused = true;
		releaseCamera();
		// Pending shutter messages are removed so no capture is attempted after the camera has
		// been released.
		shutterHandler.removeMessages(1);
		shutterHandler.removeMessages(2);
		if (countingDown) {
			showInterruptHint = true;
		}
		countingDown = false;
		if (toast != null) {
			toast.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		hintText.setText(R.string.login_operation_hint);
		// Re-enables capture; the camera itself is reopened by surfaceCreated when the surface
		// comes back.
		canTakePicture = true;
		if (camera != null) {
			camera.startPreview();
			previewing = true;
		}
		if (showInterruptHint) {
			showToast(getString(R.string.login_hint_interrupted));
			showInterruptHint = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			camera.setParameters(cameraHelper.getCameraParameters(this, camera, cameraId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.
	 * SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.
	 * SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {

		}
	};

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.hardware.Camera.PictureCallback#onPictureTaken(byte[],
		 * android.hardware.Camera)
		 */
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken");
			// A picture that arrives after onPause is discarded without finishing the activity.
			if (paused) {

			} else {
				cameraHelper.setPictureData(data, cameraId,
						MixedVerifyActivity.this);
				cameraHelper.processPicture();
				Random rand = new Random();
				// The file name is a random number below 100000 plus .jpg under getFilesDir(), so
				// a file with the same name is overwritten.
				String name = "" + rand.nextInt(100000);
				try {
					byte[] jpegData = cameraHelper.getJpegData(600);
					FileOutputStream f = new FileOutputStream(
							getFilesDir() + "/" + name
									+ ".jpg");
					f.write(jpegData);
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
					Intent i = new Intent();
					i.putExtra("result", "fail");
					i.putExtra("msg", e.getLocalizedMessage());
					setResult(Activity.RESULT_OK, i);
					finish();
					return;
				}
				Intent i = new Intent();
				i.putExtra("result", "success");
				i.putExtra("msg", name + ".jpg");
				// time carries the countdown ticks remaining at the moment of capture.
				i.putExtra("time", "" + countdown);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			previewing = false;
			canTakePicture = true;
		}
	};
}
