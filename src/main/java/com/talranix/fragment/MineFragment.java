/*
 * Shows the signed-in user's profile (name, email, sex, avatar, city, address), the size of the
 * image cache with an option to clear it, and rows that open feedback, about, update, login,
 * settings and edit screens. The user map comes from MyApplication.getCurrentUser and is refreshed
 * in onResume, onHiddenChanged and after child screens return. Background threads are handed the
 * inherited handler with success and failure codes, and handlerMessage switches on those same
 * codes to update the views. Results from child screens come back in onActivityResult, keyed by
 * request code and result code. The fields user, masterInfo, masterItem, isRefres and isOne carry
 * state between these callbacks.
 */
package com.talranix.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.Wallpaper.R;
import com.talranix.activity.AboutusActivity;
import com.talranix.activity.CityListActivity;
import com.talranix.activity.FeedBackActivity;
import com.talranix.activity.LoginActivity;
import com.talranix.activity.MainActivity;
import com.talranix.activity.MyAddressListActivity;
import com.talranix.activity.NikenameActivity;
import com.talranix.activity.RegisterActivity2;
import com.talranix.activity.RegisterActivity3;
import com.talranix.activity.SettingActivity;
import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.push.PullToRefreshLayout;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.update.UpdateThread;
import com.talranix.utils.DataCleanManager;
import com.talranix.utils.Resolve;
import com.talranix.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * onClick is overridden here, and the rows pass this to setOnClickListener, so BaseFragment must
 * provide the View.OnClickListener side. The class itself only declares OnRefreshListener.
 */
public class MineFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

    /**
     * The message the cache-clear thread sends to mHandler.
     */
    private static final int DATA_DELETE = 2;
    private RelativeLayout rl_city;
    private RelativeLayout rl_address;
    private RelativeLayout rl_shenhe;
    private RelativeLayout rl_lianxi;
    private RelativeLayout rl_feedback;
    private RelativeLayout rl_aboutus;
    private RelativeLayout rl_update;
    /**
     * Replaced from MyApplication in most callbacks. Each reload in onResume, onHiddenChanged,
     * getUser and onActivityResult also adds an "isDsf" Boolean that is true when "headimg"
     * contains "http:".
     */
    private Map<String, Object> user;
    private LinearLayout ll_login;
    /**
     * One dialog shared by the worker lookup, the area post and cache clearing. handlerMessage
     * dismisses it after every message, whatever its code.
     */
    private ProgressDialog pd;
    /**
     * Set through setMainActivity. The login branch of onActivityResult calls shifuConfig or
     * userConfig on it, and clearUserInfo calls userConfig.
     */
    private MainActivity mainActivity;
    /**
     * 显示个人头像
     */
    private CircleImageView iv_myhead;
    private TextView tv_email;
    private TextView tv_sex;
    private TextView tv_name;
    private TextView tv_city;
    private TextView tv_address;
    private TextView tv_shenhe;
    private TextView tv_live;
    private RelativeLayout rl_my_email;
    /**
     * Set to true when the area update is posted, so that the next onResume skips its refresh
     * exactly once and then resets the flag.
     */
    private boolean isRefres;
    /**
     * Starts true in init. The first onResume that finds no login only clears this flag, and every
     * later one calls clearUserInfo.
     */
    private boolean isOne;
    private RelativeLayout rl_cler;
    private TextView tv_update;
    private TextView tv_clear;
    private TextView tv_address_name;
    private TextView tv_lianxi;
    protected DisplayImageOptions headOptions;
    /**
     * Filled from the "areaSid" extra of a 3000/3001 result and posted as "field_32".
     */
    private String areaSid;
    /**
     * First "worker" entry of the 0x6000 reply. The rl_shenhe click reads it to choose the
     * registration step to open.
     */
    private Map<String, Object> masterInfo;
    /**
     * First "item" entry of the same 0x6000 reply. Its name and idcard are checked alongside
     * masterInfo.
     */
    private Map<String, Object> masterItem;

    /**
     * Must be called before a login result or a logout reaches onActivityResult or clearUserInfo,
     * since both dereference mainActivity without a check.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_mine);
        isFrist=true;
        pd = new ProgressDialog(getActivity());
        // When nobody is logged in, user stays null here. getUser or setUserInfo fill it later.
        if (isLogin()) {
            user = getParse().parseMap(((MyApplication) getActivity().getApplication()).getCurrentUser());
        }
        isRefres = false;
        isOne = true;
        // The same drawable is used for loading, an empty URI and a failure, so the avatar never
        // shows blank. RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 uses.
        headOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.setting_headimg)
                .showImageForEmptyUri(R.drawable.setting_headimg)
                .showImageOnFail(R.drawable.setting_headimg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    protected void initView(View rootview) {

        //意见反馈
        rl_feedback = (RelativeLayout) rootview.findViewById(R.id.rl_feedback);
        //关于我们
        rl_aboutus = (RelativeLayout) rootview.findViewById(R.id.rl_aboutus);
        //更新
        rl_update = (RelativeLayout) rootview.findViewById(R.id.rl_update);
        //清除缓存
        rl_cler = (RelativeLayout) rootview.findViewById(R.id.rl_cler);
        //更新版本号
        tv_update = (TextView) rootview.findViewById(R.id.tv_update);
        //清除缓存大小
        tv_clear = (TextView) rootview.findViewById(R.id.tv_clear);

        ll_login = (LinearLayout) rootview.findViewById(R.id.ll_login);

        rl_my_email = (RelativeLayout) rootview.findViewById(R.id.rl_my_email);
        //省份城市
        rl_city = (RelativeLayout) rootview.findViewById(R.id.rl_city);
        //省份城市title
        tv_address_name = (TextView) rootview.findViewById(R.id.tv_address_name);
        rl_address = (RelativeLayout) rootview.findViewById(R.id.rl_address);
        rl_shenhe = (RelativeLayout) rootview.findViewById(R.id.rl_shenhe);
        rl_lianxi = (RelativeLayout) rootview.findViewById(R.id.rl_lianxi);
        tv_lianxi = (TextView) rootview.findViewById(R.id.tv_lianxi);
        tv_live = (TextView) rootview.findViewById(R.id.tv_live);
        iv_myhead = (CircleImageView) rootview.findViewById(R.id.iv_myhead);
        tv_sex = (TextView) rootview.findViewById(R.id.tv_sex);
        tv_name = (TextView) rootview.findViewById(R.id.tv_name);
        tv_email = (TextView) rootview.findViewById(R.id.tv_email);
        tv_city = (TextView) rootview.findViewById(R.id.tv_city);
        tv_address = (TextView) rootview.findViewById(R.id.tv_address);
        tv_shenhe = (TextView) rootview.findViewById(R.id.tv_shenhe);
    }

    @Override
    protected void setViewData() {
        // Measuring the cache folder can be slow, so it runs on a separate thread started here.
        // setUserInfo then fills the profile views right away.
        tv_update.setText(R.string.version_name);
        Thread dataThread = new Thread(dataRunnable);
        dataThread.start();

        setUserInfo();
    }

    /**
     * 初始化监听事件
     */
    @Override
    protected void initEvent() {
        // All ten rows route to the single onClick switch below.
        rl_feedback.setOnClickListener(this);
        rl_aboutus.setOnClickListener(this);
        rl_update.setOnClickListener(this);
        rl_cler.setOnClickListener(this);
        ll_login.setOnClickListener(this);
        rl_my_email.setOnClickListener(this);
        rl_city.setOnClickListener(this);
        rl_address.setOnClickListener(this);
        rl_shenhe.setOnClickListener(this);
        rl_lianxi.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    /**
     * 处理消息事件
     */
    @Override
    protected void handlerMessage(Message msg) {
        // Each case matches a code passed with handler to a GetDataThread or PostDataThread
        // elsewhere in this class. Other codes, such as 0x9999 and 0x9998, fall through to the
        // dismiss at the end.
        switch (msg.what) {
            // Reply to the area post from onActivityResult (3000/3001). It shows a toast, stores
            // the returned user in MyApplication and redraws through setUserInfo.
            case 0x4200:
                Map<String, Map<String, Object>> mapXML3 = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList3 = Resolve.getInstance().getList(mapXML3, "result");
                if (resultList3 != null && resultList3.size() > 0) {
                    // "200".equals(...) on the raw value means only a String equal to "200" counts
                    // as success. Any other code shows the server's "msg" as a toast.
                    if ("200".equals(resultList3.get(0).get("code"))) {
                        ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML3, "userinf");
                        if (userinfList != null && userinfList.size() > 0) {
                            utils.showToast(getActivity().getApplicationContext(), "更新资料成功");
                            user = getParse().parseMap(userinfList.get(0));
                            // Only the "http:" scheme counts as a third-party avatar here. A value
                            // starting with "https:" does not contain "http:", so it is not flagged.
                            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                                //屏蔽修改的头像文件名
                                user.put("isDsf", true);
                            } else {
                                //使用修改的头像文件名
                                user.put("isDsf", false);
                            }
                            ((MyApplication) getActivity().getApplication()).setUser(userinfList.get(0));
                            // setUserInfo reads the user back from MyApplication, so the views
                            // show the entry stored on the line above.
                            setUserInfo();
                        }
                    } else {
                        utils.showToast(getActivity().getApplicationContext(), getParse().isNull(resultList3.get(0).get("msg")));
                    }
                }
                break;
            // Failure code from getUser's thread.
            case 0x5002:
                utils.showToast(getActivity().getApplicationContext(), "获取用户信息失败");
                break;
            // Timeout code shared by getUser's thread and the area post thread.
            case 0x5001:
                utils.showToast(getActivity().getApplicationContext(), "服务器连接超时");
                break;
            // Reply to getUser. A code other than "200", or an empty "userinf" list, leaves the
            // views unchanged without a toast.
            case 0x5000:
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    //响应返回状态
                    String code = getParse().isNull(resultList.get(0).get("code"));
                    if (code.equals("200")) {
                        //成功
                        ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
                        if (userinfList != null && userinfList.size() > 0) {
                            user = getParse().parseMap(userinfList.get(0));
                            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                                //屏蔽修改的头像文件名
                                user.put("isDsf", true);
                            } else {
                                //使用修改的头像文件名
                                user.put("isDsf", false);
                            }
                            ((MyApplication) getActivity().getApplication()).setUser(user);
                            setUserInfo();
                        }
                    }
                }
                break;
            // Reply to the worker lookup that setUserInfo and onActivityResult start for role
            // "师傅". It sets the label and MyApplication.isShenHe, which is true only for "已审核".
            case 0x6000:
                Map<String, Map<String, Object>> mapXML4 = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(mapXML4, "worker");
                ArrayList<Map<String, Object>> itemList1 = Resolve.getInstance().getList(mapXML4, "item");
                if (itemList != null && itemList.size() != 0) {
                    masterInfo = getParse().parseMap(itemList.get(0));
                    masterItem = getParse().parseMap(itemList1.get(0));
                    // Example: statustxt "待审核" gives a red "待审核" and isShenHe false. Any other
                    // text, including an empty one, gives a red "资料未完善".
                    if (getParse().isNull(masterInfo.get("statustxt")).equals("已审核")) {
                        tv_shenhe.setTextColor(getResources().getColor(R.color.green));
                        tv_shenhe.setText("已审核");
                        MyApplication.isShenHe = true;
                    } else if (getParse().isNull(masterInfo.get("statustxt")).equals("待审核")) {
                        tv_shenhe.setTextColor(getResources().getColor(R.color.red));
                        tv_shenhe.setText("待审核");
                        MyApplication.isShenHe = false;
                    } else {
                        tv_shenhe.setTextColor(getResources().getColor(R.color.red));
                        tv_shenhe.setText("资料未完善");
                        MyApplication.isShenHe = false;
                    }
                } else {
                    tv_shenhe.setText("资料未完善");
                    MyApplication.isShenHe = false;
                }
                break;
            //直播城市
            case 0x6100:
                Map<String, Map<String, Object>> mapXML5 = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList5 = Resolve.getInstance().getList(mapXML5, "userinf");
                if (itemList5 != null && itemList5.size() != 0) {
                    Map<String, Object> userInfo = getParse().parseMap(itemList5.get(0));
                    if (userInfo != null && userInfo.size() > 0) {
                        tv_live.setVisibility(View.VISIBLE);
                        tv_live.setText(getParse().isNull(userInfo.get("live")));
                    }
                }
                break;
        }
        // Runs after every case, so requests that never showed pd also reach this dismiss.
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        switch (v.getId()) {
            //意见反馈
            case R.id.rl_feedback:
                intent = new Intent(getActivity().getApplicationContext(), FeedBackActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            //关于我们
            case R.id.rl_aboutus:
                intent = new Intent(getActivity().getApplicationContext(), AboutusActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            //联系电话
            case R.id.rl_lianxi:
                // The number is whatever tv_lianxi currently shows. startPhone is reached only
                // when the user confirms with "是".
                final String phoneStr = getParse().isNull(tv_lianxi.getText());
                //是否打电话
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("是否拨打电话 " + phoneStr).setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPhone(phoneStr);
                    }
                }).setNegativeButton("否", null).show();
                break;
            //检查更新
            case R.id.rl_update:
                // 检查更新
                new UpdateThread(handler, getActivity(), false).start();
                break;
            //清除缓存
            case R.id.rl_cler:
                // The prompt quotes the size label as it stands, which dataRunnable or an earlier
                // clear wrote.
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("是否清理" + tv_clear.getText() + "的缓存?").setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pd.setMessage("正在清除缓存，请稍后...");
                        pd.show();
                        Runnable clearRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // isclean becomes "ok" only when deleteDir returns without
                                // throwing. On an exception the thread shows a toast, cancels pd
                                // and returns without sending any message.
                                String isclean = "";
                                try {
                                    DataCleanManager.deleteDir(new File("/sdcard/Android/data/com.talranix.Wallpaper/cache/uil-images"));
                                    isclean = "ok";
                                } catch (Exception e) {
                                    utils.showToast(getActivity().getApplicationContext(), "清除失败！");
                                    pd.cancel();
                                    return;
                                }
                                // The result goes to mHandler, which updates the size label once
                                // clearing has finished.
                                Message msg = new Message();
                                msg.what = DATA_DELETE;
                                msg.obj = isclean;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // A new thread is started for each confirmed clear.
                        Thread dataThread = new Thread(clearRunnable);
                        dataThread.start();
                    }
                }).setNegativeButton("否", null).show();
                break;
            //城市服务地址
            case R.id.rl_city:
                // A logged-in "师傅" picks a city with request 3000, and other users open their
                // address list without expecting a result. Anyone not logged in is sent to login
                // with request 400.
                if (isLogin()) {
                    if (getParse().isNull(user.get("rolename")).equals("师傅")) {
                        Intent city_intent = new Intent(getActivity().getApplicationContext(), CityListActivity.class);
                        startActivityForResult(city_intent, 3000);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        Intent myaddress = new Intent(getActivity().getApplicationContext(), MyAddressListActivity.class);
                        startActivity(myaddress);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                } else {
                    utils.showToast(getActivity().getApplicationContext(), "亲，请先登录~");
                    Intent intent_city = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent_city, 400);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            //个人信息设置
            case R.id.ll_login:
                // Settings uses request 500, and its 501 result means logout. Login uses 400, and
                // its 401 result means success.
                if (isLogin()) {
                    intent = new Intent(getActivity().getApplicationContext(), SettingActivity.class);
                    startActivityForResult(intent, 500);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent, 400);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            //邮箱
            case R.id.rl_my_email:
                // NikenameActivity is reused for email editing. "nickname" carries the current
                // text and "type" picks the field. It returns under request 3000.
                if (isLogin()) {
                    intent = new Intent(getActivity().getApplicationContext(), NikenameActivity.class);
                    Bundle bund_email = new Bundle();
                    bund_email.putSerializable("nickname", getParse().isNull(tv_email.getText()));
                    bund_email.putSerializable("type", "email");
                    intent.putExtras(bund_email);
                    startActivityForResult(intent, 3000);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    utils.showToast(getActivity().getApplicationContext(), "亲，请先登录~");
                    Intent intent_email = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent_email, 400);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            //具体服务地址
            case R.id.rl_address:
                // Same screen as the email row, with "type" set to "address" and the current
                // address text.
                if (isLogin()) {
                    Intent address = new Intent(getActivity().getApplicationContext(), NikenameActivity.class);
                    Bundle bund_address = new Bundle();
                    bund_address.putSerializable("nickname", getParse().isNull(tv_address.getText()));
                    bund_address.putSerializable("type", "address");
                    address.putExtras(bund_address);
                    startActivityForResult(address, 3000);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    utils.showToast(getActivity().getApplicationContext(), "亲，请先登录~");
                    Intent intent_address = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivityForResult(intent_address, 400);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            //审核通过
            case R.id.rl_shenhe:
                // The branch depends on the label text that the 0x6000 case wrote, so it follows
                // the last worker lookup.
                if (getParse().isNull(tv_shenhe.getText()).equals("资料未完善")) {
                    Intent reg2;
                    //两种表单都获取一下。
                    //------计算字段---------
                    Map<String, Object> postMap = new HashMap<>();
                    // Example: city "未知" with district "D" gives "D". City "C" with district "D"
                    // gives "C D".
                    if (getParse().isNull(user.get("city")).equals("未知")) {
                        postMap.put("city", getParse().isNull(user.get("district")));
                    } else {
                        postMap.put("city", getParse().isNull(user.get("city")) + " " + getParse().isNull(user.get("district")));
                    }
                    postMap.put("address", getParse().isNull(user.get("homeaddr")));
                    //------表字段---------
                    postMap.put("mobile", getParse().isNull(user.get("mobile")));
                    // RegisterActivity3 opens only when name and idcard in masterItem, and
                    // idcardz, idcardf and headcard in masterInfo, are all non-empty. Any missing
                    // field, or no worker info at all, opens RegisterActivity2.
                    if (masterInfo != null && masterInfo.size() > 0) {
                        if (getParse().isNull(masterItem.get("name")) != null && getParse().isNull(masterItem.get("name")).length() > 0) {
                            if (getParse().isNull(masterItem.get("idcard")) != null && getParse().isNull(masterItem.get("idcard")).length() > 0) {
                                if (getParse().isNull(masterInfo.get("idcardz")) != null && getParse().isNull(masterInfo.get("idcardz")).length() > 0) {
                                    if (getParse().isNull(masterInfo.get("idcardf")) != null && getParse().isNull(masterInfo.get("idcardf")).length() > 0) {
                                        if (getParse().isNull(masterInfo.get("headcard")) != null && getParse().isNull(masterInfo.get("headcard")).length() > 0) {
                                            reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity3.class);
                                        } else {
                                            reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                                        }
                                    } else {
                                        reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                                    }
                                } else {
                                    reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                                }
                            } else {
                                reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                            }
                        } else {
                            reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                        }
                    } else {
                        reg2 = new Intent(getActivity().getApplicationContext(), RegisterActivity2.class);
                    }
                    // --------通过intent中转数据-----------
                    bundle = new Bundle();
                    bundle.putSerializable("userSid", getParse().isNull(user.get("sid")));//用户Sid
                    bundle.putSerializable("postMap", (Serializable) postMap);//表单数据--Hashmap
                    reg2.putExtras(bundle);
                    startActivityForResult(reg2, 3000);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    // "已审核" gives one toast, and any other label text, such as "待审核", gives the
                    // other.
                    if (getParse().isNull(tv_shenhe.getText()).equals("已审核")) {
                        utils.showToast(getActivity().getApplicationContext(), "你已通过审核");
                    } else {
                        utils.showToast(getActivity().getApplicationContext(), "请等待后台审核");
                    }
                }
                break;
        }
    }

    /**
     * 展示用户信息
     */
    public void setUserInfo() {
        // The user is read straight from MyApplication here, so this copy gets no "isDsf" entry
        // unless the stored map already had one.
        if (isLogin()) {
            user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
            tv_name.setVisibility(View.VISIBLE);
            // Role "师傅" shows the region row and the audit row, shows pd and fetches worker data
            // with code 0x6000. Other roles hide both rows and fetch client info with code 0x6100,
            // without pd.
            if (getParse().isNull(user.get("rolename")).equals("师傅")) {
                tv_live.setVisibility(View.GONE);
                tv_address_name.setText("区域");
                rl_address.setVisibility(View.VISIBLE);
                rl_shenhe.setVisibility(View.VISIBLE);
                pd.setMessage("正在加载数据...");
                pd.show();
                String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=userfin_byusersid" + getParse().isNull(user.get("sid"));
                // Success arrives as 0x6000. 0x9999 and 0x9998 have no case in handlerMessage, but
                // pd is still dismissed there for any message.
                GetDataThread getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler, 0x6000, 0x9999, 0x9998);
                getDataThread.start();
                // The city text follows the same rule as postMap in onClick: "未知" leaves only the
                // district.
                if (getParse().isNull(user.get("city")).equals("未知")) {
                    tv_city.setText(getParse().isNull(user.get("district")));
                } else {
                    tv_city.setText(getParse().isNull(user.get("city")) + " " + getParse().isNull(user.get("district")));
                }
            } else {
                tv_address_name.setText("服务地址");
                tv_city.setText("");
                rl_address.setVisibility(View.GONE);
                rl_shenhe.setVisibility(View.GONE);
                String url = "AMAPI/SimplePlanCmd.aspx?cmd=CltInfoToSid&cltsid=" + getParse().isNull(user.get("sid"));
                GetDataThread getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler, 0x6100, 0x9999, 0x9998);
                getDataThread.start();
            }
            tv_name.setText(getParse().isNull(user.get("nickname")));
            tv_email.setText(getParse().isNull(user.get("email")));
            tv_address.setText(getParse().isNull(user.get("homeaddr")));
            String sexStr = "";
            // Only "1" gives "女" with tag "1". Every other value, including an empty one, gives
            // "男" with tag "2".
            String sexid = getParse().isNull(user.get("sexid"));
            if (sexid.equals("1")) {
                sexStr = "女";
                tv_sex.setTag("1");
            } else {
                sexStr = "男";
                tv_sex.setTag("2");
            }
            tv_sex.setText(sexStr);
            //判断是否是第三方登陆的用户
            // A full http: or https: address is used as it is.
            if (getParse().isNull(user.get("headimg")).startsWith("http")) {
                imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_myhead, headOptions);
            } else {
                imageLoader.displayImage(MyApplication.context.getString(R.string.ip) + getParse().isNull(user.get("headimg")), iv_myhead, headOptions);
            }
        } else {
            // With no login, this hides the name and the audit row and resets the avatar. The
            // email, city and address texts are left as they are.
            tv_name.setVisibility(View.GONE);
            rl_shenhe.setVisibility(View.GONE);
            tv_sex.setText("亲，你还没有登录哦");
            iv_myhead.setImageResource(R.drawable.setting_headimg);
        }
    }

    /**
     * Activity回调方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The four request/result pairs below are separate ifs, but no two pairs match the same
        // call, so at most one runs.
        if (requestCode == 400 && resultCode == 401) {
            user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                //屏蔽修改的头像文件名
                user.put("isDsf", true);
            } else {
                //使用修改的头像文件名
                user.put("isDsf", false);
            }
            // This repeats setUserInfo's view setup and also switches MainActivity's configuration
            // with shifuConfig or userConfig, which setUserInfo does not do.
            tv_name.setVisibility(View.VISIBLE);
            if (getParse().isNull(user.get("rolename")).equals("师傅")) {
                tv_live.setVisibility(View.GONE);
                tv_address_name.setText("区域");
                rl_address.setVisibility(View.VISIBLE);
                mainActivity.shifuConfig();
                rl_shenhe.setVisibility(View.VISIBLE);
                pd.setMessage("正在加载数据...");
                pd.show();
                String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=userfin_byusersid" + getParse().isNull(user.get("sid"));
                GetDataThread getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler, 0x6000, 0x9999, 0x9998);
                getDataThread.start();
                if (getParse().isNull(user.get("city")).equals("未知")) {
                    tv_city.setText(getParse().isNull(user.get("district")));
                } else {
                    tv_city.setText(getParse().isNull(user.get("city")) + " " + getParse().isNull(user.get("district")));
                }
            } else {
                mainActivity.userConfig();
                tv_address_name.setText("服务地址");
                tv_city.setText("");
                rl_address.setVisibility(View.GONE);
                rl_shenhe.setVisibility(View.GONE);
                String url = "AMAPI/SimplePlanCmd.aspx?cmd=CltInfoToSid&cltsid=" + getParse().isNull(user.get("sid"));
                GetDataThread getDataThread = new GetDataThread(getActivity().getApplicationContext(), url, handler, 0x6100, 0x9999, 0x9998);
                getDataThread.start();
            }
            tv_name.setText(getParse().isNull(user.get("nickname")));
            tv_email.setText(getParse().isNull(user.get("email")));
            tv_address.setText(getParse().isNull(user.get("homeaddr")));
            String sexStr = "";
            String sexid = getParse().isNull(user.get("sexid"));
            if (sexid.equals("1")) {
                sexStr = "女";
                tv_sex.setTag("1");
            } else {
                sexStr = "男";
                tv_sex.setTag("2");
            }
            tv_sex.setText(sexStr);
            // A full http: or https: address is used as it is, as in setUserInfo.
            if (getParse().isNull(user.get("headimg")).startsWith("http")) {
                imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_myhead, headOptions);
            } else {
                imageLoader.displayImage(MyApplication.context.getString(R.string.ip) + getParse().isNull(user.get("headimg")), iv_myhead, headOptions);
            }
        }
        //退出
        if (requestCode == 500 && resultCode == 501) {
            // A 501 result from settings (request 500) resets the views and MainActivity. The user
            // field keeps its old map.
            clearUserInfo();
        }
        //设置个人信息回调
        if (requestCode == 3000 && resultCode == 3001) {
            user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                //屏蔽修改的头像文件名
                user.put("isDsf", true);
            } else {
                //使用修改的头像文件名
                user.put("isDsf", false);
            }
            // Makes the onResume that follows this return skip getUser. The 0x4200 reply then
            // refreshes the views through setUserInfo.
            isRefres = true;
            // Requires a non-null result Intent. A missing "areaSid" extra yields null, which is
            // then posted as field_32.
            areaSid = data.getStringExtra("areaSid");
            pd.setMessage("正在提交数据...");
            pd.show();
            Map<String, String> mapPost = new HashMap<>();
            mapPost.put("field_32", areaSid);
            // The post replies with 0x4200 on success and 0x5001 on timeout.
            PostDataThread pdt = new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token")), mapPost, handler, 0x4200, 0x5001);
            pdt.start();
        }
        //站长认证回调
        if (requestCode == 3000 && resultCode == 601) {
            user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                //屏蔽修改的头像文件名
                user.put("isDsf", true);
            } else {
                //使用修改的头像文件名
                user.put("isDsf", false);
            }
            // A 601 result under request 3000 only reloads the user and redraws. It posts nothing
            // to the server.
            setUserInfo();
        }
    }

    /**
     * 退出登陆后
     */
    public void clearUserInfo() {
        // Resets MainActivity to its userConfig setup and blanks the profile views. The user field
        // is left untouched.
        mainActivity.userConfig();
        tv_name.setVisibility(View.GONE);
        rl_shenhe.setVisibility(View.GONE);
        tv_email.setText("");
        tv_city.setText("");
        tv_address.setText("");
        tv_sex.setText("亲，你还没有登录哦");
        // 还原默认头像
        iv_myhead.setImageResource(R.drawable.setting_headimg);
        tv_live.setVisibility(View.GONE);
    }

    /**
     * 重写onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // 再次获取用户信息，更新控件
        if (isRefres) {
            isRefres = false;
        } else {
            // While logged in, each resume reloads the user and starts a getUser request, which
            // answers with 0x5000.
            if (isLogin()) {
                user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
                if (getParse().isNull(user.get("headimg")).contains("http:")) {
                    //屏蔽修改的头像文件名
                    user.put("isDsf", true);
                } else {
                    //使用修改的头像文件名
                    user.put("isDsf", false);
                }
                getUser();
            } else {
                // Example: the first resume while logged out only flips isOne to false, and every
                // later logged-out resume runs clearUserInfo.
                if (isOne) {
                    isOne = false;
                } else {
                    clearUserInfo();
                }
            }
        }
    }

    /**
     * 当前页面隐藏时和显示时调用
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when the page becomes visible and someone is logged in. Becoming visible
        // while logged out changes nothing.
        if (!hidden) {
            // 不在最前端--->最前端显示。
            if (isLogin()) {
                user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
                if (getParse().isNull(user.get("headimg")).contains("http:")) {
                    //屏蔽修改的头像文件名
                    user.put("isDsf", true);
                } else {
                    //使用修改的头像文件名
                    user.put("isDsf", false);
                }
                getUser();
            }
        }
    }

    /**
     * Runs on the main thread and handles only DATA_DELETE from the cache-clear thread. After
     * clearing it measures the folder again so the label shows what is left.
     */
    private Handler mHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_DELETE:
                    String isclean = (String) msg.obj;
                    // The clear thread always sends "ok", so this check passes for every message
                    // it sends.
                    if (isclean != null) {
                        utils.showToast(getActivity().getApplicationContext(), "清除缓存完毕！");
                        pd.cancel();
                        try {
                            // Re-measuring after the delete shows what is left in the folder, such
                            // as files written since. A failure to measure keeps the old label.
                            double size = DataCleanManager.getFolderSize(new File("/sdcard/Android/data/com.talranix.Wallpaper/cache/uil-images"));
                            tv_clear.setText(DataCleanManager.getFormatSize(size));
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    };

    public void getUser() {
        // The user is reloaded only when null. Otherwise the current field is used, which callers
        // such as onResume have just refreshed.
        if (user == null) {
            user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
            if (getParse().isNull(user.get("headimg")).contains("http:")) {
                //屏蔽修改的头像文件名
                user.put("isDsf", true);
            } else {
                //使用修改的头像文件名
                user.put("isDsf", false);
            }
        }
        String userUrl = "CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token"));
        // Replies with 0x5000 on success, 0x5001 on timeout and 0x5002 on failure. This thread
        // gets the Activity rather than the application context.
        GetDataThread getDataThread = new GetDataThread(getActivity(), userUrl, handler, 0x5000, 0x5001, 0x5002);
        getDataThread.start();
    }

    /**
     * Started from setViewData. Any exception while measuring leaves the size label unchanged.
     * The label is set on the main thread.
     */
    Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                final double size = DataCleanManager.getFolderSize(new File("/sdcard/Android/data/com.talranix.Wallpaper/cache/uil-images"));
                // Posting through tv_clear runs the setText on the main thread. The worker thread
                // only captures the final size.
                tv_clear.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_clear.setText(DataCleanManager.getFormatSize(size));
                    }
                });
            } catch (Exception e) {
            }
        }
    };
}
