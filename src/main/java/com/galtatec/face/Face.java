/*
 * Cordova plugin that drives a face identity SDK from JavaScript. execute sends each action name
 * to one of these jobs: enrollment, one-shot verification, face deletion, group
 * create/query/delete, group member add/delete, or photo capture. SDK calls are asynchronous, and
 * each gets an IdentityListener whose onResult parses the ret code in the returned JSON and
 * replies through sendSuccess or sendFailure. Capture runs either the system camera (request code
 * 2) or MixedVerifyActivity (request code 9999), and onActivityResult turns their outcome into the
 * same kind of reply. The verifier built by init and the callbackContext of the latest execute
 * call are shared by every later request, so init must run first.
 */
package com.galtatec.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Face extends CordovaPlugin {
	// 认证句柄
	private IdentityVerifier verifier;
	/**
	 * Replaced on every execute call, so a listener that fires late replies to whichever
	 * JavaScript call came most recently, not necessarily the one that started the request.
	 */
	private CallbackContext callbackContext;
	/**
	 * Person id used by enroll, verify and face delete; register, verify, delete and createGroup
	 * set it from args[0].
	 */
	private String authId = "";
	private int opType = 0;// 0,注册 1，验证
	/**
	 * Only deleteListener reads this, and it replies only when the value is 1, which the delete
	 * action sets before calling deleteFace.
	 */
	private int mode;
	// 抓拍照片的结果
	private File photoFile = null;
	/**
	 * Scratch bitmap for the captured photo in onActivityResult; imageBytes holds its re-encoded
	 * JPEG until it is written to register.jpg.
	 */
	private Bitmap bitmap = null;
	private byte[] imageBytes = null;

	/**
	 * A ret of 0 in the result JSON counts as success, and any other code is turned into a
	 * readable SDK error description; if the result string is not valid JSON, the stack trace is
	 * printed and no reply is sent.
	 */
	private IdentityListener enrollListener = new IdentityListener() {
		@Override
		public void onError(SpeechError error) {
			sendFailure(error.getPlainDescription(true));
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
		}

		@Override
		public void onResult(IdentityResult result, boolean isLast) {
			try {
				int ret = new JSONObject(result.getResultString()).getInt("ret");
				if (ret == 0) {
					sendSuccess("");
					return;
				}
				sendFailure(new SpeechError(ret).getPlainDescription(true));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	};
	private IdentityListener verifyListener = new IdentityListener() {
		@Override
		public void onError(SpeechError error) {
			// Unlike enrollment, verification errors are reported as the raw numeric error code
			// after a fixed prefix.
			sendFailure("错误代码:" + error.getErrorCode());
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
		}

		@Override
		public void onResult(IdentityResult result, boolean isLast) {
			try {
				JSONObject object = new JSONObject(result.getResultString());
				// Verification passes only when ret is 0 and the decision field equals accepted,
				// ignoring case; a non-zero ret reports its code, and any other decision reports a
				// fixed failure message.
				if (object.getInt("ret") != 0) {
					sendFailure("错误代码:" + object.getInt("ret"));
					return;
				}
				if ("accepted".equalsIgnoreCase(object.getString("decision"))) {
					sendSuccess("");
				} else {
					sendFailure("验证失败");
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	};

	private IdentityListener deleteListener = new IdentityListener() {
		@Override
		public void onError(SpeechError error) {
			sendFailure(error.getPlainDescription(true));
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
		}

		@Override
		public void onResult(IdentityResult result, boolean isLast) {
			int ret = 0;
			try {
				ret = new JSONObject(result.getResultString()).getInt("ret");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			// Results are forwarded only in mode 1; for any other mode the result is dropped
			// without a reply.
			switch (mode) {
			case 1:// 删除模式
				if (ret == 0) {
					sendSuccess("");
				} else {
					sendFailure("删除失败");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取图片EXIF属性中的方向
	 *
	 */
	public static int getExifRotation(String filepath) {
		ExifInterface exif;
		try {
			// An unreadable file yields 0, so callers skip rotation instead of failing.
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		int rotation = 0;
		// Only the three pure rotations map to degrees; normal, missing and mirrored orientations
		// all give 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		}
		return rotation;
	}

	/**
	 * 旋转图片
	 *
	 */
	public static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
		// createBitmap with this matrix returns a new bitmap turned clockwise by the given
		// degrees, with filtering; for 90 or 270 the sides swap, so 800x600 becomes 600x800.
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Creates the SDK utility and verifier on a Cordova pool thread. The InitListener ignores its
	 * code, so success is sent as soon as the verifier object exists.
	 */
	private void initSdk() {
		// 应用授权获取的 appid
		SpeechUtility.createUtility(cordova.getActivity(), "appid=YOUR_APP_ID");
		verifier = IdentityVerifier.createVerifier(
				cordova.getActivity(), new InitListener() {
					@Override
					public void onInit(int code) {
					}
				});
		sendSuccess("{}");
	}

	/**
	 * 启动相机，抓拍照片
	 */
	private void launchCamera() {
		// The system camera writes the full-size photo to this fixed file on external storage, and
		// the request-code-2 branch of onActivityResult reads it back by the same path.
		photoFile = new File(Environment.getExternalStorageDirectory(),
				"myregsiter");
		// 启动intent，拍照
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(photoFile));
		intent.putExtra("orientation", 0);
		// 请求码 2
		cordova.startActivityForResult(this, intent, 2);
	}

	// 验证开始
	private void verifyImage(String filename) {
		// The bare name is resolved under the files folder of the app data directory, the folder
		// where MixedVerifyActivity saves its captures before it reports only their names.
		String filesDir = cordova.getActivity().getApplicationInfo().dataDir
				+ "/files";
		File f = new File(filesDir + "/" + filename);
		// Names that leave the folder after canonicalisation, such as ../register.jpg, are
		// rejected before any SDK session starts.
		if (!isInFolder(new File(filesDir), f)) {
			sendFailure("验证失败");
			return;
		}
		// 设置参数
		verifier.setParameter("params", null);
		// 设置业务类型为验证
		verifier.setParameter("scenes", "ifr");
		// 设置会话类型为验证
		verifier.setParameter("sst", "verify");
		// 一次验证模式
		verifier.setParameter("vcm", "sin");
		// 设置auth_id
		verifier.setParameter("auth_id", this.authId);
		// 用于接收结果回掉
		verifier.startWorking(verifyListener);

		// 第三个参数为写数据时传入，第二个参数始终传空。
		StringBuffer param = new StringBuffer();
		// The whole file is read into one array sized by its length and written in a single call;
		// stopWrite then ends input so the SDK can deliver its decision to verifyListener.
		byte[] data = new byte[(int) f.length()];
		try {
			BufferedInputStream ins = new BufferedInputStream(
					new FileInputStream(f));
			ins.read(data, 0, data.length);
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
			sendFailure("图片信息无法正常获取！");
			return;
		}
		// 写入验证图片
		verifier.writeData("ifr", param.toString(), data, 0, data.length);
		verifier.stopWrite("ifr");

	}

	/**
	 * Adds a trailing separator before the prefix test so a sibling such as files2/x.jpg does not
	 * match files; any IOException counts as outside.
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Success and failure both use status OK with keepCallback set, so the JavaScript callback
	 * stays open for further replies and must read the result field (success or fail) to tell them
	 * apart; quote turns msg into an escaped JSON string.
	 */
	private void sendSuccess(String msg) {
		String json = "{\"result\":\"success\",\"msg\":" + JSONObject.quote(msg) + "}";
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private void sendFailure(String msg) {
		String json = "{\"result\":\"fail\",\"msg\":" + JSONObject.quote(msg) + "}";
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Deletes the enrolled face data for authId with session_type as the SDK command; the outcome
	 * goes to deleteListener, which replies only when mode is 1.
	 */
	private void deleteFace(String session_type) {
		verifier.setParameter("params", null);
		verifier.setParameter("scenes", "ifr");
		verifier.setParameter("auth_id", authId);

		StringBuffer param = new StringBuffer();
		verifier.execute("ifr", // 业务类型, 固定为ifr
				session_type,
				param.toString(), deleteListener);
	}

	/**
	 * Enrolls the image at an absolute path, such as the register.jpg path returned after a
	 * system-camera capture. The file is read before the session starts, so an unreadable file is
	 * reported without opening one; stopWrite then lets the SDK send the outcome to
	 * enrollListener.
	 */
	private void enrollFace(String filename) {
		File f = new File(filename);
		byte[] data = new byte[(int) f.length()];
		try {
			BufferedInputStream ins = new BufferedInputStream(
					new FileInputStream(f));
			ins.read(data, 0, data.length);
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
			sendFailure("图片信息无法正常获取！");
			return;
		}

		verifier.setParameter("params", null);
		// 设置业务类型为注册
		verifier.setParameter("scenes", "ifr");
		// 设置会话类型为注册
		verifier.setParameter("sst", "enroll");
		// 设置auth_id
		verifier.setParameter("auth_id", authId);
		verifier.startWorking(enrollListener);

		StringBuffer param = new StringBuffer();
		verifier.writeData("ifr", param.toString(), data, 0, data.length);
		verifier.stopWrite("ifr");
	}

	/**
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String,
	 *      org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stored before dispatch so every reply for this request, including asynchronous ones,
		// goes to this callback.
		this.callbackContext = callbackContext;
		// Only init is moved onto the thread pool. Every other action uses the verifier on the
		// calling thread and depends on init having created it.
		if (action.equals("init")) {
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					initSdk();
				}
			});
			return true;
		}
		// register expects [authId, imagePath]; true returns at once and the enrollment outcome
		// arrives later through the kept callback.
		if (action.equals("register")) {
			this.authId = args.getString(0);
			String path = args.getString(1);
			opType = 0;
			enrollFace(path);// 请求的结果回掉回来
			return true;
		}
		// Arguments are [authId, groupId], appended as they are into the comma-separated parameter
		// string.
		if (action.equals("deleteGroupMember")) {
			String groupId = args.getString(1);
			String authId = args.getString(0);
			StringBuffer param = new StringBuffer();
			// 设置业务范围：人员
			param.append("scope=person");
			// 代表人员的auth_id
			param.append(",auth_id=" + authId);
			// 群组id
			param.append(",group_id=" + groupId);
			// 业务类型为删除，参数
			verifier.execute("ipt", "delete", param.toString(),
					new IdentityListener() {
						@Override
						public void onError(SpeechError error) {
							sendFailure(error.getPlainDescription(true));
						}

						@Override
						public void onEvent(int eventType, int arg1, int arg2,
								Bundle bundle) {
						}

						@Override
						public void onResult(IdentityResult result,
								boolean isLast) {
							try {
								JSONObject obj = new JSONObject(result
										.getResultString());
								int retCode = obj.getInt("ret");
								if (retCode == 0) {
									sendSuccess("");
								} else {
									sendFailure("删除组成员失败");
								}
							} catch (JSONException e) {
								sendFailure("json解析失败");
							}
						}
					});
			return true;
		}
		if (action.equals("createGroup")) {
			this.authId = args.getString(0);
			String groupName = args.getString(1);

			verifier.setParameter("params", null);
			// 设置业务类型为 IPT
			verifier.setParameter("scenes", "ipt");
			// 设置auth_id
			verifier.setParameter("auth_id", authId);
			StringBuffer param = new StringBuffer();
			// 设置业务范围：群组
			param.append("scope=group");
			// 指定创建的群组的名字
			param.append(",group_name=" + groupName);
			// 业务类型为创建群组，参数
			verifier.execute("ipt", "add", param.toString(),
					new IdentityListener() {
						@Override
						public void onError(SpeechError error) {
							sendFailure(error.getPlainDescription(true));
						}

						@Override
						public void onEvent(int eventType, int arg1, int arg2,
								Bundle bundle) {
						}

						@Override
						public void onResult(IdentityResult result,
								boolean isLast) {
							try {
								JSONObject obj = new JSONObject(result
										.getResultString());
								int retCode = obj.getInt("ret");
								// On success the new group's id is sent as msg; optString gives an
								// empty string if the field is absent.
								String groupId = obj.optString("group_id");
								if (retCode == 0) {
									sendSuccess(groupId);
								} else {
									sendFailure("创建组失败");
								}
							} catch (JSONException e) {
								sendFailure("json解析失败");
							}
						}
					});
			return true;
		}
		if (action.equals("queryGroupMember")) {
			String groupId = args.getString(0);

			StringBuffer param = new StringBuffer();
			// 设置业务范围：群组
			param.append("scope=" + "group");
			param.append(",group_id=" + groupId);

			verifier.execute("ipt", "query", param.toString(),
					new IdentityListener() {
						@Override
						public void onError(SpeechError error) {
							sendFailure(error.getPlainDescription(true));
						}

						@Override
						public void onEvent(int eventType, int arg1, int arg2,
								Bundle bundle) {
						}

						@Override
						public void onResult(IdentityResult results,
								boolean isLast) {
							// Every result, including a non-zero ret, is passed through as the raw
							// JSON string in a success reply.
							sendSuccess(results.getResultString());
						}
					});
			return true;
		}
		if (action.equals("addGroupMember")) {
			String groupId = args.getString(1);
			String authId = args.getString(0);
			StringBuffer param = new StringBuffer();
			// 设置业务范围：人员
			param.append("scope=person");
			// 代表人员的auth_id
			param.append(",auth_id=" + authId);
			// 群组id
			param.append(",group_id=" + groupId);
			// 业务类型为添加，参数
			verifier.execute("ipt", "add", param.toString(),
					new IdentityListener() {
						@Override
						public void onError(SpeechError error) {
							sendFailure(error.getPlainDescription(true));
						}

						@Override
						public void onEvent(int eventType, int arg1, int arg2,
								Bundle bundle) {
						}

						@Override
						public void onResult(IdentityResult result,
								boolean isLast) {
							try {
								JSONObject obj = new JSONObject(result
										.getResultString());
								int retCode = obj.getInt("ret");
								if (retCode == 0) {
										sendSuccess("");
								} else {
									sendFailure("加入成员失败");
								}
							} catch (JSONException e) {
								sendFailure("json解析失败");
							}
						}
					});
			return true;
		}
		if (action.equals("deleteGroup")) {
			String groupId = args.getString(0);
			// A second argument must be present or getString throws, though its value is not used.
			args.getString(1);
			StringBuffer param = new StringBuffer();
			// 设置业务范围：群组
			param.append("scope=group");
			// 群组id
			param.append(",group_id=" + groupId);
			// 业务类型为删除，参数
			verifier.execute("ipt", "delete", param.toString(),
					new IdentityListener() {
						@Override
						public void onError(SpeechError error) {
							sendFailure(error.getPlainDescription(true));
						}

						@Override
						public void onEvent(int eventType, int arg1, int arg2,
								Bundle bundle) {
						}

						@Override
						public void onResult(IdentityResult result,
								boolean isLast) {
							try {
								JSONObject obj = new JSONObject(result
										.getResultString());
								int retCode = obj.getInt("ret");
								if (retCode == 0) {
									sendSuccess("");
								} else {
									sendFailure("删除组失败");
								}
							} catch (JSONException e) {
								sendFailure("json解析失败");
							}
						}
					});
			return true;
		}
		if (action.equals("verify")) {
			this.authId = args.getString(0);
			String fileName = args.getString(1);
			opType = 1;
			verifyImage(fileName);// 请求的结果回掉回来
			return true;
		}
		if (action.equals("takePic")) {
			// args[0] is comma-separated. A first token of register opens the system camera;
			// anything else opens MixedVerifyActivity with the second token as its countdown, so
			// verify,300 gives 300 and a lone verify gives 500.
			String params = args.getString(0);
			String[] paramsArr = params.split(",");
			if (paramsArr[0].equals("register")) {
				// 启动照相机
				launchCamera();
				return true;
			} else {
				Intent intent = new Intent(cordova.getActivity(),
						MixedVerifyActivity.class);
				if (paramsArr.length == 2) {
					intent.putExtra("count", paramsArr[1]);
				} else {
					intent.putExtra("count", "500");
				}

				cordova.startActivityForResult(this, intent, 9999);
				return true;
			}
		}
		if (action.equals("delete")) {
			this.authId = args.getString(0);
			mode = 1;
			deleteFace("delete");
			return true;
		}
		// query always replies fail with an empty message.
		if (action.equals("query")) {
			sendFailure("");
			return true;
		}
		// Returning false for an unknown action lets Cordova report it as invalid.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than OK, such as dismissing the system camera, reports a cancel
		// failure. MixedVerifyActivity always finishes with RESULT_OK and carries its own result,
		// msg and time extras.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {// 人脸抓拍
				// Forwards the activity's result, time and msg extras as one JSON object; time is
				// the countdown value left when the photo was taken.
				String json = "{\"result\":"
						+ JSONObject.quote(intent.getStringExtra("result"))
						+ ",\"time\":"
						+ JSONObject.quote(intent.getStringExtra("time"))
						+ ",\"msg\":"
						+ JSONObject.quote(intent.getStringExtra("msg"))
						+ "}";
				PluginResult result = new PluginResult(
						PluginResult.Status.OK, json);
				result.setKeepCallback(true);
				this.callbackContext.sendPluginResult(result);
			}
			if (requestCode == 2) {
				String resultPath = photoFile.getAbsolutePath();

				// 先读取图片尺寸，再按不超过 800 像素的比例解码
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode only fills outWidth and outHeight and loads no pixels.
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(resultPath, options);
				// Scales the longer side toward at most 800 pixels. For a 3264x2448 photo, rate =
				// max(4.08, 3.06) = 4.08, which rounds up to sample size 5; a photo already under
				// 800 gets 1 from the max.
				double rate = Math.max(options.outWidth / 800.0D,
						options.outHeight / 800.0D);
				options.inSampleSize = Math.max(1, (int) Math.ceil(rate));
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(resultPath, options);
				if (bitmap != null) {
					// EXIF orientation is read from the original file and applied before
					// re-encoding.
					int rotation = getExifRotation(resultPath);
					if (rotation != 0) {
						bitmap = rotateBitmap(rotation, bitmap);
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Re-encodes as JPEG at quality 80 into register.jpg in the app data
					// directory, and the success reply returns that path for later use with
					// register.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					imageBytes = bos.toByteArray();
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(
								cordova.getActivity().getApplicationInfo().dataDir
										+ "/register.jpg");
						fos.write(imageBytes);
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
						sendFailure(e.getLocalizedMessage());
						return;
					}
					sendSuccess(cordova.getActivity().getApplicationInfo().dataDir
							+ "/register.jpg");
				} else {
					sendFailure("图片信息无法正常获取！");
				}
			}
		} else {
			sendFailure("用户取消");
		}
	}

}
