/*
 * Collects a person's name, ID card number and three ID photos, then registers them through a
 * fixed chain of network calls. Photos come from a bottom dialog that either opens the camera or a
 * picker screen. onActivityResult turns each result into a local path, and submitImage files that
 * path under the slot picked by imageType. Pressing register checks the form and asks for upload
 * credentials. handlerMessage then reacts to each reply by starting the next thread: front, back
 * and handheld photos in turn, then a RegistMaster command carrying the server paths, with success
 * moving on to RegisterActivity3.
 */
package com.talranix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity2 extends MyBaseFragmentActivity implements View.OnTouchListener {

	private RelativeLayout rl_back;

	private Map<String, Object> user;
	/**
	 * Read from the launching Intent; sent as the token in the final JSON and passed on to the
	 * next registration screen.
	 */
	private String userSid;
	/**
	 * Both values come from the credential reply (AppLockID and text) and are reused unchanged as
	 * form fields and in the URL of all three photo uploads.
	 */
	private String lockID;
	private String licenseID;

	/**
	 * Only city, address and mobile are read from this map, when the final profile JSON is built.
	 */
	private Map<String, Object> postMap; // 通过 Intent 传入的资料

	private EditText et_username;
	private EditText et_card;
	private ImageView iv_id_zheng;
	private ImageView iv_id_fan;
	private ImageView iv_shouchi;
	private Button btn_register;

	private ProgressDialog pd;

	/**
	 * Display width in pixels, used as the width of the add-image dialog so it spans the screen.
	 */
	private int width;
	/**
	 * Shared between the dialog, the picker and the camera result: it is cleared before each pick,
	 * and only its first entry is read afterwards.
	 */
	private ArrayList<Map<String, Object>> photoList;

	/**
	 * Passed to the picker screen so it returns at most one image per slot.
	 */
	private final int maxImg = 1;
	/**
	 * Path of the most recent picked or captured image, waiting to be assigned to a slot by
	 * submitImage.
	 */
	private String imageFile;
	private int imageType = 0; // 1 - iv_id_zheng, 2 - iv_id_fan, 3 - iv_shouchi
	/**
	 * Local file paths from submitImage; they stay local, so a failed chain can be started again.
	 */
	private String card_zheng = null;
	private String card_fan = null;
	private String card_shouchi = null;
	/** The server's SFilePath of each upload, the values sent in the final submit. */
	private String path_zheng, path_fan, path_shouchi;

	@Override
	protected void init(Bundle savedInstanceState) {
		// The non-cancelable progress dialog made below is reused for every stage of the upload
		// chain, and its message is changed per stage.
		setContentView(R.layout.activity_register2);

		pd = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while threads are still posting.
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.registering_zh_));

		width = getWindowManager().getDefaultDisplay().getWidth();

		user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());
		// userSid is kept as a String through getParse().isNull, so a missing extra does not reach
		// the JSON as a raw object.
		userSid = getParse().isNull(getIntent().getSerializableExtra("userSid"));

		postMap = getParse().parseMap(getIntent().getSerializableExtra("postMap"));
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);

		et_username = (EditText) findViewById(R.id.et_username);
		et_card = (EditText) findViewById(R.id.et_card);
		iv_id_zheng = (ImageView) findViewById(R.id.iv_id_zheng);
		iv_id_fan = (ImageView) findViewById(R.id.iv_id_fan);
		iv_shouchi = (ImageView) findViewById(R.id.iv_shouchi);
		btn_register = (Button) findViewById(R.id.btn_register);
	}

	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {
		// The activity is the single click listener, so onClick tells views apart by id.
		rl_back.setOnClickListener(this);
		// Only these two EditTexts get the touch listener, which is what lets onTouch cast its
		// view to EditText.
		et_username.setOnTouchListener(this);
		et_card.setOnTouchListener(this);
		iv_id_zheng.setOnClickListener(this);
		iv_id_fan.setOnClickListener(this);
		iv_shouchi.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back finishes the screen with the reverse slide animation and returns true, so the key
		// is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * Handles the three buttons of the add-image dialog; both image sources reset photoList first
	 * so an earlier choice is not returned again.
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangji:// 打开相机
				dialog.dismiss();
				if (photoList == null) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}
				// The camera path writes to a file named in startXiangJi and comes back with
				// request code 3.
				startXiangJi();
				break;
			case R.id.tv_in_the_to_xiangce:// 打开相册
				dialog.dismiss();

				if (photoList == null) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}

				Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				// Request code 1 is handled in onActivityResult, which reads the first entry of
				// the returned selectedList.
				startActivityForResult(in, 1);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Touching either field makes it focusable again; returning false lets the EditText go on with
	 * its normal touch handling, such as placing the cursor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((EditText) v).setFocusable(true);
		((EditText) v).setFocusableInTouchMode(true);
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back: // 返回
			this.finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.btn_register: // 注册，提交照片
			// The chain starts only when the form is complete; the GetDataThread reply arrives in
			// handlerMessage with what 32768.
			if (isRegistered()) {
				// Any dialog already showing is closed first, so show is called on a fresh state
				// with the new message.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				pd.setMessage("正在提交图片，请稍后...");
				pd.show();
				new GetDataThread(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken=" + utils.getDeviceId(getApplicationContext()) + "&AppName=52",
						handler, 32768, 39320, 39320, false).start();

			}
			break;
		case R.id.iv_id_zheng: // 上传身份证正面图片
			// imageType records which slot the next picked image goes into; submitImage reads it
			// once the image comes back.
			imageType = 1;
			showDialog();
			break;
		case R.id.iv_id_fan: // 上传身份证反面图片
			imageType = 2;
			showDialog();
			break;
		case R.id.iv_shouchi: // 上传手持身份证照
			imageType = 3;
			showDialog();
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Sequence of what codes: 32768 credentials, then 16384 front photo, 16385 back photo,
		// 16386 handheld photo, 20480 profile submit. A stage that starts the next thread returns,
		// so the progress dialog stays up. A stage whose code is not 200 shows the retry dialog
		// and breaks. A reply with no result list, or with code 200 but no usable id or path,
		// stops the chain too.
		switch (msg.what) {
		// Credential stage: needs code 200 plus non-empty AppLockID and text. If the code is 200
		// but either value is empty, nothing is uploaded and the code below only closes the
		// progress dialog.
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> returnMap = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(returnMap, "result");
			if (resultList != null && resultList.size() > 0) {
				Map<String, Object> temp = resultList.get(0);
				String resultCode = getParse().isNull(temp.get("code"));
				if ("200".equals(resultCode)) {// 获取上传凭证成功
					lockID = getParse().isNull(resultList.get(0).get("AppLockID"));
					licenseID = getParse().isNull(resultList.get(0).get("text"));
					if (lockID != null && lockID.length() > 0 && licenseID != null && licenseID.length() > 0) {

						Map<String, String> params = new HashMap<String, String>();
						params.put("AppLockID", lockID);
						params.put("LicenseID", licenseID);
						ArrayList<String> imgPath = new ArrayList<String>();
						// The first upload sends only the front photo; each later stage sends the
						// next photo under the same credentials.
						imgPath.add(card_zheng);

						pd.setMessage("正在上传第一张图片");
						pd.show();
						PostFileThread thread = new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID=" + licenseID,
								params, imgPath, 16384, 39320, -1, "jpeg", handler);
						thread.start();
						// Returning here skips the dismiss at the end of the method, so the dialog
						// stays up while the upload runs.
						return;
					}
				} else {
					String msgText = getParse().isNull(temp.get("msg")); // 获取失败的信息
					showSubmitImgDialog(msgText);
					break;
				}
			}
			break;
		case 16384:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> returnMap02 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList02 = Resolve.getInstance().getList(returnMap02, "result");
			if (resultList02 != null && resultList02.size() > 0) {
				Map<String, Object> temp = resultList02.get(0);
				String resultCode = getParse().isNull(temp.get("code"));
				if ("200".equals(resultCode)) {// 上传图片成功
					ArrayList<Map<String, Object>> itemList02 = Resolve.getInstance().getList(returnMap02, "item");
					if (itemList02 != null && itemList02.size() > 0) {
						String img2Path = getParse().isNull(itemList02.get(0).get("SFilePath"));
						if (img2Path != null && img2Path.length() > 0) {

							pd.setMessage("正在上传第二张图片");
							pd.show();

							// The server path of the front photo is only kept once its upload
							// reply is good, and it waits here until the final submit.
							path_zheng = img2Path;

							Map<String, String> params = new HashMap<String, String>();
							params.put("AppLockID", lockID);
							params.put("LicenseID", licenseID);
							ArrayList<String> imgPath = new ArrayList<String>();
							imgPath.add(card_fan);

							PostFileThread thread = new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="
									+ licenseID, params, imgPath, 16385, 39320, -1,
									"jpeg", handler);
							thread.start();

							return;
						}
					}
				} else {
					String msgText = getParse().isNull(temp.get("msg")); // 获取失败的信息
					showSubmitImgDialog(msgText);
					break;
				}
			}
			break;
		case 16385:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> returnMap03 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList03 = Resolve.getInstance().getList(returnMap03, "result");
			if (resultList03 != null && resultList03.size() > 0) {
				Map<String, Object> temp = resultList03.get(0);
				String resultCode = getParse().isNull(temp.get("code"));
				if ("200".equals(resultCode)) {// 上传图片成功
					ArrayList<Map<String, Object>> itemList03 = Resolve.getInstance().getList(returnMap03, "item");
					if (itemList03 != null && itemList03.size() > 0) {
						String img3Path = getParse().isNull(itemList03.get(0).get("SFilePath"));
						if (img3Path != null && img3Path.length() > 0) {

							pd.setMessage("正在上传第三张图片");
							pd.show();

							// Back photo confirmed; the handheld photo is uploaded next and its
							// reply comes back as 16386.
							path_fan = img3Path;

							Map<String, String> params = new HashMap<String, String>();
							params.put("AppLockID", lockID);
							params.put("LicenseID", licenseID);
							ArrayList<String> imgPath = new ArrayList<String>();
							imgPath.add(card_shouchi);

							PostFileThread thread = new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="
									+ licenseID, params, imgPath, 16386, 39320, -1,
									"jpeg", handler);
							thread.start();

							return;
						}
					}
				} else {
					String msgText = getParse().isNull(temp.get("msg")); // 获取失败的信息
					showSubmitImgDialog(msgText);
					break;
				}
			}
			break;
		case 16386:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> returnMap04 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList04 = Resolve.getInstance().getList(returnMap04, "result");
			if (resultList04 != null && resultList04.size() > 0) {
				Map<String, Object> temp = resultList04.get(0);
				String resultCode = getParse().isNull(temp.get("code"));
				if ("200".equals(resultCode)) {// 上传图片成功
					ArrayList<Map<String, Object>> itemList04 = Resolve.getInstance().getList(returnMap04, "item");
					if (itemList04 != null && itemList04.size() > 0) {
						String img4Path = getParse().isNull(itemList04.get(0).get("SFilePath"));
						if (img4Path != null && img4Path.length() > 0) {

							pd.setMessage("上传完成，开始提交资料");
							pd.show();

							path_shouchi = img4Path;

							try {
								// The payload mixes the form fields, the three server paths from
								// earlier stages and values from postMap; email, about and defa
								// are always sent as empty strings.
								JSONObject jo = new JSONObject();
								jo.put("token", userSid); // 用户 sid
								jo.put("name", getParse().isNull(et_username.getText())); // 姓名
								jo.put("idcard", getParse().isNull(et_card.getText())); // 身份证号

								jo.put("cardf", path_zheng); // 身份证-正面地址
								jo.put("cardb", path_fan); // 身份证-反面地址
								jo.put("cardhead", path_shouchi); // 手持身份证地址

								jo.put("sex", "2"); // 性别
								jo.put("city", getParse().isNull(postMap.get("city"))); // 城市
								jo.put("address", getParse().isNull(postMap.get("address"))); // 地址
								jo.put("mobile", getParse().isNull(postMap.get("mobile"))); // 手机
								jo.put("maile", ""); // 邮箱
								jo.put("about", ""); // 个人简介
								jo.put("defa", "");

								Map<String, String> submitMap = new HashMap<String, String>();
								submitMap.put("cmd", "RegistMaster");
								submitMap.put("data", jo.toString());
								// The reply to this post comes back with what 20480, the last
								// stage of the chain.
								PostDataThread postThread = new PostDataThread("/AMAPI/SimplePlanCmd.aspx", submitMap,
										handler, 20480, 39319);
								postThread.start();

								return;

							} catch (JSONException e) {
								// If the JSON cannot be built, the chain stops: a toast is shown,
								// the dialog is closed and no post is sent.
								utils.showToast(getApplicationContext(), "注册失败，请重试...");
							}

							pd.dismiss();
							return;
						}
					}
				} else {
					String msgText = getParse().isNull(temp.get("msg")); // 获取失败的信息
					showSubmitImgDialog(msgText);
					break;
				}
			}
			break;
		case 20480:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> returnMap05 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList05 = Resolve.getInstance().getList(returnMap05, "result");
			if (resultList05 != null && resultList05.size() > 0) {
				Map<String, Object> temp = resultList05.get(0);

				// The raw code object is compared here without isNull, so only the String "200"
				// counts as success; any other value, or a missing code, leads to the server's msg
				// toast.
				if ("200".equals(temp.get("code"))) {
					utils.showToast(getApplicationContext(), "请继续完善资料~");

					Intent in = new Intent(getApplicationContext(), RegisterActivity3.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("userSid", userSid);
					in.putExtras(bundle);
					startActivityForResult(in, 600);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					// This screen is finished right after the next one starts, so pressing back
					// there does not return to the filled-in form.
					this.finish();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(temp.get("msg")));
				}
			}
			break;
		}

		// Reached by every path that ends in break, including replies with no result list, so the
		// progress dialog never stays up after the chain stops.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * 显示添加图片对话框
	 */
	private void showDialog() {
		// Bottom-anchored dialog as wide as the screen and as tall as MATCH_PARENT; its buttons
		// are handled by MyOnDialogClickListener.
		AddImageDialog dialog = new AddImageDialog(RegisterActivity2.this, R.style.Theme_dialog, width, LayoutParams.MATCH_PARENT);

		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(new MyOnDialogClickListener());

		dialog.show();
	}

	/**
	 * 打开相机
	 */
	private void startXiangJi() {
		// getExternalStorageState()方法是判断是否有SD卡
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			// The target file lives in a static field on MyApplication so the result handler can
			// still find it after this activity is rebuilt during capture.
			MyApplication.fileUri = null;

			// Environment.getExternalStorageDirectory().getPath()
			// 获取的是：SD卡全路径
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX");
			// The TALRANIX folder on external storage is created on first use; mkdirs returning
			// false is not checked.
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}

			// 拍照
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis()
					+ ".jpeg");

			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 把获取的图片地址写到Uri中
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));

			// The camera writes the full image to that file; the result is handled under request
			// code 3.
			startActivityForResult(in, 3);

		} else {
			// 不能使用相机
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	/**
	 * 显示提交图片的对话框
	 * 
	 * @param tip 提示信息
	 */
	private void showSubmitImgDialog(String tip) {
		// Shown when a stage replies with a code other than 200; the tip is the server's msg
		// field.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("提示");
		ab.setMessage(tip);
		ab.setCancelable(false);
		// Retry runs submitImage, which reassigns the last chosen image to the current slot; it
		// starts no network call itself.
		ab.setNegativeButton("重  试", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				submitImage();
			}
		});

		ab.setPositiveButton("取  消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.show();
	}

	/**
	 * 显示所选图片并记录其路径
	 */
	private void submitImage() {
		// Nothing happens when no image has been chosen yet, or when the last camera save failed
		// and set imageFile to null.
		if (imageFile != null) {
			if (imageType == 1) {
				imageLoader.displayImage("file://" + imageFile, iv_id_zheng, options);
				card_zheng = imageFile;
			} else if (imageType == 2) {
				imageLoader.displayImage("file://" + imageFile, iv_id_fan, options);
				card_fan = imageFile;
			} else if (imageType == 3) {
				imageLoader.displayImage("file://" + imageFile, iv_shouchi, options);
				card_shouchi = imageFile;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) { // 相册
			if (resultCode == RESULT_OK) {
				// 判断Bundle对象是否为空
				if (data.getExtras() != null) {
					photoList = (ArrayList<Map<String, Object>>) data.getSerializableExtra("selectedList");
					if (photoList != null && photoList.size() > 0) {
						getParse().isNull(photoList.get(0).get("imagePath"))
								.replace(".", utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");
						imageFile = getParse().isNull(photoList.get(0).get("imagePath"));
						submitImage();
					}
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				File cachePath = null;
				// Writes to the external cache when storage is mounted, otherwise to internal
				// cache, in an images_data folder.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断存储卡是否可以用，可用进行存储
					cachePath = new File(getExternalCacheDir().getPath() + "/images_data");
				} else {
					cachePath = new File(getCacheDir().getPath() + "/images_data");
				}

				if (!cachePath.exists()) {
					cachePath.mkdirs();
				}

				// The file name is the MD5 of the current milliseconds, so two saves in separate
				// milliseconds get separate names.
				File file = new File(cachePath.getPath() + "/" + MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis())) + ".jpeg");

				Bundle bundle = data.getExtras();
				Bitmap image = null;
				if (bundle != null) {
					image = bundle.getParcelable("data");
				}
				if (image != null) {
					// 保存图片到指定文件夹中
					try {
						FileOutputStream fos = new FileOutputStream(file.getPath());
						// Saved as JPEG at quality 100; imageFile is only set after the stream is
						// closed, and the bitmap is recycled once written.
						image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						imageFile = file.getPath();
						image.recycle();
					} catch (IOException e) {
						utils.showToast(getApplicationContext(), "保存图片失败");
						// On a write error imageFile is set to null, so the submitImage call below
						// leaves the slots unchanged.
						imageFile = null;
					}

					submitImage();
				}
			}
		} else if (requestCode == 3) { // 相机
			// Uses the static file from startXiangJi; there is no result-code check, so a
			// cancelled capture is caught by the decode returning null.
			if (MyApplication.fileUri != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Decoding at 1/16 scale is just a cheap check that the camera really wrote a
				// readable image.
				op.inSampleSize = 16;
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				if (bm != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("isCheck", true);
					map.put("imagePath", MyApplication.fileUri);

					if (photoList == null) {// 界面在拍照时被重建
						photoList = new ArrayList<Map<String, Object>>();
					}
					// The captured entry is put first, since only index 0 is read below.
					photoList.add(0, map);

					if (photoList != null && photoList.size() > 0) {
						getParse().isNull(photoList.get(0).get("imagePath"))
								.replace(".", utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");
						imageFile = getParse().isNull(photoList.get(0).get("imagePath"));
						submitImage();
					}
				}
			}
		}
	}

	/**
	 * Checks in a fixed order and shows a toast for the first failure only: name, ID number, ID
	 * length, then front, back and handheld photos. For example, a 17-character ID fails the
	 * length check, while a 15- or 18-character one passes it.
	 */
	private boolean isRegistered() {
		boolean status = false;
		if (et_username.getText() == null || et_username.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入姓名");
		} else if (et_card.getText() == null || et_card.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入身份证号码");
		} else if (et_card.getText().length() != 15 && et_card.getText().length() != 18) {
			utils.showToast(getApplicationContext(), "身份证号码应为15或18位");
		} else if (card_zheng == null || card_zheng.equals("")) {
			utils.showToast(getApplicationContext(), "请上传身份证正面");
		} else if (card_fan == null || card_fan.equals("")) {
			utils.showToast(getApplicationContext(), "请上传身份证反面");
		} else if (card_shouchi == null || card_shouchi.equals("")) {
			utils.showToast(getApplicationContext(), "请上传手持身份证照");
		} else {
			status = true;
		}

		return status;
	}
}
