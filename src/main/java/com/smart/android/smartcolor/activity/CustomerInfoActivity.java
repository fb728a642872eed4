/*
 * Shows one service-center customer record. On creation it asks the "Gy_Customer" API for the
 * single record that matches org "01" and the current customer number, stores it in customer, and
 * only then fills the detail rows. The phone rows open the dialer. The region row and the map
 * button first request coarse location permission, and the permission callback opens a map screen
 * when the record has coordinates. initView and every click handler read customer, so they depend
 * on the load having succeeded first.
 */
package com.smart.android.smartcolor.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class CustomerInfoActivity extends BaseActivity {
    private KProgressHUD hud;
    /**
     * Stays null until the success callback of loadCustomer finds a record.
     */
    private JSONObject customer;
    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<String[]> gpsPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                // An absent entry and a false entry both show the permissions dialog; only an
                // explicit true opens the map.
                if(map.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null){
                    if(Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        openCustomerMap();
                    }
                    else{
                        ClassFun.getInstance().showPermissionsDialog(this, "位置信息");
                    }
                }
                else{
                    ClassFun.getInstance().showPermissionsDialog(this, "位置信息");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customerinfo);
        setTitle("服务中心详情");
        showBackwardView("返回", true);
        // The load is asynchronous, so the rows are filled later, from the API callback, not here.
        loadCustomer();
    }

    private void initView(){
        MyOneLineView textnumber = findViewById(R.id.textnumber);
        MyOneLineView textname = findViewById(R.id.textname);
        MyOneLineView textalia = findViewById(R.id.textalia);
        MyOneLineView texttel = findViewById(R.id.texttel);
        MyOneLineView textMobile = findViewById(R.id.textMobile);
        MyOneLineView textWechat = findViewById(R.id.textWeChat);
        MyOneLineView textcity = findViewById(R.id.textcity);
        MyOneLineView textAddress = findViewById(R.id.textAddress);
        MyOneLineView textEmail = findViewById(R.id.textEmail);

        textnumber.initMine(R.mipmap.icon_device, "编号：", customer.getString("number"), false);
        textname.initMine(R.mipmap.icon_name, "名称：", customer.getString("name"), false);
        textalia.initMine(R.mipmap.icon_register, "简称：", customer.getString("alias"), false);
        // The rows for tel, mobile and region pass true and get blue text; these are the rows that
        // receive click listeners below.
        texttel.initMine(R.mipmap.icon_phone, "电话：", customer.getString("tel"), true);
        texttel.setRightTextColor(R.color.material_blue);
        textMobile.initMine(R.mipmap.icon_phone, "手机：", customer.getString("mobile"), true);
        textMobile.setRightTextColor(R.color.material_blue);
        textWechat.initMine(R.mipmap.icon_wechat, "微信：", customer.getString("wechat"), false);
        textEmail.initMine(R.mipmap.icon_wechat, "邮箱：", customer.getString("email"), false);
        textAddress.initMine(R.mipmap.icon_address, "地址：", customer.getString("address"), false);
        textcity.initMine(R.mipmap.item_copy, "营销区域：", customer.getString("cityName"), true);
        textcity.setRightTextColor(R.color.material_blue);
        //拨打电话
        texttel.setOnRootClickListener(v -> {
            // Values that Utility.isObjectNull rejects are skipped, so no dialer opens for a
            // missing number.
            if(!Utility.isObjectNull(customer.getString("tel")))
                callPhone(customer.getString("tel"));
        }, 0);
        textMobile.setOnRootClickListener(v -> {
            if(!Utility.isObjectNull(customer.getString("mobile")))
                callPhone(customer.getString("mobile"));
        }, 1);
        // The region row and the map button share one path: a permission request, then
        // openCustomerMap from the callback.
        textcity.setOnRootClickListener(v -> {
            viewCustomerLocaltion();
        }, 3);
        findViewById(R.id.btn_map).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                viewCustomerLocaltion();
            }
        });
    }

    //查看服务中心定位
    private void viewCustomerLocaltion(){
        gpsPermission.launch(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    private void openCustomerMap(){
        // A coordinate below 1 counts as missing. getDoubleValue gives 0 for an absent key, so a
        // record without corpLatitude gives 0 < 1 and shows the toast. Negative coordinates fail
        // this check too.
        if (customer != null && !(customer.getDoubleValue("corpLatitude") < 1) && !(customer.getDoubleValue("corpLongitude") < 1)) {
            JSONObject pick = new JSONObject();
            pick.put("name", customer.getString("name"));
            pick.put("latitude", customer.getDoubleValue("corpLatitude"));
            pick.put("longitude", customer.getDoubleValue("corpLongitude"));
            pick.put("address", customer.getString("address"));
            Intent intent = new Intent(this, ObjLocationMapActivity.class);
            // Passed as a Serializable extra under "obj", with name, latitude, longitude and
            // address only.
            intent.putExtra("obj", pick);
            startActivity(intent);
        }
        else{
            ToastUtility.showShort("暂时没有该服务中心的位置信息");
        }
    }

    public void callPhone(String phoneNum){
        // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phoneNum));
        startActivity(intent);
    }
    /**
     * 载入服务中心
     */
    private void loadCustomer(){
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(getColor(R.color.gray3)).setDetailsLabel("正在保存数据...");
        hud.show();
        // If getCusNum returns "C001", the filter reads OrgNum=#01# and Number=#C001#.
        String strWhere = String.format("OrgNum=#%s# and Number=#%s#", "01", StaticVariable.getCusNum());
        PagerFilter filter = new PagerFilter(){{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(1);
            // One record per page, sorted by ID, so at most the first match comes back, and only
            // result.get(0) is read.
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("Gy_Customer", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // Dismissed first, so the spinner closes whatever the outcome.
                hud.dismiss();
                if(apiResult.Errno == 0) {
                    JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                    List<JSONObject> result = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                    // With an empty recordList, initView never runs, so the rows stay unfilled and
                    // no click listeners are attached.
                    if(result.size() == 0){
                        ToastUtility.showShort("该服务中心不存在");
                    }
                    else {
                        customer = result.get(0);
                        initView();
                    }
                }
                else{
                    hud.dismiss();
                    ToastUtility.showShort("查询服务中心发生错误，稍候再试");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                // Transport failure gives the same message as an API error code.
                hud.dismiss();
                ToastUtility.showShort("查询服务中心发生错误，稍候再试");
            }
        });
    }

}
