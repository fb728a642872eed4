package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.android.smartcolor.fragment.PaletteFragment;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Palettes: list and search, new palette, adding a colour, the detail page, cover, share. */
@RunWith(RobolectricTestRunner.class)
public class PaletteJobsTest {
    private MainActivity app;

    @Test
    public void listAndSearch() {
        View list = openList();
        assertEquals(List.of("北欧清新示例", "客厅配色"), names(list).subList(names(list).size() - 2, names(list).size()));
        click(list, R.id.btn_right);
        ((EditText) find(list.findViewById(R.id.search_view), EditText.class, null)).setText("客厅");
        find(list.findViewById(R.id.search_view), TextView.class, "搜索").performClick();
        until("filtered", () -> names(list).equals(List.of("客厅配色")));
    }

    @Test
    public void newPalette() {
        View list = openList();
        click(list, R.id.btn_add);
        dialog("确认", "书房");
        until("listed", () -> names(list).contains("书房"));
        assertEquals(1, db("SELECT * FROM App_PaletteMain WHERE Name = '书房' AND ClientNum = 'CL0001'").size());
    }

    // ---- helpers: the user's steps ----

    private View openList() {
        app = AppDriver.start();
        if (!StaticVariable.getLoginState()) AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
        app.findViewById(R.id.more_rb).performClick();
        until("more", () -> app.findViewById(R.id.btn_shoppalette) != null);
        app.findViewById(R.id.btn_shoppalette).performClick();
        until("palettes", () -> shown(app, PaletteFragment.class) != null && !names(shown(app, PaletteFragment.class).getView()).isEmpty());
        return shown(app, PaletteFragment.class).getView();
    }

    private static List<String> names(View page) {
        AdapterView<?> grid = page.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textname)).getText().toString());
        }
        return names;
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** Types the text (if any) into the latest dialog and clicks its button. */
    private static void dialog(String button, String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (text != null) ((EditText) find(root, EditText.class, null)).setText(text);
        find(root, TextView.class, button).performClick();
        idle();
    }

    private static void sheet(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> db(String sql, Object... params) {
        return StubServer.query(sql, params);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        until("idle", () -> true);
    }

    /** Runs the main looper (its clock too) while background calls finish. */
    private static void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 5 || (i < 300 && !condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            AppDriver.sleep(20);
        }
        org.junit.Assert.assertTrue(what, condition.getAsBoolean());
    }
}
