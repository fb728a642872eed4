/*
 * Runs a QC screen that compares each measured color against a reference card's Lab color using
 * CIEDE2000 and marks it pass or fail against an editable ΔE threshold. The card arrives through
 * setArgs, or from saved state after recreation, and must be present before init builds the view,
 * paints the standard swatch and binds the result list. Each onResume checks the Bluetooth device
 * and registers a receiver for measurement broadcasts. Each broadcast appends one row, and onPause
 * unregisters the receiver. The threshold lives in StaticVariable and is also written to shared
 * preferences, so every row reads the current value when it is drawn.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.BluetoothConnectActivity;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class QCModelFragment extends BaseFragment {
    private TextView textdelta;
    private LinearLayout linetitle;
    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Created only when null, so results already collected survive a rebuild of the view.
     */
    private List<JSONObject> list;//测量结果的数据集合
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Reference standard. initView and every row's convert dereference it without a null check.
     */
    private ColorCard card;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. Only RESULT_OK shows the hint, and any other result is
     * ignored.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // 接收结果并进行处理
                    ToastUtility.showLong("连接设备成功，请点击蓝色按钮读取颜色");
                }
            });

    @Override
    protected int layoutId() {
        return R.layout.fragment_qcmodel;
    }

    @Override
    protected void init() {
        setTitle("QC模式");
        enableLeftButton("返回", 0);
        enableRightButton("标准", 0);
        initView();
    }

    @Override
    protected void navRightClicked() {
        // Prefilled with the current threshold to one decimal, e.g. 1.5 shows "ΔΕ < 1.5".
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入验收标准ΔΕ")
                .setEditText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()));
        myAlertInputDialog.setPositiveButton("确认", v -> {
            String testOkDeltaE = myAlertInputDialog.getResult();
            if (Utility.isObjectNull(testOkDeltaE)) {
                ToastUtility.showLong("验收标准ΔΕ不能为空!");
                return;
            } else {
                // Accepts numbers from 0 to 10 inclusive: "2.5" passes, while "12" and "-1" show
                // the range message and keep the dialog open.
                if (!Utility.myIsNumberic(testOkDeltaE) || Utility.myConvertDouble(testOkDeltaE) < 0 || Utility.myConvertDouble(testOkDeltaE) > 10) {
                    ToastUtility.showLong("验收标准ΔΕ必须为 0~10 以内的数字!");
                    return;
                }
            }
            KeyboardUtils.hideSoftInput(v);
            // Updates the in-memory value that convert compares against, then persists it under
            // "editTextTestOkDeltaE" as the parsed double's string.
            StaticVariable.setTestOkDeltaE(Utility.myConvertDouble(testOkDeltaE));
            ClassFun.getInstance().saveSharedPre(context, "editTextTestOkDeltaE", String.valueOf(Utility.myConvertDouble(testOkDeltaE)));
            textdelta.setText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()));
            myAlertInputDialog.dismiss();

        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    public void setArgs(ColorCard card) {
        this.card = card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A card given through setArgs wins. The saved copy is used only when the fragment was
        // recreated without one.
        if (card == null && savedInstanceState != null) {
            card = (ColorCard) savedInstanceState.getSerializable("card");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no card is set, so a later restore leaves card null.
        if (card != null) {
            outState.putSerializable("card", card);
        }
    }

    /**
     * 界面初始化
     */
    private void initView() {
        textdelta = getView().findViewById(R.id.textdeltae);
        textdelta.setText(String.format("ΔΕ < %.1f", StaticVariable.getTestOkDeltaE()));
        textdelta.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                navRightClicked();
            }
        });
        linetitle = getView().findViewById(R.id.linetitle);//检测到颜色后这list数据后，这条显示隐藏
        listView = getView().findViewById(R.id.listview);
        // Together with stacking from the bottom, this keeps the newest measurement in view as
        // rows are appended.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);

        // The standard swatch is light-compensated before conversion to a display color, and its
        // label color is chosen for contrast against that background.
        LAB color = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        int backgroundColor = ColorSpaceHelper.getInstance().Lab2Color(color);
        getView().findViewById(R.id.linestardard).setBackgroundColor(backgroundColor);
        TextView textView = getView().findViewById(R.id.textstardard);
        textView.setTextColor(Util.getTextColorForBackground(backgroundColor));

        if (list == null)
            list = new ArrayList<>();

        bindListView();
    }

    /**
     * 添加一个测量到的颜色
     */
    private void testColor(LAB color) {
        // The first measurement swaps the placeholder title for the list, and later calls repeat
        // this harmlessly.
        listView.setVisibility(View.VISIBLE);
        linetitle.setVisibility(View.GONE);

        JSONObject ob = new JSONObject();
        ob.put("Lab", color);
        list.add(ob);
        // Hands the same growing list back to the adapter so the new row is shown.
        adapter.setData(list);
    }

    /**
     * 绑定测量结果列表
     */
    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_qctest_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                // Every row is recompared with the standard each time it is drawn. The pass test
                // is strict: with a threshold of 1.0, a ΔE of 0.99 passes and exactly 1.00 fails.
                LAB labcolor1 = card.getLab();
                LAB labcolor2 = (LAB) item.get("Lab");
                double dE = ColorSpaceHelper.getInstance().DeltaE2000(labcolor1, labcolor2);

                holder.setText(R.id.textdelta, String.format("ΔΕ：%.2f", dE));
                if (dE < StaticVariable.getTestOkDeltaE()) {
                    holder.getView(R.id.btn_pass).setVisibility(View.VISIBLE);
                    holder.getView(R.id.btn_nopass).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.btn_pass).setVisibility(View.GONE);
                    holder.getView(R.id.btn_nopass).setVisibility(View.VISIBLE);
                }
                LinearLayout line = (LinearLayout) holder.getView(R.id.linetestcolor);
                // The stored Lab stays uncompensated for the ΔE math. Only the displayed
                // background goes through LightCompensate, matching the standard swatch.
                LAB color = ClassFun.getInstance().LightCompensate((LAB) item.get("Lab"), true);
                int backgroundColor = ColorSpaceHelper.getInstance().Lab2Color(color);
                line.setBackgroundColor(backgroundColor);
                TextView textView = (TextView) holder.getView(R.id.textdelta);
                textView.setTextColor(Util.getTextColorForBackground(backgroundColor));
            }
        }.setData(list);
        listView.setAdapter(adapter);
        // Tapping a row opens the scan color screen with a fresh card built from that
        // measurement's Lab and tagged "QC检查" as its source.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            if (object != null) {
                LAB color = (LAB) object.get("Lab");
                ColorCard card = new ColorCard();
                card.setSource("QC检查");
                card.setLab(color);
                getMainActivity().openScanColorFragment(card);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume. A disconnected device takes priority, and the calibration
        // prompt appears only when the device is connected.
        if (!BluetoothUtils.getInstance().isConnectedToDevice()) {
            connectDevice("设备未连接", "设备未连接或已断开连接，是否确定要重新连接设备？");
        } else if (BluetoothUtils.getInstance().needsCalibration()) {
            connectDevice("设备需要校正", "设备需要校正，是否确定要重新连接设备并进行校正？");
        }

        // The receiver is built once and reused. It is registered on every resume and unregistered
        // on every pause, so the two calls stay paired.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.android.smart.smartcolor.measureresult".equals(action)) {
                        try {
                            Bundle bundle = intent.getExtras();
                            // Broadcasts without a card extra are ignored. Any exception, such as
                            // a wrong extra type, is logged instead of crashing the receiver.
                            if (null != bundle && null != bundle.getSerializable("card")) {
                                ColorCard card = (ColorCard) bundle.getSerializable("card");
                                testColor(card.getLab());
                            }
                        } catch (Exception ex) {
                            LogUtils.eTag("hhhhh", ex.toString());
                        }
                    }
                }
            };
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.smart.smartcolor.measureresult");
        // Not exported, so only broadcasts from inside the app reach this receiver.
        ContextCompat.registerReceiver(context, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);//销毁广播
        }
    }

    /**
     * Shared by both device prompts. Confirming opens BluetoothConnectActivity through the
     * launcher, and cancelling only closes the dialog.
     */
    private void connectDevice(String title, String message) {
        MyAlertDialog myAlertDialog = new MyAlertDialog(context).builder()
                .setTitle(title)
                .setMsg(message);
        myAlertDialog.setPositiveButton("确定", v -> {
            Intent serverIntent = new Intent(context, BluetoothConnectActivity.class);
            launcher.launch(serverIntent);
        }).setNegativeButton("取消", v -> {
        }).show();
    }
}
