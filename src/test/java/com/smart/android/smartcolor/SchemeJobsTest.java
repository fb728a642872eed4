/*
 * Drives the consultant's decoration-scheme screens: the owners' scheme list, rooms added from
 * palettes, VR room templates, space pictures, the goods sum with its colouring order, the paint
 * proposal, and publishing with a QR share picture. Before each test the seeded scheme and order
 * tables are restored from snapshots and the app is started logged in, so every test sees the same
 * rows whatever ran before it. Activities that the app starts for a result are built by open and
 * answered by back, which use the openers map to find the starting activity and its intent.
 * Screens are checked by reading each list row as the joined text of its visible, non-clickable
 * TextViews, and the database is checked through the stub server.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smart.android.smartcolor.activity.ColouredServiceActivity;
import com.smart.android.smartcolor.activity.PaletteColorHelpActivity;
import com.smart.android.smartcolor.activity.ShopUserPaleteHelperActivity;
import com.smart.android.smartcolor.activity.SpaceHelperActivity;
import com.smart.android.smartcolor.activity.VRRoomConfigActivity;
import com.smart.android.smartcolor.activity.VRRoomHelperActivity;
import com.smart.android.smartcolor.fragment.OrderListFragment;
import com.smart.android.smartcolor.fragment.ShareAsMiniProgramFragment;
import com.smart.android.smartcolor.fragment.ShopUserGoodSumFragment;
import com.smart.android.smartcolor.fragment.ShopUserProposalFragment;
import com.smart.android.smartcolor.fragment.ShopUserSchemeFragment;
import com.smart.android.smartcolor.fragment.ShopUserSchemeListFragment;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Decoration schemes, VR rooms, space pictures, goods sum, proposal, publish and share. */
@RunWith(RobolectricTestRunner.class)
public class SchemeJobsTest {
    private MainActivity app;
    /**
     * Maps each activity built by open to the activity that started it and the intent used, so
     * back can return the result; back removes the entry again.
     */
    private final Map<Activity, Object[]> openers = new HashMap<>();

    @Before
    public void seededSchemesAndLogIn() {
        // CREATE TABLE IF NOT EXISTS means only the first run snapshots each seeded table; every
        // run then empties the table and copies the snapshot back, which undoes rows that earlier
        // tests added or changed. The snapshot has to be taken before the delete.
        for (String t : new String[]{"Shop_user", "Shop_user_PaletteMain", "Shop_user_PaletteSub", "App_ColouredOrder", "App_ColouredOrderDetail"}) {
            StubServer.query("CREATE TABLE IF NOT EXISTS Seed_" + t + " AS SELECT * FROM " + t);
            StubServer.query("DELETE FROM " + t);
            StubServer.query("INSERT INTO " + t + " SELECT * FROM Seed_" + t);
        }
        // Forces a fresh login, since login state is static and outlives a test.
        StaticVariable.setLoginState(false);
        app = AppDriver.start();
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
    }

    @Test
    public void schemeListFiltersAndSearchThenOpensTheOwnersRooms() {
        // Adds a second owner's room with an area of 16 and no painted area, which the shared
        // filter should list.
        StubServer.query("INSERT INTO Shop_user_PaletteMain(Number, Name, ClientNum, shopuser_id, Area) VALUES ('R100002', '主卧', 'CL0001', 2, 16)");
        ShopUserSchemeListFragment list = openSchemeList();
        ListView rows = list.getView().findViewById(R.id.listview);
        // Each row reads as the owner's name, estate, area and address texts joined; the default
        // filter shows one owner.
        rows(rows, "张伟天河花园120 m²天河花园3栋1201", "客厅房间面积：30m²涂刷面积：56 m²预算：￥2128.00元");
        click(list.getView().findViewById(R.id.btn_shared));
        rows(rows, "陈静越秀新村90 m²越秀新村5号", "主卧房间面积：16m²涂刷面积：0 m²预算：￥0.00元");
        click(list.getView().findViewById(R.id.btn_all));
        waitFor("all schemes", () -> texts(rows).size() == 4);
        // The search box's second child is its EditText; btn_right both opens the box and runs the
        // search.
        click(list.getView().findViewById(R.id.btn_right));
        ((EditText) ((ViewGroup) list.getView().findViewById(R.id.search_view)).getChildAt(1)).setText("陈");
        click(list.getView().findViewById(R.id.btn_right));
        waitFor("found by name", () -> texts(rows).size() == 2 && texts(rows).get(0).startsWith("陈静"));
        // Clicks row 1 with a null view, since only the position is needed.
        rows.performItemClick(null, 1, 1);
        waitFor("owner's scheme", () -> shown(app, ShopUserSchemeFragment.class) != null);
        ListView rooms = shown(app, ShopUserSchemeFragment.class).getView().findViewById(R.id.listView);
        waitFor("rooms", () -> texts(rooms).size() == 1 && texts(rooms).get(0).startsWith("主卧房间面积：16m²"));
    }

    @Test
    public void addARoomFromAPaletteRenameItSetItsAreaAndDeleteIt() {
        ShopUserSchemeFragment scheme = openScheme();
        ListView rooms = scheme.getView().findViewById(R.id.listView);
        addRoom(scheme);
        // The room added from 客厅配色 is listed first with zero area and budget, while the seeded 客厅
        // keeps its values.
        rows(rooms, "客厅配色房间面积：0m²涂刷面积：0m²预算价格：¥0元", "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元");
        // ID > 1 picks the added room, because row 1 is the seeded one.
        Map<String, Object> added = row("SELECT * FROM Shop_user_PaletteMain WHERE shopuser_id = 1 AND ID > 1");
        // All three colours of the palette are copied as the room's colours.
        assertEquals(3, StubServer.query("SELECT * FROM Shop_user_PaletteSub WHERE MainId = ?", added.get("id")).size());
        click(item(rooms, 0).findViewById(R.id.btn_rename));
        typeInDialog("餐厅");
        clickDialog("确认");
        // Tapping the row header asks for the room area.
        click(item(rooms, 0).findViewById(R.id.lineheader));
        typeInDialog("25");
        clickDialog("确认");
        rows(rooms, "餐厅房间面积：25m²涂刷面积：0m²预算价格：¥0元", "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元");
        assertEquals("餐厅", row("SELECT Name FROM Shop_user_PaletteMain WHERE ID = ?", added.get("id")).get("name"));
        click(item(rooms, 0).findViewById(R.id.btn_del));
        clickDialog("确定");
        rows(rooms, "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元");
        // Deleting a room removes its colour rows as well.
        assertEquals(List.of(), StubServer.query("SELECT * FROM Shop_user_PaletteSub WHERE MainId = ?", added.get("id")));
    }

    @Test
    public void vrRoomFromAFilteredTemplateWithARegionRecolouredGetsItsPriceAndAreas() {
        ShopUserSchemeFragment scheme = openScheme();
        ListView rooms = scheme.getView().findViewById(R.id.listView);
        addRoom(scheme);
        click(item(rooms, 0).findViewById(R.id.btn_vr));
        VRRoomHelperActivity templates = open(app, VRRoomHelperActivity.class);
        GridView grid = templates.findViewById(R.id.gridview);
        // Unfiltered, both templates are listed.
        rows(grid, "北欧卧室北欧风格卧室", "现代客厅现代风格客厅");
        // The two spinners together narrow the grid to one template.
        choose(templates.findViewById(R.id.SpaceSpinner), "会客厅");
        choose(templates.findViewById(R.id.StyleSpinner), "现代");
        rows(grid, "现代客厅现代风格客厅");
        grid.performItemClick(item(grid, 0), 0, 0);
        click(templates.findViewById(R.id.btn_confirm));
        VRRoomConfigActivity config = open(templates, VRRoomConfigActivity.class);
        ListView regions = config.findViewById(R.id.listview_sample);
        rows(regions, "墙身： 佛罗伦萨(色卡编号：暖灰)", "天花： 佛罗伦萨(色卡编号：象牙白)");
        View image = config.findViewById(R.id.imageView_room);
        // A down event at (300, 200) on the room picture picks a region and starts the colour
        // helper; no up event is sent.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        PaletteColorHelpActivity colours = open(config, PaletteColorHelpActivity.class);
        click(colours.findViewById(R.id.btn_share));
        // null makes choose use the latest list dialog, here the category list.
        choose(null, "背景墙");
        GridView cards = colours.findViewById(R.id.gridview);
        rows(cards, "珊瑚红背景墙");
        cards.performItemClick(item(cards, 0), 0, 0);
        click(colours.findViewById(R.id.btn_confirm));
        // back hands each finished activity's result to its opener, innermost first: colours to
        // config, config to templates, templates to the main activity.
        back(colours);
        rows(regions, "墙身： 佛罗伦萨(色卡编号：珊瑚红)", "天花： 佛罗伦萨(色卡编号：象牙白)");
        click(config.findViewById(R.id.btn_confirm));
        back(config);
        back(templates);
        // Recolouring the wall lowers the budget from ¥2128 to ¥2109, and the room takes both
        // areas from the template.
        rows(rooms, "客厅配色房间面积：30m²涂刷面积：56m²预算价格：¥2109元", "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元");
        Map<String, Object> room = row("SELECT * FROM Shop_user_PaletteMain WHERE shopuser_id = 1 AND ID > 1");
        assertEquals("VR001", room.get("vrRoomNum"));
        assertEquals(56, room.get("decoArea"));
        assertEquals(List.of("墙身 珊瑚红", "天花 象牙白"), StubServer.query("SELECT Remark, SampleName FROM Shop_user_PaletteSub WHERE MainId = ? ORDER BY ID",
                room.get("id")).stream().map(r -> r.get("remark") + " " + r.get("sampleName")).collect(Collectors.toList()));
    }

    @Test
    public void spacePictureChosenFromTheScenesIsSaved() {
        ShopUserSchemeFragment scheme = openScheme();
        ListView rooms = scheme.getView().findViewById(R.id.listView);
        rows(rooms, "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元");
        click(item(rooms, 0).findViewById(R.id.btn_space));
        SpaceHelperActivity spaces = open(app, SpaceHelperActivity.class);
        ListView scenes = spaces.findViewById(R.id.listView);
        rows(scenes, "现代客厅", "北欧卧室");
        // Picking scene 1 finishes the helper, whose result is then passed back.
        scenes.performItemClick(item(scenes, 1), 1, 1);
        back(spaces);
        toast("生成空间效果图成功");
        // Scene row 1 is stored on the seeded room as SP02.
        assertEquals("SP02", row("SELECT SpaceNum FROM Shop_user_PaletteMain WHERE ID = 1").get("spaceNum"));
    }

    @Test
    public void goodsSumGivesTheColoursAreasAndWeightsAndOrdersTheColouringService() {
        ShopUserGoodSumFragment sum = openGoodSum();
        // Four fields joined with spaces: 11.1 KG of finish for two coats and 6.7 KG of primer for
        // one coat over 56 m².
        assertEquals("总使用面积：30 m² 总涂刷面积：56 m² 面漆用量(2遍)：11.1 KG 底漆用量(1遍)：6.7 KG", Stream.of(R.id.textroomarea, R.id.textsamplearea,
                R.id.textroomface, R.id.textroomback).map(id -> text(sum.getView().findViewById(id))).collect(Collectors.joining(" ")));
        ListView colours = sum.getView().findViewById(R.id.listView);
        // Selecting colour row 0, 暖灰, before ordering makes it the order's only item.
        colours.performItemClick(item(colours, 0), 0, 0);
        click(sum.getView().findViewById(R.id.btn_colour));
        clickDialog("确定");
        ColouredServiceActivity service = open(app, ColouredServiceActivity.class);
        assertEquals("暖灰  5.1 KG\n", ((TextView) service.findViewById(R.id.textitems)).getText().toString());
        ((EditText) service.findViewById(R.id.editremark)).setText("周六上午送货");
        click(service.findViewById(R.id.btn_submit));
        // The service activity's result must come back before the success toast can appear.
        back(service);
        toast("申请调色成功, 为了提升色彩体验，我司实施免费调色服务");
        Map<String, Object> order = row("SELECT * FROM App_ColouredOrder WHERE shopuser_id = 1 ORDER BY ID DESC");
        assertEquals(List.of("张伟", "13700000001", "周六上午送货", "CL0001"), List.of(order.get("contactName"), order.get("mobile"), order.get("remark"), order.get("clientNum")));
        waitFor("order's colour", () -> row("SELECT * FROM App_ColouredOrderDetail WHERE MainId = ?", order.get("id")) != null);
        Map<String, Object> detail = row("SELECT * FROM App_ColouredOrderDetail WHERE MainId = ?", order.get("id"));
        // The detail keeps the exact area 25.5, which the sum list shows as 26 m².
        assertEquals(List.of("暖灰", 25.5, 5.1), List.of(detail.get("sampleName"), detail.get("area"), detail.get("weight")));
        click(app.findViewById(R.id.btn_order)); // More's orders: listed with the user's two unpaid and one waiting
        waitFor("order listed", () -> shown(app, OrderListFragment.class) != null
                && ((ListView) shown(app, OrderListFragment.class).getView().findViewById(R.id.listview)).getCount() == 4);
    }

    @Test
    public void proposalListsFinishAndPrimerGoodsWithTheBucketsNeeded() {
        ShopUserGoodSumFragment sum = openGoodSum();
        click(sum.getView().findViewById(R.id.btn_right));
        waitFor("proposal", () -> shown(app, ShopUserProposalFragment.class) != null);
        ShopUserProposalFragment proposal = shown(app, ShopUserProposalFragment.class);
        ListView goods = proposal.getView().findViewById(R.id.listView);
        // Each row reads name, description, bucket size, unit price, bucket count and total: 3 ×
        // ¥268 = ¥804 and 1 × ¥798 = ¥798.
        rows(goods, "净味全效墙面漆五合一净味面漆5.0KG/桶¥268.00元/桶3桶¥804元", "丝光抗污墙面漆易擦洗丝光面漆18.0KG/桶¥798.00元/桶1桶¥798元");
        // The toggle switches the list to primer goods, here 1 × ¥358.
        click(proposal.getView().findViewById(R.id.toggleButtonback));
        rows(goods, "抗碱封闭底漆墙面专用底漆18.0KG/桶¥358.00元/桶1桶¥358元");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publishingSavesTheFlagTellsTheOwnerAndTheSharePictureCarriesTheQrCode() throws Exception {
        // Gives the seeded room a space picture before the scheme is published.
        StubServer.query("UPDATE Shop_user_PaletteMain SET SpaceNum = 'SP01' WHERE ID = 1");
        ShopUserSchemeFragment scheme = openScheme();
        click(scheme.getView().findViewById(R.id.btn_right));
        // Sharing before publishing is refused with a toast.
        toast("方案未发布，不能分享方案");
        TextView publish = scheme.getView().findViewById(R.id.btn_sharepalette);
        click(publish);
        clickDialog("确定");
        // Publishing sets isSchemeShared on the owner, and the button text turns to 取消发布.
        waitFor("published", () -> Boolean.TRUE.equals(row("SELECT isSchemeShared FROM Shop_user WHERE id = 1").get("isSchemeShared")));
        assertEquals("取消发布", publish.getText().toString());
        // The owner is told through a message row that the stub server records.
        waitFor("owner told", () -> row("SELECT * FROM Stub_Message WHERE Kind = 'ReplyWxMsgToClient' AND Title = '装修方案完成'") != null);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(scheme.getView().findViewById(R.id.btn_right));
        waitFor("share dialog", () -> app.getSupportFragmentManager().findFragmentByTag("qccode") instanceof ShareAsMiniProgramFragment);
        // The share picture written to the external cache is decoded and its QR code read with
        // ZXing, using TRY_HARDER.
        Bitmap picture = BitmapFactory.decodeFile(new File(app.getExternalCacheDir(), "smartcolor_shareImage_case.jpg").getPath());
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        // getPixels fills ARGB ints row by row, the layout that RGBLuminanceSource takes.
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals("https://color.colorapp.example/case?shopuser_id=1&userId=1&cusnum=TU10040000001&mobile=13700000001",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), Map.of(DecodeHintType.TRY_HARDER, true)).getText());
    }

    // ---- helpers: taps, dialogs, activities started for a result, the stand-in's rows ----

    private ShopUserSchemeFragment openScheme() {
        ListView owners = openSchemeList().getView().findViewById(R.id.listview);
        // Waits for at least one owner, then opens row 0.
        waitFor("owners", () -> owners.getAdapter() != null && owners.getAdapter().getCount() > 0);
        owners.performItemClick(null, 0, 0);
        waitFor("owner's scheme", () -> shown(app, ShopUserSchemeFragment.class) != null);
        return shown(app, ShopUserSchemeFragment.class);
    }

    private ShopUserGoodSumFragment openGoodSum() {
        ShopUserSchemeFragment scheme = openScheme();
        // The rooms must have loaded before the sum is opened.
        rows(scheme.getView().findViewById(R.id.listView), "客厅房间面积：30m²涂刷面积：56m²预算价格：¥2128元"); // the rooms are loaded
        click(scheme.getView().findViewById(R.id.btn_goodsum));
        waitFor("goods sum", () -> shown(app, ShopUserGoodSumFragment.class) != null);
        ShopUserGoodSumFragment sum = shown(app, ShopUserGoodSumFragment.class);
        // Sum rows read colour, area and weight joined.
        rows(sum.getView().findViewById(R.id.listView), "暖灰26 m²5.1 KG", "象牙白30 m²6.0 KG");
        return sum;
    }

    /** Adds a room from the consultant's palette 客厅配色. */
    private void addRoom(ShopUserSchemeFragment scheme) {
        click(scheme.getView().findViewById(R.id.btn_addpalette));
        ShopUserPaleteHelperActivity picker = open(app, ShopUserPaleteHelperActivity.class);
        GridView grid = picker.findViewById(R.id.gridview);
        waitFor("palettes", () -> texts(grid).stream().anyMatch(t -> t.startsWith("客厅配色")));
        // Maps each row to whether it starts with 客厅配色 and takes the first true index, since other
        // palettes may be listed before it.
        int mine = texts(grid).stream().map(t -> t.startsWith("客厅配色")).collect(Collectors.toList()).indexOf(true);
        grid.performItemClick(item(grid, mine), mine, mine);
        click(picker.findViewById(R.id.btn_confirm));
        // The picker finishes after confirm, and back hands its result to the main activity.
        back(picker);
    }

    /** The activity the given one started for a result, created. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // settle first lets the app start the activity; getNextStartedActivityForResult then
        // consumes the recorded intent.
        settle();
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Fails at once if the app started a different activity.
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, asked.intent).setup().get();
        openers.put(started, new Object[]{from, asked.intent});
        settle();
        return started;
    }

    /** Hands the finished activity's result to the one that started it. */
    private void back(Activity done) {
        // Waits until the activity is finishing, so that its result code and intent are final.
        waitFor("finished", done::isFinishing);
        Object[] opener = openers.remove(done);
        shadowOf((Activity) opener[0]).receiveResult((Intent) opener[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    /** Picks an entry of a NiceSpinner (or, for null, of the latest list dialog). */
    private static void choose(View spinner, String label) {
        // A spinner shows its entries as an AlertDialog list; entries are compared by toString, so
        // the label must be one of them.
        if (spinner != null) click(spinner);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) items.add(d.getListView().getAdapter().getItem(i).toString());
        shadowOf(d).clickOnItem(items.indexOf(label));
        settle();
    }

    private static View item(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Types into the first EditText of the latest dialog in pre-order.
     */
    private static void typeInDialog(String text) {
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
    }

    private static void clickDialog(String label) {
        // Requiring click listeners skips a title or message with the same text, so the button
        // itself is clicked.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()));
    }

    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        // Depth-first, returning the first match in pre-order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    private static void toast(String text) {
        waitFor("toast " + text, () -> {
            // settle runs inside the condition, so every poll also drains the looper.
            settle();
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private ShopUserSchemeListFragment openSchemeList() {
        app.findViewById(R.id.more_rb).performClick();
        // settle lets the More tab lay out its buttons before btn_shopscheme is looked up.
        settle();
        click(app.findViewById(R.id.btn_shopscheme));
        waitFor("scheme list", () -> shown(app, ShopUserSchemeListFragment.class) != null);
        return shown(app, ShopUserSchemeListFragment.class);
    }

    /** Waits until the list's rows read as given (each row's texts joined). */
    private static void rows(AdapterView<?> list, String... rows) {
        // Runs up to 200 settle rounds while the rows differ, then asserts once so that a failure
        // shows both lists.
        for (int i = 0; i < 200 && !texts(list).equals(List.of(rows)); i++) settle();
        assertEquals(List.of(rows), texts(list));
    }

    private static List<String> texts(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        // A list without an adapter gives an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(text(a.getView(i, null, list)));
        return out;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Only visible TextViews without click listeners count, so buttons and hidden labels drop
        // out of the row text; children are appended in order with no separator.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && !v.hasOnClickListeners()) sb.append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void click(View view) {
        // A full second of looper time passes before each click, since the app ignores a click
        // that comes within a second of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        settle();
    }

    private static void settle() {
        AppDriver.idle();
        // After AppDriver.idle, a further 100 ms of looper time runs posted and delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Map<String, Object> row(String sql, Object... params) {
        List<Map<String, Object>> rows = StubServer.query(sql, params);
        // Gives null when no row matches, which is what waitFor conditions test for.
        return rows.isEmpty() ? null : rows.get(0);
    }
}
