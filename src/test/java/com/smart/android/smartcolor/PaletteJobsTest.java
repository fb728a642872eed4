/*
 * Robolectric tests of the palette pages, run in native graphics mode so bitmaps are really drawn
 * and compressed. Each test opens the app through openList(), logging in the seeded user only when
 * not already logged in, then taps through fragments and dialogs with the click, tap, dialog and
 * sheet helpers. Results are read back from the server tables through db(), which forwards to
 * StubServer.query, and from stored objects through oss(), which sends HTTP requests to the
 * address in the smartcolor.server system property. until() pumps the main looper and its clock
 * between checks; every clicking helper calls idle(), which is until() with a condition already
 * true.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.smart.android.smartcolor.activity.PaletteHelperActivity;
import com.smart.android.smartcolor.fragment.ColorDetailFragment;
import com.smart.android.smartcolor.fragment.PaletteDetailFragment;
import com.smart.android.smartcolor.fragment.PaletteFragment;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.wanjian.preview.PreviewView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Palettes: list and search, new palette, adding a colour, the detail page, cover, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteJobsTest {
    /**
     * Set by openList(), which every test reaches first.
     */
    private MainActivity app;

    @Test
    public void listAndSearch() {
        View list = openList();
        // The seeded palettes end the grid with these two, in this order; subList takes the last
        // two names.
        assertEquals(List.of("北欧清新示例", "客厅配色"), names(list).subList(names(list).size() - 2, names(list).size()));
        // The right button opens the search view; its EditText takes the keyword and the text view
        // labelled 搜索 submits it.
        click(list, R.id.btn_right);
        ((EditText) find(list.findViewById(R.id.search_view), EditText.class, null)).setText("客厅");
        find(list.findViewById(R.id.search_view), TextView.class, "搜索").performClick();
        // Filtering is asynchronous, so the grid is polled until only the matching palette is
        // left.
        until("filtered", () -> names(list).equals(List.of("客厅配色")));
        click(list, R.id.btn_right); // '#' quotes the filter's values: a keyword with one still searches
        ((EditText) find(list.findViewById(R.id.search_view), EditText.class, null)).setText("北欧#");
        find(list.findViewById(R.id.search_view), TextView.class, "搜索").performClick();
        until("filtered by 北欧", () -> names(list).equals(List.of("北欧清新示例")));
    }

    @Test
    public void newPalette() {
        View list = openList();
        click(list, R.id.btn_add);
        dialog("确认", "书房");
        until("listed", () -> names(list).contains("书房"));
        // Exactly one row with this name for the logged-in client CL0001, so the new palette was
        // inserted once.
        assertEquals(1, db("SELECT * FROM App_PaletteMain WHERE Name = '书房' AND ClientNum = 'CL0001'").size());
    }

    @Test
    public void addColourFromItsDetailPage() {
        View detail = openPalette("北欧清新示例");
        tap(detail, 0);
        until("colour detail", () -> shown(app, ColorDetailFragment.class) != null);
        View colour = shown(app, ColorDetailFragment.class).getView();
        // The palette button opens a sheet whose item 2 creates a new palette holding just this
        // colour.
        click(colour, R.id.btn_patelle);
        sheet(2);
        dialog("确认", "新色板");
        until("new palette", () -> colours("新色板").equals(List.of("薄荷绿")));
        // The same pick runs twice: the first adds the colour to 客厅配色, the second finds it already
        // there, each shown by its own toast.
        for (String message : new String[]{"保存至调色板成功!", "保存色卡已在调色板中存在！"}) {
            click(colour, R.id.btn_patelle);
            sheet(1);
            // Item 1 starts PaletteHelperActivity; it is built from the captured intent and its
            // result is fed back to MainActivity by hand.
            Intent asked = shadowOf(app).getNextStartedActivity();
            PaletteHelperActivity helper = Robolectric.buildActivity(PaletteHelperActivity.class, asked).setup().get();
            AdapterView<?> list = helper.findViewById(R.id.listview);
            until("palettes to choose", () -> list.getAdapter().getCount() >= 2);
            // Rows are matched by the map's name key, not by position.
            int row = 0;
            while (!"客厅配色".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("name"))) row++;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            helper.findViewById(R.id.btn_share).performClick();
            shadowOf(app).receiveResult(asked, Activity.RESULT_OK, shadowOf(helper).getResultIntent());
            until(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The repeat pick added nothing: the palette's colours, ordered by sub-row ID, hold 薄荷绿
        // once.
        assertEquals(List.of("象牙白", "暖灰", "珊瑚红", "薄荷绿"), colours("客厅配色"));
        click(colour, R.id.btn_left);
        tap(detail, 1);
        until("second colour", () -> shown(app, ColorDetailFragment.class) != null);
        click(shown(app, ColorDetailFragment.class).getView(), R.id.btn_patelle);
        // Item 0 adds straight to the palette last chosen, 客厅配色, without the helper activity.
        sheet(0);
        until("added to the last palette", () -> colours("客厅配色").contains("砂岩米"));
    }

    @Test
    public void paletteDetail() throws Exception {
        View demo = openPalette("北欧清新示例");
        // A demo palette hides its delete, rename, cover and remove-colour buttons.
        for (int id : new int[]{R.id.btn_del, R.id.btn_rename, R.id.btn_addPic, R.id.btn_delecoloritem}) {
            assertEquals(View.GONE, demo.findViewById(id).getVisibility());
        }
        click(demo, R.id.btn_copy);
        dialog("确认", "我的北欧");
        View detail = open("我的北欧");
        assertEquals(colours("北欧清新"), colours("我的北欧"));
        String cover = (String) db("SELECT FileUrl FROM App_PaletteMain WHERE Name = '我的北欧'").get(0).get("fileUrl");
        assertNotNull(oss("pa-images/" + cover.substring(23), null));
        click(detail, R.id.btn_rename);
        dialog("确认", "我的书房");
        until("renamed", () -> colours("我的书房").size() == 2);
        // Tapping a colour offers the 修改对象 button; sheet item 4 then sets the colour's use, saved
        // as the sub-row's Remark 家具.
        tap(detail, 0);
        dialog("修改对象", null);
        sheet(4);
        until("use saved", () -> !db("SELECT * FROM App_PaletteSub s JOIN App_PaletteMain m ON m.ID = s.MainId WHERE m.Name = '我的书房' AND s.Remark = '家具'").isEmpty());
        // Delete mode, then tapping the second colour and confirming, leaves one colour.
        click(detail, R.id.btn_delecoloritem);
        tap(detail, 1);
        dialog("确定", null);
        until("colour deleted", () -> colours("我的书房").size() == 1);
        ((TextView) detail.findViewById(R.id.textremark)).setText("朝南");
        click(detail, R.id.btn_left);
        until("remark saved", () -> !db("SELECT * FROM App_PaletteMain WHERE Name = '我的书房' AND Remark = '朝南'").isEmpty());

        // The shared page's key is built from the client number and the palette Number; uploading
        // a page there first lets the delete be shown to remove it.
        String number = (String) db("SELECT Number FROM App_PaletteMain WHERE Name = '我的书房'").get(0).get("number");
        String page = "pa-vr/SmartColor/01/Palette/CL0001/" + number + ".html";
        oss(page, "<html></html>".getBytes());
        click(open("我的书房"), R.id.btn_del);
        dialog("确定", null);
        until("deleted", () -> db("SELECT * FROM App_PaletteMain WHERE Name = '我的书房'").isEmpty());
        // Deleting removes both the cover object and the page, seen as oss returning null on a
        // 404.
        until("cover and page removed", () -> oss("pa-images/" + cover.substring(23), null) == null && oss(page, null) == null);
    }

    @Test
    public void coverPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        View detail = openPalette("客厅配色");
        // A 2000×1200 frame of rgb(20, 40, 120) is handed to PreviewView as the camera image.
        Bitmap frame = Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(20, 40, 120));
        PreviewView.setFrame(frame);
        click(detail, R.id.btn_addPic);
        sheet(1);
        Intent asked = shadowOf(app).getNextStartedActivity();
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, asked).setup().get();
        camera.findViewById(R.id.btn_takephoto).performClick();
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // The cover URL is the palette's number plus a 15-character word suffix, ending in .jpg.
        until("camera cover", () -> cover().matches("https://img\\.pa\\.example/SmartColor/01/paletten/CL0001/P100001-\\w{15}\\.jpg"));
        String first = cover();
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(oss("pa-images/" + first.substring(23), null)));
        // The upload is scaled to 1080 pixels wide; a pixel near the corner keeps blue 120 within
        // 8, allowing for JPEG loss.
        assertEquals(1080, picture.getWidth());
        assertEquals(120, picture.getRGB(10, 10) & 0xFF, 8);
        boolean mark = false;
        // 180×48 = 8640 pixels cover x 900–1079, the last 180 columns, and y 600–647; the frame's
        // red is 20, so a pixel with red above 0xC0 comes from the watermark drawn on top.
        for (int i = 0; i < 180 * 48; i++) mark |= (picture.getRGB(900 + i % 180, 600 + i / 180) & 0xFF0000) > 0xC00000;
        assertTrue("watermark", mark);

        // The same frame written as a JPEG in the cache is returned as the album's pick through a
        // file URI.
        File album = new File(app.getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(album)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(detail, R.id.btn_addPic);
        sheet(0);
        asked = shadowOf(app).getNextStartedActivity();
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        // Replacing the cover deletes the old object and rewrites the palette's HTML page.
        until("album cover", () -> !cover().equals(first));
        until("old cover removed, page rebuilt", () -> oss("pa-images/" + first.substring(23), null) == null
                && oss("pa-vr/SmartColor/01/Palette/CL0001/P100001.html", null) != null);
        assertNotNull(oss("pa-images/" + cover().substring(23), null));
        String html = new String(oss("pa-vr/SmartColor/01/Palette/CL0001/P100001.html", null), StandardCharsets.UTF_8);
        // The page shows the new cover, and a colour title as a six-digit uppercase hex code
        // followed by a split div.
        assertTrue(html, html.contains("<img src=\"" + cover() + "\"") && html.matches("(?s).*<div class='item_title dark'>#[0-9A-F]{6}</div>\\s*<div class='split'.*"));
    }

    @Test
    public void share() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View detail = openPalette("卧室配色");
        String page = "pa-vr/SmartColor/01/Palette/CL0001/P100016.html";
        // Sharing first checks that every colour has a use; block #2 has none, so a message
        // appears and no page is uploaded yet.
        click(detail, R.id.btn_right);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "第 #2 块色卡没有适用对象, 请重新选择。确保所有色卡均已适配后再分享"));
        assertNull(oss(page, null));
        // Confirming opens the use sheet for that colour; item 1 fills its Remark, leaving no null
        // remark in palette 16.
        dialog("确定", null);
        sheet(1);
        until("use saved", () -> db("SELECT * FROM App_PaletteSub WHERE MainId = 16 AND Remark IS NULL").isEmpty());
        click(detail, R.id.btn_right);
        FragmentManager manager = shown(app, PaletteDetailFragment.class).getParentFragmentManager();
        until("QR code dialog", () -> manager.findFragmentByTag("qccode") != null);
        assertEquals("https://vr.pa.example/" + page.substring(6), manager.findFragmentByTag("qccode").requireArguments().getString("shareUrl"));
        String html = new String(oss(page, null), StandardCharsets.UTF_8);
        // The uploaded page carries the title and both uses, with no unfilled "{#" placeholders
        // left.
        assertTrue(html, html.contains("<title>卧室配色</title>") && html.contains("墙身") && html.contains("天花") && !html.contains("{#"));
    }

    // ---- helpers: the user's steps ----

    private View openList() {
        app = AppDriver.start();
        // Login is skipped when the static login state is already set.
        if (!StaticVariable.getLoginState()) AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
        app.findViewById(R.id.more_rb).performClick();
        until("more", () -> app.findViewById(R.id.btn_shoppalette) != null);
        app.findViewById(R.id.btn_shoppalette).performClick();
        // Waits for a non-empty grid, so later name lookups see loaded data.
        until("palettes", () -> shown(app, PaletteFragment.class) != null && !names(shown(app, PaletteFragment.class).getView()).isEmpty());
        return shown(app, PaletteFragment.class).getView();
    }

    private View openPalette(String name) {
        openList();
        return open(name);
    }

    private View open(String name) {
        until("listed " + name, () -> shown(app, PaletteFragment.class) != null && names(shown(app, PaletteFragment.class).getView()).contains(name));
        View list = shown(app, PaletteFragment.class).getView();
        // Taps the palette by its index among the grid's names.
        tap(list, names(list).indexOf(name));
        // The detail page is ready once its grid has an adapter.
        until("detail", () -> shown(app, PaletteDetailFragment.class) != null
                && ((AdapterView<?>) shown(app, PaletteDetailFragment.class).getView().findViewById(R.id.gridview)).getAdapter() != null);
        return shown(app, PaletteDetailFragment.class).getView();
    }

    private static void tap(View page, int row) {
        AdapterView<?> grid = page.findViewById(R.id.gridview);
        // The position is passed as the item id too.
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        idle();
    }

    private static String cover() {
        // P100001 is the palette coverPicture opens, whose page key uses the same number.
        return (String) db("SELECT FileUrl FROM App_PaletteMain WHERE Number = 'P100001'").get(0).get("fileUrl");
    }

    private static List<String> colours(String palette) {
        List<String> names = new ArrayList<>();
        // Colour names in the order of their sub-row IDs; rows come back with lower-camel keys
        // such as "sampleName".
        for (Map<String, Object> r : db("SELECT s.SampleName FROM App_PaletteSub s JOIN App_PaletteMain m ON m.ID = s.MainId WHERE m.Name = ? ORDER BY s.ID", palette)) {
            names.add((String) r.get("sampleName"));
        }
        return names;
    }

    private static List<String> names(View page) {
        AdapterView<?> grid = page.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Names come from fresh row views' textname, so the grid need not be laid out.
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
        // Text goes into the first EditText found; the button is then found by its exact text.
        if (text != null) ((EditText) find(root, EditText.class, null)).setText(text);
        find(root, TextView.class, button).performClick();
        idle();
    }

    private static void sheet(int item) {
        // Clicks an item of the latest AlertDialog's list by position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static View find(View v, Class<?> type, String text) {
        // Callers pass TextView whenever text is given, so the cast holds; the search is
        // depth-first and the first match wins.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Puts (data not null) or gets an object as the SDK does, signed (by bucket and key); null when missing. */
    private static byte[] oss(String key, byte[] data) {
        try {
            // The URL is the server address, "/", then the key.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("smartcolor.server") + "/" + key).openConnection();
            // Every request carries the same fixed Authorization value.
            c.setRequestProperty("Authorization", "OSS test");
            // With data the request becomes a PUT carrying the body; without, it is a GET.
            if (data != null) {
                c.setRequestMethod("PUT");
                c.setDoOutput(true);
                c.getOutputStream().write(data);
            }
            // getResponseCode sends the request; a 404 maps to null, and other failures surface as
            // IOException wrapped in IllegalStateException.
            return c.getResponseCode() == 404 ? null : c.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Map<String, Object>> db(String sql, Object... params) {
        return StubServer.query(sql, params);
    }

    private static void idle() {
        // A condition already true still runs the five minimum rounds, 300 ms of looper time.
        until("idle", () -> true);
    }

    /** Runs the main looper (its clock too) while background calls finish. */
    private static void until(String what, BooleanSupplier condition) {
        // At least 5 rounds, then up to 1500 while the condition is false; each advances the
        // looper 60 ms and sleeps so background threads progress, at most 90 s of looper time.
        for (int i = 0; i < 5 || (i < 1500 && !condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            AppDriver.sleep(20);
        }
        // Fails with the step's name if the rounds ran out before the condition held.
        assertTrue(what, condition.getAsBoolean());
    }
}
