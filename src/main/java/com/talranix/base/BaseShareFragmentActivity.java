/*
 * Builds share content for fragment activities and sends it to WeChat. An image file comes from
 * the image loader's disk cache, a cached logo or a screenshot of the window. That file feeds a
 * bottom share dialog whose chat and Moments entries send a webpage message with a 150x150
 * thumbnail. showShareDialog stores a fresh IWXAPI in the api field, and the dialog's click
 * handlers read it later, so it must run before any share click. Clicks post the send 200 ms later
 * on the inherited handler. The class also handles two message codes from the base handler and
 * forwards activity results to the Tencent instance when one is set.
 */
package com.talranix.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talranix.Wallpaper.R;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.wx.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public abstract class BaseShareFragmentActivity extends MyBaseFragmentActivity{

	/**
	 * Reassigned by every showShareDialog call and read only when a delayed click runs, so a click
	 * always uses the instance from the latest dialog.
	 */
	private IWXAPI api;
	private Tencent mTencent;
	private String dating;
	/**
	 * Returns a thumbnail-sized copy of the cached image for imageUri when one can be decoded and
	 * saved. Failing that, it returns the cached "logo" file if it decodes, else writes the
	 * bundled logo into that file. It returns null only when the bundled logo cannot be decoded or
	 * written.
	 */
	protected File getLogo(final String imageUri){
		File logoFile = null;
		File file = null;
		if(imageUri != null){
			file = imageLoader.getDiscCache().get(imageUri);
			if(file != null){				
				// Options come from utils for a 150x150 target; a null result skips straight to
				// the logo fallback.
				BitmapFactory.Options op = utils.reduceBitmap(150, 150, file.getPath());
				if(op != null){					
					final Bitmap bm = BitmapFactory.decodeFile(file.getPath(), op);
					if(bm != null){
						final String bmFilePath = utils.saveBitmap(getApplicationContext(), bm);
						if(bmFilePath != null){							
							logoFile = new File(bmFilePath);
							// The decoded bitmap is recycled once its saved path is in hand.
							bm.recycle();
							return logoFile;
						}
					}
				}				
			}
		}
		// Fallback used for a null URI, a cache miss or any failed decode or save above.
		logoFile = utils.getCache(getApplicationContext(), "logo", "logo", true);
		// Decoding here only checks that the cached logo is a readable image; the bitmap is
		// dropped at once.
		Bitmap bm = BitmapFactory.decodeFile(logoFile.getPath());
		if(bm != null){
			bm.recycle();
			return logoFile;
		}
		
		// The bundled icon is written as JPEG at quality 90 into the same cache file, so later
		// calls stop at the check above.
		bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_icon);
		if(bm != null){
			try {
				final FileOutputStream fos = new FileOutputStream(logoFile);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
				} finally {
					// Closed on a failed write too.
					fos.close();
				}
				bm.recycle();
			} catch (FileNotFoundException e1) {
				// A failed write returns null, the same result as an undecodable resource.
				logoFile = null;
			} catch (IOException e) {
				logoFile = null;
			}			
			return logoFile;
		}else{
			return null;
		}
	}
	
	/**
	 * Saves a screenshot of the whole decor view as a JPEG at quality 90 in an image folder under
	 * the external cache when storage is mounted, otherwise under the internal cache. Each call
	 * writes a new file named from the current time in milliseconds passed through MyUtils.MD5.
	 */
	protected File getImagePath(){
		final WindowManager windowManager = getWindowManager();  
        final Display display = windowManager.getDefaultDisplay();
        final int w = display.getWidth();  
        final int h = display.getHeight();  
        final  Bitmap Bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );  
        final View decorview = getWindow().getDecorView();
        // The drawing cache must be enabled for getDrawingCache to return a bitmap of the window
        // as currently drawn.
        decorview.setDrawingCacheEnabled(true);
        final Bitmap Bmp1 = decorview.getDrawingCache();
        File f = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //判断是否插入了内存卡
        	final StringBuilder sbf = new StringBuilder(this.getExternalCacheDir().getPath()).append("/image");
        	f = new File(sbf.toString());// 外部缓存下的 image 目录
		}else{
			final StringBuilder sbf = new StringBuilder(this.getCacheDir().getPath()).append("/image");
        	f = new File(sbf.toString());// 内部缓存下的 image 目录
		}
        if(!f.exists()){
        	f.mkdirs();
        }
        File file = null;
		// Any exception, from creating the file to compressing, is logged and turns the result
		// into null.
		try {
			//拼接文件路径
			final String filepath = new StringBuilder(f.getPath()).append("/").append(MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis()))).append(".jpeg").toString();
			file = new File(filepath);
			if(!file.exists()){
				file.createNewFile();
			}
			final FileOutputStream fos = new FileOutputStream(file);
			if(null != fos)
			{
				try {
					Bmp1.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
				} finally {
					// Closed on a failed save too.
					fos.close();
				}
			}
			// After saving, the capture is recycled and the cache destroyed, so the next call
			// renders a fresh frame instead of reusing this one.
			if(Bmp1 != null && decorview != null)
			{
				Bmp1.recycle();
				decorview.destroyDrawingCache();
			}
		} catch (Exception e) {
			Log.e("\u4fdd\u5b58\u622a\u56fe\u5f02\u5e38", "\u4fdd\u5b58\u622a\u56fe\u5f02\u5e38");
			file = null;
		}
		return file;
	}
	
	/**
	 * A null file shows a short toast and a file missing on disk a long one, and no dialog opens
	 * in either case. Otherwise a cancelable dialog opens at the bottom of the screen with chat,
	 * Moments and cancel entries.
	 */
	protected void showShareDialog(final File file,final String title,final String content,final String URI,final IUiListener listener){
		if(file == null){
			Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!file.exists()){
			Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25", Toast.LENGTH_LONG).show();
		}else{
			// Refreshed here because the click handlers read the field, not a copy.
			api = getIWXAPI();
			final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
			final View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
			final RelativeLayout rl_weixin = (RelativeLayout) view.findViewById(R.id.rl_weixin_dialog);
			// All three entries share one listener type with the same arguments; onClick tells
			// them apart by view id.
			rl_weixin.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			final RelativeLayout rl_friend = (RelativeLayout) view.findViewById(R.id.rl_friend_dialog);
			rl_friend.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			
			final Button cancel = (Button) view.findViewById(R.id.bt_cancel_dialog);
			cancel.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
			// The width is applied after show() and only while showing, stretching the dialog to
			// the full display width.
			if(dialog.isShowing()){
				final WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
				wlp.width = getWindowManager().getDefaultDisplay().getWidth();
				dialog.getWindow().setAttributes(wlp);
			}
		}
	}
	
	/**
	 * Same flow as the overload above, except that it first stores dating in the field.
	 */
	protected void showShareDialog(final File file,final String title,final String content,final String URI,final IUiListener listener,final String dating){
		this.dating = dating;
		if(file == null){
			Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!file.exists()){
			Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25", Toast.LENGTH_LONG).show();
		}else{
			api = getIWXAPI();
			
			final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
			final View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
			final RelativeLayout rl_weixin = (RelativeLayout) view.findViewById(R.id.rl_weixin_dialog);
			rl_weixin.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			final RelativeLayout rl_friend = (RelativeLayout) view.findViewById(R.id.rl_friend_dialog);
			rl_friend.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			final Button cancel = (Button) view.findViewById(R.id.bt_cancel_dialog);
			cancel.setOnClickListener(new ShareDialogOnclick(dialog,file,title,content,URI,listener));
			
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
			if(dialog.isShowing()){
				final WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
				wlp.width = getWindowManager().getDefaultDisplay().getWidth();
				dialog.getWindow().setAttributes(wlp);
			}
		}
	}
	
	@Override
	protected void handlerMessage(Message msg) {
		// Codes other than the two cases below are ignored.
		switch (msg.what) {
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 26112:  //赞作品返回
			@SuppressWarnings("unchecked")
			final Map<String, Map<String, Object>> zan = (Map<String, Map<String, Object>>) msg.obj;
			// Resolve pulls the list stored under the "result" key of the reply map.
			final ArrayList<Map<String, Object>> resultzan = Resolve.getInstance().getList(zan, "result");
			
			// The first result's server message is shown whatever its code; a reply without a
			// result shows the network toast.
			if(resultzan != null && resultzan.size() > 0){
				utils.showToast(getApplicationContext(), getParse().isNull(resultzan.get(0).get("msg")));
			}else{
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 获取IWXAPI
	 */
	protected IWXAPI getIWXAPI(){
		// Each call creates and registers a new instance with the app id.
		final IWXAPI api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		return api;
	}
	
	/**
	 * 微信分享壁纸
	 */
	protected void sendWXPathImage(final File file,final String title,final String content,final String URI,final IWXAPI api,boolean isSendMoments){
		// Checks run in order: client installed, then API support only for Moments, then the file
		// on disk; each failure shows a toast and sends nothing.
		if(!api.isWXAppInstalled()){
			Toast.makeText(getApplicationContext(), "\u8bf7\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef", Toast.LENGTH_SHORT).show();
			return;
		}
		if(isSendMoments){
			if (!api.isWXAppSupportAPI()) {
				Toast.makeText(getApplicationContext(), "\u6b64\u7248\u672c\u4e0d\u652f\u6301", Toast.LENGTH_SHORT).show();
				return;
			} 
		}
		if(!file.exists()){
			Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25", Toast.LENGTH_LONG).show();
		}else{
			final WXWebpageObject webObj = new WXWebpageObject();
			// The message is a link to URI; the file only supplies the thumbnail.
			webObj.webpageUrl = URI;
			//构造微信图文消息对象
			final WXMediaMessage msg = new WXMediaMessage(webObj);
			//设置图文标题
			msg.title = title == null ? "" :title;
			//设置图文描述
			msg.description = (content == null) ? "" :content;
            
            //图文缩略图
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
			if(bmp == null){
				// An undecodable file is refused like a missing one.
				Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u56fe\u7247\u5931\u8d25", Toast.LENGTH_LONG).show();
				return;
			}
            // Scales to exactly 150x150 without keeping the aspect ratio. The full-size bitmap is
            // recycled right away because only the thumbnail is sent, unless it is already 150x150:
            // then the scaled bitmap is the same object.
            final Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            if(thumbBmp != bmp){
            	bmp.recycle();
            }
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Gives each request a distinct id, such as "img" followed by the current
            // milliseconds.
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Moments posts to the timeline; otherwise the message goes to a chat session.
            req.scene = isSendMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
		}
	}
	
    /**
     * A null type yields the bare millisecond count; for example "img" with 12345 gives
     * "img12345".
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(); 
	}
    /**
	 * 分享Dialog 点击事件
	 */
	class ShareDialogOnclick implements View.OnClickListener{

		/**
		 * Each field holds one argument of showShareDialog, captured when the dialog is built.
		 */
		private Dialog dialog;
		private File file;
		private String title;
		private String content;
		private String URI;
		private IUiListener listener;
		
		public ShareDialogOnclick() {
			super();
		}

		public ShareDialogOnclick(final Dialog dialog,final File file,final String title,final String content,final String URI,final IUiListener listener) {
			super();
			this.dialog = dialog;
			this.file = file;
			this.title = title;
			this.content = content;
			// A null or empty link falls back to the down_address string resource, so the message
			// always carries a URL.
			this.URI = ( URI == null || URI.length() == 0 ) ? getString(R.string.down_address) :URI;
			this.listener = listener;
		}

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.rl_weixin_dialog:
				final Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_set_10_8);
				v.startAnimation(animation1);
				if (handler!=null) {
					// The 200 ms delay lets the press animation play before sending and
					// dismissing; with no handler nothing is sent and the dialog stays open.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							sendWXPathImage(file, title, content, URI,api, false);
							if(dialog != null){
								dialog.dismiss();
							}
						}
						
					}, 200);
				}
				break;
			case R.id.rl_friend_dialog:
				final Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_set_10_8);
				v.startAnimation(animation2);
				if (handler!=null) {
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The Moments send passes an empty description, whatever content was
							// given.
							sendWXPathImage(file, title, "", URI,api, true);
							if(dialog != null){
								dialog.dismiss();
							}
						}
						
					}, 200);
				}
				
				break;
			// Cancel only closes the dialog; nothing is sent.
			case R.id.bt_cancel_dialog:
				if(dialog != null){
					dialog.dismiss();
				}
				break;
			
			default:
				break;
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed to the Tencent instance only when one has been set.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
    }
}
