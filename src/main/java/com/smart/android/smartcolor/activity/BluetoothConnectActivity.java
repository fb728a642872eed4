/*
 * Walks the user from Bluetooth being available to a connected, calibrated color reader, then
 * closes with RESULT_OK. optBluetooth makes this activity the connect and calibration delegate of
 * the shared BluetoothUtils. It then either asks the system to enable Bluetooth or starts a
 * search, and the library answers through getVisibleDevices, connetected, disConnetected and
 * result. setConnnectSatus turns a connection state into the device layout and decides whether to
 * finish or to offer calibration. The hud field is shared by all these steps: each step that waits
 * replaces it with a new spinner, and the progress callbacks dismiss it.
 */
package com.smart.android.smartcolor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lannolor.DCICaranLib;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.elasticviews.ElasticButton;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class BluetoothConnectActivity extends BaseActivity implements BluetoothUtils.BluetoothConnectDelegate, BluetoothUtils.BluetoothCalibrationDelegate {

	private KProgressHUD hud;
	private ImageView imagedevice;
	private TextView textconnectstatus;
	private ElasticButton btn_connect;
	private LinearLayout linenodevice;
	private LinearLayout linebutton;

	private DCICaranLib dciCaranLib;
	private ArrayList<BluetoothDevice> peripheralList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetoothconnect);

		setTitle("连接设备");
		showBackwardView("返回", true);

		initView();

		// The HUD must exist before any callback calls hud.dismiss(). onResume and onStop dismiss
		// it even when no search was started, so dropping this would cause a NullPointerException.
		// It is made before optBluetooth, whose search replaces it with the one it shows.
		hud = KProgressHUD.create(BluetoothConnectActivity.this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("请稍候")
				.setBackgroundColor(this.getColor(R.color.gray3))
				.setDetailsLabel("正在搜索附近设备...");

		optBluetooth();
	}

	private void optBluetooth()
	{
		// Registering both delegates here sends later library callbacks to this instance;
		// dciCaranLib is the object that the search, connect and calibrate calls go through.
		BluetoothUtils bluetoothUtils = BluetoothUtils.getInstance();
		bluetoothUtils.setBluetoothConnectDelegate(this);
		bluetoothUtils.setBluetoothCalibrationDelegate(this);
		dciCaranLib = bluetoothUtils.getDciCaranLib();

		// Starts empty so that the connect button's size check searches, until getVisibleDevices
		// replaces this list.
		peripheralList = new ArrayList<BluetoothDevice>();

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter means there is no Bluetooth hardware, and the dialog ends the screen.
		// A disabled adapter is handed to the system enable prompt, whose answer arrives in the
		// launcher callback below.
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				launcher.launch(enableBtIntent);
			}
			else
			{
				searchNearDevice();
			}
		}
		else
		{
			new MyAlertDialog(BluetoothConnectActivity.this).builder().setTitle("蓝牙功能").setMsg("您的手机不支持蓝牙功能，不能使用该App!")
					.setCancelable(false).setPositiveButton("确定", v -> {
						MyApp.getInstance().finishActivity(BluetoothConnectActivity.this);
					}).show();
		}
	}

	// Create a new ActivityResultLauncher
	private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// RESULT_OK means the user switched Bluetooth on, so the search runs now. A
				// refusal leaves nothing to connect to, so the dialog closes the screen.
				if (result.getResultCode() == Activity.RESULT_OK)
				{
					searchNearDevice();
				}
				else
				{
					new MyAlertDialog(BluetoothConnectActivity.this).builder().setTitle("蓝牙功能").setMsg("必须开启蓝牙功能，才能正常连接设备!")
							.setCancelable(false).setPositiveButton("确定", v -> {
						MyApp.getInstance().finishActivity(BluetoothConnectActivity.this);
					}).show();
				}
			}
	);

	public void onResume() {
		super.onResume();

		// Without login the device state is not checked at all, and the generic text written by
		// setConnnectSatus(false) is replaced with the login reason.
		if (!StaticVariable.getLoginState())
		{
			setConnnectSatus(false);
			textconnectstatus.setText("未登录系统");
			return;
		}

		BluetoothUtils bluetoothUtils = BluetoothUtils.getInstance();
		// Read again on each resume. Returning to this screen with a device already connected
		// therefore takes the same path as a fresh connection, which may finish the activity.
		boolean isConnect = bluetoothUtils.isConnectedToDevice();
		setConnnectSatus(isConnect);
	}

	@Override
	protected void onStop() {
		hud.dismiss();

		super.onStop();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		imagedevice = (ImageView)findViewById(R.id.imagedevice);
		textconnectstatus = (TextView)findViewById(R.id.textconnectstatus);
		btn_connect = (ElasticButton) findViewById(R.id.btn_connect);
		linenodevice = (LinearLayout)findViewById(R.id.linenodevice);
		linebutton = (LinearLayout)findViewById(R.id.linebutton);

		btn_connect.setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v) {
				linenodevice.setVisibility(View.GONE);

				// An empty list means no search has returned devices yet, so the tap searches
				// again. Otherwise the tap reuses the devices already found, without rescanning.
				if (peripheralList.size() == 0)
				{
					searchNearDevice();
				}
				else
				{
					connect();
				}
			}
		});
	}

	private void searchNearDevice()
	{
		hud = KProgressHUD.create(BluetoothConnectActivity.this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("请稍候")
				.setBackgroundColor(this.getColor(R.color.gray3))
				.setDetailsLabel("正在搜索附近设备...");
		hud.show();

		btn_connect.setText("正在搜索附近设备...");
		linenodevice.setVisibility(View.GONE);

		// The answer arrives later in getVisibleDevices, which dismisses the HUD shown here.
		dciCaranLib.getListOfVisibleDevices();
	}

	private void connect()
	{
		// With exactly one device it connects at once; with two or more the user picks from a
		// list. Zero never reaches here, because getVisibleDevices handles the empty case and the
		// button searches instead.
		if (peripheralList.size() == 1) {
			connectDevice(peripheralList.get(0));
		}
		else
		{
			showShopDialog();
		}
	}

	private void connectDevice(BluetoothDevice device)
	{
		boolean isConnect = BluetoothUtils.getInstance().isConnectedToDevice();
		// If a device is already connected, the library call is skipped and the connected layout
		// shows at once; otherwise the outcome comes back through connetected.
		if (isConnect)
		{
			setConnnectSatus(true);
		}
		else
		{
			hud = KProgressHUD.create(BluetoothConnectActivity.this)
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setLabel("请稍候")
					.setBackgroundColor(this.getColor(R.color.gray3))
					.setDetailsLabel("正在连接设备...");
			hud.show();

			btn_connect.setText("正在连接设备...");

			dciCaranLib.connectToDevice(device);
		}
	}

	private void setConnnectSatus(boolean isConnect)
	{
		hud.dismiss();

		if (isConnect)
		{
			BluetoothUtils bluetoothUtils = BluetoothUtils.getInstance();
			// A connected device that needs calibration keeps the screen open and turns the
			// no-device row into a calibrate button. One that does not need it ends the screen
			// with RESULT_OK for the caller.
			if (bluetoothUtils.needsCalibration()) {
				imagedevice.setImageResource(R.mipmap.colorreader);
				TextView texttitle = (TextView) findViewById(R.id.texttitle);
				texttitle.setText("ColorReader");
				findViewById(R.id.texttitleok).setVisibility(View.VISIBLE);
				findViewById(R.id.textpower).setVisibility(View.GONE);
				textconnectstatus.setText("您的ColorReader需要校正");

				linenodevice.setVisibility(View.VISIBLE);
				linenodevice.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						hud = KProgressHUD.create(BluetoothConnectActivity.this)
								.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
								.setLabel("请稍候")
								.setBackgroundColor(BluetoothConnectActivity.this.getColor(R.color.gray3))
								.setDetailsLabel("正在校准设备中...");
						hud.show();

						dciCaranLib.calibrate();

						// The calibration outcome arrives in result(), which also dismisses the
						// HUD. This timer dismisses it after the interval of 5 passed to NSTimer,
						// so the spinner does not stay up when no answer comes.
						NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
							@Override
							public void run() {
								hud.dismiss();
							}
						});
					}
				});
			} else {
				setResult(Activity.RESULT_OK);
				MyApp.getInstance().finishActivity(BluetoothConnectActivity.this);
			}
		}
		else
		{
			imagedevice.setImageResource(R.mipmap.colorrederarrow);
			TextView texttitle = (TextView) findViewById(R.id.texttitle);
			texttitle.setText("唤醒");
			findViewById(R.id.texttitleok).setVisibility(View.GONE);
			findViewById(R.id.textpower).setVisibility(View.VISIBLE);

			linebutton.setVisibility(View.VISIBLE);
			linenodevice.setVisibility(View.VISIBLE);
			setTitle("设备未连接");
			textconnectstatus.setText("设备未连接");
		}
	}

	private void showShopDialog()
	{
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < peripheralList.size(); i++) {
			// Each device name goes through Utility.myConvertToString and is listed in
			// peripheralList order, so the picked position indexes straight back into that list.
			@SuppressLint("MissingPermission") String deviceStr = Utility.myConvertToString(peripheralList.get(i).getName());
			list.add(deviceStr);
		}

		OptionPicker picker = new OptionPicker(this);

		picker.setData(list);
		picker.setTitle("请选择设备");
		picker.setHeight(900);
		picker.setDefaultPosition(0);
		picker.setCanceledOnTouchOutside(false);
		picker.setOnOptionPickedListener((position, item) ->
                connectDevice(peripheralList.get(position)));
		picker.show();
	}

	@Override
	public void getVisibleDevices(ArrayList<BluetoothDevice> peripheralList) {
		hud.dismiss();

		// The library's list replaces the field, so later connect-button taps reuse these devices.
		this.peripheralList = peripheralList;
		if (peripheralList.size() == 0)
		{
			linenodevice.setVisibility(View.VISIBLE);
			setTitle("未找到设备");
			textconnectstatus.setText("没有搜索到附近设备");

			btn_connect.setText("重新搜索附近设备");
		}
		else
		{
			connect();
		}
	}

	@Override
	public void connetected(boolean connected, BluetoothDevice device) {
		// setConnnectSatus(true) may already have finished the activity when no calibration is
		// needed; the button text is still set afterwards.
		if (connected) {
			this.setConnnectSatus(true);
			btn_connect.setText("连接设备成功");
		} else {
			this.setConnnectSatus(false);
			btn_connect.setText("重新连接");
		}

		hud.dismiss();
	}

	@Override
	public void disConnetected(boolean dis) {

		btn_connect.setText("重新连接");

		// setConnnectSatus(false) writes a generic not-connected text, and the next line replaces
		// it with the lost-connection message.
		this.setConnnectSatus(false);
		textconnectstatus.setText("设备已失去连接");
		hud.dismiss();
	}

	@Override
	public void result(boolean result) {
		hud.dismiss();

		// A failed calibration keeps the screen open and offers a retry or a skip; a success ends
		// the screen with RESULT_OK.
		if (!result)
		{
			textconnectstatus.setText("设备校正失败, 请重启取色笔再试");

			showCalibrateDialog();
		}
		else
		{
			setResult(Activity.RESULT_OK);
			MyApp.getInstance().finishActivity(BluetoothConnectActivity.this);
		}
	}

	@Override
	public void hasWarning(boolean warn) {

	}

	private void showCalibrateDialog()
	{
		new MyAlertDialog(BluetoothConnectActivity.this).builder().setTitle("校准失败").setMsg("校正设备时发生错误，请将设备镜头盖盖上或重启取色笔后，重新进行校准或跳过校准。跳过校准将会影响设备取色精度！")
				.setPositiveButton("重新校准", v -> {
					hud = KProgressHUD.create(BluetoothConnectActivity.this)
							.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
							.setLabel("请稍候")
							.setBackgroundColor(BluetoothConnectActivity.this.getColor(R.color.gray3))
							.setDetailsLabel("正在校准设备中...");
					hud.show();

					dciCaranLib.calibrate();

					NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
						@Override
						public void run() {
							hud.dismiss();
						}
					});
				})
				.setNegativeButton("跳过校准", v -> {
					// Skipping clears the in-memory flag and stores "no" under needCalibration in
					// shared preferences. It then reports RESULT_OK, just as a successful
					// calibration would.
					StaticVariable.setNeedsCalibration(false);
                    ClassFun.getInstance().saveSharedPre(BluetoothConnectActivity.this,
				            "needCalibration", "no");
					setResult(Activity.RESULT_OK);
					MyApp.getInstance().finishActivity(BluetoothConnectActivity.this);
				}).show();
	}
}
