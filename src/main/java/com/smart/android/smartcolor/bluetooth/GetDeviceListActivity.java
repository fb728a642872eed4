/*
 * Lets the user pick a nearby device and connects to it. It then looks up the device's
 * registration by serial number and hands the first record to the registration screen. If a device
 * is already connected, the scan is skipped and the lookup runs at once. Scan and connection
 * results come back through the connect delegate registered in onCreate, and the progress HUD is
 * shown before each request and dismissed in its callback.
 */
package com.smart.android.smartcolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表：搜索附近的取色笔，选中后连接，查出它在客户名下的登记，进入注册资料
 */
public class GetDeviceListActivity extends BaseActivity implements BluetoothUtils.BluetoothConnectDelegate {

    /**
     * Keeps the scan results in the same order as the adapter's names, so a clicked position
     * indexes straight into this list.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("选择设备");
        showBackwardView("返回", true);
        // Built once and shown only when a scan or a connection starts; the details label is
        // swapped for each step.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在搜索附近设备...");

        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            hud.setDetailsLabel("正在连接设备...").show();
            BluetoothUtils.getInstance().getDciCaranLib().connectToDevice(deviceList.get(position));
        });
        BluetoothUtils.getInstance().setBluetoothConnectDelegate(this);
        // When a device is already connected it is used directly, and queryDevice runs without
        // showing the HUD.
        BluetoothDevice device = BluetoothUtils.getInstance().isConnectedToDevice() ?
                BluetoothUtils.getInstance().getDciCaranLib().retrieveConnectedDevice() : null;
        if (device != null) {
            queryDevice(device.getName());
        } else {
            hud.show();
            BluetoothUtils.getInstance().getDciCaranLib().getListOfVisibleDevices();
        }
    }

    @Override
    public void getVisibleDevices(ArrayList<BluetoothDevice> devices) {
        hud.dismiss();
        // The list is replaced rather than appended to, so a repeated scan never leaves stale
        // entries behind a shorter result.
        deviceList.clear();
        deviceList.addAll(devices);
        if (deviceList.isEmpty()) ToastUtility.showShort("附近未发现设备，请唤醒设备再试");
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : deviceList) names.add(Utility.myConvertToString(d.getName()));
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void connetected(boolean connected, BluetoothDevice device) {
        hud.dismiss();
        if (connected) {
            queryDevice(device.getName());
        } else {
            ToastUtility.showShort("连接设备失败，请重试");
        }
    }

    @Override
    public void disConnetected(boolean disConnected) {
    }

    private void queryDevice(String deviceName) {
        String name = Utility.myConvertToString(deviceName);
        // Derives the serial number from the device name. "DC_CARAN_ABC123" contains the longer
        // prefix, so that prefix is stripped case-insensitively, giving "ABC123". "dc_X9" lacks
        // it, so only "dc_" is stripped, giving "X9". replaceAll removes every occurrence, not
        // only a leading one.
        String serialNo = name.toUpperCase().contains("DC_CARAN_") ?
                name.replaceAll("(?i)DC_CARAN_", "") : name.replaceAll("(?i)DC_", "");
        // Asks for page 1 with page size 1, so at most one registration record comes back for that
        // serial number.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(String.format("serialNo=#%s#", serialNo));
            setSortField("ID");
            setSortDirection(0);
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_CustomerDevice", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                List<JSONObject> records = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (records.isEmpty()) {
                    ToastUtility.showShort("该设备未登记，请与经销商联系");
                    return;
                }
                Intent intent = new Intent(GetDeviceListActivity.this, RegistDeviceForUserActivity.class);
                intent.putExtra("deviceName", deviceName);
                // The device name as received and the record's field map go to the next screen;
                // the map is cast to Serializable so it fits in the Intent.
                intent.putExtra("device", (Serializable) records.get(0).getInnerMap());
                startActivity(intent);
                MyApp.getInstance().finishActivity(GetDeviceListActivity.this);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("查询设备发生错误！" + result.Errmsg);
            }
        });
    }
}
