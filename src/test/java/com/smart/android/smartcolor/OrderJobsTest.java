/*
 * Logs in and opens the More tab, then drives its pages: colouring-service orders, supermarket
 * orders, promotion posters and consultant earnings. Each check compares both the shown text and
 * rows read back from StubServer. more always resets the login state, so every test logs in anew
 * and stores the activity the helpers read. pick, click and back end with this class's own idle,
 * which advances the main looper by one second. Money values are expected from SQL sums over the
 * same tables the app reads, so seeded rows move both sides alike.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.find;
import static com.smart.android.smartcolor.AppDriver.page;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.github.gzuliyujiang.wheelpicker.WheelView;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.fragment.*;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.view.*;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** From the More tab: colouring-service orders, supermarket orders, promotion posters, earnings. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * Set by more; page lookups throughout the class depend on it.
     */
    private MainActivity activity;

    @Test
    public void colouringOrdersApplyConfirmCancelAndShowTheirColours() {
        more();
        View list = open(R.id.btn_order, OrderListFragment.class);
        ListView rows = list.findViewById(R.id.listview);
        // Three rows are expected: two unpaid orders and one waiting for shipment.
        AppDriver.until("unpaid and waiting orders", () -> rows.getCount() == 3);
        assertTrue(shows(row(rows, 0), "等待支付") && shows(row(rows, 2), "等待发货"));
        pick(rows, 1); // CO100002, unpaid: apply for the free colouring
        View detail = page(activity, OrderDetailFragment.class).getView();
        assertEquals("CO100002 等待支付", text(detail, R.id.textnumber) + " " + text(detail, R.id.textorderstatus));
        // On an unpaid order btn_pay applies for the free colouring, and the detail's status text
        // must update in place.
        detail.findViewById(R.id.btn_pay).performClick();
        AppDriver.until("applied", () -> "申请免费调色成功，多谢合作!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("等待发货", text(detail, R.id.textorderstatus));
        // Order ID 2 is CO100002, the order just applied for.
        assertEquals("2 微信支付", one("SELECT CONCAT(pay_status, ' ', pay_name) AS s FROM App_ColouredOrder WHERE ID = 2"));
        // Returns to the order list, because pick works on the list's rows.
        back(OrderDetailFragment.class);
        pick(rows, 0); // CO100004, unpaid: cancel it with a reason
        page(activity, OrderDetailFragment.class).getView().findViewById(R.id.btn_cancel).performClick();
        ((EditText) find(dialog(), EditText.class, null)).setText("业主改期");
        click("确认");
        AppDriver.until("cancelled", () -> rows.getCount() == 2 && "取消订单成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The UNION returns nothing only when both the order and its detail lines have been
        // deleted.
        assertEquals(0, StubServer.query("SELECT ID FROM App_ColouredOrderDetail WHERE MainId = 4 UNION SELECT ID FROM App_ColouredOrder WHERE ID = 4").size());
        // Switches the list to shipped orders awaiting the customer's confirmation.
        list.findViewById(R.id.btn_yes).performClick();
        AppDriver.until("shipped order", () -> rows.getCount() == 1 && shows(row(rows, 0), "已发货, 待确认"));
        pick(rows, 0);
        Button receipt = page(activity, OrderDetailFragment.class).getView().findViewById(R.id.btn_pay);
        assertEquals("确认收货", receipt.getText().toString());
        receipt.performClick();
        // A received order leaves the shipped filter, so the list drops to zero rows.
        AppDriver.until("received", () -> "确认收货成功，多谢合作!".equals(ShadowToast.getTextOfLatestToast()) && rows.getCount() == 0);
        list.findViewById(R.id.btn_all).performClick();
        AppDriver.until("finished order", () -> rows.getCount() == 1 && shows(row(rows, 0), "已完成"));
        // pay_status 4 on order 3 is the state recorded after receipt was confirmed.
        assertEquals("4", one("SELECT pay_status AS s FROM App_ColouredOrder WHERE ID = 3"));
        // The Push messages in ID order must match the three actions in the order the test made
        // them; the row maps are keyed with a lowercase first letter, so Title is read as title.
        assertEquals("[收到新调色服务申请, 顾客取消订单, 顾客已确认收货]", StubServer.query("SELECT Title FROM Stub_Message WHERE Target = 'Push' ORDER BY ID")
                .stream().map(m -> m.get("title")).toList().toString());
        // The body must contain the customer number, the order number and the reason, in that
        // order.
        assertTrue(one("SELECT Body AS s FROM Stub_Message WHERE Title = '顾客取消订单'").matches(".*TU10040000001.*CO100004.*业主改期.*"));
        // Returns to the waiting orders, which are two once the cancelled and received ones are
        // gone.
        list.findViewById(R.id.btn_no).performClick();
        AppDriver.until("waiting orders", () -> rows.getCount() == 2);
        pick(rows, 1); // CO100001: its colours
        // btn_right on the order detail opens the order's colours page.
        page(activity, OrderDetailFragment.class).getView().findViewById(R.id.btn_right).performClick();
        View colours = page(activity, OrderColouredFragment.class).getView();
        GridView grid = colours.findViewById(R.id.gridview);
        assertEquals("客厅墙面调色 暖灰 象牙白", text(colours, R.id.textremark) + " " + text(row(grid, 0), R.id.textname) + " " + text(row(grid, 1), R.id.textname));
        pick(grid, 0);
        AppDriver.until("colour opened", () -> shown(activity, ColorDetailFragment.class) != null);
    }

    @Test
    public void supermarketOrdersByStatusOpenTheBillWithItsGoods() {
        more();
        View page = open(R.id.btn_shoporder, ShopOrderFragment.class);
        ListView rows = page.findViewById(R.id.listView);
        // Two rows for one unpaid order fit a total row plus one goods row, as the next assertion
        // reads them.
        AppDriver.until("unpaid order", () -> rows.getCount() == 2 && shows(row(rows, 0), "合计:￥358.00"));
        assertTrue(shows(row(rows, 0), "待付款") && shows(row(rows, 1), "抗碱封闭底漆"));
        page.findViewById(R.id.toggleButtonPreConsign).performClick();
        // Three rows with a count of one order fit a total row plus the two goods lines the bill
        // lists below.
        AppDriver.until("order to ship", () -> rows.getCount() == 3 && shows(row(rows, 0), "合计:￥680.00"));
        assertEquals("共有 1 份订单", text(page, R.id.textOrderSum));
        pick(rows, 0);
        View bill = page(activity, ClientOrderBillFragment.class).getView();
        // Waits on the order number because the bill fills after the page is shown.
        AppDriver.until("bill", () -> "SO202400001".equals(text(bill, R.id.textorder_sn)));
        assertEquals("等待发货 ￥680.00 张伟", text(bill, R.id.textstatus) + " " + text(bill, R.id.texttotal) + " " + text(bill, R.id.textconsignee));
        ListView goods = bill.findViewById(R.id.listview);
        assertEquals("净味全效墙面漆 x2 抗碱封闭底漆 x1", text(row(goods, 0), R.id.textname) + " " + text(row(goods, 0), R.id.textsum) + " "
                + text(row(goods, 1), R.id.textname) + " " + text(row(goods, 1), R.id.textsum));
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the QR decoding and the
     * dark-pixel probes read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void promotionPosterCarriesTheQrCodeNameAndPhoneAndGoesToTheGallery() throws Exception {
        more();
        GridView grid = open(R.id.btn_shoppromotion, ShopPromotionFragment.class).findViewById(R.id.gridview);
        AppDriver.until("templates", () -> grid.getCount() == 1);
        assertEquals("春季焕新", text(row(grid, 0), R.id.textname));
        // Granted before the first tap, so the permission request resolves as granted and shows
        // the success toast.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first tap asks for the storage permission; the next one opens the poster.
        pick(grid, 0);
        assertEquals("授权成功!", ShadowToast.getTextOfLatestToast());
        pick(grid, 0);
        View detail = page(activity, ShopPromotionDetailFragment.class).getView();
        ImageView image = detail.findViewById(R.id.imageView);
        AppDriver.until("poster", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap poster = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[poster.getWidth() * poster.getHeight()];
        // Copies the pixels row by row with a stride of the width, the layout RGBLuminanceSource
        // expects.
        poster.getPixels(px, 0, poster.getWidth(), 0, 0, poster.getWidth(), poster.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(poster.getWidth(), poster.getHeight(), px)));
        // TRY_HARDER makes ZXing search harder; the decoded text must be the share link carrying
        // the user id and customer number.
        assertEquals("https://share.example/shop?userId=1&cusnum=TU10040000001",
                new MultiFormatReader().decode(bits, Map.of(DecodeHintType.TRY_HARDER, true)).getText());
        // The user's name line (top left, font 28) and the phone line right of the QR code (font 12) are drawn in #333333.
        assertTrue(dark(poster, 68, 40, 120, 28) && dark(poster, 180, 308, 120, 14) && !dark(poster, 400, 40, 200, 28));
        detail.findViewById(R.id.btn_save).performClick();
        AppDriver.until("saved", () -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric records content inserts; one under the external images URI shows the poster
        // went to MediaStore.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
    }

    /**
     * Takes the low byte of each ARGB pixel, the blue channel, and treats below 0x80 as dark:
     * #333333 has blue 0x33 and counts, white has 0xFF and does not; the box must lie inside the
     * bitmap or getPixel throws.
     */
    private static boolean dark(Bitmap b, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) if ((b.getPixel(i, j) & 0xFF) < 0x80) return true;
        return false;
    }

    @Test
    public void earningsShowTheSumsOfTheStandInsRows() {
        // month is the first day of this month and next the first of the next, giving the
        // half-open range income uses.
        LocalDate month = LocalDate.now().withDayOfMonth(1), next = month.plusMonths(1);
        // 100 paid orders of a year ago to settle, and 100 settled ones at this month's start, so that this month's order income
        // (100 a page) has a second page.
        StubServer.query("INSERT INTO Shop_order(order_sn, user_id, order_status, actual_price, consignee, add_time) "
                + "SELECT CONCAT('SO2023', X), 2, 301, 100, '陈静', ? FROM SYSTEM_RANGE(1, 100)", StubServer.ago(400));
        // The month's start is turned into epoch millis in the system zone, the same zone income
        // uses, so these 100 orders fall inside [month, next).
        StubServer.query("INSERT INTO Shop_order(order_sn, user_id, order_status, actual_price, consignee, add_time) "
                + "SELECT CONCAT('SO2024M', X), 2, 301, 100, '陈静', ? FROM SYSTEM_RANGE(1, 100)",
                month.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // Only this month's seeded orders get settlement rows, marked as paid to the client.
        StubServer.query("INSERT INTO App_Settlement(Order_id, ClientNum, IsPayClient) SELECT id, 'CL0001', TRUE FROM Shop_order WHERE order_sn LIKE 'SO2024M%'");
        View header = more();
        // The More header's monthly figure must equal this month's income followed by 元.
        AppDriver.until("month income", () -> (income(month, next) + "元").equals(text(header, R.id.textachivement)));
        View page = open(R.id.btn_mothoutcome, ClientInComeFragment.class);
        page.findViewById(R.id.toggleButtontotal).performClick();
        View total = find(page, OrderCustomerTotalView.class, null);
        // Fifty years back covers every order, so this is the lifetime total.
        AppDriver.until("totals", () -> shows(total, income(month.minusYears(50), next)));
        assertTrue(shows(total, income(month, next) + "元") && shows(total, income(month.minusMonths(1), month) + "元"));
        page.findViewById(R.id.toggleButtonpay).performClick();
        View pay = find(page, OrderCustomerPayView.class, null);
        pay.findViewById(R.id.btn_history).performClick();
        // The wheel is set to the number of whole calendar months from the payment's month to now;
        // a payment made last month gives 1.
        Instant paid = Instant.ofEpochMilli(((Number) StubServer.query("SELECT CreateTime FROM App_PayBill WHERE ID = 1").get(0).get("createTime")).longValue());
        ((WheelView) find(dialog(), WheelView.class, null)).setValue((int) YearMonth.from(paid.atZone(ZoneId.systemDefault())).until(YearMonth.now(), ChronoUnit.MONTHS));
        click("确定");
        ListView payments = pay.findViewById(R.id.listview);
        // Only one payment falls in the chosen month.
        AppDriver.until("that month's payment", () -> payments.getCount() == 1 && shows(pay, "¥128.00"));
        pick(payments, 0);
        View payBill = page(activity, ClientPayBillFragment.class).getView();
        AppDriver.until("pay bill", () -> "¥128.00元".equals(text(payBill, R.id.textPayMoney)));
        assertEquals("SO202400002 PB0001", text(payBill, R.id.textorderno) + " " + text(payBill, R.id.textPayBillNum));
        back(ClientPayBillFragment.class);
        // Two backs lead from the pay bill to the income page and then to More.
        back(ClientInComeFragment.class);
        View orderIncome = open(R.id.btn_mothorder, ClientOrderIncomeFragment.class);
        ListView orders = orderIncome.findViewById(R.id.listview);
        // The first page holds 100 rows; the load-more below fetches the rest.
        AppDriver.until("first page", () -> orders.getCount() == 100);
        assertEquals(income(month, next) + "元", text(orderIncome, R.id.textmoney));
        ((RefreshLayout) orderIncome.findViewById(R.id.refreshLayout)).autoLoadMore();
        // This month's paid orders only (not SO202400002 of 40 days ago, nor those of a year ago): the rows add up to 本月合计.
        AppDriver.until("second page, adding up to the header", () -> rewards(orders).equals(text(orderIncome, R.id.textmoney)));
        // The last row is one of the seeded orders: 10% of an actual price of 100 is a reward of
        // ¥10.00.
        assertTrue(shows(row(orders, orders.getCount() - 1), "奖励：￥10.00") && shows(row(orders, orders.getCount() - 1), "已结算"));
        back(ClientOrderIncomeFragment.class);
        View settle = open(R.id.btn_settement, ClientSettementFragment.class);
        ListView unsettled = settle.findViewById(R.id.listview);
        AppDriver.until("orders to settle", () -> unsettled.getCount() == 50 && shows(row(unsettled, 0), "SO202400004"));
        // 10% of ¥536.00 is ¥53.60.
        assertTrue(shows(row(unsettled, 0), "¥536.00元") && shows(row(unsettled, 0), "¥53.60元"));
        settle.findViewById(R.id.toggleButtonclient).performClick();
        // toggleButtonclient switches to the settlements awaiting payment.
        AppDriver.until("settlement to pay", () -> unsettled.getCount() == 1 && shows(row(unsettled, 0), "SO202400001"));
        assertTrue(shows(row(unsettled, 0), "¥680.00元") && shows(row(unsettled, 0), "¥68.00元"));
        pick(unsettled, 0);
        View bill = page(activity, ClientSettlementBillFragment.class).getView();
        AppDriver.until("settlement bill", () -> "SO202400001".equals(text(bill, R.id.textorderno)));
        // 10% of ¥680.00 gives ¥68.00, still marked unpaid.
        assertEquals("¥680.00元 10% ¥68.00元 未付款", text(bill, R.id.textordermoney) + " " + text(bill, R.id.textdiscount) + " "
                + text(bill, R.id.textmoney) + " " + text(bill, R.id.textpay));
    }

    /** "¥…元" of the rewards the order-income rows show. */
    private static String rewards(ListView orders) {
        double sum = 0;
        // Strips the reward prefix from each row, parses the number and adds it up.
        for (int i = 0; i < orders.getCount(); i++) sum += Double.parseDouble(text(row(orders, i), R.id.textinmoney).replace("奖励：￥", ""));
        // Matches the header only when the header uses the same ¥, two decimals and 元 form.
        return String.format("¥%.2f元", sum);
    }

    /** "¥" and the consultant's 10 % of the paid orders of the owners they brought, made in [from, to). */
    private static String income(LocalDate from, LocalDate to) {
        ZoneId zone = ZoneId.systemDefault();
        // Sums orders of owners whose promoter_id is 1 with status 201, 300 or 301, made in [from,
        // to) as system-zone epoch millis; COALESCE turns an empty range into 0, which formats as
        // ¥0.00.
        Number sum = (Number) StubServer.query("SELECT COALESCE(SUM(o.actual_price), 0) AS s FROM Shop_order o JOIN Shop_user u ON u.id = o.user_id "
                + "WHERE u.promoter_id = 1 AND o.order_status IN (201, 300, 301) AND o.add_time >= ? AND o.add_time < ?",
                from.atStartOfDay(zone).toInstant().toEpochMilli(), to.atStartOfDay(zone).toInstant().toEpochMilli()).get(0).get("s");
        // Takes 10% of the sum: 6800 gives ¥680.00.
        return String.format("¥%.2f", sum.doubleValue() * 0.1);
    }

    /** Logs in and shows the More tab. */
    private View more() {
        // The login state is static and can outlive a test, so it is cleared to make logIn always
        // run.
        StaticVariable.setLoginState(false);
        activity = AppDriver.start();
        AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        activity.findViewById(R.id.more_rb).performClick();
        return page(activity, MoreFragment.class).getView();
    }

    private View open(int button, Class<? extends Fragment> page) {
        page(activity, MoreFragment.class).getView().findViewById(button).performClick();
        return page(activity, page).getView();
    }

    private void back(Class<? extends Fragment> page) {
        page(activity, page).getView().findViewById(R.id.btn_left).performClick();
        idle();
    }

    private static String one(String sql) {
        // Reads the column aliased s, so every query passed in must name its value AS s.
        return String.valueOf(StubServer.query(sql).get(0).get("s"));
    }

    private static View row(AdapterView<?> list, int i) {
        // A null convertView inflates a new detached row view on every call.
        return list.getAdapter().getView(i, null, (ViewGroup) list);
    }

    private static void pick(AdapterView<?> list, int i) {
        // Passes the adapter's item id, then idles so the navigation the click starts finishes
        // before the caller looks up the next page.
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        idle();
    }

    private static boolean shows(View root, String text) {
        // True when find locates a TextView showing the given text anywhere under root.
        return find(root, TextView.class, text) != null;
    }

    private static void click(String label) {
        find(dialog(), TextView.class, label).performClick();
        idle();
    }

    private static View dialog() {
        // The latest dialog's decor view, so callers must act right after the dialog opens.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Moves the main looper's clock past the app's one-second guard against double clicks. */
    private static void idle() {
        // idleFor also runs every main-looper task that falls due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
