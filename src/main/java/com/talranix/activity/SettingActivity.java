/*
 * Shows and edits the signed-in user's profile: nickname, phone, password, sex, avatar and
 * sign-out. The user map is read from the application at start-up. Taps on the rows open other
 * screens or post changes, and the results come back through onActivityResult request codes and
 * handlerMessage what-codes. Changing the avatar is a chain: a picker or the camera yields an
 * image, and a square crop is saved as a JPEG in a cache folder. submitImage then asks for a
 * license, and handlerMessage uploads the file, posts its server path into the profile and stores
 * the returned user. The progress dialog pd is shared by these steps and stays open across them,
 * because the handler returns early while the next request runs.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.picture.AddImgFragmentActivity01;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统设置
 * 
 */
public class SettingActivity extends MyBaseFragmentActivity {
	private RelativeLayout rl_back, rl_headimg, rl_nikename, rl_phone, rl_changepwd, rl_touxiang_fangda;
	private Button btn_exit;
	private ImageView iv_sex, iv_touxiang_fangda;
	private CircleImageView iv_headimg;
	private TextView tv_nikename, tv_phone;

	/**
	 * Profile values by key, such as nickname, mobile, headimg, sexid, token and sid. It is
	 * replaced by the userinf map from the server after a successful avatar or profile update.
	 */
	private Map<String, Object> user;
	/**
	 * Screen width in pixels, used as the width of the image-source dialog.
	 */
	private int width;

	/**
	 * Passed to the picker as maxImg; only the first entry of the returned list is ever used.
	 */
	private final int maxImg = 1; // 最多选择的图片
	/**
	 * Picked images as maps holding imagePath. It is cleared before each new pick, so index 0 is
	 * the current image.
	 */
	private ArrayList<Map<String, Object>> photoList;
	/**
	 * Path of the saved cropped JPEG. It is set in request 2 and read by submitImage and by the
	 * 32768 step in handlerMessage.
	 */
	private String imageFile;
	/**
	 * Both ids are set only in the 32768 step: lockID from the user's sid, licenseID from the
	 * reply text. Both must be non-empty for the file upload to start.
	 */
	private String lockID;
	private String licenseID;

	/**
	 * Shared progress dialog. handlerMessage dismisses it after each message unless a follow-up
	 * request was started.
	 */
	private ProgressDialog pd;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);
		// getWidth on the default display gives the full screen width in pixels.
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = getParse().parseMap(((MyApplication) getApplication()).getCurrentUser());

		pd = new ProgressDialog(this);

		// One set of options for every avatar load. The default head image shows while loading,
		// for an empty address and on failure, and loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.setting_headimg).showImageForEmptyUri(R.drawable.setting_headimg)
				.showImageOnFail(R.drawable.setting_headimg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_headimg = (RelativeLayout) findViewById(R.id.rl_headimg);
		rl_nikename = (RelativeLayout) findViewById(R.id.rl_nikename);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_changepwd = (RelativeLayout) findViewById(R.id.rl_changepwd);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		iv_headimg = (CircleImageView) findViewById(R.id.iv_headimg);
		tv_nikename = (TextView) findViewById(R.id.tv_nikename);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		rl_touxiang_fangda = (RelativeLayout) findViewById(R.id.rl_touxiang_fangda);
		iv_touxiang_fangda = (ImageView) findViewById(R.id.iv_touxiang_fangda);
	}

	@Override
	protected void setViewData() {
		// A null or empty user leaves the layout defaults as they are.
		if (null != user && user.size() > 0) {
			tv_nikename.setText(getParse().isNull(user.get("nickname")));
			tv_phone.setText(getParse().isNull(user.get("mobile")));
			// 头像：需要作处理 (a full http: or https: address is used as it is)
			if (getParse().isNull(user.get("headimg")).startsWith("http")) {
				imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_headimg, options);
			} else {
				imageLoader.displayImage(MyApplication.context.getString(R.string.ip) + getParse().isNull(user.get("headimg")), iv_headimg, options);
			}
			// 性别
			if (getParse().isNull(user.get("sexid")).equals("1")) {
				iv_sex.setImageResource(R.drawable.woman_img);
				iv_sex.setTag(false);
			} else {
				iv_sex.setImageResource(R.drawable.man_img);
				iv_sex.setTag(true);
			}
		}
	}

	@Override
	protected void initEvent() {
		rl_back.setOnClickListener(this);
		rl_headimg.setOnClickListener(this);
		rl_nikename.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		rl_changepwd.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		iv_headimg.setOnClickListener(this);
		iv_sex.setOnClickListener(this);
		iv_headimg.setOnClickListener(this);
		rl_touxiang_fangda.setOnClickListener(this);
		rl_nikename.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	public void onClick(View v) {
		switch ((v.getId())) {
		case R.id.rl_back:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		case R.id.rl_touxiang_fangda:
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_1_0_200));
			rl_touxiang_fangda.setVisibility(View.GONE);
			break;
		case R.id.rl_headimg: // 头像
			// An avatar address containing "http:" marks a third-party sign-in, and such users get
			// a toast instead of the editor. The same check guards the nickname, phone and
			// password rows.
			if (getParse().isNull(user.get("headimg")).contains("http:")) {
				utils.showToast(getApplicationContext(), "您是第三方登录，不能使用此功能哦");
			} else {
				showDialog();
			}
			break;
		case R.id.iv_headimg:
			// Shows the enlarged avatar overlay with a fade-in; tapping the overlay fades it out
			// and hides it again.
			rl_touxiang_fangda.setVisibility(View.VISIBLE);
			rl_touxiang_fangda.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_0_1_200));
			// headimg is read from the application's current user, while the http test below reads
			// this screen's map. An empty address shows the error image.
			String headimg = getParse().isNull(((MyApplication) getApplication()).getCurrentUser().get("headimg"));
			if ("".equals(headimg)) {
				iv_touxiang_fangda.setImageResource(R.drawable.errorimg);
			} else {
				if (getParse().isNull(user.get("headimg")).startsWith("http")) {
					imageLoader.displayImage(headimg, iv_touxiang_fangda, options);
				} else {
					imageLoader.displayImage(getString(R.string.ip) + headimg, iv_touxiang_fangda, options);
				}
			}
			break;
		case R.id.iv_sex: // 性别
			Map<String, String> mapPost = new HashMap<String, String>();
			// The icon and tag flip at once, before the server replies. A true tag (man shown)
			// switches to woman and posts "1"; otherwise it switches to man and posts "2". The
			// 16896 reply only stores the user or shows a toast and does not change the icon back.
			if (getParse().parseBool(iv_sex.getTag())) {
				iv_sex.setImageResource(R.drawable.woman_img);
				iv_sex.setTag(false);
				mapPost.put("field_6", "1");
			} else {
				iv_sex.setImageResource(R.drawable.man_img);
				iv_sex.setTag(true);
				mapPost.put("field_6", "2");
			}
			pd.setMessage("正在提交数据...");
			pd.show();
			// The reply comes back to handlerMessage as 16896.
			new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token")), mapPost, handler, 16896, -1).start();
			break;
		case R.id.rl_nikename: // 昵称
			if (getParse().isNull(user.get("headimg")).contains("http:")) {
				utils.showToast(getApplicationContext(), "您是第三方登录，不能使用此功能哦");
			} else {
				Intent nikename = new Intent(getApplicationContext(), NikenameActivity.class);
				Bundle bundle = new Bundle();
				// The current label text goes to the nickname screen, and a 601 result on request
				// 600 brings the new name back.
				bundle.putSerializable("nickname", getParse().isNull(tv_nikename.getText()));
				nikename.putExtras(bundle);
				startActivityForResult(nikename, 600);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.rl_phone: // 绑定手机
			if (getParse().isNull(user.get("headimg")).contains("http:")) {
				utils.showToast(getApplicationContext(), "您是第三方登录，不能使用此功能哦");
			} else {
				Intent phone = new Intent(getApplicationContext(), PhoneActivity.class);
				// The phone and password screens share request 500, so onActivityResult handles
				// their 501 result the same way.
				startActivityForResult(phone, 500);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.rl_changepwd: // 修改密码
			if (getParse().isNull(user.get("headimg")).contains("http:")) {
				utils.showToast(getApplicationContext(), "您是第三方登录，不能使用此功能哦");
			} else {
				Intent password = new Intent(getApplicationContext(), PasswordActivity.class);
				startActivityForResult(password, 500);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.btn_exit: // 退出
			// On confirm, the user is cleared from the application, the service is stopped and 501
			// is returned to the caller before this screen closes. The two static flags are set
			// after finish is called.
			new AlertDialog.Builder(mContext).setTitle("提示").setMessage("确定要退出当前账号？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MyApplication) getApplication()).setUser(null);
					// 停止服务
					stopService(new Intent(mContext, MyService.class));
					setResult(501);
					finish();
					overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
					utils.showToast(getApplicationContext(), "退出成功");
					MyApplication.isShenHe = false;
					MyApplication.isExit = true;
				}
			}).setNegativeButton("取消", null).show();
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key closes the screen with the same slide as the back row and returns true, so
		// the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/** 显示选取图片的方式 */
	private void showDialog() {
		// The dialog uses the full screen width and match-parent height, and sits at the bottom
		// with its own window animation.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog, width, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim); // 添加窗口动画
		dialog.getWindow().setGravity(Gravity.BOTTOM); // 设置居底部显示
		dialog.setOnDialogClickListener(new MyOnDialogClickListener());
		dialog.show();
	}

	/** 选取图片对话框的点击事件 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangce:
				dialog.dismiss();
				if (null == photoList) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}
				Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
				// The empty list is passed so the picker starts with nothing selected; its result
				// comes back as request 1.
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				startActivityForResult(in, 1);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_in_the_to_xiangji:
				dialog.dismiss();
				if (null == photoList) {
					photoList = new ArrayList<Map<String, Object>>();
				} else {
					photoList.clear();
				}
				startXiangJi(); // 进入相机
				break;
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			}
		}
	}

	/** 裁切 */
	public void startPhotoZoom(Uri uri, Uri outUri) {
		// Asks a crop activity for a 1:1 crop scaled to 320 by 320. With return-data true, the
		// bitmap comes back in the result extras under "data", which request 2 reads. outUri is
		// also passed as the output target, but request 2 does not read it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 2);
	}

	/** 进入相机 */
	private void startXiangJi() {
		// The camera writes to a new timestamped file under /TALRANIX on external storage.
		// MyApplication.fileUri keeps the path so the result can be read in request 3.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX");
			// 若文件路径不存在，就创建
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// A millisecond timestamp names each photo, so repeated shots do not overwrite each
			// other.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");
			// 进入相机
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, 3);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	/** 提交图片提示框 */
	private void showSubmitImgDialog(String msg) {
		// The dialog cannot be cancelled, so the user must choose. Retry runs submitImage again
		// with the same imageFile; cancel puts back the previous avatar.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("提示");
		ab.setMessage(msg);
		ab.setCancelable(false);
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
				String headimg = getParse().isNull(user.get("headimg"));
				if ("".equals(headimg)) {
					iv_headimg.setImageResource(R.drawable.setting_headimg);
				} else {
					// The server address is always prefixed here, whereas setViewData uses an
					// address starting with http as it is.
					imageLoader.displayImage(getString(R.string.ip) + headimg, iv_headimg, options);
				}
			}
		});
		ab.show();
	}

	/** 开始提交图片 */
	private void submitImage() {
		// Without a saved file nothing happens, not even the progress dialog.
		if (null != imageFile) {
			// A dialog still showing is closed first, so the new message and the non-cancelable
			// setting apply to a fresh show.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			pd.setMessage("正在提交头像，请稍后...");
			pd.setCancelable(false);
			pd.show();
			// Previews the local crop at once; cancelling in the retry dialog restores the server
			// avatar.
			imageLoader.displayImage("file://" + imageFile, iv_headimg, options);
			// First step of the upload; its reply comes as 32768. 39320 is also passed, and
			// handlerMessage answers that code with the retry dialog.
			new GetDataThread(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken=" + utils.getDeviceId(getApplicationContext()) + "&AppName=52",
					handler, 32768, 39320, 39320, false).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) { // 从相册选图后裁切
			if (resultCode == RESULT_OK && null != data.getExtras()) {
				photoList = (ArrayList<Map<String, Object>>) data.getSerializableExtra("selectedList");
				if (null != photoList && photoList.size() > 0) {
					// Builds a separate crop target next to the picked file by putting the MD5 of
					// the current time before every "." in the path. For example, /sdcard/a.jpg
					// becomes /sdcard/a<hash>.jpg.
					String outFile = getParse().isNull(photoList.get(0).get("imagePath")).replace(".",
							utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");
					startPhotoZoom(Uri.fromFile(new File(getParse().isNull(photoList.get(0).get("imagePath")))), Uri.fromFile(new File(outFile)));
				}
			}
		} else if (requestCode == 2) { // 保存裁剪好的图片
			if (resultCode == SettingActivity.RESULT_OK) {
				// 判断SD卡是否存在
				File file = null;
				// Uses the external cache when storage is mounted and the internal cache
				// otherwise, each under images_data.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					file = new File(getExternalCacheDir().getPath() + "/images_data");
				} else {
					file = new File(getCacheDir().getPath() + "/images_data");
				}
				if (!file.exists()) { // 若文件夹不存在，就创建
					file.mkdirs();
				}
				// The file name is the MD5 of the current time in milliseconds.
				File file2 = new File(file.getPath() + "/" + MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis())) + ".jpeg");
				Bitmap bitmap = null;
				Bundle extras = data.getExtras();
				if (extras != null) {
					bitmap = extras.getParcelable("data");
				}
				if (null != bitmap) {
					try {
						FileOutputStream fos = new FileOutputStream(file2.getPath());
						// imageFile is set only after the file is written and closed. On IOException
						// it stays null, so submitImage below does nothing beyond the toast.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						imageFile = file2.getPath();// 记录图片路径
						// The bitmap is recycled once it has been written and must not be used
						// after this.
						bitmap.recycle();// 回收bitmap空间
					} catch (IOException e) {
						utils.showToast(getApplicationContext(), "保存图片失败");
						imageFile = null;
					}
					submitImage();
				}
			}
		} else if (requestCode == 3) {
			// fileUri is the static path set by startXiangJi; only that path is read, not the
			// returned intent.
			if (null != MyApplication.fileUri) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// A sample size of 16 decodes at one sixteenth of each side, so this load only
				// checks, at little memory cost, that the camera wrote a readable image.
				op.inSampleSize = 16;
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				if (null != bm) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("isCheck", true);
					map.put("imagePath", MyApplication.fileUri);
					// photoList is null here when the screen was recreated while the camera was open.
					if (null == photoList) {
						photoList = new ArrayList<Map<String, Object>>();
					}
					// The photo is put at index 0, which the crop step below reads.
					photoList.add(0, map);

					if (null != photoList && photoList.size() > 0) {
						String outFile = getParse().isNull(photoList.get(0).get("imagePath")).replace(".",
								utils.MD5(String.valueOf(System.currentTimeMillis())) + ".");
						startPhotoZoom(Uri.fromFile(new File(getParse().isNull(photoList.get(0).get("imagePath")))), Uri.fromFile(new File(outFile)));
					}
				}
			}
		} else if (requestCode == 500) { // 修改手机号码或者密码
			// 501 from the phone or password screen means the session ended, so this screen closes
			// too and passes 501 on to its caller.
			if (resultCode == 501) {
				setResult(501);
				finish();
				overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
			}
		} else if (requestCode == 600) { // 修改昵称
			// Only the label changes; the user map keeps the old nickname.
			if (resultCode == 601) {
				String nickname = data.getStringExtra("nickname");
				tv_nikename.setText(nickname);
			}
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		// Reply to submitImage. A 200 code with a non-empty sid and reply text starts the file
		// upload, sends the next reply as 16384 and returns to keep the dialog open. Every other
		// outcome offers a retry with the server message or a default one.
		case 32768: // 上传图片
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML0 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList0 = Resolve.getInstance().getList(mapXML0, "result");
			if (null != resultList0 && resultList0.size() > 0) {
				if ("200".equals(getParse().isNull(resultList0.get(0).get("code")))) {
					lockID = getParse().isNull(user.get("sid"));
					licenseID = getParse().isNull(resultList0.get(0).get("text"));
					if (null != lockID && lockID.length() > 0 && null != licenseID && licenseID.length() > 0) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockID);
						map.put("LicenseID", licenseID);

						ArrayList<String> fileList = new ArrayList<String>();
						fileList.add(imageFile);

						// Uploads only imageFile, as a jpeg, with the lock and license ids as form
						// fields.
						new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID=" + licenseID, map, fileList, 16384, 39320, -1, "jpeg", handler)
								.start();
						// 上传进行中，保留进度框
						return;
					} else {
						showSubmitImgDialog("上传头像失败，是否重试？");
					}
				} else {
					showSubmitImgDialog(getParse().isNull(resultList0.get(0).get("msg")));
				}
			} else {
				showSubmitImgDialog("上传头像失败，是否重试？");
			}
			break;
		// A reply that is 200 but has no SFilePath item, or has no result list, offers the retry dialog.
		case 16384: // 上传一张图片
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML2 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList2 = Resolve.getInstance().getList(mapXML2, "result");
			if (null != resultList2 && resultList2.size() > 0) {
				if ("200".equals(getParse().isNull(resultList2.get(0).get("code")))) {
					ArrayList<Map<String, Object>> userinfList2 = Resolve.getInstance().getList(mapXML2, "item");
					if (null != userinfList2 && userinfList2.size() > 0) {
						String imgPath = getParse().isNull(userinfList2.get(0).get("SFilePath"));
						if (null != imgPath && imgPath.length() > 0) {
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("field_3", imgPath);
							new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(((MyApplication) getApplication()).getCurrentUser().get("token")), map2, handler,
									16640, 39320).start();
							// 提交进行中，保留进度框
							return;
						}
					}
				} else {
					showSubmitImgDialog(getParse().isNull(resultList2.get(0).get("msg")));
					break;
				}
			}
			showSubmitImgDialog("上传头像失败，是否重试？");
			break;
		case 16640: // 修改大头像
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML3 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList3 = Resolve.getInstance().getList(mapXML3, "result");
			if (null != resultList3 && resultList3.size() > 0) {
				// The raw code is compared as an object with the string "200", so the parsed value
				// must be exactly that string.
				if ("200".equals(resultList3.get(0).get("code"))) {
					ArrayList<Map<String, Object>> userinfList3 = Resolve.getInstance().getList(mapXML3, "userinf");
					if (null != userinfList3 && userinfList3.size() > 0) {
						// The returned userinf map replaces the local user, gets isDsf from the
						// same "http:" test, and is stored as the application's current user.
						user = userinfList3.get(0);
						// 判断是不是第三方登录
						if (getParse().isNull(user.get("headimg")).contains("http:")) {
							user.put("isDsf", true);
						} else {
							user.put("isDsf", false);
						}
						((MyApplication) getApplication()).setUser(user);
						utils.showToast(getApplicationContext(), "头像修改成功~");
						String headimg = getParse().isNull(user.get("headimg"));
						if ("".equals(headimg)) {
							iv_headimg.setImageResource(R.drawable.setting_headimg);
						} else {
							imageLoader.displayImage(getString(R.string.ip) + headimg, iv_headimg, options);
						}
						// The case breaks only after a full success. A 200 reply without userinf,
						// or one with no result list, falls into 16896, which parses the same
						// message again and ends without a toast.
						break;
					}
				} else {
					showSubmitImgDialog(getParse().isNull(resultList3.get(0).get("msg")));
					break;
				}
			}
			// 未取得用户信息时，继续按更新资料的结果处理
		case 16896: // 更新用户信息
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList4 = Resolve.getInstance().getList(mapXML4, "result");
			if (null != resultList4 && resultList4.size() > 0) {
				// A non-200 code shows the server message as a toast; the sex icon keeps its new
				// state either way.
				if ("200".equals(resultList4.get(0).get("code"))) {
					ArrayList<Map<String, Object>> userinfList4 = Resolve.getInstance().getList(mapXML4, "userinf");
					if (null != userinfList4 && userinfList4.size() > 0) {
						user = userinfList4.get(0);
						// 判断是不是第三方登录
						if (getParse().isNull(user.get("headimg")).contains("http:")) {
							user.put("isDsf", true);
						} else {
							user.put("isDsf", false);
						}
						((MyApplication) getApplication()).setUser(user);
						utils.showToast(getApplicationContext(), "更新资料成功~");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList4.get(0).get("msg")));
				}
			}
			break;
		case 39320: // 上传图片失败
			// The shared failure code handed to the upload threads.
			showSubmitImgDialog("上传头像失败，是否重试？");
			break;
		}
		// Every case that breaks reaches this dismissal; the early returns above skip it, so the
		// dialog stays up while the next request runs.
		if (pd != null) {
			pd.dismiss();
		}
	}
}
