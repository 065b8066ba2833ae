/*
 * Shows one of three rule or agreement pages, chosen by the "titlename" intent extra. Two of them
 * are web pages loaded straight into a WebView that keeps link navigation inside itself. The
 * third, the fallback, is plain text: init reads a cached copy from a file, getData shows it at
 * once and starts a GetStringDataThread to refresh it. handlerMessage saves and shows the fetched
 * text and reports failures. The progress dialog is closed after any message.
 */
package com.talranix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.base.BaseApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetStringDataThread;
import com.talranix.utils.SaveListObject;

import java.io.File;

public class ServiceActivity extends MyBaseFragmentActivity {
    
    private TextView tv_user_protocol,tv_title;
    private RelativeLayout rl_back;
    
    private WebView webView;
    
    private String data;
    
    private ScrollView scrollView1;
    
    /**
     * Cache file for the agreement text; read once in init and rewritten each time a non-null copy
     * arrives.
     */
    private File fileProtocol;

    private ProgressDialog pd;
    
    private String URL;
    
    /**
     * Selects the page: "shiyong" and "fuwu" load web pages, and any other value, null included,
     * shows the agreement text.
     */
    private String titlename;

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_service);
        
        fileProtocol = utils.getCache(getApplicationContext(), "USER/user", "serviceProtocol", true);
        // data holds the cached copy, if any: it is shown at once, and it decides whether a failed
        // fetch shows an error toast.
        data = (String) SaveListObject.getInstance().openObject(fileProtocol);
        
        // Left cancelable and shown only when there is no cached text to display.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        titlename = getParse().isNull(getIntent().getSerializableExtra("titlename"));
    }

    @Override
    protected void initView() {
        tv_user_protocol = (TextView) findViewById(R.id.tv_user_protocol);
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.webView);
        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
    }

    @Override
    protected void setViewData() {
    	// Only the "shiyong" page changes the title; the other pages keep the title set in the
    	// layout.
    	if(titlename!=null && titlename.equals("shiyong")){
    		tv_title.setText("师傅规则");
    	}
    }

    @Override
    protected void initEvent() {
        rl_back.setOnClickListener(this);
    }

    @Override
    protected void getData() {
    	if(titlename!=null && titlename.equals("shiyong")){//师傅规则
    		URL = BaseApplication.getUrl("CAPool/ComHtmlPage.aspx?pagename=PlatRule");
    		// The WebView takes the place of the text's scroll container; the text branch leaves
    		// both views as the layout sets them.
    		webView.setVisibility(View.VISIBLE);
    		scrollView1.setVisibility(View.GONE);
    		
    		webView.loadUrl(URL);
    		webView.setWebViewClient(new WebViewClient()
    	    {
    	       @Override
    	       public boolean shouldOverrideUrlLoading(WebView view, String url)
    	       {
    	           // Loading the link in this same view and returning true keeps navigation inside
    	           // the screen instead of passing the URL on to another app.
    	           view.loadUrl(url);
    	           return true;
    	       }
    	    });
    	}else if(titlename!=null && titlename.equals("fuwu")){//师傅服务协议
    		URL = BaseApplication.getUrl("CAPool/ComHtmlPage.aspx?pagename=PlatAgreement");
    		webView.setVisibility(View.VISIBLE);
    		scrollView1.setVisibility(View.GONE);
    		webView.loadUrl(URL);
    		webView.setWebViewClient(new WebViewClient()
    	    {
    	       @Override
    	       public boolean shouldOverrideUrlLoading(WebView view, String url)
    	       {
    	           view.loadUrl(url);
    	           return true;
    	       }
    	    });
    	}else{//用户使用协议
    		// Fetched as text, unlike the two pages above that the WebView loads; its reply arrives
    		// as what == 0x8000 and is shown as plain text.
    		URL = "CAPool/ComHtmlPage.aspx?pagename=ServiceAgreement";
    		// Cached text is shown at once without the dialog, but the fetch below still runs, so
    		// the cache gets refreshed.
    		if (data != null) {
    			tv_user_protocol.setText(data);
    		} else {
    			pd.show();
    		}
            // The reply comes back as 0x8000, and failures come back as 0x9999 or 0x9998, which
            // handlerMessage turns into toasts.
            new GetStringDataThread(getApplicationContext(), URL, handler, 0x8000, 0x9999, 0x9998, true).start();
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_back:
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            break;
        default:
            break;
        }
    }
    
    /**
     * handler消息队列
     */
    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
        case 0x8000:// 服务协议
            
        	data = (String) msg.obj;
        	
        	// A null reply still sets data to null, but the cache file and the displayed text keep
        	// their previous contents.
        	if (data != null) {
        		SaveListObject.getInstance().saveObject(fileProtocol, data);
        		tv_user_protocol.setText(data);
            }
            break;
        case 0x9998:
            // Error toasts appear only when no text is held, so a cached copy loaded in init hides
            // fetch failures.
            if(data == null){
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
            }
            break;
        case 0x9999:
            if(data == null){
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
            }
            break;
        default:
            break;
        }
        // Runs after every message, so the dialog closes whether the fetch succeeded, failed or
        // returned an unknown code.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled;
        // Behaves like rl_back and returns true so the base class does not handle the key again.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
}
