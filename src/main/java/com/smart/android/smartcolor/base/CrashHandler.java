/*
 * Catches uncaught exceptions process-wide, shows a toast, uploads a text crash report and then
 * ends the app. init must run first: it records the context and the previous default handler, then
 * installs this singleton as the default handler. On a crash, uncaughtException calls
 * handleException, which gathers package and Build fields into paramsMap, starts a looper thread
 * for the toast and passes the throwable to saveCrashInfo2File. That method builds user, device,
 * page and stack-trace lines and uploads them through OssObj instead of writing a file. The
 * handler then waits two seconds and calls finishActivity.
 */
package com.smart.android.smartcolor.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.OssObj;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private static CrashHandler mInstance;
    private Context mContext;
    /**
     * Whatever handler was the default before init; a crash goes back to it only when
     * handleException declines.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Filled by collectDeviceInfo and read by saveCrashInfo2File. It is never cleared, so a later
     * crash overwrites the same keys and keeps any others.
     */
    private final Map<String,String> paramsMap=new HashMap<>();
    private final SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    private final String TAG=this.getClass().getSimpleName();

    private CrashHandler(){

    }
    /**
     * Lazy creation is synchronized so concurrent first calls still share one instance.
     */
    public synchronized static CrashHandler getInstance(){
        if (mInstance==null){
            mInstance=new CrashHandler();
        }
        return mInstance;
    }

    /**
     * Must be called before any crash and with a non-null context, because handleException,
     * collectDeviceInfo and saveCrashInfo2File all use mContext.
     */
    public void init(Context context){
        mContext=context;
        mDefaultHandler= Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // handleException declines only a null throwable. If there is also no previous handler,
        // control falls through to the sleep and shutdown below.
        if (!handleException(e)) {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(t, e);
                return;
            }
        }
        // The two-second pause gives the toast thread time to show its message and lets the
        // asynchronous upload start before the app is ended.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            LogUtils.eTag(TAG, "error : ", ex);
        }
        MyApp.getInstance().finishActivity();

    }

    private boolean handleException(Throwable e){
        if (e==null){
            return false;
        }
        collectDeviceInfo(mContext);
        addCustomInfo();
        // Toast needs a thread with a Looper, and the crashing thread cannot be relied on to have
        // one. Looper.loop never returns, so this thread stays alive until the process ends.
        new Thread(() -> {
            Looper.prepare();
            Toast.makeText(mContext, "很抱歉,程序出现异常即将退出, 请重启应用!", Toast.LENGTH_LONG).show();
            Looper.loop();
        }).start();
        saveCrashInfo2File(e);
        return true;
    }


    /**
     * A failed package lookup only skips the version entries. Each Build field is read in its own
     * try, so one bad field does not stop the rest.
     */
    private void collectDeviceInfo(Context mContext){
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi!=null){
                String versionName;
                // A missing version name is stored as the text "null", so the map never holds a
                // null value.
                if (pi.versionName==null){
                    versionName="null";
                }else {
                    versionName=pi.versionName;
                }
                String versionCode= "" + pi.versionCode;
                paramsMap.put("versionName",versionName);
                paramsMap.put("versionCode",versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.eTag(TAG, "an error occured when collect package info",e);
        }
        Field[] fields= Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // get(null) reads static fields. A field holding null, or one that cannot be read
                // this way, throws inside the try and is logged and skipped.
                paramsMap.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                LogUtils.eTag(TAG, "an error occured when collect crash info",e);
            }
        }
    }
    private void addCustomInfo(){
        LogUtils.eTag(TAG, "addCustomInfo: 程序出错了...");
    }

    /**
     * Builds the report in memory and hands it to an asynchronous upload; nothing is written to
     * local storage here.
     */
    private void saveCrashInfo2File(Throwable e){
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("发生时间：%s%s", Utility.myConvertLongToDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), System.getProperty("line.separator")));
        // User lines are added only when a user is known, so a crash before login still produces
        // device and stack-trace lines.
        if (StaticVariable.getUserNum()!=null) {
            sb.append(String.format("用户编号：%s%s", StaticVariable.getUserNum(), System.getProperty("line.separator")));
            sb.append(String.format("所在城市：%s%s", StaticVariable.getCityName(), System.getProperty("line.separator")));
        }
        if (StaticVariable.getUserInfo()!=null) {
            sb.append(String.format("用户名称：%s%s", StaticVariable.getUserName(), System.getProperty("line.separator")));
            sb.append(String.format("设备名称：%s%s", StaticVariable.getUserInfo().getString("deviceName"), System.getProperty("line.separator")));
            sb.append(String.format("手机类型：%s%s", StaticVariable.getUserInfo().getString("mobileType"), System.getProperty("line.separator")));
            sb.append(String.format("手机号码：%s%s", StaticVariable.getUserInfo().getString("mobile"), System.getProperty("line.separator")));
        }
        sb.append(String.format("APP名称：%s%s", mContext.getString(R.string.app_name), System.getProperty("line.separator")));
        sb.append(String.format("当前APP版本号：%s%s", ClassFun.getInstance().getLocalVersionName(MyApp.getInstance()), System.getProperty("line.separator")));
        sb.append(String.format("设备厂商：%s%s", DeviceUtils.getManufacturer(), System.getProperty("line.separator")));
        sb.append(String.format("设备型号：%s%s", DeviceUtils.getModel(), System.getProperty("line.separator")));
        sb.append(String.format("Android版本：%s%s", DeviceUtils.getSDKVersionName(), System.getProperty("line.separator")));
        // The page and fragment lines are best-effort. Any cast, index or null failure while
        // reading the activity stack drops those lines without losing the report.
        try {
            MyApp app=(MyApp) MyApp.getInstance();
            if (app.getActivities().size()>0) {
                // The last entry in the activity list is taken as the page that was open when the
                // crash happened.
                AppCompatActivity activity = (AppCompatActivity) MyApp.getInstance().getActivities().get(MyApp.getInstance().getActivities().size() - 1);
                sb.append(String.format("报错页面：%s%s", activity.getLocalClassName(), System.getProperty("line.separator")));
                // Uses the fragment stack of the selected tab. If that stack is empty, the tab's
                // root instance is reported instead.
                List<Fragment> fragments=app.getMainActivity().tabFragments.get(app.getMainActivity().selectedTabIndex);
                if (fragments.size()>0) {
                    sb.append(String.format("报错Fragment：%s%s", fragments.get(fragments.size()-1).getClass(), System.getProperty("line.separator")));
                }else {
                    sb.append(String.format("报错Fragment：%s%s", app.getMainActivity().tabsInstance[app.getMainActivity().selectedTabIndex].getClass(), System.getProperty("line.separator")));
                }
            }
        } catch (Exception ex) {
            // page details are optional in the report
        }

        // HashMap iteration order is unspecified, so these key=value lines can appear in any
        // order.
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            String key=entry.getKey();
            String value=entry.getValue();
            sb.append(String.format("%s=%s%s", key, value, System.getProperty("line.separator")));
        }
        StringWriter writer=new StringWriter();
        PrintWriter printWriter=new PrintWriter(writer);
        e.printStackTrace(printWriter);
        Throwable cause=e.getCause();
        while (cause!=null){
            cause.printStackTrace(printWriter);
            cause=cause.getCause();
        }
        printWriter.close();
        sb.append(String.format("%s%s", writer, System.getProperty("line.separator")));
        long timeStamp=System.currentTimeMillis();
        // The formatted time only resolves to seconds, so the raw millisecond count is appended to
        // keep keys distinct when two crashes happen in the same second.
        String objectKey = "SmartColor/01/SmartColor-crash-" + Utility.myConvertLongToDate(System.currentTimeMillis(), "yyyy-MM-dd-HH-mm-ss") + "-" + timeStamp + ".log";
        OssObj.getInstance().uploadObjecctAsync("tutue-log", objectKey, sb.toString().getBytes(), "text/plain", null);

    }
}
