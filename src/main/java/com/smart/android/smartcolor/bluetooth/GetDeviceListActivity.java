package com.smart.android.smartcolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表：已连接设备在客户名下的登记，选中后进入注册资料
 */
public class GetDeviceListActivity extends BaseActivity {

    private final List<JSONObject> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("选择设备");
        showBackwardView("返回", true);

        BluetoothDevice device = BluetoothUtils.getInstance().isConnectedToDevice() ?
                BluetoothUtils.getInstance().getDciCaranLib().retrieveConnectedDevice() : null;
        if (device == null) {
            ToastUtility.showShort("请连接设备后再进行注册");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        String deviceName = device.getName();
        String serialNo = deviceName.toUpperCase().contains("DC_CARAN_") ?
                deviceName.replaceAll("(?i)DC_CARAN_", "") : deviceName.replaceAll("(?i)DC_", "");

        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, RegistDeviceForUserActivity.class);
            intent.putExtra("deviceName", deviceName);
            intent.putExtra("device", (Serializable) deviceList.get(position).getInnerMap());
            startActivity(intent);
        });

        PagerFilter filter = new PagerFilter() {{
            setStrWhere(String.format("serialNo=#%s#", serialNo));
            setSortField("ID");
            setSortDirection(0);
            setPageSize(50);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_CustomerDevice", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                deviceList.addAll(JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class));
                if (deviceList.isEmpty()) ToastUtility.showShort("该设备未登记，请与经销商联系");
                List<String> names = new ArrayList<>();
                for (JSONObject o : deviceList)
                    names.add(String.format("%s  %s", o.getString("serialNo"), o.getString("cusName")));
                listView.setAdapter(new ArrayAdapter<>(GetDeviceListActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("查询设备发生错误！" + result.Errmsg);
            }
        });
    }
}
