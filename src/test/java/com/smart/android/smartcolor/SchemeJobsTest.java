package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.android.smartcolor.fragment.ShopUserSchemeFragment;
import com.smart.android.smartcolor.fragment.ShopUserSchemeListFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 18: decoration schemes, VR rooms, space pictures, goods sum, proposal, publish and share. */
@RunWith(RobolectricTestRunner.class)
public class SchemeJobsTest {
    private MainActivity app;

    @Before
    public void logIn() {
        app = AppDriver.start();
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
    }

    @Test
    public void schemeListFiltersAndSearchThenOpensTheOwnersRooms() {
        StubServer.query("INSERT INTO Shop_user_PaletteMain(Number, Name, ClientNum, shopuser_id, Area) VALUES ('R100002', '主卧', 'CL0001', 2, 16)");
        ShopUserSchemeListFragment list = openSchemeList();
        ListView rows = list.getView().findViewById(R.id.listview);
        rows(rows, "张伟天河花园120 m²天河花园3栋1201", "客厅房间面积：30m²涂刷面积：56 m²预算：￥2128.00元");
        click(list.getView().findViewById(R.id.btn_shared));
        rows(rows, "陈静越秀新村90 m²越秀新村5号", "主卧房间面积：16m²涂刷面积：0 m²预算：￥0.00元");
        click(list.getView().findViewById(R.id.btn_all));
        waitFor("all schemes", () -> texts(rows).size() == 4);
        click(list.getView().findViewById(R.id.btn_right));
        ((EditText) ((ViewGroup) list.getView().findViewById(R.id.search_view)).getChildAt(1)).setText("陈");
        click(list.getView().findViewById(R.id.btn_right));
        waitFor("found by name", () -> texts(rows).size() == 2 && texts(rows).get(0).startsWith("陈静"));
        rows.performItemClick(null, 1, 1);
        waitFor("owner's scheme", () -> shown(app, ShopUserSchemeFragment.class) != null);
        ListView rooms = shown(app, ShopUserSchemeFragment.class).getView().findViewById(R.id.listView);
        waitFor("rooms", () -> texts(rooms).size() == 1 && texts(rooms).get(0).startsWith("主卧房间面积：16m²"));
    }

    // ---- helpers: taps, dialogs, activities started for a result, the stand-in's rows ----

    private ShopUserSchemeListFragment openSchemeList() {
        app.findViewById(R.id.more_rb).performClick();
        settle();
        click(app.findViewById(R.id.btn_shopscheme));
        waitFor("scheme list", () -> shown(app, ShopUserSchemeListFragment.class) != null);
        return shown(app, ShopUserSchemeListFragment.class);
    }

    /** Waits until the list's rows read as given (each row's texts joined). */
    private static void rows(AdapterView<?> list, String... rows) {
        for (int i = 0; i < 200 && !texts(list).equals(List.of(rows)); i++) settle();
        assertEquals(List.of(rows), texts(list));
    }


    private static List<String> texts(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(text(a.getView(i, null, list)));
        return out;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        settle();
    }

    private static void settle() {
        AppDriver.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Map<String, Object> row(String sql, Object... params) {
        List<Map<String, Object>> rows = StubServer.query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
