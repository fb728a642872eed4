/*
 * Drives MainActivity under Robolectric against a local HTTP server (StubServer) to check app-wide
 * jobs: the update check and its dialog, the card-set update notification, the crash report
 * upload, the About and web pages, the share QR code and deep links. Every test opens the app
 * through start, which starts the server, may put a link into the intent's data, and then lets the
 * main looper run 300 ms. The app mixes looper posts with work on other threads. For that reason
 * settle moves the looper clock forward in 100 ms steps and also pauses in real time, and until
 * polls a condition the same way before it asserts. Dialogs are found by walking their view trees
 * for exact text, and server content is read back through get.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smart.android.smartcolor.activity.AboutMeActivity;
import com.smart.android.smartcolor.fragment.ColorCardListFragment;
import com.smart.android.smartcolor.fragment.ColourFeelingListFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.PopularColorFragment;
import com.smart.android.smartcolor.fragment.ShopPromotionFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.SqlLiteHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import update.UpdateAppUtils;

/** Update check, notifications, crash report, About and web pages, app share, deep links, Huawei SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesJobsTest {

    @Test
    public void afterConsentTheUpdateCheckOffersANewerVersion() throws Exception {
        MyApp myApp = (MyApp) MyApp.getInstance();
        // Consent is stored under "agreeContact" before onCreate runs again, so this start takes
        // the path that is gated on consent.
        ClassFun.getInstance().saveSharedPre(myApp, "agreeContact", "yes");
        myApp.onCreate(); // the next start of the app, with consent given: launchThirdSDK runs from MyApp
        String file = Files.readString(Path.of("stubs/server/smartcolor.xml"));
        // The value between the tags drops from 38 to 37. Once updateInfo is read and a further
        // second has passed, no update dialog may have appeared.
        StubServer.serveUpdateFile(file.replace(">38<", ">37<"));
        MainActivity same = start(null);
        until("update file read", () -> same.updateInfo != null);
        settle(1000);
        assertEquals(0, updateDialogs());
        // Once null is passed, the next start is expected to show exactly one dialog that holds
        // "App有更新".
        StubServer.serveUpdateFile(null);
        start(null);
        until("update dialog", () -> updateDialogs() == 1);
        dialogText("立即更新").performClick();
        // The clicked button has handed the APK URL and the title to UpdateAppUtils, and they are
        // read back from there.
        assertEquals("https://updates.example/smartcolor-2.0.apk", UpdateAppUtils.getInstance().getApkUrl());
        assertEquals("发现新版本V2.0", UpdateAppUtils.getInstance().getUpdateTitle());
        // UpdateType becomes 3 and "2.0" becomes "2.1". The wait keys on the title because the
        // count of shown update dialogs is expected to stay at one.
        StubServer.serveUpdateFile(file.replace("<UpdateType>1", "<UpdateType>3").replace("2.0", "2.1"));
        MainActivity forced = start(null);
        until("forced update", () -> "发现新版本V2.1".equals(UpdateAppUtils.getInstance().getUpdateTitle()));
        assertEquals(1, updateDialogs());
        // The Huawei stand-ins took MyApp's, MainActivity's and the 5 s in-app message calls: nothing crashed.
        assertFalse(forced.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cardSetUpdateNotificationOpensTheCardSets() throws Exception {
        StubServer.start();
        SqlLiteHelper db = SqlLiteHelper.getInstance(MyApp.getInstance());
        // Only type "01" is fetched, and the test polls getCounts because the cards are not there
        // at once.
        db.updateDatabase("01", null);
        until("cards kept", () -> db.getCounts("01") > 0);
        // The local card type is saved at version 1. The next start must then post notification id
        // 1.
        db.updateCardType(JSONObject.parseObject("{\"number\":\"01\",\"name\":\"经典系列\",\"version\":1}"));
        MainActivity app = start(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        until("notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        // bigContentView is RemoteViews, and apply inflates it into real views so its two
        // TextViews can be read.
        View shown = n.bigContentView.apply(MyApp.getInstance(), new FrameLayout(MyApp.getInstance()));
        assertEquals("色卡有更新", ((TextView) shown.findViewById(R.id.notify_title)).getText().toString());
        assertEquals("点击立即前往更新色卡", ((TextView) shown.findViewById(R.id.notify_content)).getText().toString());
        // Sending the content intent has to open the card sets and remove notification 1.
        n.contentIntent.send();
        until("card sets", () -> shown(app, ColorCardListFragment.class) != null);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void crashReportGoesToTheLogBucket() throws Exception {
        MainActivity app = start(null);
        // Logging in first means the report can carry the user number and the mobile number that
        // are checked below.
        AppDriver.logIn(app, AppDriver.MOBILE, AppDriver.PASSWORD);
        // The More tab makes MoreFragment the current fragment when the crash happens, and the
        // report must name it.
        app.findViewById(R.id.more_rb).performClick();
        settle(1000);
        // The exception is left uncaught on a separate thread, so it reaches the default
        // uncaught-exception handler, and join waits until that thread has died.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        t.start();
        t.join();
        until("app closed", () -> app.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        String[] report = new String[1];
        // The array lets the lambda keep the last listing. Because get returns "" on failure, the
        // condition stays false until a key with the crash prefix is listed.
        until("report stored", () -> (report[0] = get("/tutue-log?prefix=SmartColor/01/SmartColor-crash-")).contains("<Key>"));
        // The regex is DOTALL and lazy, so it keeps only the first key; for example
        // "…<Key>a.txt</Key><Key>b.txt</Key>…" gives "a.txt".
        String log = get("/tutue-log/" + report[0].replaceAll("(?s).*?<Key>(.*?)</Key>.*", "$1"));
        for (String line : new String[]{"用户编号：CL0001", "手机号码：13800000001", "设备型号：" + Build.MODEL, "报错页面：MainActivity",
                "报错Fragment：" + MoreFragment.class, "java.lang.IllegalStateException: test crash"}) {
            assertTrue(line, log.contains(line));
        }
    }

    @Test
    public void aboutAndWebPagesShowWhatTheyArePassed() {
        MainActivity app = start(null);
        app.findViewById(R.id.more_rb).performClick();
        settle(1000);
        View more = shown(app, MoreFragment.class).getView();
        more.findViewById(R.id.btn_support).performClick();
        // btn_support queued an AboutMeActivity intent, and next takes it so the page can be built
        // from it.
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class, next(app)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.textcontent)).getText().toString().contains(about.getString(R.string.corp_intro)));
        about.findViewById(R.id.texttech).performClick();
        assertEquals(Uri.parse("tel:400-000-0001"), next(about).getData());
        about.findViewById(R.id.textwebsite).performClick();
        // The website row opens WebViewActivity, and assertWebPage checks its title and the last
        // URL it loaded.
        assertWebPage(next(about), "示例公司", "https://www.company.example");
        more.findViewById(R.id.btn_privacy).performClick();
        assertWebPage(next(app), "隐私政策", "https://www.paintapp.example/privacy.html");
        more.findViewById(R.id.btn_send).performClick();
        assertWebPage(next(app), "操作说明", "https://www.paintapp.example/course.html");
    }

    @Test
    public void shareTheAppShowsTheDownloadQrCode() throws Exception {
        MainActivity app = start(null);
        app.findViewById(R.id.more_rb).performClick();
        settle(1000);
        shown(app, MoreFragment.class).getView().findViewById(R.id.btn_right).performClick();
        settle(300);
        // The share dialog is a DialogFragment tagged "qccode" in MoreFragment's parent fragment
        // manager.
        Dialog share = ((DialogFragment) shown(app, MoreFragment.class).getParentFragmentManager().findFragmentByTag("qccode")).getDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageView_Qccode)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels feed ZXing's RGBLuminanceSource, so the QR image is decoded
        // back to the URL it encodes.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("https://share.paintapp.example/download", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
        share.findViewById(R.id.btn_wx).performClick();
        settle(300);
        // No app for btn_wx is installed in the test environment, so the expected result is the
        // toast saying it is not installed.
        assertEquals("未安装微信，不能分享!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksOpenTheirTargets() {
        // The two arrays are matched by index, so each link suffix must line up with the fragment
        // it opens.
        String[] links = {"colorcard", "promotion", "popcolor", "feelinglist"};
        Class<?>[] pages = {ColorCardListFragment.class, ShopPromotionFragment.class, PopularColorFragment.class, ColourFeelingListFragment.class};
        for (int i = 0; i < links.length; i++) {
            MainActivity app = start("https://link.example/" + links[i]);
            Class<? extends Fragment> page = pages[i].asSubclass(Fragment.class);
            until(links[i], () -> shown(app, page) != null);
        }
        // Title and url are percent-encoded query parameters, and the page must show them decoded.
        MainActivity app = start("https://link.example/webview?title=%E6%B4%BB%E5%8A%A8&url=https%3A%2F%2Fvr.colorapp.example%2Fa.html");
        assertWebPage(next(app), "活动", "https://vr.colorapp.example/a.html");
    }

    /** MainActivity as the launcher or the app-linking stand-in (the link as the start intent's data) starts it. */
    private static MainActivity start(String link) {
        StubServer.start();
        Intent intent = new Intent(MyApp.getInstance(), MainActivity.class);
        // A null link gives a plain launcher start with no data.
        if (link != null) intent.setData(Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(300);
        return activity;
    }

    private static Intent next(android.app.Activity from) {
        // Each call takes the next intent from the started-activity queue, so calls must follow
        // the order of the clicks.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void assertWebPage(Intent intent, String title, String url) {
        // The web page is built from the captured intent, and Robolectric's WebView shadow records
        // the last URL it was asked to load.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) page.findViewById(R.id.text_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static TextView dialogText(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // It returns null when no dialog has been shown or the latest one has been dismissed.
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    private static long updateDialogs() {
        // Every dialog shown so far is counted if its view tree holds the exact text "App有更新".
        return ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), "App有更新") != null).count();
    }

    private static TextView find(View v, String text) {
        // The search is depth-first in pre-order and returns the first match. contentEquals
        // compares the CharSequence, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String get(String path) {
        // The base URL comes from the "smartcolor.server" system property.
        try (InputStream in = new URL(System.getProperty("smartcolor.server") + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a 404 or a refused connection, becomes "". Callers then treat
            // that as "not yet".
            return "";
        }
    }

    /** Lets the main looper's clock and real time run on together (delayed posts, timers, server calls). */
    private static void settle(long ms) {
        // The time is rounded up to whole 100 ms steps. For example, settle(250) runs steps at t =
        // 0, 100 and 200, so the looper moves 300 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppDriver.sleep(30);
        }
    }

    private static void until(String what, BooleanSupplier condition) {
        // The loop runs at most 1000 rounds of settle(100), which is 100 s of looper time. The
        // condition is then checked once more for the assertion message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) settle(100);
        assertTrue(what, condition.getAsBoolean());
    }
}
