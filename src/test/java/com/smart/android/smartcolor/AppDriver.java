/*
 * Shared helpers for the app tests. They start MainActivity after StubServer has started, run the
 * Robolectric main looper while real background work finishes, and find visible fragments and
 * views. waitFor only runs the tasks that are already due, while until also moves the looper clock
 * so delayed work can run. Both poll for up to 30 s and then assert with a message naming what
 * never happened. freshStart resets the process-wide statics that a test class's tests would
 * otherwise share.
 */
package com.smart.android.smartcolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Drives the app as a user would: starts it against the server stand-in, waits, logs in. */
public final class AppDriver {
    /**
     * This is an account the server already knows. Tests rely on it being registered and on this
     * password being correct.
     */
    public static final String MOBILE = "13800000001", PASSWORD = "123456";

    private AppDriver() {
    }

    public static MainActivity start() {
        // The server is started before the activity so that the app's first requests reach it.
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** A fresh app start: the statics the app keeps for its process life (shared by a class's tests) are set back first. */
    public static MainActivity freshStart() throws Exception {
        // Clearing the private singleton through reflection makes the next use of SqlLiteHelper
        // create a new instance.
        Field helper = SqlLiteHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        StaticVariable.setServerCardTypeList(null);
        StaticVariable.setLocalCardTypeList(null);
        StaticVariable.setSearchaction(-1);
        StaticVariable.setLoginState(false);
        StaticVariable.setIsColorCardReady(false);
        StaticVariable.setDeltaTolerance(3);
        StaticVariable.setHueTolerance(11);
        return start();
    }

    /** Runs the main looper while background calls (server, timers) finish. */
    public static void idle() {
        // This takes about 300 ms of real time. idle() runs only the tasks that are due and never
        // moves the looper clock.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
        // The condition is checked once more after the loop, so a timeout fails with the given
        // message.
        assertTrue(what, condition.getAsBoolean());
    }

    /** Like waitFor, but moves the main looper's clock on too (delayed toasts, list animations, double-click guards). */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The first view of the type (with the text, unless null) in the tree. */
    public static View find(View v, Class<? extends View> type, String text) {
        // When text is not null the match is cast to TextView, so type must then be a TextView or
        // a subclass.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible page of the given type, in the activity or any fragment's children. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> page) {
        return find(activity.getSupportFragmentManager(), page);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> page) {
        for (Fragment fragment : manager.getFragments()) {
            if (page.isInstance(fragment) && fragment.isVisible()) return page.cast(fragment);
            // Searches depth first. It only descends into fragments that are added, because
            // getChildFragmentManager throws for a fragment that is not attached.
            if (fragment.isAdded()) {
                T child = find(fragment.getChildFragmentManager(), page);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** Waits until the page of the given type is shown and laid out, then returns it. */
    public static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        // A width above zero means the page's view has been laid out, and moving the clock lets
        // layout and animations complete.
        until(type.getSimpleName(), () -> shown(activity, type) != null && shown(activity, type).getView().getWidth() > 0);
        return shown(activity, type);
    }

    /** The text of a TextView below root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in through the app's login dialog with mobile and password. */
    public static void logIn(MainActivity activity, String mobile, String password) {
        // Only works when nobody is logged in, because this check is what shows the login dialog.
        activity.checkLoginStatus(null);
        waitFor("login dialog", () -> shown(activity, LoginFragment.class) != null);
        LoginFragment login = shown(activity, LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.textMobile)).setText(mobile);
        ((EditText) login.getView().findViewById(R.id.textPwd)).setText(password);
        login.getView().findViewById(R.id.btn_MobileLogin).performClick();
        waitFor("logged in", StaticVariable::getLoginState);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of throwing, so callers need no checked
            // exception.
            Thread.currentThread().interrupt();
        }
    }
}
