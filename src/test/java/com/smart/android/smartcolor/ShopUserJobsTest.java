package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.idle;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smart.android.smartcolor.activity.ObjLocationMapActivity;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.ShopUserAddFragment;
import com.smart.android.smartcolor.fragment.ShopUserDetailFragment;
import com.smart.android.smartcolor.fragment.ShopUserFavFragment;
import com.smart.android.smartcolor.fragment.ShopUserFeedbackFragment;
import com.smart.android.smartcolor.fragment.ShopUserFeedbackListFragment;
import com.smart.android.smartcolor.fragment.ShopUserFragment;
import com.smart.android.smartcolor.fragment.ShopUserInfoFragment;
import com.smart.android.smartcolor.fragment.ShopUserMapFragment;
import com.smart.android.smartcolor.fragment.ShopUserProjectFragment;
import com.smart.android.smartcolor.modules.StaticVariable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The consultant's customers (More → 我的业主) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the jobs run in the order on one server database
public class ShopUserJobsTest {
    private MainActivity activity;

    @Test
    public void job1ListFiltersAndSearch() {
        View page = openCustomers();
        ListView list = page.findViewById(R.id.listview);
        int[] buttons = {R.id.btn_need, R.id.btn_near, R.id.btn_login, R.id.btn_stop, R.id.btn_all};
        String[][] names = {{"张伟"}, {"张伟"}, {"张伟"}, {"刘先生"}, {"黄磊", "刘先生", "陈静", "张伟"}};
        for (int i = 0; i < buttons.length; i++) {
            click(page.findViewById(buttons[i]));
            assertEquals(String.join(",", names[i]), String.join(",", rows(list, R.id.textname)));
        }
        click(page.findViewById(R.id.btn_right));
        type(page, R.id.search_view, "陈");
        click(page.findViewById(R.id.btn_right));
        assertEquals("[陈静]", rows(list, R.id.textname).toString());
        assertEquals("共有 1 位业主", ((TextView) page.findViewById(R.id.textClientSum)).getText().toString());
        click(page.findViewById(R.id.btn_right));
        type(page, R.id.search_view, "13700000001");
        click(page.findViewById(R.id.btn_right));
        assertEquals("[张伟]", rows(list, R.id.textname).toString());
    }

    @Test
    public void job2AddCustomerAndDuplicateMobile() {
        View page = openCustomers();
        addCustomer(page, "13900000009");
        waitToast("新增业主成功！");
        Map<String, Object> row = StubServer.query("SELECT * FROM Shop_user WHERE mobile = '13900000009'").get(0);
        assertEquals("王芳/男/88/1", // a decimal area keeps its whole part
                row.get("real_name") + "/" + row.get("gender") + "/" + row.get("area") + "/" + row.get("promoter_id"));
        addCustomer(page, "13900000009");
        waitToast("您输入的电话号码已被其他业主占用！");
        assertEquals(1, StubServer.query("SELECT id FROM Shop_user WHERE mobile = '13900000009'").size());
    }

    @Test
    public void job3DeleteCustomer() {
        View page = openCustomers();
        click(page.findViewById(R.id.btn_all));
        ListView list = page.findViewById(R.id.listview);
        int pos = rows(list, R.id.textname).indexOf("刘先生");
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, pos), pos, pos);
        click(((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0));
        clickText(dialog(), "确认");
        waitToast("删除业主成功");
        assertEquals(0, StubServer.query("SELECT id FROM Shop_user WHERE id = 3").size());
        assertFalse(rows(list, R.id.textname).contains("刘先生"));
    }

    @Test
    public void job4CustomerInfo() {
        View info = openCustomer("张伟");
        click(info.findViewById(R.id.textproject));
        View project = shown(activity, ShopUserProjectFragment.class).getView();
        type(project, R.id.textproject, "3房2厅");
        type(project, R.id.textarea, "135");
        type(project, R.id.textaddress, "天河花园5栋");
        click(project.findViewById(R.id.btn_send));
        waitToast("设置业主项目成功！");
        assertEquals("3房2厅/135/天河花园5栋", user1("project") + "/" + user1("area") + "/" + user1("address"));

        click(info.findViewById(R.id.btn_lockscheme));
        clickText(dialog(), "确定归档");
        waitToast("归档业主成功");
        assertEquals(true, user1("islock_scheme"));
        click(info.findViewById(R.id.btn_stop));
        clickText(dialog(), "确认");
        waitToast("停用业主成功！");
        assertEquals(true, user1("stopFlag"));
        click(info.findViewById(R.id.btn_stop));
        waitToast("启用业主成功！");
        assertEquals(false, user1("stopFlag"));

        click(info.findViewById(R.id.btn_reply));
        View reply = shown(activity, WeixinTemplateMsgFragment.class).getView();
        type(reply, R.id.textTitle, "方案已更新请您查看一下");
        type(reply, R.id.textContent, "请查看新方案");
        click(reply.findViewById(R.id.btn_send));
        waitToast("标题不能大于10个字");
        type(reply, R.id.textTitle, "方案已更新");
        click(reply.findViewById(R.id.btn_send));
        waitToast("回复业主微信信息成功");
        Map<String, Object> sent = StubServer.query("SELECT * FROM Stub_Message WHERE Kind = 'ReplyWxMsgToClient'").get(0);
        assertEquals("openid-su01 方案已更新 请查看新方案", sent.get("target") + " " + sent.get("title") + " " + sent.get("content"));
        assertEquals("", user1("pushmessage"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(info.findViewById(R.id.lineLogin));
        Intent map = shadowOf(activity).getNextStartedActivity();
        View mapView = Robolectric.buildActivity(ObjLocationMapActivity.class, map).setup().get().findViewById(R.id.bmapView);
        assertEquals("张伟 23.13669,113.33754", ((TextView) ((ViewGroup) mapView).getChildAt(0)).getText().toString());
    }

    @Test
    public void job5DetailTabsAndFavourites() {
        View info = openCustomer("张伟");
        click(info.findViewById(R.id.btn_detail));
        View detail = shown(activity, ShopUserDetailFragment.class).getView();
        int[] tabs = {R.id.toggleButtonReq, R.id.toggleButtonFeedback, R.id.toggleButtonOrder, R.id.toggleButtonGoods,
                R.id.toggleButtonFootprint, R.id.toggleButtonFaviries};
        assertEquals("[2, 2, 5, 2, 4, 1]", rowCounts(detail, tabs).toString());
        click(detail.findViewById(R.id.btn_left));
        click(info.findViewById(R.id.btn_right));
        View fav = shown(activity, ShopUserFavFragment.class).getView();
        int[] favTabs = {R.id.toggleButtonFeeling, R.id.toggleButtonPalette, R.id.toggleButtonFeelingFav, R.id.toggleButtonColourFav,
                R.id.toggleButtonColorFav};
        assertEquals("[1, 1, 1, 1, 1]", rowCounts(fav, favTabs).toString());
        // 王芳, added by the consultant (job 2), has no WeChat user: her tabs are empty, not everyone's inspirations and favourites.
        click(openCustomer("王芳").findViewById(R.id.btn_right));
        fav = shown(activity, ShopUserFavFragment.class).getView();
        assertEquals("[0, 0, 0, 0, 0]", rowCounts(fav, favTabs).toString());
    }

    /** The rows each tab shows once its button is tapped. */
    private static List<Integer> rowCounts(View page, int[] tabs) {
        ViewPager pager = page.findViewById(R.id.vp);
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < tabs.length; i++) {
            click(page.findViewById(tabs[i]));
            View tab = null;
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (pager.getChildAt(c).getLeft() == pager.getCurrentItem() * pager.getWidth()) tab = pager.getChildAt(c);
            }
            counts.add(((AdapterView<?>) all(tab, AdapterView.class).get(0)).getAdapter().getCount());
        }
        return counts;
    }

    @Test
    public void job6FeedbackFilterAndReply() {
        View page = openCustomers();
        click(page.findViewById(R.id.btn_feedback));
        View feedback = shown(activity, ShopUserFeedbackListFragment.class).getView();
        ListView list = feedback.findViewById(R.id.listView);
        assertFalse(rows(list, R.id.textreply).contains("已回复"));
        tapRow(list, rows(list, R.id.textcontent).indexOf("乳胶漆什么时候到货？"));
        View dialog = shown(activity, ShopUserFeedbackFragment.class).getView();
        type(dialog, R.id.textreply, "明天送到");
        click(dialog.findViewById(R.id.btn_send));
        waitToast("回复业主微信信息成功");
        assertFalse(rows(list, R.id.textcontent).contains("乳胶漆什么时候到货？"));
        assertEquals("1 明天送到 李明", StubServer.query("SELECT status || ' ' || replymsg || ' ' || replyman AS r FROM Shop_feedback WHERE user_id = 2").get(0).get("r"));
        assertEquals(1, StubServer.query("SELECT * FROM Stub_Message WHERE Target = 'openid-su02'").size());
        click(feedback.findViewById(R.id.btn_yes));
        assertTrue(rows(list, R.id.textcontent).contains("乳胶漆什么时候到货？"));
        assertFalse(rows(list, R.id.textreply).contains("未回复"));
    }

    @Test
    public void job7CustomerMapByCity() {
        View info = openCustomer("张伟"); // a page deeper and back twice: the list's buttons still work
        click(info.findViewById(R.id.btn_detail));
        click(shown(activity, ShopUserDetailFragment.class).getView().findViewById(R.id.btn_left));
        click(info.findViewById(R.id.btn_left));
        View page = shown(activity, ShopUserFragment.class).getView();
        click(page.findViewById(R.id.btn_all));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(page.findViewById(R.id.btn_map));
        View map = shown(activity, ShopUserMapFragment.class).getView();
        assertEquals("广州市 [22.54866,114.06455, 23.12617,113.30645, 23.13669,113.33754]", cityAndMarkers(map));
        click(map.findViewById(R.id.textheader));
        View picker = dialog();
        ((NumberPicker) all(picker, NumberPicker.class).get(1)).setValue(1);
        clickText(picker, "确定");
        assertEquals("深圳市 [22.54866,114.06455]", cityAndMarkers(map));
        click(((ViewGroup) map.findViewById(R.id.mapView)).getChildAt(0));
        assertEquals("13700000004", ((TextView) shown(activity, ShopUserInfoFragment.class).getView().findViewById(R.id.textmobile)).getText());
    }

    @Test
    public void job8MyQrCodes() throws Exception {
        View page = openCustomers();
        click(page.findViewById(R.id.btn_myqccode));
        View dialog = dialog();
        String query = "?userId=1&cusnum=TU10040000001";
        assertEquals("https://share.example/scheme" + query, qr(dialog.findViewById(R.id.imageView_Qccode)));
        click(dialog.findViewById(R.id.radioshop));
        assertEquals("https://share.example/shop" + query, qr(dialog.findViewById(R.id.imageView_Qccode)));
        click(dialog.findViewById(R.id.radiocolor));
        assertEquals("https://share.example/color" + query, qr(dialog.findViewById(R.id.imageView_Qccode)));
    }

    private static String qr(ImageView image) throws Exception {
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        LuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static String cityAndMarkers(View map) {
        List<String> markers = new ArrayList<>();
        for (View marker : all(map.findViewById(R.id.mapView), TextView.class)) markers.add(((TextView) marker).getText().toString());
        return ((TextView) map.findViewById(R.id.textcity)).getText() + " " + markers;
    }

    private View openCustomer(String name) {
        View page = openCustomers();
        click(page.findViewById(R.id.btn_all));
        ListView list = page.findViewById(R.id.listview);
        tapRow(list, rows(list, R.id.textname).indexOf(name));
        return shown(activity, ShopUserInfoFragment.class).getView();
    }

    private static void tapRow(ListView list, int pos) {
        list.performItemClick(rowView(list, pos), pos, pos);
        idle();
    }

    /** The row on screen, scrolled to. */
    private static View rowView(ListView list, int pos) {
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static Object user1(String column) {
        return StubServer.query("SELECT * FROM Shop_user WHERE id = 1").get(0).get(column);
    }

    private void addCustomer(View page, String mobile) {
        click(page.findViewById(R.id.btn_add));
        View form = shown(activity, ShopUserAddFragment.class).getView();
        type(form, R.id.textname, "王芳");
        type(form, R.id.textmobile, mobile);
        type(form, R.id.textpassword, "654321");
        type(form, R.id.textarea, "88.5");
        click(form.findViewById(R.id.textsex));
        clickText(dialog(), "确定");
        click(form.findViewById(R.id.btn_right));
    }

    private View openCustomers() {
        activity = AppDriver.start();
        if (!StaticVariable.getLoginState()) AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        click(activity.findViewById(R.id.more_rb));
        click(shown(activity, MoreFragment.class).getView().findViewById(R.id.btn_shop));
        return shown(activity, ShopUserFragment.class).getView();
    }

    private static List<String> rows(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return names;
    }

    /** Toasts come 50 ms after the call, so the clock moves on while waiting. */
    private static void waitToast(String text) {
        waitFor(text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** A tap a second after the last one (the app drops double taps). */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) all(form.findViewById(id), EditText.class).get(0)).setText(text);
    }

    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            click(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
