/*
 * Sets up the application process at startup: it installs the crash handler, then runs the
 * third-party SDK setup in launchThirdSDK only once the stored "agreeContact" flag reads "yes".
 * That setup configures dialogs, AppGallery Connect, WebView storage, image loading, WeChat, push
 * and location services. It also loads persisted settings into StaticVariable and hands
 * updateUserInfo to NSTimer. When local color card data exists, checkColorCardUpdate runs ten
 * seconds later, compares local card types with the server list, deletes withdrawn ones and
 * notifies if any has a newer version.
 */
package com.smart.android.smartcolor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.github.gzuliyujiang.dialog.DialogColor;
import com.github.gzuliyujiang.dialog.DialogConfig;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.apms.APMS;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseApplication;
import com.smart.android.smartcolor.base.CrashHandler;
import com.smart.android.smartcolor.modules.BadgeUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.PushNotification;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Objects;
import java.util.TimerTask;

public class MyApp extends BaseApplication {
    /**
     * WeChat API handle, created and registered in registToWX; null until launchThirdSDK has run.
     */
    public static IWXAPI mWxApi;
    /**
     * True while the stored agreement flag is anything other than "yes"; set once in onCreate.
     */
    public boolean firstLogin;
    public MainActivity mainActivity = null;
    /**
     * Assigned only inside fetchAndApply.
     */
    private AGConnectConfig config = null;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);

        String isAgree = ClassFun.getInstance().readSharedPre(this,"agreeContact") ;
        // 未同意协议前不初始化第三方SDK
        firstLogin = !"yes".equals(isAgree);
        // When firstLogin is true nothing here starts the SDKs, so launchThirdSDK has to be called
        // from elsewhere after agreement.
        if(!firstLogin){
            launchThirdSDK();
        }
    }

    public void launchThirdSDK(){
        // 取消和确定按钮的颜色
        DialogConfig.setDialogStyle(0);
        DialogConfig.setDialogColor(new DialogColor().cancelTextColor(0xFF999999).okTextColor(0xFF0099CC));
        // AppGallery Connect is initialized only when no instance exists yet, and before APMS and
        // the network manager below use it.
        if ( AGConnectInstance.getInstance() == null){
            AGConnectInstance.initialize(getApplicationContext()) ;
        }
        // From Android P, each process that uses WebView needs its own data directory. A secondary
        // process gets a suffix named after the process, while the main process, whose name equals
        // the package name, keeps the default. This must happen before any WebView is created in
        // the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if(!getPackageName().equals(processName)){
                WebView.setDataDirectorySuffix(processName);
            }
        }

        APMS.getInstance().enableCollection(true);
        AccessNetworkManager.getInstance().setAccessNetwork(true);

        initImageLoader(getApplicationContext()) ;

        // Utils.init has to come before the utilcode helpers such as DeviceUtils and StringUtils
        // are used.
        Utils.init(this);
        ClassFun.getInstance().GetNetIp() ;

        initSetting() ;

        registToWX() ;

        // Huawei and Honor devices take the getToken path, and every other brand goes through
        // initCloudChannel; the brand test ignores case.
        if(Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            getToken();
        }else{
            initCloudChannel(getApplicationContext()) ;
        }

        initBaiDuLocation() ;
        // initOss is deferred by 500 ms on the calling thread's Handler instead of running inline.
        new Handler().postDelayed(this::initOss,500); ;

        // 定时上传用户信息给服务器
        NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
            @Override
            public void run() {
                // updateUserInfo returns at once while no user is logged in, so ticks before login
                // send nothing.
                updateUserInfo() ;
            }
        });
    }

    /**
     * Defaults come from R.xml.remote_config; fetch(0) asks for fresh values rather than cached
     * ones. A failure is only logged, and the defaults stay in effect.
     */
    private void fetchAndApply(){
        AGConnectInstance.initialize(getApplicationContext()) ;

        config = AGConnectConfig.getInstance() ;
        config.applyDefault(R.xml.remote_config);
        config.fetch(0).addOnSuccessListener(configValues -> {
            config.apply(configValues) ;
            config.getValueAsString("GREETING_KEY") ;
        }).addOnFailureListener(e -> {
            LogUtils.eTag("hhh", "fetch setting failed: "+e.getMessage());
        });
    }

    /**
     * Each numeric key is applied only when its stored string is non-empty, so a key that was
     * never saved leaves the StaticVariable default in place. The switches become true only for
     * exactly "on".
     */
    private void initSetting(){
        StaticVariable.setAppVersion(ClassFun.getInstance().getLocalVersionName(this)) ;
        // Only the stored value "no" clears the calibration flag; any other value leaves the
        // default.
        if (ClassFun.getInstance().readSharedPre(getApplicationContext(),"needCalibration").equals("no")) {
            StaticVariable.setNeedsCalibration(false);
        }
        String sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch1");
        StaticVariable.setSwitch1(Utility.myConvertToString(sw1).equals("on"));
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch2");
        StaticVariable.setSwitch2(Utility.myConvertToString(sw1).equals("on"));
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "switch3");
        StaticVariable.setSwitch3(Utility.myConvertToString(sw1).equals("on"));
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "lastLoginMethord");
        if (sw1.length() > 0) {
            StaticVariable.setLastLoginMethord(Utility.myConvertInt(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextHue");
        if (sw1.length() > 0) {
            StaticVariable.setHueTolerance(Utility.myConvertDouble(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextDeltaE");
        if (sw1.length() > 0) {
            StaticVariable.setDeltaTolerance(Utility.myConvertDouble(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextWhite");
        if (sw1.length() > 0) {
            StaticVariable.setWhiteTolrance (Utility.myConvertInt(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextColorNum");
        if (sw1.length() > 0) {
            StaticVariable.setAnalysisColorsNum( Utility.myConvertInt(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "editTextTestOkDeltaE");
        if (sw1.length() > 0) {
            StaticVariable.setTestOkDeltaE( Utility.myConvertDouble(sw1));
        }
        sw1 = ClassFun.getInstance().readSharedPre(getApplicationContext(), "cardTypeFilterList");
        if (!Utility.isObjectNull(sw1)) {
            List<JSONObject> cardTyte = JSON.parseArray(sw1, JSONObject.class) ;
            StaticVariable.setLocalCardTypeList(cardTyte) ;
        }

        // A non-zero row count marks the card data as ready and schedules the server check 10000
        // ms later. An empty database skips the check entirely.
        if(SqlLiteHelper.getInstance(getApplicationContext()).getCounts(null)>0){
            StaticVariable.setIsColorCardReady(true);
            new Handler().postDelayed(this::checkColorCardUpdate, 10000);
        }else{
            StaticVariable.setIsColorCardReady(false);
        }

        String action = ClassFun.getInstance().readSharedPre(getApplicationContext(), "searchAction");
        if(!StringUtils.isEmpty(action)) {
            StaticVariable.setSearchaction(Utility.myConvertInt(action));
        }
    }

    private void registToWX() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        mWxApi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * ImageLoader is a singleton, so this configuration applies to the whole process.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int.
        config.diskCacheSize(500 * 1024 * 1024); // 500 MiB
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Fills the user info from StaticVariable and device data and sends it to "Gy_Client" with
     * PUT. The null callback means the response is ignored.
     */
    public void updateUserInfo(){
        JSONObject userInfo = StaticVariable.getUserInfo() ;
        if(!StaticVariable.getLoginState() || userInfo == null){
            return;
        }
        // Location is added only when latitude lies outside 0 to 0.4. A latitude of 0 gives |0 -
        // 0.2| = 0.2, which is not greater than 0.2, so it is skipped; 31.2 gives 31.0 and is
        // sent.
        if(Math.abs(StaticVariable.getLatitude() - 0.2) > 0.2) {
            userInfo.put("latitude", StaticVariable.getLatitude());
            userInfo.put("longitude", StaticVariable.getLongitude());
        }
        userInfo.put("lastLoginIp",StaticVariable.getLocalIp()) ;
        userInfo.put("cityCode",StaticVariable.getCityNum()) ;
        userInfo.put("cityName",StaticVariable.getCityName()) ;
        userInfo.put("androidDeviceId",StaticVariable.getDeviceId()) ;
        userInfo.put("appVersion",ClassFun.getInstance().getLocalVersionName(getApplicationContext())) ;
        userInfo.put("mobileType","Android") ;
        userInfo.put("mobileVersionName", DeviceUtils.getSDKVersionName()) ;
        userInfo.put("mobileModel",DeviceUtils.getModel()) ;
        userInfo.put("mobileManufacturer",DeviceUtils.getManufacturer()) ;


        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Gy_Client", userInfo, null) ;
    }

    public void setMainActivity(MainActivity activity){
        mainActivity = activity ;
    }

    public MainActivity getMainActivity(){
        return mainActivity ;
    }

    /**
     * Does nothing if either argument fails Utility.isObjectNull. Otherwise it posts a
     * notification targeting "app" and sets the badge to 1 on Huawei and Honor devices.
     */
    public void setConsoleText(String title, String address){
        if (Utility.isObjectNull(title) || Utility.isObjectNull(address)){
            return ;
        }
        new PushNotification(getApplicationContext()).sendNotification(title,address,"app") ;

        //标识下数字
        if(Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
            BadgeUtils.setCount(1, getApplicationContext());
        }
    }

    /**
     * The local list is read before the request, and the comparison uses that snapshot. Only page
     * 1, with up to 200 remote types sorted by OrderBy, is fetched. Failure is ignored, so nothing
     * is deleted or flagged without a server answer.
     */
    private void checkColorCardUpdate(){
        List<JSONObject> localCardTypeList = SqlLiteHelper.getInstance(getApplicationContext()).getCardTypeList();
        PagerFilter pagerFilter = new PagerFilter(){
            {
                setStrWhere("OrgNum=#01#");
                setSortField("OrderBy");
                setSortDirection(0);
                setPageSize(200);
                setPageIndex(1);
            }
        };
        ApiUtils.getInstance().request("Gy_CardType", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONArray newCardTypeList = (JSONArray) (JSONObject.parseObject(result.Data).getJSONArray("recordList"));
                List<JSONObject> remoteCardTypeList = newCardTypeList.toJavaList(JSONObject.class);
                checkUpdateStatus(localCardTypeList, remoteCardTypeList);
            }

            @Override
            public void failure(ApiResult result) {

            }
        });
    }

    /**
     * Returns early when either list is null or empty, so an empty server answer never deletes
     * local data. Otherwise both the card data and the type row are deleted for every local type
     * without a live remote match.
     */
    private void checkUpdateStatus(List<JSONObject> localList, List<JSONObject> remoteList) {
        if(localList == null || localList.size() == 0 || remoteList == null || remoteList.size() == 0){
            return;
        }
        boolean needUpdate = false;
        for (JSONObject localObject: localList) {
            // 本地色卡在服务器上没有有效记录时删除
            boolean needDelete = true;
            for (JSONObject remoteObject: remoteList) {
                // Example: local {number A, version 2} against remote {A, version 3, stopFlag
                // false} keeps A and sets needUpdate. Remote {A, stopFlag true} breaks with
                // needDelete still true, so A is deleted. No remote A at all also deletes it. A
                // live match at the same or a lower version clears needDelete, but the scan goes
                // on.
                if (Objects.equals(localObject.get("number"), remoteObject.get("number"))) {
                    if(!remoteObject.getBooleanValue("stopFlag")){
                        needDelete = false;
                        if(remoteObject.getIntValue("version") > localObject.getIntValue("version")){
                            needUpdate = true;
                            break;
                        }
                    }else{
                        break;
                    }
                }
            }
            if(needDelete){
                SqlLiteHelper.getInstance(this).deleteAllColorCardData(localObject.getString("number"));
                SqlLiteHelper.getInstance(this).deleteCardType(localObject.getString("number"));
            }
        }
        // needUpdate stays set once any card qualifies, so at most one notification is sent; it
        // targets UpdateColorCardActivity.
        if (needUpdate){
            StaticVariable.setColorHasUpdate(true);
            //标识下数字
            if(Build.BRAND.equalsIgnoreCase("huawei") || Build.BRAND.equalsIgnoreCase("honor")) {
                BadgeUtils.setCount(1, getApplicationContext());
            }
            new PushNotification(getApplicationContext()).sendNotification("色卡有更新","点击立即前往更新色卡","com.smart.android.smartcolor.activity.UpdateColorCardActivity") ;
        }
    }

    /**
     * Returns the name of the running process whose pid matches this one, or null when cxt is null
     * or nothing matches.
     */
    private String getProcessName(Context cxt) {
        if (cxt == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
