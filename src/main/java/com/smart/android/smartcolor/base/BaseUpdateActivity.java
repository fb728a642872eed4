/*
 * Checks for a newer app build and prompts the user to update. Unless MyApp reports a first login,
 * onCreate schedules a check through NSTimer with an interval of 5. A background thread downloads
 * an XML description and parses it into updateInfo. If its ServerVersionCode exceeds the installed
 * versionCode, work is posted back to the main thread to choose a path. When one of a fixed list
 * of store apps is installed, a dialog sends the user to that store's details page; otherwise the
 * APK is downloaded through UpdateAppUtils. UpdateType 3 removes the option to postpone, and the
 * static exit flag also suppresses the prompt.
 */
package com.smart.android.smartcolor.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.StringUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiUtils;
import com.lannolor.NSTimer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import model.UiConfig;
import model.UpdateConfig;

import org.xmlpull.v1.XmlPullParser;

import update.UpdateAppUtils;

public class BaseUpdateActivity extends AppCompatActivity {

    /**
     * Written by the background thread in checkAndUpdate and read on the main thread by
     * realUpdate's posted task and the dialogs.
     */
    public UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().addActivity(this);

        if (!((MyApp) MyApp.getInstance()).firstLogin) {
            NSTimer.scheduledTimerWithTimeInterval(5, new TimerTask() {
                @Override
                public void run() {
                    // A separate thread runs the request, because Android forbids network I/O on
                    // the main thread. realUpdate then also runs on this thread, up to the point
                    // where it posts to the main looper.
                    new Thread(() -> {
                        if (checkAndUpdate()) {
                            realUpdate();
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Returns true only when the stream was fetched and parsed without an exception. Any failure,
     * such as a bad URL, a timeout, malformed XML or a non-numeric number field, leaves reachable
     * false.
     */
    private boolean checkAndUpdate() {
        String url = "https://updates.example/smartcolor.xml";
        //如果连接成功返回true
        boolean reachable = false;
        HttpURLConnection connection = null;
        try {
            URL iPUrl = new URL(ApiUtils.mapUrl(url));
            connection = (HttpURLConnection) iPUrl.openConnection();
            // Only the connect timeout is set, at 5000 ms; no read timeout is set.
            connection.setConnectTimeout(5 * 1000);
            InputStream inStream = connection.getInputStream();
            updateInfo = getServerAppInfo(inStream); //获取服务器应用信息
            reachable = true;
        } catch (MalformedURLException e) {
            Log.d("hhhhh",e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reachable;
    }

    public void realUpdate() {
        // Skips the prompt while the double-press exit window is open or while the activity is
        // finishing.
        if (isExit) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        int currentVersionCode = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            currentVersionCode = info.versionCode;

            // For example, an installed versionCode of 41 with ServerVersionCode 42 leads to a
            // prompt; 42 against 42, or anything lower, does nothing.
            if (updateInfo.getServerVersionCode() > currentVersionCode) {
                // Dialogs must be built on the main thread, so the choice of path is posted to the
                // main looper with a 500 ms delay.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    String storeTemp = getAppStore();
                    if (StringUtils.isEmpty(storeTemp)) {
                        updateByLocal();
                    } else {
                        updateByAppStore(storeTemp);
                    }
                }, 500);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateByLocal() {
        // UpdateType 3 skips the question and starts the download at once; any other value asks
        // first.
        if (updateInfo.getUpdateType() != 3) {
            MyAlertDialog dialog = new MyAlertDialog(BaseUpdateActivity.this).builder();
            dialog.setTitle("App有更新");
            dialog.setMsg("系统检测到当前的App有新版本，是否前往更新为最新版App?");
            dialog.setCancelable(false);
            dialog.setPositiveButton("立即更新", view -> {
                update(updateInfo);
            });
            dialog.setNegativeButton("稍候再说", view -> {

            });
            dialog.show();
        } else {
            update(updateInfo);
        }
    }

    private void updateByAppStore(String storeTemp) {
        MyAlertDialog dialog = new MyAlertDialog(BaseUpdateActivity.this).builder();
        dialog.setTitle("App有更新");
        dialog.setMsg("系统检测到当前的App有新版本，是否前往更新为最新版App?");
        dialog.setCancelable(false);
        dialog.setPositiveButton("立即更新", view -> {
            // The package name is fixed here rather than taken from getPackageName(). After the
            // store is launched, the app's activities are finished through MyApp.
            launchAppDetail(this, "com.smart.android.smartcolor", storeTemp);
            MyApp.getInstance().finishActivity();
        });
        // For UpdateType 3 the dialog has no negative button and setCancelable(false), so going to
        // the store is the only way out.
        if (updateInfo.getUpdateType() != 3) {
            dialog.setNegativeButton("稍候再说", view -> {

            });
        }
        dialog.show();
    }

    /**
     * Walks pull-parser events until END_DOCUMENT, reading the text of each start tag with a known
     * name into the matching field. Unknown tags are ignored, and a repeated tag overwrites the
     * earlier value. Integer fields use Integer.parseInt, so non-numeric text throws, and
     * checkAndUpdate treats that as a failed check.
     */
    public UpdateInfo getServerAppInfo(InputStream inputStream) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, "utf-8");
        int type = xmlPullParser.getEventType();
        UpdateInfo info = new UpdateInfo();

        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    if ("AppName".equals(xmlPullParser.getName())) {
                        info.setAppName(xmlPullParser.nextText());
                    } else if ("ServerVersionCode".equals(xmlPullParser.getName())) {
                        info.setServerVersionCode(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("ServerVersionName".equals(xmlPullParser.getName())) {
                        info.setServerVersionName(xmlPullParser.nextText());
                    } else if ("ApkPath".equals(xmlPullParser.getName())) {
                        info.setApkPath(xmlPullParser.nextText());
                    } else if ("UpdateContent".equals(xmlPullParser.getName())) {
                        info.setUpdateContent(xmlPullParser.nextText());
                    } else if ("UpdateType".equals(xmlPullParser.getName())) {
                        info.setUpdateType(Integer.parseInt(xmlPullParser.nextText()));
                    } else if ("ColorVersion".equals(xmlPullParser.getName())) {
                        info.setColorVersion(Integer.parseInt(xmlPullParser.nextText()));
                    }
                    break;
            }
            type = xmlPullParser.next();
        }
        return info;
    }

    private void update(UpdateInfo info) {
        String apkSavePath = getExternalFilesDir(null).getAbsolutePath();

        UpdateConfig updateConfig =
                new UpdateConfig();
        // Settings for the library download: no notification, a Wi-Fi check before the dialog, and
        // a non-forced update saved as SmartColor in the app's external files directory.
        updateConfig.setShowNotification(false);
        //设置是否弹窗前检测wifi,在没连接wifi的情况会有提示
        updateConfig.setCheckWifi(true);
        updateConfig.setForce(false);
        //设置通知栏图标
        updateConfig.setNotifyImgRes(R.mipmap.ic_launcher);
        updateConfig.setServerVersionCode(info.getServerVersionCode());
        updateConfig.setServerVersionName(info.getServerVersionName());
        updateConfig.setApkSavePath(apkSavePath);
        updateConfig.setApkSaveName("SmartColor");

        UiConfig uiConfig = new
                UiConfig();
        //更新弹窗类型
        uiConfig.setUiType("PLENTIFUL");
        //取消按钮文本
        uiConfig.setCancelBtnText("退出App");

        //设置更新LOGO图片
        uiConfig.setUpdateLogoImgRes(R.mipmap.ic_launcher);

        UpdateAppUtils
                .getInstance()
                .apkUrl(info.getApkPath())//设置更新的链接
                .updateTitle(String.format("发现新版本V%s", info.getServerVersionName()))//设置更新标题
                .updateContent(info.getUpdateContent()) //设置更新内容
                .uiConfig(uiConfig)
                .updateConfig(updateConfig)
                .setCancelBtnClickListener(() -> {

                    int id = android.os.Process.myPid();
                    // 彻底退出程序
                    android.os.Process.killProcess(id);
                    return false;
                })//设置取消按钮的点击事件
                .update();
    }

    /**
     * 退出程序
     */
    private static boolean isExit = false;
    /**
     * Clears the flag when the message with what 1 arrives, which exit() schedules 1500 ms after
     * setting it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                isExit = false;
            }
        }
    };

    /**
     * The first call sets the flag and shows the toast. A second call within 1500 ms finishes the
     * activities through MyApp; after that window, the next call starts over.
     */
    protected void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(1, 1500);
        } else {
            MyApp.getInstance().finishActivity();
        }
    }

    private void launchAppDetail(Context activity, String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg))
                return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            //以新任务启动应用市场
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when packageName appears among the installed packages reported by
     * PackageManager; a null list gives false.
     */
    public boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();

        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Checks the fixed list in order and returns the first store that is installed, or null if
     * none is. realUpdate treats null or an empty result as a signal to download the APK directly.
     */
    private String getAppStore() {
        List<String> packages = new ArrayList<String>();
        packages.add("com.huawei.appmarket");
        packages.add("com.meizu.mstore");
        packages.add("com.oppo.market");
        packages.add("com.bbk.appstore");
        packages.add("com.xiaomi.market");
        packages.add("com.hiapk.marketpho");

        for (int i = 0; i < packages.size(); i++) {
            boolean state = isAvilible(this, packages.get(i));
            if (state) {
                return packages.get(i);
            }
        }
        return null;
    }
}
