/*
 * Drives the card screens under Robolectric from a fresh app start made before each test, against
 * StubServer, whose database the tests query directly to compare with what the app stored. The
 * helpers build on each other: download opens the card sets and syncs both types into SQLite,
 * openCardType opens the "经典系列" row, and openColour searches that set and opens the first colour
 * found. Views are found by exact visible text or by a predicate. List rows are chosen by the
 * "name" of their JSONObject item. newerCardVersionRaisesTheUpdateNotice changes server rows and
 * undoes the change in finally. Badge records the launcher badge count that the app sets.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.idle;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.activity.CardTypeFilterActivity;
import com.smart.android.smartcolor.activity.ColorAnalyseResultActivity;
import com.smart.android.smartcolor.activity.CoordinateHelpActivity;
import com.smart.android.smartcolor.activity.SimulationActivity;
import com.smart.android.smartcolor.activity.SpaceHelperActivity;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.fragment.ColorAnalyseFragment;
import com.smart.android.smartcolor.fragment.ColorCardDetailFragment;
import com.smart.android.smartcolor.fragment.ColorCardListFragment;
import com.smart.android.smartcolor.fragment.ColorDetailFragment;
import com.smart.android.smartcolor.fragment.CoordinateColorFragment;
import com.smart.android.smartcolor.fragment.HistoryFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.ScanColorDetailFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.view.ColorInputView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Card sets, a card's colours, a colour's detail, analysis, harmony, simulation, read-out, update notice. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * Replaced before every test by AppDriver.freshStart, so no test sees another test's activity.
     */
    private MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        activity = AppDriver.freshStart();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardSetsDownloadThenFilterSaved() throws Exception {
        // The test starts from a saved filter that holds only "02". After both rows are tapped,
        // the saved filter must hold "01" and not "02".
        StaticVariable.setLocalCardTypeList(List.of(JSONObject.parseObject("{\"number\":\"02\"}"))); // an earlier filter
        ColorCardListFragment list = download();
        for (String type : new String[]{"01", "02"}) {
            // For each type, the number of server rows must equal the number of cards kept
            // locally.
            assertEquals(StubServer.query("SELECT ID FROM App_ColorCard WHERE CardTypeNum = ?", type).size(), SqlLiteHelper.getInstance(activity).getCounts(type));
        }
        ListView rows = list.getView().findViewById(R.id.listview);
        // After the sync, the row for "经典系列" must be flagged isDownload = 1.
        assertEquals(1, ((JSONObject) rows.getAdapter().getItem(indexOf(rows, named("经典系列")))).getIntValue("isDownload"));
        ImageView brandLogo = rows.getAdapter().getView(0, null, rows).findViewById(R.id.imagelogo);
        // If the drawable did not come from the launcher icon resource, the logo was loaded from
        // somewhere else.
        assertNotEquals(R.mipmap.ic_launcher, shadowOf(brandLogo.getDrawable()).getCreatedFromResId()); // the brand's logo from assets
        ImageView typeLogo = rows.getAdapter().getView(indexOf(rows, named("自然系列")), null, rows).findViewById(R.id.logo);
        // NATIVE graphics mode gives real pixels, so sameAs can compare the shown logo with the
        // asset decoded again.
        assertTrue(((BitmapDrawable) typeLogo.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(activity.getAssets().open("brand/nature.png"))));
        // Confirming this dialog is expected to start CardTypeFilterActivity, whose intent is
        // taken next.
        clickText(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "确定");
        Intent filter = shadowOf(activity).getNextStartedActivity();
        CardTypeFilterActivity page = Robolectric.buildActivity(CardTypeFilterActivity.class, filter).setup().get();
        tap(page.findViewById(R.id.listview), named("经典系列"));
        tap(page.findViewById(R.id.listview), named("自然系列"));
        page.findViewById(R.id.btn_save).performClick();
        String saved = ClassFun.getInstance().readSharedPre(activity, "cardTypeFilterList");
        // The filter is stored as a JSON string in shared preferences, and quoted numbers are
        // matched in it.
        assertTrue(saved, saved.contains("\"01\"") && !saved.contains("\"02\""));
    }

    @Test
    public void cardDetailPagesByHueAndSearches() {
        ColorCardDetailFragment detail = openCardType();
        View v = detail.getView();
        // The red tab is hidden, and the blue tab is expected to page to exactly one colour.
        assertEquals(View.GONE, v.findViewById(R.id.labred).getVisibility());
        v.findViewById(R.id.labblue).performClick();
        assertEquals(List.of("湖水蓝"), names(currentPage(v)));
        search(detail, "红");
        // While search results are shown, the hue grid is gone and the pager's current page holds
        // only the matches.
        assertEquals(View.GONE, v.findViewById(R.id.gridcolor).getVisibility());
        assertEquals(List.of("珊瑚红"), names(currentPage(v)));
        // Clicking position 0 with a null view opens the first match, and its detail page must
        // show the same name.
        currentPage(v).performItemClick(null, 0, 0);
        waitFor("colour opened", () -> shown(activity, ColorDetailFragment.class) != null);
        assertEquals("珊瑚红", text(shown(activity, ColorDetailFragment.class), R.id.textname));
    }

    @Test
    public void colourDetailShowsItsValues() {
        ColorDetailFragment colour = openColour("绿");
        // 薄荷绿 L*a*b* 80.4/-28.7/9.8 turned +10.33° in hue for display, converted by hand (sRGB, D65).
        int[] ids = {R.id.textlrv, R.id.texthex, R.id.textlabl, R.id.textlaba, R.id.textlabb, R.id.texthsbh, R.id.texthsbs, R.id.texthsbb,
                R.id.textrgbr, R.id.textrgbg, R.id.textrgbb, R.id.textcmykc, R.id.textcmykm, R.id.textcmyky, R.id.textcmykk,
                R.id.textlchl, R.id.textlchc, R.id.textlchh, R.id.texthslh, R.id.texthsls, R.id.texthsll};
        // Each expected string belongs to the id at the same index, so both arrays must keep the
        // same order and length.
        String[] expected = {"57", "#87D7BE", "80.40", "-29.99", "4.49", "161", "37.21", "84.31", "135", "215", "190", "37", "0", "12", "16",
                "80.40", "30.33", "171.48", "161", "50.00", "68.63"};
        for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(colour, ids[i]));
    }

    @Test
    public void analysisShowsVariationsAndOpensATappedColour() {
        openColour("绿").getView().findViewById(R.id.btn_colorinfo).performClick();
        waitFor("analysis", () -> shown(activity, ColorAnalyseFragment.class) != null);
        ColorAnalyseFragment page = shown(activity, ColorAnalyseFragment.class);
        // The base colour and the colour under illuminant A are parsed from their hex labels so
        // their channels can be compared.
        int base = Color.parseColor(text(page, R.id.hexinit)), underA = Color.parseColor(text(page, R.id.hex2856));
        assertEquals("#FAB3D1", text(page, R.id.hexcontract).toUpperCase()); // hue + 180°, worked out by hand
        // Under A the colour must be warmer than the base: more red and less blue.
        assertTrue("warmer under A", Color.red(underA) > Color.red(base) && Color.blue(underA) < Color.blue(base));
        assertTrue("tint", Color.green(Color.parseColor(text(page, R.id.hexwhite2))) > Color.green(base));
        assertTrue("shade", Color.green(Color.parseColor(text(page, R.id.hexblack2))) < Color.green(base));
        // Tapping the contrast swatch starts ColorAnalyseResultActivity with that colour as the
        // int extra "color".
        page.getView().findViewById(R.id.varcontract).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorAnalyseResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(Color.parseColor("#FAB3D1"), result.getIntExtra("color", 0));
        ColorAnalyseResultActivity shownResult = Robolectric.buildActivity(ColorAnalyseResultActivity.class, result).setup().get();
        assertEquals("#FAB3D1", ((TextView) shownResult.findViewById(R.id.text_hex)).getText().toString().toUpperCase());
    }

    @Test
    public void harmonySchemeSavedAsPalette() {
        // Logging in is needed because the palette must be saved under client number CL0001.
        AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        // Granting the Bluetooth and location permissions ahead of time means the button's click
        // is not stopped by a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.bluetooth_btn).performClick(); // local cards, not yet downloaded: go to card sets
        idle();
        // This picks the local mode in the search-mode dialog. The dialog that follows is
        // confirmed with "确定".
        chooseMode(R.id.radiolocal);
        clickText(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "确定");
        openColour("红").getView().findViewById(R.id.btn_coor).performClick();
        waitFor("harmony", () -> shown(activity, CoordinateColorFragment.class) != null);
        View v = shown(activity, CoordinateColorFragment.class).getView();
        v.findViewById(R.id.btn_help).performClick();
        assertEquals(CoordinateHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.toggleButtonSimi).performClick();
        v.findViewById(R.id.btn_save).performClick();
        idle();
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) find(named.findViewById(android.R.id.content), EditText.class::isInstance)).setText("珊瑚红单色");
        clickText(named.findViewById(android.R.id.content), "确认");
        // Saving goes to the server, so the test polls the server table until the named palette is
        // there.
        waitFor("palette saved", () -> !StubServer.query("SELECT ID FROM App_PaletteMain WHERE Name = '珊瑚红单色'").isEmpty());
        List<Map<String, Object>> subs = StubServer.query("SELECT s.SampleName FROM App_PaletteSub s JOIN App_PaletteMain m ON m.ID = s.MainId "
                + "WHERE m.Name = '珊瑚红单色' AND m.ClientNum = 'CL0001' ORDER BY s.ID");
        // Rows are ordered by ID, so the first child is the colour the scheme started from.
        // StubServer.query gives back the SampleName column under the key "sampleName".
        assertEquals("珊瑚红", subs.get(0).get("sampleName"));
        assertTrue(subs.stream().anyMatch(s -> "砖红".equals(s.get("sampleName"))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void simulationSwapsTheSceneAndShares() throws Exception {
        openColour("绿").getView().findViewById(R.id.btn_right).performClick(); // 仿真
        // The simulation page is built from the intent that the 仿真 button queued on the main
        // activity.
        SimulationActivity sim = Robolectric.buildActivity(SimulationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView high = sim.findViewById(R.id.imageh);
        waitFor("scene made", () -> high.getDrawable() != null);
        Bitmap first = ((BitmapDrawable) high.getDrawable()).getBitmap();
        // The centre pixel must be green-dominant, which shows the mint colour was painted into
        // the scene.
        int px = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        assertTrue("mint on the wall", Color.green(px) > Color.red(px) && Color.green(px) > Color.blue(px));
        sim.findViewById(R.id.btn_replaceH).performClick();
        // The intent is captured with its request code so the result can be delivered by hand.
        ShadowActivity.IntentForResult pick = shadowOf(sim).getNextStartedActivityForResult();
        SpaceHelperActivity spaces = Robolectric.buildActivity(SpaceHelperActivity.class, pick.intent).setup().get();
        ListView list = spaces.findViewById(R.id.listView);
        waitFor("scenes listed", () -> list.getAdapter() != null);
        assertEquals(StubServer.query("SELECT ID FROM Gy_Space WHERE StopFlag = FALSE").size(), list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The two activities were built separately, so the picker's result code and intent are
        // passed back to the simulation page here.
        shadowOf(sim).receiveResult(pick.intent, shadowOf(spaces).getResultCode(), shadowOf(spaces).getResultIntent());
        // The swap is detected by a new Bitmap object, not by comparing pixels.
        waitFor("scene swapped", () -> ((BitmapDrawable) high.getDrawable()).getBitmap() != first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the OSS client is made 0.5 s after start
        sim.findViewById(R.id.btn_share).performClick();
        waitFor("share dialog", () -> sim.getSupportFragmentManager().findFragmentByTag("qccode") != null);
        String page = sim.getSupportFragmentManager().findFragmentByTag("qccode").getArguments().getString("shareUrl");
        assertUploaded(page);
        // For example, ".../x/abc.html" becomes ".../x/highlightscene_" plus "abc" plus ".jpg",
        // which is ".../x/highlightscene_abc.jpg".
        assertUploaded(page.replaceFirst("/[^/]*\\.html$", "/highlightscene_") + page.replaceFirst(".*/(\\w+)\\.html$", "$1") + ".jpg");
    }

    @Test
    public void readOutOfAHistoryColourAddedToFavourites() {
        AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        ManualInputColorFragment input = shown(activity, ManualInputColorFragment.class);
        input.getView().findViewById(R.id.toggleButtonLab).performClick();
        // The pager holds one ColorInputView per colour model. The Lab one is the page whose textg
        // label reads "a值：".
        View lab = find(input.getView().findViewById(R.id.vp), w -> w instanceof ColorInputView && "a值：".equals(text(w, R.id.textg)));
        // These are the Lab values that the colour detail shows for 薄荷绿, so the read-out is
        // expected to give #87D7BE.
        String[] typed = {"80.40", "-29.99", "4.49"};
        int[] fields = {R.id.editr, R.id.editg, R.id.editb};
        for (int i = 0; i < 3; i++) ((EditText) lab.findViewById(fields[i])).setText(typed[i]);
        input.getView().findViewById(R.id.btn_right).performClick();
        idle();
        // Remote mode is chosen this time, which is the other branch from the local mode picked in
        // the harmony test.
        chooseMode(R.id.radioremote);
        activity.findViewById(R.id.more_rb).performClick();
        idle();
        activity.findViewById(R.id.btn_history).performClick();
        waitFor("history", () -> shown(activity, HistoryFragment.class) != null);
        // A predicate that is always true picks row 0, the history entry just made.
        tap(shown(activity, HistoryFragment.class).getView().findViewById(R.id.listview), o -> true);
        ScanColorDetailFragment readOut = shown(activity, ScanColorDetailFragment.class);
        assertEquals("#87D7BE", text(readOut, R.id.texthex));
        assertEquals("80.40", text(readOut, R.id.textlabl));
        assertEquals("从颜色值输入读取", text(readOut, R.id.texttitle));
        readOut.getView().findViewById(R.id.btn_addfav).performClick();
        // The favourite has to reach the server under App_userid 1 with the same hex.
        waitFor("favourite saved", () -> !StubServer.query("SELECT ID FROM Co_ColorFav WHERE HexString = '#87D7BE' AND App_userid = 1").isEmpty());
    }

    @Test
    public void newerCardVersionRaisesTheUpdateNotice() throws Exception {
        // The first download stores the current versions locally, so the version raised next is
        // newer than the local one.
        download();
        StubServer.query("UPDATE Gy_CardType SET Version = Version + 1 WHERE Number = '01'");
        StubServer.query("UPDATE Gy_CardType SET StopFlag = TRUE WHERE Number = '02'");
        try {
            // The brand is changed and the provider is registered under the launcher's settings
            // authority, so the app's badge calls reach Badge.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
            Robolectric.setupContentProvider(Badge.class, "com.huawei.android.launcher.settings");
            MainActivity again = AppDriver.start(); // the app opened again
            // Ten seconds of looper time let the start-up checks run before the notice is polled
            // for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            ShadowNotificationManager notices = shadowOf(again.getSystemService(NotificationManager.class));
            waitFor("update notice", () -> notices.size() == 1);
            Notification notice = notices.getAllNotifications().get(0);
            assertEquals("色卡有更新", notice.tickerText);
            assertEquals(1, Badge.count);
            // The type stopped on the server must be dropped locally, together with all its cards.
            assertEquals(1, SqlLiteHelper.getInstance(again).getCardTypeList().size()); // the stopped type is gone
            assertEquals(0, SqlLiteHelper.getInstance(again).getCounts("02"));
            notice.contentIntent.send();
            waitFor("card sets opened", () -> shown(again, ColorCardListFragment.class) != null);
            // Opening the card sets from the notice must clear the badge back to 0.
            assertEquals(0, Badge.count);
        } finally {
            // These rows are reset even when an assertion fails, so other tests see the server
            // rows as they were.
            StubServer.query("UPDATE Gy_CardType SET Version = Version - 1 WHERE Number = '01'");
            StubServer.query("UPDATE Gy_CardType SET StopFlag = FALSE WHERE Number = '02'");
        }
    }

    /** The Huawei launcher's badge provider: keeps the last count set. */
    public static class Badge extends ContentProvider {
        /**
         * -1 means no change_badge call has been made yet. The field is static, so the test can
         * read it without the provider instance.
         */
        static int count = -1;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only change_badge is handled, and it keeps the "badgenumber" from the extras. All
            // other provider methods do nothing.
            if ("change_badge".equals(method)) count = extras.getInt("badgenumber");
            return null;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The object is on the OSS stand-in. */
    private static void assertUploaded(String url) throws Exception {
        // The URL is passed through ApiUtils.mapUrl before the request, and the original URL is
        // the assertion message.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUtils.mapUrl(url)).openConnection();
        assertEquals(url, 200, c.getResponseCode());
    }

    /** More → card sets (unless shown) → select all → download → yes; returns the page once both types are in SQLite. */
    private ColorCardListFragment download() {
        // The card-set page is opened through More only when it is not already shown.
        if (shown(activity, ColorCardListFragment.class) == null) {
            activity.findViewById(R.id.more_rb).performClick();
            idle();
            activity.findViewById(R.id.btn_cardlist).performClick();
        }
        waitFor("card sets listed", () -> shown(activity, ColorCardListFragment.class) != null
                && ((AdapterView<?>) shown(activity, ColorCardListFragment.class).getView().findViewById(R.id.listview)).getAdapter() != null);
        ColorCardListFragment list = shown(activity, ColorCardListFragment.class);
        // btn_right selects all types, and btn_beginsync then asks for confirmation with "是".
        list.getView().findViewById(R.id.btn_right).performClick();
        list.getView().findViewById(R.id.btn_beginsync).performClick();
        clickText(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "是");
        // The sync counts as done only once both types are listed in SQLite.
        waitFor("cards downloaded", () -> SqlLiteHelper.getInstance(activity).getCardTypeList().size() == 2);
        idle();
        return list;
    }

    private ColorCardDetailFragment openCardType() {
        tap(download().getView().findViewById(R.id.listview), named("经典系列"));
        waitFor("card detail", () -> shown(activity, ColorCardDetailFragment.class) != null);
        return shown(activity, ColorCardDetailFragment.class);
    }

    /** Card sets → 经典系列 → search the keyword → tap the first colour. */
    private ColorDetailFragment openColour(String keyword) {
        ColorCardDetailFragment detail = openCardType();
        search(detail, keyword);
        currentPage(detail.getView()).performItemClick(null, 0, 0);
        waitFor("colour detail", () -> shown(activity, ColorDetailFragment.class) != null);
        return shown(activity, ColorDetailFragment.class);
    }

    private static void search(ColorCardDetailFragment detail, String keyword) {
        View v = detail.getView();
        v.findViewById(R.id.btn_right).performClick();
        ((EditText) find(v.findViewById(R.id.search_view), EditText.class::isInstance)).setText(keyword);
        clickText(v.findViewById(R.id.search_view), "搜索");
    }

    private static GridView currentPage(View v) {
        ViewPager pager = v.findViewById(R.id.vp);
        // The adapter is asked for the object at the current index, and it is cast to GridView, so
        // each page must be a GridView.
        return (GridView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> names(GridView page) {
        List<String> names = new ArrayList<>();
        // Each adapter item is expected to be a ColorCard, and only its name is collected.
        for (int i = 0; i < page.getAdapter().getCount(); i++) names.add(((ColorCard) page.getAdapter().getItem(i)).getName());
        return names;
    }

    private static String text(Fragment page, int id) {
        return text(page.getView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Picks a mode in the search-mode dialog and saves. */
    private void chooseMode(int radio) {
        // The search-mode dialog is a DialogFragment found by its tag "searchaction".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("searchaction");
        dialog.getDialog().findViewById(radio).performClick();
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        idle();
    }

    private static Predicate<Object> named(String name) {
        // Items that are not JSONObject never match. Names are compared exactly.
        return o -> o instanceof JSONObject && name.equals(((JSONObject) o).getString("name"));
    }

    private static int indexOf(AdapterView<?> view, Predicate<Object> which) {
        // This is a linear scan that returns the first match. An AssertionError is thrown when
        // nothing matches.
        for (int i = 0; i < view.getAdapter().getCount(); i++) if (which.test(view.getAdapter().getItem(i))) return i;
        throw new AssertionError("no such row");
    }

    private static void tap(AdapterView<?> view, Predicate<Object> which) {
        int i = indexOf(view, which);
        // The view is null, and both position and id are set to the index.
        view.performItemClick(null, i, i);
        idle();
    }

    /** Clicks the visible view showing exactly this text. */
    static void clickText(View root, String text) {
        View v = find(root, text);
        // performClick returns true only when a click listener handled the click, so text on a
        // view that cannot be clicked fails here.
        assertTrue("no " + text, v != null && v.performClick());
        idle();
    }

    private static View find(View v, String text) {
        // Only VISIBLE TextViews match, and only when the text is exactly equal, so hidden copies
        // of a label are skipped.
        return find(v, w -> w instanceof TextView && w.getVisibility() == View.VISIBLE && text.equals(((TextView) w).getText().toString()));
    }

    private static View find(View v, Predicate<View> which) {
        // The root itself is tested first, and the children follow in depth-first order.
        if (which.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), which);
                if (f != null) return f;
            }
        }
        return null;
    }
}
