/*
 * Base for fragments that can be shown either through the normal fragment lifecycle or through
 * init(MainActivity, ViewGroup), which inflates layoutId() by hand and adds the view to the given
 * container. Both paths reach onViewCreated, which stores the root view, gives it a gray
 * background, consumes every touch and calls the subclass's init(). Helpers configure a
 * navigation_bar inside the layout: the title, and left and right buttons whose clicks go to
 * navLeftClicked and navRightClicked. From the first onResume until onDetach, a receiver listens
 * for the login broadcast and forwards its result to loginStatusResult.
 */
package com.smart.android.smartcolor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannolor.DCICaranLib;
import com.smart.android.smartcolor.MainActivity;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.bluetooth.BluetoothUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.Utility;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener {

    private MainActivity _mainActivity = null;
    /**
     * Prefers the activity passed to init(MainActivity, ViewGroup); otherwise casts the attached
     * context, which throws ClassCastException if the host is not a MainActivity.
     */
    protected MainActivity getMainActivity() {
        if (_mainActivity != null) return _mainActivity;
        return (MainActivity)context;
    }

    protected DCICaranLib getDciCaranLib() {
        return BluetoothUtils.getInstance().getDciCaranLib();
    }

    private View _view = null;

    /**
     * Returns the view stored in onViewCreated, so a view attached by hand through init(...) is
     * returned the same way as one created by the framework.
     */
    @Override
    public View getView() {
        return _view;
    }

    /**
     * Set to this in onCreateView and init(...), and passed to closeModalFragment as the fragment
     * to close.
     */
    protected BaseFragment self = null;
    protected Context context;
    protected FragmentManager fragmentManager;

    /**
     * The default left-button action closes this fragment as a modal through MainActivity;
     * subclasses override it for other behavior.
     */
    protected void navLeftClicked() {
        getMainActivity().closeModalFragment(self, false);
    };

    protected void navRightClicked() {}

    protected void setTitle(String title) {
        // If the layout has no navigation_bar, nothing changes on screen, but the analytics event
        // and page trace below still fire.
        View v = (View)_view.findViewById(R.id.navigation_bar);
        if (v != null) {
            TextView tv = (TextView)v.findViewById(R.id.text_title);
            tv.setText(title);
        }
        Bundle event_data = new Bundle();
        event_data.putString("页面名称",title);
        // Records the user number only when logged in; otherwise it records the not-logged-in
        // placeholder.
        event_data.putString("用户编号",StaticVariable.getLoginState() ? StaticVariable.getUserNum() : "未登录");
        event_data.putString("打开时间", Utility.myConvertLongToDate(System.currentTimeMillis())); //当前客户端打开该页面的时间
        getMainActivity().hiAnalyticsService.onEvent("openFragment", event_data);
        ClassFun.getInstance().appPagesTrace(title);
    }

    protected void enableLeftButton(String nameOrDescription, int resId) {
        View v = (View)_view.findViewById(R.id.navigation_bar);
        if (v != null) {
            Button btn = (Button) v.findViewById(R.id.btn_left);
            // The button is hidden only when both text and image are absent. A nonzero resId wins,
            // so the text is set only when resId is 0.
            if (Utility.isObjectNull(nameOrDescription) && resId == 0) {
                btn.setVisibility(View.INVISIBLE);
                return;
            }
            btn.setVisibility(View.VISIBLE);
            if (resId == 0) {
                btn.setText(nameOrDescription);
            } else {
                btn.setBackgroundResource(resId);
            }
            btn.setOnClickListener(v1 -> {
                navLeftClicked();
            });
        }
    }

    protected void enableLeftButton(int resId) {
        View v = (View) _view.findViewById(R.id.navigation_bar);
        if (v != null) {
            Button btn = (Button) v.findViewById(R.id.btn_left);
            if (resId == 0) {
                btn.setVisibility(View.INVISIBLE);
                return;
            }
            btn.setVisibility(View.VISIBLE);
            btn.setBackgroundResource(resId);
            // Removes any compound drawables so only the background image shows.
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            btn.setOnClickListener(v1 -> {
                navLeftClicked();
            });
        }
    }

    protected void enableLeftButton(String name) {
        View v = (View)_view.findViewById(R.id.navigation_bar);
        if (v != null) {
            Button btn = (Button) v.findViewById(R.id.btn_left);
            if (Utility.isObjectNull(name)) {
                btn.setVisibility(View.INVISIBLE);
                return;
            }
            btn.setVisibility(View.VISIBLE);
            btn.setText(name);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            btn.setOnClickListener(v1 -> {
                navLeftClicked();
            });
        }
    }

    protected void enableRightButton(String nameOrDescription,int resId) {
        View v = (View)_view.findViewById(R.id.navigation_bar);
        if (v != null) {
            Button btn = (Button) v.findViewById(R.id.btn_right);
            if (Utility.isObjectNull(nameOrDescription) && resId == 0) {
                btn.setVisibility(View.INVISIBLE);
                return;
            }
            btn.setVisibility(View.VISIBLE);
            if (resId == 0) {
                btn.setText(nameOrDescription);
            } else {
                btn.setBackgroundResource(resId);
            }
            btn.setOnClickListener(v1 -> {
                navRightClicked();
            });
        }
    }

    protected abstract int layoutId();

    protected abstract void init();

    /**
     * Manual attach path for use without a FragmentManager. context is taken from c only if
     * onAttach has not already set it. Inflating with attachToRoot false and then calling
     * onViewCreated stores the view in _view, which is what gets added to container. layoutId()
     * and init() must therefore work before any framework attach.
     */
    public BaseFragment init(MainActivity c, ViewGroup container) {
        _mainActivity = c;
        if (context == null) context = c;
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(layoutId(), container, false);
        onViewCreated(v, null);
        container.addView(_view);
        self = this;
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Framework path; the framework then calls onViewCreated with the returned view.
        self = this;
        return inflater.inflate(layoutId(), container, false);
    }

    public void reload() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        _view = view;
        // context must already be set, either by onAttach or by init(...), or getColor cannot be
        // called.
        _view.setBackgroundColor(context.getColor(R.color.gray_little));
        _view.setOnTouchListener(this);
        init();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        fragmentManager = getParentFragmentManager();
    }

    @Override
    public void onDetach() {
        // Unregistering here mirrors the registration in onResume, and nulling the field lets a
        // later onResume register a fresh receiver.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDetach();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true; //屏蔽掉所有的事件，防止穿透
    }

    private MyReceiver receiver;
    private final static String LOGIN_ACTION = "com.smart.color.login.action"; //登录广播

    @Override
    public void onResume() {
        super.onResume();
        //注册广播接收
        if (receiver == null) {
            receiver = new MyReceiver();
            IntentFilter filter = new IntentFilter();              //创建IntentFilter对象
            filter.addAction(LOGIN_ACTION);                    //注册一个广播，用于接收登录结果
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); //注册Broadcast Receiver
        }
    }

    /**
     * 登录状态结果码
     * @param isOk true 成功 false 失败
     */
    protected void loginStatusResult(boolean isOk) {

    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // The subclass hook runs before StaticVariable is updated, so loginStatusResult still
            // sees the previous login state there. A missing "success" extra reads as false.
            if (intent.getAction().equals(LOGIN_ACTION) && bundle != null) {
                loginStatusResult(bundle.getBoolean("success"));
                StaticVariable.setLoginState(bundle.getBoolean("success"));
            }
        }
    }
}
