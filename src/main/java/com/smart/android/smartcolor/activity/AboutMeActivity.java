/*
 * Service-support screen that shows the company intro, dials the tech or sales number and opens
 * the company website in WebViewActivity. Taps on the intro text are counted: on the fifth a toast
 * shows how many remain, and on the ninth a shared-preference flag is saved and a restart dialog
 * appears. A watchdog timer started in onResume fires after an interval of 10, resets the count
 * through the handler and restarts itself, so the nine taps must fall inside one window. onStop
 * cancels the timer. Counting is skipped on Android Q and above and once the flag is set.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ClassFun;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.TimerTask;

public class AboutMeActivity extends BaseActivity {

    /**
     * Static, so the count is shared by all instances of this activity and is cleared only by the
     * handler's reset.
     */
    private static int pressTimes = 0;
    /**
     * Cached copy of the saved flag, refreshed each time startTimer runs.
     */
    private boolean isEnabLeboScreen = false;
    private NSTimer nsTimer;
    private final View.OnClickListener mClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
            if (isEnabLeboScreen) return;
            pressTimes++;
            // At press 5 the toast reports 9 - 5 = 4 presses still needed.
            if (pressTimes == 5)
                ToastUtility.showShort(String.format("还需要按多 %s 次，可以启用投屏功能", (9 - pressTimes)));
            if (pressTimes == 9) {
                // The running timer is cancelled first, so a pending reset does not fire while the
                // restart dialog is showing.
                if (nsTimer != null) {
                    nsTimer.invalidate();
                    nsTimer = null;
                }
                enableFunction();
            }
        }
    };
    /**
     * Created during construction on the main thread, so handleMessage runs there rather than on
     * the timer's thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Resetting before startTimer makes each timer tick begin a fresh counting window.
            pressTimes = 0;
            super.handleMessage(msg);
            startTimer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutme);
        setTitle("服务支持");
        showBackwardView("返回", true);
        initView();
    }

    private void initView() {
        TextView textcontent = (TextView) findViewById(R.id.textcontent);
        textcontent.setText("       " + getString(R.string.corp_intro));
        textcontent.setOnClickListener(mClicked);

        TextView texttech = (TextView) findViewById(R.id.texttech);
        TextView textbusi = (TextView) findViewById(R.id.textbusi);
        TextView textwebsite = (TextView) findViewById(R.id.textwebsite);
        texttech.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                callPhone(getString(R.string.corp_tech_tel));
            }
        });
        textbusi.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                callPhone(getString(R.string.corp_sales_tel));
            }
        });
        textwebsite.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(AboutMeActivity.this, WebViewActivity.class);
                intent.putExtra("vrUrl", "https://www.company.example");
                intent.putExtra("title", "示例公司");
                startActivity(intent);
            }
        });
    }

    public void callPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in. It needs no call
        // permission, and the user still has to press call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    private void enableFunction() {
        // The flag is stored as the string "yes", which is the only value startTimer treats as
        // enabled.
        ClassFun.getInstance().saveSharedPre(this, "isEnabLeboScreen", "yes");
        MyAlertDialog myAlertDialog = new MyAlertDialog(AboutMeActivity.this).builder()
                .setTitle("重启生效")
                .setMsg("投屏功能将在重启App后生效，是否现在就关闭App，然后在桌面上重新打开!")
                .setCancelable(false)
                .setPositiveButton("确定", v -> MyApp.getInstance().finishActivity())
                .setNegativeButton("取消", v -> {
                });
        myAlertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    /**
     * 启动定时器--看门狗
     */
    private void startTimer() {
        // Rereading the flag here stops new timers from being scheduled once enabling has been
        // saved.
        isEnabLeboScreen = "yes".equals(ClassFun.getInstance().readSharedPre(this, "isEnabLeboScreen")) ? true : false;
        // When the flag is already enabled, no timer is created, so nsTimer stays null and the tap
        // counter is never reset again.
        if (!isEnabLeboScreen)
            nsTimer = NSTimer.scheduledTimerWithTimeInterval(10, new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling on stop keeps the timer from posting resets while the screen is hidden;
        // onResume then starts a new one.
        if (nsTimer != null) {
            nsTimer.invalidate();
            nsTimer = null;
        }
    }
}
