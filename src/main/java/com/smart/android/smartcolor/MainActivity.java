/*
 * Hosts the app's bottom-tab screen. It builds one root fragment per tab plus a stack of modal
 * fragments for each tab, and routes deep links, tab taps and the back key to them. Pressing the
 * reader button runs a chain of steps: a login check, runtime permission requests, choosing a
 * search mode, a calibration check, and finally takeMeasurement. The reading comes back through
 * result, is stored as history, and goes either to an open QC fragment by broadcast or to a new
 * measure fragment. Login, registration and password recovery are dialog fragments whose outcome
 * updates StaticVariable's login state and is broadcast inside the package.
 */
package com.smart.android.smartcolor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.agconnect.applinking.AGConnectAppLinking;
import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.model.PictureMessage;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.activity.EquipmentActivity;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.fragment.BluetoothFragment;
import com.smart.android.smartcolor.fragment.ColorSearchConfigFragment;
import com.smart.android.smartcolor.fragment.ColourFeelingListFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.PopularColorFragment;
import com.smart.android.smartcolor.fragment.QCModelFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class MainActivity extends MainFragmeneDelegate implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, BluetoothUtils.BluetoothMeasureDelegate {

   /**
    * Window in milliseconds within which a second tap on a tab button counts as a repeat tap (see
    * onClick).
    */
   private static final long CLICK_INTERVAL_TIME = 300;
   /**
    * Static, so it is shared by every instance of this activity; it holds the uptime of the last
    * tap that was not a repeat.
    */
   private static long lastClickTime;
   public ImageView mBluetoothImg;
   /**
    * True from takeMeasurement until result arrives or the 6-unit timer fires; the timer uses it
    * to decide whether to report a failed reading.
    */
   private boolean isMeasuringColor;
   public boolean isAutoAnalysed;
   /**
    * Built in onCreate and reused for every reading; dismissed by result or by the timeout in
    * beginBluetoothMeasure.
    */
   private KProgressHUD hud;
   /**
    * Registered once in onResume, guarded by the null check, and unregistered in onDestroy.
    */
   private PasswordReceiver forgotReceiver;
   public HiAnalyticsInstance hiAnalyticsService;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When the flag is already set, the whole app is relaunched instead of rebuilding this
      // screen from old state.
      if (isDealloActivity) {
         AppUtils.relaunchApp();
         return;
      }

      // Third-party SDKs are started here only while the application's firstLogin flag is set.
      if (((MyApp) MyApp.getInstance()).firstLogin) {
         ((MyApp) MyApp.getInstance()).launchThirdSDK();
      }
      hiAnalyticsService = HiAnalytics.getInstance(this);
      // Makes this activity the receiver of reader results, so a finished reading arrives through
      // result(LAB).
      BluetoothUtils.getInstance().setBluetoothMeasureDelegate(this);

      // Prepared ahead of time; it is only shown once a reading actually starts.
      hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("请稍候")
            .setBackgroundColor(getColor(R.color.gray3))
            .setDetailsLabel("正在读取颜色...");

      ((MyApp) MyApp.getInstance()).setMainActivity(this);
      Window window = getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

      ActionBar actionBar = getSupportActionBar();
      if (null != actionBar) {
         actionBar.hide();
      }

      // The layout must be inflated before initView, because the findViewById lookups there need
      // it.
      setContentView(R.layout.activity_main);
      initView();
      // Resolves an app link that may have launched this activity; only a non-null deep link is
      // dispatched, and a failed lookup is ignored.
      AGConnectAppLinking instance = AGConnectAppLinking.getInstance();
      instance
            .getAppLinking(this)
            .addOnSuccessListener(resolvedLinkData -> {
               Uri deepLink = null;
               if (resolvedLinkData != null) {
                  deepLink = resolvedLinkData.getDeepLink();
               }
               if (deepLink != null) {
                  getAppLinking(deepLink);
               }
            })
            .addOnFailureListener(e -> {

            });


      // This receiver is unregistered in onDestroy.
      huaweiPushReceiver = new HuaweiPushReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.smartcolor.apppush.action");
      registerReceiver(huaweiPushReceiver, filter);

      // AppGallery Connect
      NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
         @Override
         public void run() {
            ClassFun.getInstance().appPagesTrace("打开App");
            startAppMessage();
         }
      });

      // Five fragment stacks, one for each tab index 0 to 4. Index 2 is the reader tab: it has no
      // radio button and is reached only from beginBluetoothMeasure.
      tabFragments = new ArrayList<>(5);
      for (int idx = 0; idx < 5; idx++) {
         List<Fragment> list = new ArrayList<>();
         tabFragments.add(list);
      }
      // The array order fixes the tab indexes used everywhere: 0 manual input, 1 popular colors, 2
      // Bluetooth, 3 feeling list, 4 more.
      tabsInstance = new Fragment[]{new ManualInputColorFragment(),
            new PopularColorFragment(),
            new BluetoothFragment(),
            new ColourFeelingListFragment(),
            new MoreFragment()};
      // Must run last, because it relies on tabFragments and tabsInstance already being built.
      setSelectedTab(0);
   }

   /**
    * Binds the tab bar and the reader button. Each tab's radio button also gets a plain click
    * listener, because tapping an already checked button does not fire onCheckedChanged, and
    * onClick uses those taps to spot repeat taps.
    */
   private void initView() {
      mRadioGroup = findViewById(R.id.rg_tab);
      mBluetoothImg = findViewById(R.id.bluetooth_igv);
      mBluetoothTextView = findViewById(R.id.bluetooth_tv);
      mBluetoothButton = findViewById(R.id.bluetooth_btn);
      mRadioGroup.setOnCheckedChangeListener(this);
      mBluetoothButton.setOnClickListener(mBluetoothButtonClicked);
      findViewById(R.id.input_rb).setOnClickListener(this);
      findViewById(R.id.color_rb).setOnClickListener(this);
      findViewById(R.id.card_rb).setOnClickListener(this);
      findViewById(R.id.more_rb).setOnClickListener(this);
   }

   /**
    * Turns on message fetching and display, then fires the "AppLaunch" event so messages tied to
    * launch can appear; a tap on a picture message is only logged.
    */
   private void startAppMessage() {
      AGConnectAppMessaging instance = AGConnectAppMessaging.getInstance();
      instance.setFetchMessageEnable(true);
      instance.setDisplayEnable(true);
      instance.trigger("AppLaunch");
      instance.addOnClickListener((abstractMessage, action) -> {
         if (abstractMessage instanceof PictureMessage) {
            LogUtils.eTag("hhhh", ((PictureMessage) abstractMessage).getPicture().getActionUrl());
         }
      });
   }

   /**
    * Static receiver for the push action registered in onCreate; it only logs the "msg" extra when
    * one is present.
    */
   public static class HuaweiPushReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         Bundle bundle = intent.getExtras();
         if (bundle != null && bundle.getString("msg") != null) {
            Log.i("hhhh", "Receive msg:" + bundle.getString("msg"));
         }
      }
   }

   /**
    * Dispatches on the link's last path segment; unknown or empty segments do nothing. For
    * example, a link ending in /popcolor selects tab 1; if tab 1 is already selected, it shows tab
    * 1's root fragment again directly instead of calling setSelectedTab.
    */
   private void getAppLinking(Uri url) {
      String const_id = url.getLastPathSegment();
      if (StringUtils.isEmpty(const_id)) {
         return;
      }
      switch (const_id) {
         case "colorcard":
            openColorCardListFragment();
            break;
         case "promotion":
            openShopPromotionFragment();
            break;
         case "popcolor":
            if (selectedTabIndex == 1) {
               setFragment(tabsInstance[selectedTabIndex]);
            } else {
               setSelectedTab(1);
            }
            break;
         case "feelinglist":
            if (selectedTabIndex == 3) {
               setFragment(tabsInstance[selectedTabIndex]);
            } else {
               setSelectedTab(3);
            }
            break;
         // Opens the web view only when the "url" query parameter gives a non-empty string; the
         // title is passed through as given.
         case "webview":
            String vrTitle = Utility.myConvertToString(url.getQueryParameter("title"));
            String vrUrl = Utility.myConvertToString(url.getQueryParameter("url"));
            if (vrUrl.length() > 0) {
               Intent webViewActivity = new Intent(this, WebViewActivity.class);
               webViewActivity.putExtra("title", vrTitle);
               webViewActivity.putExtra("vrUrl", vrUrl);
               startActivity(webViewActivity);
            }
            break;
      }
   }


   /**
    * Gets the color-search action and asks the user only once. -1 means no choice has been made
    * yet. The choice is kept in StaticVariable and in shared preferences, so later calls succeed
    * at once with the stored value. The callback fails if the activity is finishing or destroyed.
    */
   public void SearchActionMode(IIntgerCallBack cb) {
      if (isFinishing() || isDestroyed()) {
         cb.failure("设置发生错误");
         return;
      }
      int searchaction = StaticVariable.getSearchaction();
      if (searchaction == -1) {
         FragmentManager fragmentManager = getSupportFragmentManager();
         ColorSearchConfigFragment searchConfigFrag = ColorSearchConfigFragment.newInstance();
         searchConfigFrag.setSearchActionListener(new ColorSearchConfigFragment.searchActionBackCall() {
            @Override
            public void getAction(int action) {
               StaticVariable.setSearchaction(action);
               ClassFun.getInstance().saveSharedPre(MainActivity.this, "searchAction", String.valueOf(action));
               cb.success(action);
            }

            @Override
            public void cancelAction() {
               cb.failure("用户取消了操作");
            }
         });
         // The dialog cannot be dismissed by tapping outside, so it ends only through getAction or
         // cancelAction, and one of the two callbacks always fires.
         searchConfigFrag.setCancelable(false);
         searchConfigFrag.show(fragmentManager, "searchaction");
      } else {
         cb.success(StaticVariable.getSearchaction());
      }
   }

   /**
    * Offers a path to download color cards; confirming switches to tab 4 and opens the card list
    * on top of it.
    */
   public void showDownloadColorCard() {
      if (isFinishing()) {
         return;
      }
      new MyAlertDialog(MainActivity.this).builder().setTitle("未下载色卡")
            .setCancelable(false)
            .setMsg("您还未下载过色卡，如果没有过下载色卡，将不能进行颜色匹配，是否现在就前往下载色卡？")
            .setPositiveButton("确定", view -> {
               setSelectedTab(4);
               openColorCardListFragment();
            }).setNegativeButton("取消", view -> {

            }).show();
   }

   /**
    * A missing entry in the result map is treated the same as a denial; only an explicit grant of
    * coarse location starts a reading.
    */
   private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
         new ActivityResultContracts.RequestMultiplePermissions(),
         isGranted -> {
            if (isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
               if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                  beginBluetoothMeasure();
               } else {
                  ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "位置信息");
               }
            } else {
               ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "位置信息");
            }
         });

   /**
    * Both scan and connect must be granted; only then is coarse location requested, chaining into
    * locationPermission, which starts the reading.
    */
   private final ActivityResultLauncher<String[]> bluetoothPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
         isGranted -> {
            if (isGranted.get(Manifest.permission.BLUETOOTH_SCAN) != null && isGranted.get(Manifest.permission.BLUETOOTH_CONNECT) != null) {
               if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.BLUETOOTH_SCAN)) && Boolean.TRUE.equals(isGranted.get(Manifest.permission.BLUETOOTH_CONNECT))) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                     locationPermission.launch(new String[]{
                           Manifest.permission.ACCESS_COARSE_LOCATION
                     });
                  }
               } else {
                  ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "蓝牙");
               }
            } else {
               ClassFun.getInstance().showPermissionsDialog(MainActivity.this, "蓝牙");
            }
         });

   /**
    * The order is login check, then permissions, then reading. From Android S upward the Bluetooth
    * permissions come first; below S only location is requested. The menu trace is recorded at
    * once, whatever the login outcome.
    */
   private final NoDoubleClickListener mBluetoothButtonClicked = new NoDoubleClickListener() {
      @Override
      public void onNoDoubleClick(View v) {
         checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  bluetoothPermission.launch(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                  });
               } else {
                  locationPermission.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
               }
            }

            @Override
            public void failure(String error) {

            }
         });
         ClassFun.getInstance().appMenuTrace("首页菜单", "读取颜色");

      }
   };

   /**
    * Two taps within CLICK_INTERVAL_TIME clear the current tab's stack and show its root fragment.
    * Example: taps at uptime 1000 and 1200 differ by 200 < 300, so the tab resets. lastClickTime
    * stays 1000, so a third tap at 1350 (350 later) counts as a new tap.
    */
   @Override
   public void onClick(View view) {
      long curClickTime;
      curClickTime = SystemClock.uptimeMillis();
      if (curClickTime - lastClickTime < CLICK_INTERVAL_TIME) {
         clearTabFragment();
         setFragment(tabsInstance[selectedTabIndex]);
         return;
      }
      lastClickTime = curClickTime;
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      String traceInfo;
      if (isDealloActivity) {
         AppUtils.relaunchApp();
         return;
      }
      // clearCheck in beginBluetoothMeasure sets this flag first, so the callback that clearCheck
      // triggers is swallowed here just once.
      if (isStartClearRadio) {
         isStartClearRadio = false;
         return;
      }
      switch (checkedId) {
         case R.id.input_rb:
            selectedTabIndex = 0;
            traceInfo = "获取颜色";
            break;
         case R.id.color_rb:
            selectedTabIndex = 1;
            traceInfo = "流行色";
            break;
         case R.id.card_rb:
            selectedTabIndex = 3;
            traceInfo = "灵感集";
            break;
         case R.id.more_rb:
            selectedTabIndex = 4;
            traceInfo = "更多";
            break;
         // Also covers an id of -1, which clearCheck reports when no button is checked.
         default:
            return;
      }
      // Returning to a tab shows the top of its modal stack if it has one; otherwise it shows the
      // tab's root fragment.
      List<Fragment> list = tabFragments.get(selectedTabIndex);
      if (list.size() > 0) {
         Fragment targetfrag = list.get(list.size() - 1);
         showModalFragment(targetfrag);
      } else {
         setFragment(tabsInstance[selectedTabIndex]);
      }
      mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
      ClassFun.getInstance().appMenuTrace("首页菜单", traceInfo);
   }


   /**
    * 取色笔取色
    */
   private void beginBluetoothMeasure() {
      String regstcode = StaticVariable.getUserInfo().getString("registrationCode");
      // With no registration code or no connected reader, the Bluetooth tab is opened instead, but
      // only after a search mode is known. Mode 0 also needs downloaded color cards. If the user
      // cancels the mode dialog, a toast explains that color-card matching mode is required.
      if (Utility.isObjectNull(regstcode) || !BluetoothUtils.getInstance().isConnectedToDevice()) {
         SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int data) {
               if (data == 0 && !StaticVariable.getIsColorCardReady()) {
                  showDownloadColorCard();
                  return;
               }
               // The order matters: clear the stack and set index 2 before raising
               // isStartClearRadio, so that the clearCheck callback is ignored and does not switch
               // tabs again.
               clearTabFragment();
               selectedTabIndex = 2;
               isStartClearRadio = true;
               mRadioGroup.clearCheck();
               setFragment(tabsInstance[2]);
            }

            @Override
            public void failure(String error) {
               ToastUtility.showShort("只有选择了色卡匹配模式才能使用取色笔功能！");
            }
         });
      } else {
         // An uncalibrated reader never measures; the user is sent to calibrate or disconnect
         // instead.
         if (BluetoothUtils.getInstance().needsCalibration()) {
            showCalibrateDialog();
         } else {
            // Recreates the HUD lazily if it is missing, with the same style used in onCreate.
            if (hud == null) {
               hud = KProgressHUD.create(this)
                     .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                     .setLabel("请稍候")
                     .setBackgroundColor(getColor(R.color.gray3))
                     .setDetailsLabel("正在读取颜色...");
            }
            hud.show();
            // The HUD is always dismissed when the timer fires. The failure toast appears only if
            // result has not already cleared isMeasuringColor.
            NSTimer.scheduledTimerWithTimeInterval(6, new TimerTask() {
               @Override
               public void run() {
                  hud.dismiss();
                  if (isMeasuringColor) {
                     ToastUtility.showShort("本次读取颜色失败，请重试");
                     isMeasuringColor = false;
                  }
               }
            });
            // The reading is asynchronous; its value arrives later through result(LAB).
            BluetoothUtils.getInstance().getDciCaranLib().takeMeasurement();
            mBluetoothImg.setImageResource(R.mipmap.bluetooth_sel);
            mBluetoothTextView.setTextColor(Color.WHITE);
            isMeasuringColor = true;
            // Unchecks every tab so none looks selected while reading. isStartClearRadio is not
            // set here, so the -1 callback returns through the default case.
            mRadioGroup.clearCheck();
         }
      }
   }

   /**
    * Confirming opens the equipment screen for calibration; the other button disconnects the
    * reader and resets its icon and label to the idle look.
    */
   private void showCalibrateDialog() {
      MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle("设备需要校准").setCancelable(false)
            .setMsg("系统检测到当前设备需要校准，没有校准的设备将严重影响取色精度！是否现在就跳转至校准页面？")
            .setPositiveButton("确定", view -> {
               Intent intent = new Intent(MainActivity.this, EquipmentActivity.class);
               startActivity(intent);
            }).setNegativeButton("断开设备", view -> {
               BluetoothUtils.getInstance().getDciCaranLib().disconnectFromDevice();
               mBluetoothImg.setImageResource(R.mipmap.bluetooth);
               mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
            });
      dialog.show();
   }

   /**
    * Wraps the reading in a ColorCard tagged with source "ColorReader". If the top fragment of the
    * current tab is a QCModelFragment, the card goes to it by a broadcast limited to this package;
    * otherwise a measure fragment is opened with it.
    */
   private void sendMeasurementBroadcast(LAB lab) {
      List<Fragment> list = tabFragments.get(selectedTabIndex);
      ColorCard colorCard = new ColorCard();
      colorCard.setLab(lab);
      colorCard.setSource("ColorReader");
      if (list.size() > 0) {
         Fragment targetfrag = list.get(list.size() - 1);
         if (targetfrag.getClass().equals(QCModelFragment.class)) {
            Intent localIntent = new Intent("com.android.smart.smartcolor.measureresult");
            localIntent.putExtra("card", colorCard);
            localIntent.setPackage(getPackageName());
            sendBroadcast(localIntent);
            return;
         }
      }
      openMeasureFragment(colorCard);
   }


   /**
    * Called for each finished reading. It clears the in-progress state so the timeout will not
    * report a failure, stores a history row, then forwards the color.
    */
   @Override
   public void result(LAB lab) {
      hud.dismiss();
      isMeasuringColor = false;
      String history_name = ColorSpaceHelper.getInstance().Lab2String(lab);
      LCHab lch = LCHab.fromLAB(lab);
      // An anonymous JSONObject subclass whose instance initializer fills in the fields; values
      // come from the reading, shared preferences, device info and StaticVariable.
      JSONObject color_history = new JSONObject() {
         {
            put("Name", history_name.toUpperCase());
            put("H", lch.getH());
            put("C", lch.getC());
            put("L", lab.getL());
            put("A", lab.getA());
            put("B", lab.getB());
            // Lightness reflectance value: XYZ Y times 100, rounded. For example, Y = 0.4567 gives
            // round(45.67) = 46.
            put("Lrv", Math.round(lab.toXYZ().getY() * 100.0));
            put("OrgNum", "01");
            put("CusNum", ClassFun.getInstance().readSharedPre(MainActivity.this, "cusNum"));
            put("ClientNum", ClassFun.getInstance().readSharedPre(MainActivity.this, "clientNum"));
            put("Source", ClassFun.getInstance().readSharedPre(MainActivity.this, "deviceModel"));
            put("CreateTime", System.currentTimeMillis());
            put("CreateIp", StaticVariable.getLocalIp());
            put("MobileType", "Android");
            put("MobileVersionName", DeviceUtils.getSDKVersionName());
            put("MobileModel", DeviceUtils.getModel());
            put("MobileManufacturer", DeviceUtils.getManufacturer());
            put("AppVersion", ClassFun.getInstance().getLocalVersionName(MainActivity.this));
            put("Latitude", StaticVariable.getLatitude());
            put("Longitude", StaticVariable.getLongitude());
            put("SerialNo", ClassFun.getInstance().readSharedPre(MainActivity.this, "registrationCode"));
         }
      };
      // The history row is written before forwarding, so it is stored whichever path
      // sendMeasurementBroadcast takes.
      SqlLiteHelper.getInstance(MainActivity.this).addHistory(color_history);
      sendMeasurementBroadcast(lab);
   }

   /**
    * Makes sure a user is logged in before calling back. It tries auto-login first and falls back
    * to the login dialog. Success results are posted to the main looper, so the callback runs
    * after this method returns.
    */
   public void checkLoginStatus(IMapCallBack callBack) {
      if (isDealloActivity) {
         AppUtils.relaunchApp();
         if (callBack != null) {
            callBack.failure("请先登录系统");
         }
         return;
      }
      if (!StaticVariable.getLoginState()) {
         ClassFun.getInstance().userAutoLogin(this, new IMapCallBack() {
            @Override
            public void success(Map map) {
               // An account flagged with stopFlag counts as not logged in; the reactivation dialog
               // is shown and the caller gets a failure.
               if (StaticVariable.getUserInfo() != null && StaticVariable.getUserInfo().getBooleanValue("stopFlag")) {
                  showReregistUserDialog();
                  StaticVariable.setLoginState(false);
                  if (callBack != null) {
                     callBack.failure(null);
                  }
               } else {
                  new Handler(Looper.getMainLooper()).post(() -> {
                     StaticVariable.setLoginState(true);
                     if (callBack != null) {
                        callBack.success(null);
                     }
                  });
               }
            }

            @Override
            public void failure(String error) {
               // Auto-login failed. If the activity is going away, the app is relaunched;
               // otherwise the login dialog is shown.
               StaticVariable.setLoginState(false);
               if (isDealloActivity || isFinishing()) {
                  AppUtils.relaunchApp();
                  if (callBack != null) {
                     callBack.failure("请先登录系统");
                  }
                  return;
               }
               showLoignFramgent(new IMapCallBack() {
                  @Override
                  public void success(Map map) {
                     if (callBack != null) {
                        callBack.success(null);
                     }
                  }

                  @Override
                  public void failure(String error) {
                     if (callBack != null) {
                        callBack.failure("登录系统失败");
                     }
                  }
               });
               new Handler(Looper.getMainLooper()).post(() -> {
                  StaticVariable.setLoginState(false);
                  if (callBack != null) {
                     callBack.failure("请先登录系统");
                  }
               });
            }
         });
      } else {
         // Already logged in: success is still posted rather than called directly, so callers
         // always get the callback asynchronously.
         new Handler(Looper.getMainLooper()).post(() -> {
            if (callBack != null) {
               callBack.success(null);
            }
         });
      }
   }

   /**
    * Fails at once if state was saved, if the fragment manager is destroyed, or if a dialog tagged
    * "loginfragment" is already showing; the last check prevents two login dialogs from stacking.
    */
   public void showLoignFramgent(IMapCallBack callBack) {
      if (isDealloActivity) {
         if (callBack != null) {
            callBack.failure(null);
         }
         return;
      }
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (fragmentManager.isDestroyed()) {
         if (callBack != null) {
            callBack.failure(null);
         }
         return;
      }
      Fragment loignfrag = fragmentManager.findFragmentByTag("loginfragment");
      if (loignfrag != null) {
         if (callBack != null) {
            callBack.failure(null);
         }
         return;
      }

      LoginFragment loginFrag = LoginFragment.newInstance();
      loginFrag.show(fragmentManager, "loginfragment");
      loginFrag.setLoginStatusListener(new LoginFragment.onLoginStatusListener() {
         @Override
         public void loginStatus(Boolean loged) {
            // The result is handled on the main looper. A stopFlag account overrides a successful
            // login. The state is stored before the broadcast, so receivers read the updated
            // value.
            new Handler(Looper.getMainLooper()).post(() -> {
               boolean had_loged = loged;
               if (StaticVariable.getUserInfo() != null && StaticVariable.getUserInfo().getBooleanValue("stopFlag")) {
                  showReregistUserDialog();
                  had_loged = false;
               }
               StaticVariable.setLoginState(had_loged);
               sendLoginStatusResult(had_loged);
               if (had_loged) {
                  if (callBack != null) {
                     callBack.success(null);
                  }
               } else {
                  if (callBack != null) {
                     callBack.failure(null);
                  }
               }
            });
         }
      });
   }

   /**
    * Broadcasts the login outcome in the "success" extra, limited to this package.
    */
   private void sendLoginStatusResult(boolean loginstatus) {
      Intent localIntent = new Intent("com.smart.color.login.action");
      localIntent.putExtra("success", loginstatus);
      localIntent.setPackage(getPackageName());
      sendBroadcast(localIntent);
   }

   /**
    * Opened when PasswordReceiver gets the register action. A successful registration marks the
    * user as logged in and broadcasts that.
    */
   private void regsistNewUserResult() {
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (fragmentManager.isDestroyed()) {
         return;
      }
      RegistFragment registFrag = RegistFragment.newInstance();
      registFrag.show(fragmentManager, "regfragment");
      registFrag.setRegistUserListener(new RegistFragment.OnRegistUserListener() {
         @Override
         public void onRegistResult(boolean res) {
            if (res) {
               ToastUtility.showShort("注册用户成功");
               StaticVariable.setLoginState(true);
               sendLoginStatusResult(true);
            } else {
               ToastUtility.showShort("注册用户失败");
            }
         }
      });
   }

   /**
    * Opened when PasswordReceiver gets the forgot-password action; it works like
    * regsistNewUserResult.
    */
   private void forgetPasswordResult() {
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (fragmentManager.isDestroyed()) {
         return;
      }
      ForgotPasswordFragment forgotFrag = ForgotPasswordFragment.newInstance();
      forgotFrag.show(fragmentManager, "passwordfragment");
      forgotFrag.setGetPassworListener(new ForgotPasswordFragment.OnGetpasswordListener() {
         @Override
         public void onGetPasswordResult(boolean res) {
            if (res) {
               ToastUtility.showShort("找回密码成功");
               StaticVariable.setLoginState(true);
               sendLoginStatusResult(true);
            } else {
               ToastUtility.showShort("找回密码失败");
            }
         }
      });
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Relaunches and clears the flag, so a later resume of this instance does not relaunch
      // again.
      if (isDealloActivity) {
         AppUtils.relaunchApp();
         isDealloActivity = false;
         return;
      }

      // Brings the reader icon and label in line with the current connection state, which may have
      // changed while another screen was shown.
      if (BluetoothUtils.getInstance().isConnectedToDevice()) {
         mBluetoothImg.setImageResource(R.mipmap.bluetooth_sel);
         mBluetoothTextView.setTextColor(Color.WHITE);
      } else {
         mBluetoothImg.setImageResource(R.mipmap.bluetooth);
         mBluetoothTextView.setTextColor(getColor(R.color.gray_semi));
      }
      if (forgotReceiver == null) {
         forgotReceiver = new PasswordReceiver();
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.smart.color.regist.action");
         filter.addAction("com.smart.color.forgotpws.action");
         registerReceiver(forgotReceiver, filter);
      }
   }

   /**
    * Shown for accounts with stopFlag set. Reactivating calls reRegisterUser. If that fails, the
    * last login method is set to 1 and the saved password is removed. Exiting clears the login
    * state and finishes activities through the application.
    */
   private void showReregistUserDialog() {
      MyAlertDialog loginalert = new MyAlertDialog(this)
            .builder()
            .setTitle("激活帐号")
            .setCancelable(false)
            .setMsg("您的帐号正在注销过程中，是否停止注销程序，并重新激活帐号？")
            .setPositiveButton("激活帐号", view -> {
               reRegisterUser(new IMapCallBack() {
                  @Override
                  public void success(Map map) {
                     StaticVariable.setLoginState(true);
                  }

                  @Override
                  public void failure(String error) {
                     StaticVariable.setLastLoginMethord(1);
                     ClassFun.getInstance().saveSharedPre(MainActivity.this, "lastLoginMethord", "1");
                     ClassFun.getInstance().deleteSharedPre(MainActivity.this, "userLoginPassword");
                     StaticVariable.setLoginState(false);
                  }
               });
            }).setNegativeButton("退出系统", view -> {
               StaticVariable.setLoginState(false);
               MyApp.getInstance().finishActivity();
            });
      loginalert.show();
   }

   //重新激活用户
   private void reRegisterUser(IMapCallBack callBack) {
      // Works on a copy made by a JSON round trip, so the cached user info changes only after the
      // server accepts the PUT.
      JSONObject localuserobject = JSONObject.parseObject(StaticVariable.getUserInfo().toJSONString());
      localuserobject.put("stopFlag", false);
      String url = "Gy_Client";
      // A local HUD, separate from the hud field, so it does not interfere with a reading in
      // progress.
      KProgressHUD hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("请稍候")
            .setBackgroundColor(getColor(R.color.gray3))
            .setDetailsLabel("正在激活帐号...");
      hud.show();
      ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, url, localuserobject, new ApiUtils.ApiCallBack() {
         @Override
         public void success(ApiResult res) {
            hud.dismiss();
            ToastUtility.showShort("激活帐号成功！");
            StaticVariable.getUserInfo().put("stopFlag", false);
            if (callBack != null) {
               callBack.success(null);
            }
         }

         @Override
         public void failure(ApiResult res) {
            hud.dismiss();
            if (callBack != null) {
               callBack.failure(null);
            }
            ToastUtility.showShort("激活帐号过程中发生错误，请稍候再试");
         }
      });
   }


   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back closes the top modal fragment of the current tab, or calls exit when the stack is
      // empty; the back key is never passed to super.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         List<Fragment> list = tabFragments.get(selectedTabIndex);
         if (list.isEmpty()) {
            exit();
         } else {
            Fragment frag = list.get(list.size() - 1);
            closeModalFragment(frag, false);
         }
         return false;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
      super.onSaveInstanceState(outState, outPersistentState);
      isDealloActivity = true;
   }

   @Override
   public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // A restored activity is marked the same way, so it relaunches the app instead of using
      // restored fragments.
      isDealloActivity = true;
   }

   private HuaweiPushReceiver huaweiPushReceiver;

   /**
    * Unregisters both receivers registered in onCreate and onResume.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (huaweiPushReceiver != null) {
         unregisterReceiver(huaweiPushReceiver);
      }
      if (forgotReceiver != null) {
         unregisterReceiver(forgotReceiver);
      }
   }

   /**
    * An inner class rather than a static one, because it calls this activity's dialog methods and
    * reads isDealloActivity.
    */
   public class PasswordReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (isDealloActivity) {
            AppUtils.relaunchApp();
            return;
         }
         if (intent.getAction().equals("com.smart.color.regist.action")) {
            regsistNewUserResult();
         } else if (intent.getAction().equals("com.smart.color.forgotpws.action")) {
            forgetPasswordResult();
         }
      }
   }

   /**
    * These strings match the action literals used by the receivers and broadcasts in this class.
    */
   private static final String REGSIT_ACTION = "com.smart.color.regist.action";
   private static final String FORGOTPASSWORD_ACTION = "com.smart.color.forgotpws.action";
   private static final String LOGIN_ACTION = "com.smart.color.login.action";
   private static final String CODELABS_ACTION = "com.smartcolor.apppush.action";

}
