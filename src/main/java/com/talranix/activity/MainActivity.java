/*
 * Hosts the app's main screen: a bottom bar of five tabs that swaps fragments in R.id.framelayout0
 * and restyles the shared title bar, plus a city label and a service shortcut in that title bar.
 * init builds the five fragments once and loads the saved city and user; initView binds views;
 * setViewData and initEvent use both and must run after them. Tab clicks go through setTextColor,
 * setImage and addOrShowFragment, which together keep exactly one tab highlighted and one fragment
 * visible. The user's role picks the startup tab layout, and the city chooser result updates and
 * saves the area map.
 */
package com.talranix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseShareFragmentActivity;
import com.talranix.fragment.HomeFragment;
import com.talranix.fragment.MessageFragment;
import com.talranix.fragment.MineFragment;
import com.talranix.fragment.OrderFragment;
import com.talranix.fragment.ShoppingFragment;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.SaveListObject;
import com.talranix.utils.TwoQuit;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Map;

/**
 * 主页面
 */
public class MainActivity extends BaseShareFragmentActivity implements IUiListener {
	/**
	 * Each tab is a layout, an icon and a label; both the layout and the icon are click targets
	 * that map to the same case in onClick.
	 */
	private RelativeLayout rl_home;// 首页布局
	private ImageView iv_home;// 首页图片
	private TextView tv_home;// 首页文字

	private RelativeLayout rl_message;// 消息布局
	private ImageView iv_message;// 消息图片
	private TextView tv_message;// 消息文字

	private RelativeLayout rl_order;// 订单布局
	private ImageView iv_order;// 订单图片
	private TextView tv_order;// 订单文字

	private RelativeLayout rl_yonghu;// 用户布局
	private ImageView iv_yonghu;// 用户图片
	private TextView tv_yonghu;// 用户文字

	private RelativeLayout rl_shop;// 购物布局
	private ImageView iv_shop;// 购物图片
	private TextView tv_shop;// 购物文字

	private RelativeLayout rl_title;// 标题布局
	private TextView tv_title;// 标题文字
	/**
	 * Logo image in the title bar, visible only while the home tab is showing.
	 */
	private ImageView iv_main_title;

	/**
	 * Screen width in pixels, used as the width of every title bar layout params built here.
	 */
	private int width;// 宽度：像素点
	private LinearLayout ll_city;// 城市布局
	private LinearLayout ll_content;// 内容布局
	private TextView tv_address;// 定位文字

	/**
	 * The fragment now shown; addOrShowFragment compares against it by reference to decide what to
	 * hide.
	 */
	private Fragment currentFragment;
	private HomeFragment homeFragment;
	private MessageFragment messageFragment;
	private OrderFragment orderFragment;
	private MineFragment mineFragment;
	private ShoppingFragment shoppingFragment;

	/**
	 * Selected city; its "title" entry feeds tv_address, and it is saved to and read from the
	 * "USER/user" / "area" cache.
	 */
	private Map<String, Object> area;

	/**
	 * Created lazily on the first Back press and then reused, so its state carries over between
	 * presses.
	 */
	private TwoQuit twoQuit;
	private ProgressDialog pd;
	private Map<String, Object> user;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		width = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕宽度(像素点)
		pd = new ProgressDialog(this);

		// The current user is parsed into a map here, and the rolename entry later picks the tab
		// layout.
		user = getParse().parseMap(((MyApplication)getApplication()).getCurrentUser());

		// 初始化
		homeFragment = new HomeFragment();
		// Each fragment gets a reference back to this activity and is created only once, so
		// switching tabs hides and shows the same instances instead of rebuilding them.
		homeFragment.setMainActivity(this);

		messageFragment = new MessageFragment();
		messageFragment.setMainActivity(this);

		orderFragment = new OrderFragment();
		orderFragment.setMainActivity(this);

		mineFragment = new MineFragment();
		mineFragment.setMainActivity(this);

		shoppingFragment = new ShoppingFragment();
		shoppingFragment.setMainActivity(this);

		// Null when no city was ever saved, which setViewData treats as a reason to open the city
		// chooser.
		area = (Map<String, Object>) SaveListObject.getInstance().openObject(
				utils.getCache(getApplicationContext(), "USER/user", "area", true));
	}

	@Override
	protected void initView() {
		rl_home = (RelativeLayout) findViewById(R.id.rl_home);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		tv_home = (TextView) findViewById(R.id.tv_home);

		rl_message = (RelativeLayout) findViewById(R.id.rl_message);
		iv_message = (ImageView) findViewById(R.id.iv_message);
		tv_message = (TextView) findViewById(R.id.tv_message);

		rl_order = (RelativeLayout) findViewById(R.id.rl_order);
		iv_order = (ImageView) findViewById(R.id.iv_order);
		tv_order = (TextView) findViewById(R.id.tv_order);

		rl_yonghu = (RelativeLayout) findViewById(R.id.rl_yonghu);
		iv_yonghu = (ImageView) findViewById(R.id.iv_yonghu);
		tv_yonghu = (TextView) findViewById(R.id.tv_yonghu);

		rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
		iv_shop = (ImageView) findViewById(R.id.iv_shop);
		tv_shop = (TextView) findViewById(R.id.tv_shop);

		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_main_title = (ImageView) findViewById(R.id.iv_main_title);

		ll_city = (LinearLayout) findViewById(R.id.ll_city);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		tv_address = (TextView) findViewById(R.id.tv_address);
	}

	@Override
	protected void setViewData() {
		setTextColor(tv_home);
		setImage(iv_home);
		// 默认显示首页
		currentFragment = homeFragment;
		getSupportFragmentManager().beginTransaction().add(R.id.framelayout0, homeFragment).commit();
		// 动态设置布局大小通过布局参数(RelativeLayout)
		rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width, utils.dp2px(getApplicationContext(), 50f)));
		tv_title.setText("");
		iv_main_title.setVisibility(View.VISIBLE);

		if (area != null) {
			tv_address.setText(getParse().isNull(area.get("title")));
		} else {
			// 跳转城市
			Intent intent = new Intent(getApplicationContext(), ChooseCityActivity.class);
			// Request code 1 is the only result onActivityResult acts on; it sets tv_address or
			// ends through CrashHandler if no city can be found.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

		// 角色
		if(user != null && user.size()>0){
			if(getParse().isNull(user.get("rolename")).equals("师傅")){
				// 师傅配置
				shifuConfig();
			}else{
				// 用户配置
				userConfig();
			}
		}
	}

	@Override
	protected void initEvent() {
		rl_home.setOnClickListener(this);
		iv_home.setOnClickListener(this);

		rl_message.setOnClickListener(this);
		iv_message.setOnClickListener(this);

		rl_order.setOnClickListener(this);
		iv_order.setOnClickListener(this);

		rl_yonghu.setOnClickListener(this);
		iv_yonghu.setOnClickListener(this);

		rl_shop.setOnClickListener(this);
		iv_shop.setOnClickListener(this);

		// 城市
		ll_city.setOnClickListener(this);
		ll_content.setOnClickListener(this);

	}

	@Override
	protected void getData() {
	}

	// 获取网络数据前
	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	// 获取网络数据前
	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Shared by the branches that start another screen; the plain tab branches leave it unset.
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_home:
		case R.id.iv_home:
			setTextColor(tv_home);
			setImage(iv_home);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), homeFragment);
			break;

		case R.id.rl_message:
		case R.id.iv_message:
			// The message, order and shopping tabs need a login; without one, a toast shows and
			// LoginActivity starts with request code 4000, and the current tab stays selected.
			if (isLogin()) {
				// 消息
				setTextColor(tv_message);
				setImage(iv_message);
				addOrShowFragment(getSupportFragmentManager().beginTransaction(), messageFragment);
			} else {
				utils.showToast(getApplicationContext(), "亲，请先登录~");
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, 4000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;

		case R.id.rl_order:
		case R.id.iv_order:
			if (isLogin()) {
				// 订单
				setTextColor(tv_order);
				setImage(iv_order);
				addOrShowFragment(getSupportFragmentManager().beginTransaction(), orderFragment);
			} else {
				utils.showToast(getApplicationContext(), "亲，请先登录~");
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, 4000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;

		case R.id.rl_shop:
		case R.id.iv_shop:
			if (isLogin()) {
				// 购物车
				setTextColor(tv_shop);
				setImage(iv_shop);
				addOrShowFragment(getSupportFragmentManager().beginTransaction(), shoppingFragment);
			} else {
				utils.showToast(getApplicationContext(), "亲，请先登录~");
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, 4000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;

		// The mine tab has no login check, unlike the message, order and shopping tabs.
		case R.id.rl_yonghu:
		case R.id.iv_yonghu:
			setTextColor(tv_yonghu);
			setImage(iv_yonghu);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), mineFragment);
			break;

		case R.id.ll_city:
			// 选择城市
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			intent = new Intent(getApplicationContext(), ChooseCityActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.ll_content:
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
			intent = new Intent(getApplicationContext(), ServiceActivity.class);
			Bundle bundle = new Bundle();
			// Tells ServiceActivity which kind of service list to show, using the key "titlename"
			// and the value "fuwu".
			bundle.putSerializable("titlename", "fuwu");
			intent.putExtras(bundle);//传递服务的类型
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}
	}

	/**
	 * The IUiListener callbacks are empty, so the activity takes no action when they fire.
	 */
	@Override
	public void onCancel() {

	}

	@Override
	public void onComplete(Object arg0) {

	}

	@Override
	public void onError(UiError arg0) {

	}

	// 菜单、返回键响应
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here and handed to TwoQuit; super.onKeyDown only sees the other
		// keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下的如果是BACK
			if (twoQuit == null) {
				twoQuit = new TwoQuit();
			}
			twoQuit.finish(getApplicationContext());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 设置文字颜色
	private void setTextColor(TextView tv) {
		// Every label is first reset to the same fixed colour, and then only the passed label gets
		// main_color, so exactly one tab looks selected.
		tv_home.setTextColor(0xff595758);
		tv_message.setTextColor(0xff595758);
		tv_order.setTextColor(0xff595758);
		tv_yonghu.setTextColor(0xff595758);
		tv_shop.setTextColor(0xff595758);

		tv.setTextColor(getResources().getColor(R.color.main_color));
	}

	// 设置图片
	private void setImage(ImageView iv) {
		iv_home.setImageResource(R.drawable.home_bt);
		iv_message.setImageResource(R.drawable.message_bt);
		iv_order.setImageResource(R.drawable.order_bt);
		iv_yonghu.setImageResource(R.drawable.mine_bt);
		iv_shop.setImageResource(R.drawable.shop_bt);

		// Any view that is not one of the first four icons, in practice iv_yonghu, gets the
		// mine_true image.
		if (iv == iv_home) {
			iv.setImageResource(R.drawable.home_true);
		} else if (iv == iv_message) {
			iv.setImageResource(R.drawable.message_true);
		} else if (iv == iv_order) {
			iv.setImageResource(R.drawable.order_true);
		} else if (iv == iv_shop) {
			iv.setImageResource(R.drawable.shop_true);
		} else {
			iv.setImageResource(R.drawable.mine_true);
		}

		// The selected icon plays the same scale animation that the city and service buttons use.
		iv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
	}

	// 添加或显示Fragment
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
		// Does nothing when no fragment is current or the target is already shown, and the passed
		// transaction is then never committed; for example, tapping home while home is showing
		// only re-applies colours and icons.
		if (currentFragment != null && currentFragment != fragment) {
			if (fragment == homeFragment) {
				// 是homeFragment
				rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width,
						utils.dp2px(getApplicationContext(), 50f)));
				tv_title.setText("");
				iv_main_title.setVisibility(View.VISIBLE);

				ll_city.setVisibility(View.VISIBLE);
				ll_content.setVisibility(View.VISIBLE);
			} else if (fragment == messageFragment) {
				// 是messageFragment
				rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width,
						utils.dp2px(getApplicationContext(), 50f)));
				tv_title.setText("消息");
				iv_main_title.setVisibility(View.GONE);

				ll_city.setVisibility(View.GONE);
				ll_content.setVisibility(View.GONE);
			} else if (fragment == orderFragment) {
				// 是orderFragment
				rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width,
						utils.dp2px(getApplicationContext(), 50f)));
				tv_title.setText("订单");
				iv_main_title.setVisibility(View.GONE);

				ll_city.setVisibility(View.GONE);
				ll_content.setVisibility(View.GONE);
			} else if (fragment == mineFragment) {
				// 是mineFragment
				rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width,
						utils.dp2px(getApplicationContext(), 1f)));
				tv_title.setText("");
				iv_main_title.setVisibility(View.GONE);

				ll_city.setVisibility(View.GONE);
				ll_content.setVisibility(View.GONE);
			} else if (fragment == shoppingFragment) {
				// 是shoppingFragment
				rl_title.setLayoutParams(new RelativeLayout.LayoutParams(width,
						utils.dp2px(getApplicationContext(), 50f)));
				tv_title.setText("购物车");
				iv_main_title.setVisibility(View.GONE);

				ll_city.setVisibility(View.GONE);
				ll_content.setVisibility(View.GONE);
			}

			// The first visit adds the fragment to the container, and later visits just show it;
			// the previous fragment is hidden, not removed, so it keeps its views and state.
			if (!fragment.isAdded()) {
				transaction.hide(currentFragment).add(R.id.framelayout0, fragment).commit();
			} else {
				transaction.hide(currentFragment).show(fragment).commit();
			}
			// Updated only after the commit, so the next call hides the fragment that is showing
			// now.
			currentFragment = fragment;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the city chooser with RESULT_OK are handled; the login request code
		// 4000 falls through with nothing done.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// A picked city replaces area, updates the label and is saved, so the next launch in
			// init starts with it.
			if (data.getBooleanExtra("isSelect", false)) {
				// 选择了城市
				area = (Map<String, Object>) data.getSerializableExtra("area");
				tv_address.setText(getParse().isNull(area.get("title")));
				// 保存选择的城市信息(MAP)
				SaveListObject.getInstance().saveObject(
						utils.getCache(getApplicationContext(), "USER/user", "area", true), area);
			} else {
				// 没有选择城市
				if (area == null) {
					// 重新获取属性
					area = (Map<String, Object>) SaveListObject.getInstance().openObject(
							utils.getCache(getApplicationContext(), "USER/user", "area", true));
				}
				// When the chooser returns without a pick, the code first tries the cache; if
				// there is still no city, as on a first launch that was cancelled,
				// CrashHandler.finish() is called instead of staying on a screen with no city.
				if (area == null) {
					CrashHandler.finish();
				} else {
					tv_address.setText(getParse().isNull(area.get("title")));
				}
			}
		}
	}
	
	//用户配置
	public void userConfig(){
		// User layout: home and shopping tabs visible, message tab gone, and home selected.
		rl_shop.setVisibility(View.VISIBLE);
		rl_home.setVisibility(View.VISIBLE);
		rl_message.setVisibility(View.GONE);
		
		setTextColor(tv_home);
		setImage(iv_home);
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), homeFragment);
	}
	
	//师傅配置
	public void shifuConfig(){
		// Layout used when rolename matches the master role string: home and shopping tabs gone,
		// message tab visible and selected.
		rl_shop.setVisibility(View.GONE);
		rl_home.setVisibility(View.GONE);
		rl_message.setVisibility(View.VISIBLE);
		
		setTextColor(tv_message);
		setImage(iv_message);
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), messageFragment);
	}
	
	//显示订单（用户端）
	public void showOrder(){
		// Public and callable through the back-reference each fragment receives; it selects the
		// order tab without the login check that onClick applies.
		setTextColor(tv_order);
		setImage(iv_order);
		addOrShowFragment(getSupportFragmentManager().beginTransaction(), orderFragment);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A one-shot flag: it is cleared before the role is re-read, so the tab layout is
		// re-applied once per login rather than on every resume.
		if(MyApplication.isLogin){
			MyApplication.isLogin = false;
			// Here the user comes straight from getCurrentUser, while init passed it through
			// parseMap first.
			user = ((MyApplication)getApplication()).getCurrentUser();
			if(getParse().isNull(user.get("rolename")).equals("师傅")){
				// 师傅配置
				shifuConfig();
			}else{
				// 用户配置
				userConfig();
			}
		}
	}
}
