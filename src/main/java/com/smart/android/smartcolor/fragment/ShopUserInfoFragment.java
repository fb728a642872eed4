/*
 * Shows one shop user's profile, held as a fastjson JSONObject, and lets staff edit the project,
 * address and area, stop or re-enable the user, archive their scheme, reply to a pending WeChat
 * message and open their location on a map. setArgs must run before init, because init and
 * initView read shopUser with no null check. Every server write is a PUT or POST on "Shop_user"
 * through ApiUtils. The stop and archive actions change the shared shopUser in place first and
 * undo the change on failure. Any successful write sets isModi, which navLeftClicked hands to the
 * main activity when the fragment closes.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WeixinTemplateMsgFragment;
import com.smart.android.smartcolor.activity.ObjLocationMapActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.GPS;
import com.smart.android.smartcolor.modules.GPSConverterUtils;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.Map;

/**
 * The visible rows and buttons depend on two flags in shopUser, stopFlag and islock_scheme. They
 * are set once in initView and again after each stop toggle.
 */
public class ShopUserInfoFragment extends BaseFragment {
    private TextView textproject, textarea, textaddress;
    private CheckBox checkstopflag, checkislocked;
    private TextView linelock, linestop, linemore;
    private JSONObject shopUser;
    private Button btn_stop, btn_scheme, btn_lockscheme, btn_detail;
    /**
     * Starts false and turns true only inside a success callback (save project, reply, archive,
     * stop toggle), so closing without a successful write reports no change.
     */
    private boolean isModi = false;

    /**
     * The address, project and area rows all share this one listener, and each opens the same
     * editor seeded with the current shopUser. The lambda parameter shopUser shadows the field, so
     * the object the editor hands back is the one that gets saved.
     */
    private final NoDoubleClickListener listener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            ShopUserProjectFragment fragment = ShopUserProjectFragment.newInstance(shopUser);
            fragment.setOnProjectSetListener(shopUser -> {
                saveShopUserProject(shopUser);//向服务器发数据
            });
            fragment.show(fragmentManager, "ShopUserProjectFragment");
        }

    };

    //申请位置权限，通过后打开业主位置地图
    private final ActivityResultLauncher<String[]> gpsPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        // Registered as a field initializer, which runs while the fragment is constructed.
        // Registration therefore happens before the fragment starts, which
        // registerForActivityResult requires.
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            // The map opens only when the result explicitly maps coarse location to TRUE. A
            // missing key (null) and a denial both fall through to the settings dialog.
            if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
                if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    openShopuserMap();
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
                }
            } else {

                ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
            }
        }
    });


    /**
     * Must be called before the fragment is shown. Every later method dereferences shopUser
     * directly.
     */
    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_info;
    }

    @Override
    protected void init() {
        // The title uses real_name and falls back to nickname when Utility.isObjectNull reports
        // real_name as empty.
        setTitle(Utility.isObjectNull(shopUser.getString("real_name"))?shopUser.getString("nickname"):shopUser.getString("real_name"));
        enableLeftButton("返回", 0);
        enableRightButton("更多", 0);
        initView();
    }
    @Override
    protected void navLeftClicked(){
        // The isModi flag lets the parent decide whether to refresh after this modal fragment
        // closes.
        getMainActivity().closeModalFragment(self,isModi);//得到父級返回關閉後執行的函數
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // The right-hand "more" button opens the favourites screen for the same shopUser object.
        getMainActivity().openShopUserFavFragment(shopUser);
    }


    private void initView() {
        btn_stop = getView().findViewById(R.id.btn_stop);
        btn_scheme= getView().findViewById(R.id.btn_scheme);
        btn_lockscheme= getView().findViewById(R.id.btn_lockscheme);
        btn_detail= getView().findViewById(R.id.btn_detail);
        linelock=getView().findViewById(R.id.linelock);
        linestop=getView().findViewById(R.id.linestop);
        linemore=getView().findViewById(R.id.linemore);


        // A stopped user keeps only the stop button, relabelled to re-enable. Every other action
        // row and button is hidden.
        if (shopUser.getBooleanValue("stopFlag")) {
            btn_stop.setText("启用业主");
            linelock.setVisibility(View.GONE);
            linemore.setVisibility(View.GONE);
            linestop.setVisibility(View.GONE);
            btn_detail.setVisibility(View.GONE);
            btn_scheme.setVisibility(View.GONE);
            btn_lockscheme.setVisibility(View.GONE);
        }
        else{
            btn_stop.setText("停用业主");
            linelock.setVisibility(View.VISIBLE);
            linemore.setVisibility(View.VISIBLE);
            linestop.setVisibility(View.VISIBLE);
            btn_detail.setVisibility(View.VISIBLE);
            btn_scheme.setVisibility(View.VISIBLE);
            btn_lockscheme.setVisibility(View.VISIBLE);

        }
        //档案业主
        if (!shopUser.getBooleanValue("islock_scheme"))
        {
            // This block runs after the stop block and overrides its choice for the archive button
            // and its line. For a stopped but unarchived user, the first block hides them and this
            // one shows them again.
            btn_lockscheme.setVisibility(View.VISIBLE);
            linelock.setVisibility(View.VISIBLE);
        }
        else{
            btn_lockscheme.setVisibility(View.GONE);
            linelock.setVisibility(View.GONE);

        }


        TextView textprovince = getView().findViewById(R.id.textprovince);
        TextView textcity = getView().findViewById(R.id.textcity);
        TextView textbirthday = getView().findViewById(R.id.textbirthday);
        TextView textreal_name = getView().findViewById(R.id.textreal_name);
        TextView textsex = getView().findViewById(R.id.textsex);
        TextView textpassword = getView().findViewById(R.id.textpassword);
        TextView textwechat = getView().findViewById(R.id.textwechat);
        textaddress = getView().findViewById(R.id.textaddress);
        textproject = getView().findViewById(R.id.textproject);
        textarea = getView().findViewById(R.id.textarea);
        TextView textcityname = getView().findViewById(R.id.textcityname);
        TextView textcitycode = getView().findViewById(R.id.textcitycode);

        TextView textlong = getView().findViewById(R.id.textlong);
        TextView textlat = getView().findViewById(R.id.textlat);
        TextView textmobile = getView().findViewById(R.id.textmobile);
        TextView textlast_login_ip = getView().findViewById(R.id.textlast_login_ip);
        TextView textlast_login_time = getView().findViewById(R.id.textlast_login_time);
        TextView textnickname = getView().findViewById(R.id.textnickname);
        TextView textCreateTime = getView().findViewById(R.id.textCreateTime);
        TextView textsource = getView().findViewById(R.id.textsource);

        //微信消息回复列表
        TextView textpushmessage = getView().findViewById(R.id.textpushmessage);
        checkstopflag = getView().findViewById(R.id.checkstopflag);
        checkislocked = getView().findViewById(R.id.checkislocked);

        textcityname.setText(shopUser.getString("cityName"));
        textcitycode.setText(shopUser.getString("cityCode"));
        // getDoubleValue yields 0 when the key is absent, so a missing coordinate shows as
        // 0.0000000000. Present values keep ten decimal places.
        textlong.setText(String.format("%.10f", shopUser.getDoubleValue("longitude")));
        textlat.setText(String.format("%.10f", shopUser.getDoubleValue("latitude")));

        textprovince.setText(shopUser.getString("province"));
        textcity.setText(shopUser.getString("city"));
        // The birthday is filled only when it is positive. Otherwise the view keeps whatever text
        // the layout gives it.
        if (shopUser.getLongValue("birthday")>0) textbirthday.setText(Utility.myConvertLongToDate(shopUser.getLongValue("birthday")));

        textreal_name.setText(shopUser.getString("real_name"));
        textpassword.setText(shopUser.getString("password"));
        textwechat.setText(shopUser.getString("wechat"));

        //新加地址和项目信息
        if (!Utility.isObjectNull(shopUser.getString("address"))) {
            textaddress.setText(shopUser.getString("address"));
        }
        else
        {
            textaddress.setText("未设置");
        }
        // Address, project and area show a placeholder when empty, and all three open the project
        // editor through the shared listener.
        textaddress.setOnClickListener(listener);

        if (!Utility.isObjectNull(shopUser.getString("project"))) {
            textproject.setText(shopUser.getString("project"));
        } else {
            textproject.setText("未设置");
        }
        textproject.setOnClickListener(listener);

        // The area is read as an int and suffixed without a space. For example, 120 shows as
        // "120m²", while 0 or a missing value shows the placeholder.
        if (shopUser.getIntValue("area") > 0) {
            textarea.setText(String.format("%sm²", shopUser.getIntValue("area")));
        } else {
            textarea.setText("未设置");
        }
        textarea.setOnClickListener(listener);

        textsex.setText(shopUser.getString("gender"));
        textlast_login_ip.setText(shopUser.getString("last_login_ip"));
        textmobile.setText(shopUser.getString("mobile"));
        // A last_login_time of 0 or less is treated as never logged in. Any other value is
        // formatted to seconds.
        if (shopUser.getLongValue("last_login_time")>0)
            textlast_login_time.setText(Utility.myConvertLongToDate(shopUser.getLongValue("last_login_time"), "yyyy-MM-dd HH:mm:ss"));
        else
            textlast_login_time.setText("未登录过");
        textnickname.setText(shopUser.getString("nickname"));
        textCreateTime.setText(Utility.myConvertLongToDate(shopUser.getLongValue("register_time"), "yyyy-MM-dd HH:mm:ss"));
        // The pending-message row is revealed only when pushmessage is non-empty. replyToClient
        // hides it again after a successful reply.
        if (!Utility.isObjectNull(shopUser.getString("pushmessage"))) {
            textpushmessage.setText(shopUser.getString("pushmessage"));
            getView().findViewById(R.id.linepushmsg).setVisibility(View.VISIBLE);
        }
        textsource.setText(shopUser.getString("source"));
        // These two checkboxes only mirror the flags. Changes go through the buttons, which update
        // the checkboxes after the server accepts them.
        checkstopflag.setChecked(shopUser.getBooleanValue("stopFlag"));
        checkislocked.setChecked(shopUser.getBooleanValue("islock_scheme"));

        btn_detail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openShopUserDetailFragment(shopUser);
            }
        });

        btn_scheme.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // A promoter_id that converts to 0 means no consultant is assigned. The scheme
                // screen is then refused with a toast instead of being opened.
                if (Utility.myConvertInt(shopUser.get("promoter_id")) == 0) {
                    ToastUtility.showShort("该业主没有指派顾问，不能制订方案");
                    return;
                }
                getMainActivity().openShopUserSchemeFragment(shopUser);
            }
        });

        btn_stop.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                stopShoper();//停用
            }
        });

        btn_lockscheme.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Archiving asks for confirmation first. The negative button does nothing, and
                // only the positive one reaches lockShopUser.
                new MyAlertDialog(context).builder().setTitle("归档业主").setMsg("归档业主后，方案将不允许进行任何修改，这样可以减少由于不当修改而产生的纠纷，是否继续归档业主").setPositiveButton("确定归档", view -> {
                    lockShopUser();
                }).setNegativeButton("取消", view -> {
                }).show();
            }
        });

        //回复业主的微信消息
        getView().findViewById(R.id.btn_reply).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                WeixinTemplateMsgFragment fragment = WeixinTemplateMsgFragment.newInstance(shopUser);
                fragment.setTemplateContentListener((title, content) -> {

                    // The mini-program page path carries the logged-in account's ids, for example
                    // pages/index/index?userId=<id>&cusnum=<num>. It is passed along with the
                    // title and content the template dialog returns.
                    String pagePath = "pages/index/index?" + "userId=" + StaticVariable.getUserId() + "&cusnum=" + StaticVariable.getCusNum();

                    replyToClient(title, content, pagePath);
                });

                fragment.show(fragmentManager, "shopUser");
            }
        });

        //点击打開位置坐标
        getView().findViewById(R.id.lineLogin).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The map is not opened here. It opens in the gpsPermission callback once the
                // coarse location grant comes back.
                gpsPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});

            }
        });

    }

    private void openShopuserMap(){
        // A latitude or longitude below 1 counts as no location, which also covers the 0 that
        // getDoubleValue returns for a missing key.
        if (shopUser == null||shopUser.getDoubleValue("latitude")<1||shopUser.getDoubleValue("longitude")<1) {
            ToastUtility.showShort("暂时没有该业主的位置信息");
            return;
        }

        JSONObject objLocation = new JSONObject();
        // The stored pair goes through gcj02_To_Bd09, and only the converted latitude and
        // longitude are put into the object the map activity receives.
        GPS gps=GPSConverterUtils.gcj02_To_Bd09(shopUser.getDoubleValue("latitude"),shopUser.getDoubleValue("longitude"));
        objLocation.put("name", Utility.isObjectNull(shopUser.getString("real_name"))?shopUser.getString("nickname"):shopUser.getString("real_name"));
        objLocation.put("latitude", gps.getLat());
        objLocation.put("longitude", gps.getLon());
        objLocation.put("address", shopUser.getString("address"));

        Intent intent = new Intent(context, ObjLocationMapActivity.class);
        intent.putExtra("obj", objLocation);
        startActivity(intent);
    }



    //保存到服务器
    private void saveShopUserProject(JSONObject shopUser) {
        // The whole shopUser object returned by the editor is sent as the PUT body, not just the
        // three edited fields.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser,
            new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    // The field is rebound only on success, so a failed save leaves the fragment's
                    // reference unchanged.
                    ShopUserInfoFragment.this.shopUser = shopUser;

                    textproject.setText(ShopUserInfoFragment.this.shopUser.getString("project"));
                    textaddress.setText(ShopUserInfoFragment.this.shopUser.getString("address"));
                    // This path formats the area with a space, for example "120 m²". An area of 0
                    // here shows "0 m²" rather than the placeholder used in initView.
                    textarea.setText(String.format("%s m²", ShopUserInfoFragment.this.shopUser.getIntValue("area")));

                    ToastUtility.showShort("设置业主项目成功！");
                    isModi = true;
                }

                @Override
                public void failure(ApiResult result) {
                    ToastUtility.showShort("设置业主项目发生错误！" + result.Errmsg);
                }
            });
    }



    //回复业主的微信消息
    private void replyToClient(String title, String content, String path) {
        // The HUD is shown before the request and dismissed in both callbacks, so it never
        // outlives the call.
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // An anonymous subclass with an instance initializer fills the request body. It captures
        // the current shopUser, the sender name and the three arguments.
        JSONObject obj = new JSONObject() {
            {
                put("userInfo", shopUser);
                put("sender", StaticVariable.getUserName());
                put("title", title);
                put("message", content);
                put("page", path);
            }
        };

        // POST to the ReplyWxMsgToClient action under Shop_user, with the extra action argument
        // before the body.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ReplyWxMsgToClient", obj,
                new ApiUtils.ApiCallBack() {
                    public void success(ApiResult result) {
                        hud.dismiss();
                        isModi = true;
                        // Once the reply succeeds, the pending-message row is hidden, and the
                        // local copy has its message, form id and feedback id cleared. These
                        // clears change only the in-memory shopUser.
                        getView().findViewById(R.id.linepushmsg).setVisibility(View.GONE);
                        shopUser.put("pushmessage", "");
                        shopUser.put("weixin_formid", "");
                        shopUser.put("feedbackId", 0);

                        ToastUtility.showShort("回复业主微信信息成功");
                    }

                    public void failure(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort(result.Errmsg);

                    }
                });
    }


    //停用業主
    private void stopShoper() {
        // Confirmation is asked only when stopping an active user. Re-enabling a stopped user
        // calls updateStopFlag directly.
        if (!shopUser.getBooleanValue("stopFlag")) {
            new MyAlertDialog(context).builder().setTitle("停用业主").setMsg("停用业主后，将不能对该业主进行任何操作。是否继续停用？").setPositiveButton("确认", view -> {
               updateStopFlag();
            }).setNegativeButton("取消", view -> {
            }).show();
        }else {
            updateStopFlag();
        }
    }

    private void lockShopUser() {
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        shopUser.put("islock_scheme", true);//先设置为归档并保存到服务器，如果不成功再变回去
        // The PUT sends the object with islock_scheme already set to true. On failure the flag is
        // put back to false, so the local copy matches what the server kept.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        ToastUtility.showShort("归档业主成功");
                        // On success only the checkbox changes. The archive button stays visible
                        // until the view is built again.
                        checkislocked.setChecked(true);
                        isModi = true;
                    }

                    @Override
                    public void failure(ApiResult result) {
                        shopUser.put("islock_scheme", false);//保存不成功，恢复为未归档
                        hud.dismiss();
                        ToastUtility.showShort("归档业主发生错误");
                    }
                });

    }
    //更新停用状态
    private void updateStopFlag(){
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The old archive flag is saved before anything changes, because stopping forces it to
        // true and a failed save must restore it. For example, for an active, unarchived user,
        // stopFlag goes false to true and islock_scheme false to true. On failure, stopFlag flips
        // back to false and islock_scheme is restored to false.
        boolean islock_scheme=shopUser.getBooleanValue("islock_scheme");
        shopUser.put("stopFlag", !shopUser.getBooleanValue("stopFlag"));//先切换停用状态并保存到服务器，如果不成功再变回去
        if (shopUser.getBooleanValue("stopFlag")){
            shopUser.put("islock_scheme", true);//停用的同时归档业主
        }
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        // The layout is chosen from the already-toggled flag. On re-enable, the
                        // archive button and its line stay hidden whatever islock_scheme holds.
                        if (shopUser.getBooleanValue("stopFlag")) {
                            ToastUtility.showShort("停用业主成功！");
                            linelock.setVisibility(View.GONE);
                            linemore.setVisibility(View.GONE);
                            linestop.setVisibility(View.GONE);
                            btn_detail.setVisibility(View.GONE);
                            btn_scheme.setVisibility(View.GONE);
                            btn_lockscheme.setVisibility(View.GONE);
                            btn_stop.setText("启用业主");
                            // Stopping also archived the user in the request, so the archive
                            // checkbox is ticked to match.
                            checkislocked.setChecked(true);

                        }
                        else{
                            ToastUtility.showShort("启用业主成功！");
                            linelock.setVisibility(View.GONE);
                            linemore.setVisibility(View.VISIBLE);
                            linestop.setVisibility(View.VISIBLE);
                            btn_detail.setVisibility(View.VISIBLE);
                            btn_scheme.setVisibility(View.VISIBLE);
                            btn_lockscheme.setVisibility(View.GONE);
                            btn_stop.setText("停用业主");
                        }
                        // The stop checkbox follows the new flag in both branches. isModi is set
                        // so the parent learns of the change on close.
                        checkstopflag.setChecked(shopUser.getBooleanValue("stopFlag"));
                        isModi = true;
                    }

                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                        // A second toggle undoes the one made before the request, giving back the
                        // original stopFlag.
                        shopUser.put("stopFlag", !shopUser.getBooleanValue("stopFlag"));//保存不成功，恢复原停用状态
                        shopUser.put("islock_scheme", islock_scheme);//恢复原归档状态
                        ToastUtility.showShort("更新业主状态时发生错误！");
                    }

                });
    }

}
