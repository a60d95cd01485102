/*
 * Turns camera output into what a portrait screen shows. It works out the preview rotation, picks
 * preview and picture sizes near the screen's shape, sizes the preview view and makes an upright,
 * shrunk JPEG from a shot. One shared instance holds the latest shot, so calls go in order:
 * setPictureData stores the bytes and drops any old bitmap, processPicture decodes and turns them,
 * and getJpegData re-encodes. getJpegData returns the stored bytes unchanged when no bitmap was
 * made.
 */
package com.galtatec.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Camera settings and photo handling for MixedVerifyActivity, whose screen is held upright
 * (portrait): camera sizes are given landscape, so a preview's width runs down the screen.
 */
public class CameraHelper {
	/**
	 * Made on the first getInstance call; later calls ignore their context argument.
	 */
	private static CameraHelper instance;
	private final Context context;
	private byte[] pictureData;
	private int pictureCameraId;
	private Bitmap picture;

	public static CameraHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CameraHelper(context.getApplicationContext());
		}
		return instance;
	}

	private CameraHelper(Context context) {
		this.context = context;
	}

	// 显示方向：摄像头安装角度对屏幕旋转的补偿，前置摄像头镜像
	public static int getDisplayOrientation(Context context, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getDisplayRotation(context);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For example, a front camera mounted at 270 on a screen at rotation 0 gives (360 -
			// 270) % 360 = 90. The outer % 360 turns a result of 360 into 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// A back camera at 90 gives 90 with the screen at rotation 0, and 0 with the screen at 90.
		return (info.orientation - degrees + 360) % 360;
	}

	private static int getDisplayRotation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	// 选取与屏幕比例最接近、尺寸最大的预览和照片尺寸
	public Camera.Parameters getCameraParameters(Context context, Camera camera, int cameraId) {
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// This is the long side over the short one, so the ratio is at least 1 and compares with
		// landscape camera sizes. A 1920x1080 screen gives about 1.78.
		double screenRatio = (double) Math.max(dm.widthPixels, dm.heightPixels)
				/ Math.min(dm.widthPixels, dm.heightPixels);
		Camera.Size preview = closestSize(parameters.getSupportedPreviewSizes(), screenRatio);
		if (preview != null) {
			parameters.setPreviewSize(preview.width, preview.height);
		}
		Camera.Size picture = closestSize(parameters.getSupportedPictureSizes(), screenRatio);
		if (picture != null) {
			parameters.setPictureSize(picture.width, picture.height);
		}
		return parameters;
	}

	private static Camera.Size closestSize(List<Camera.Size> sizes, double ratio) {
		if (sizes == null) {
			return null;
		}
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - ratio);
			// Ratios within 0.001 of the best count as a tie, and the larger area wins, so
			// 1920x1080 beats 1280x720 at the same ratio. An empty list returns null, and the
			// caller then leaves the camera's own size in place.
			if (diff < bestDiff - 0.001
					|| (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = Math.min(diff, bestDiff);
			}
		}
		return best;
	}

	// 预览控件大小：x 为高度，y 为宽度，保持预览比例并适应屏幕
	public Point getSurfaceSize(Camera.Size previewSize) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// Long arithmetic keeps the product from overflowing. A 1080x1800 screen with a 1920x1080
		// preview first gets 1920, which is too tall, so the height becomes 1800 and the width
		// 1800 * 1080 / 1920 = 1012.
		int height = (int) ((long) width * previewSize.width / previewSize.height);
		if (height > dm.heightPixels) {
			height = dm.heightPixels;
			width = (int) ((long) height * previewSize.height / previewSize.width);
		}
		return new Point(height, width);
	}

	public void setPictureData(byte[] data, int cameraId, Context context) {
		pictureData = data;
		pictureCameraId = cameraId;
		picture = null;
	}

	// 解码照片，按摄像头方向转正，前置摄像头的照片左右翻转
	public void processPicture() {
		// Needs setPictureData first, because a null array fails here.
		picture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
		if (picture == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(pictureCameraId, info);
		int rotation = getDisplayOrientation(context, pictureCameraId);
		Matrix matrix = new Matrix();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// 前置摄像头的显示方向已含镜像补偿，照片按其反向旋转后再翻转
			matrix.postRotate((360 - rotation) % 360);
			matrix.postScale(-1, 1);
		} else {
			matrix.postRotate(rotation);
		}
		picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
	}

	// 照片的 JPEG 数据，最长边不超过 maxSide
	public byte[] getJpegData(int maxSide) {
		if (picture == null) {
			return pictureData;
		}
		Bitmap bitmap = picture;
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > maxSide) {
			// Integer division truncates: 1600x1200 with maxSide 800 becomes 800x600.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / longest,
					bitmap.getHeight() * maxSide / longest, true);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}
}
