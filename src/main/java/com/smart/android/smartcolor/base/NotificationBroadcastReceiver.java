/*
 * Handles broadcasts sent from this app's notifications. On Huawei or Honor devices it first
 * resets the badge count to zero. It then cancels the notification whose id arrived in the "type"
 * extra, and finally routes on the intent action. The action can do nothing, bring an existing app
 * task to the front, ask the main activity to open the color card list, or be started as an
 * activity class inside the app package. setTopApp uses isRunningForeground to skip work when the
 * app process is already in the foreground.
 */
package com.smart.android.smartcolor.base;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.blankj.utilcode.util.ActivityUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.modules.BadgeUtils;

import java.util.List;

/**
 * 处理通知的点击与清除：华为/荣耀设备清零角标，取消对应通知，并按 action 打开相应界面。
 */

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra key for the notification id. Its value is passed straight to
     * NotificationManager.cancel, so the sender must put the same int that the notification was
     * posted with.
     */
    public static final String TYPE = "type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // -1 is the marker for a missing extra; with it no notification is cancelled.
        int type = intent.getIntExtra(TYPE, -1);
        // The brand is lower-cased before comparing, so a BRAND of "HONOR" also matches. The badge
        // reset runs for every action, including a cleared notification.
        if(Build.BRAND.toLowerCase().equals("huawei")||Build.BRAND.toLowerCase().equals("honor")){
            BadgeUtils.setCount(0, context);
        }

        if(type!=-1){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
        }
        if("notification_cancelled".equals(action)){
            //通知被清除，不做处理
        }else if("app".equals(action)){
            //点击通知打开App
           setTopApp(context);
        }else if("com.smart.android.smartcolor.activity.UpdateColorCardActivity".equals(action)){
            //打开颜色库列表
            ((MyApp)MyApp.getInstance()).getMainActivity().openColorCardListFragment();
        }else{

            //其他消息：action 为要打开的 Activity 类名
            Intent startintent = new Intent();
            // Any action not matched above is used as a class name in the app package. For
            // example, the action "com.smart.android.smartcolor.activity.X" gives the component
            // (com.smart.android.smartcolor, com.smart.android.smartcolor.activity.X).
            ComponentName cn = new ComponentName("com.smart.android.smartcolor", action);
            // Exceptions from building or starting the component, such as an unknown class name,
            // are caught and dropped, so the receiver returns without any feedback.
            try {
                startintent.setComponent(cn);
                ActivityUtils.startActivity(startintent);
            }catch (Exception e){

            }
        }
    }

    /**
     * 重新启动应用界面
     * @param context
     */
    public static void setTopApp(Context context) {
        // If the app is already in the foreground, there is nothing to bring forward.
        if (isRunningForeground(context)) {
            return;
        }

        //获取ActivityManager
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first task whose top activity belongs to this package is moved to the front. If
        // no task matches, the method ends without launching anything.
        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTaskList) {
            if (appTask.getTaskInfo().topActivity.getPackageName().equals(context.getPackageName())) {
                appTask.moveToFront();
                return;
            }
        }

    }
    /**
     * 判断应用是否在前台运行
     * @param context
     * @return
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true only when a process is IMPORTANCE_FOREGROUND and its name equals this app's
        // process name; every other case falls through to false.
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
        //枚举进程
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcessInfo.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
