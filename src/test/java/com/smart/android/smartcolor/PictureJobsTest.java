/*
 * Drives the colour-picking tools reached from the input tab: picking colours from an album
 * picture or a camera photo, extracting dominant colours, the live camera pick and the colour
 * wheel, followed by card matching and saving. Pictures are built in code as equal vertical colour
 * blocks, so each test knows which colour lies at any fraction of the width, and touch turns that
 * fraction into screen coordinates for the fitted picture. open resets the static app state, logs
 * in and returns the intent the app started, which the test then answers itself. All tests share
 * the activity field set there, and results are checked on screen, in the stub server's tables and
 * in the stored pictures.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.find;
import static com.smart.android.smartcolor.AppDriver.page;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.fragment.*;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.wanjian.preview.PreviewView;

import java.io.*;
import java.net.URL;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** Colours from a picture (album, camera), dominant colours, live and wheel picks; saved as palette or inspiration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {
    /** Picture colours that the app's light compensation (hue −10.33°) turns into the cards 珊瑚红 and 湖水蓝. */
    private static final int CORAL = cardColour(58.3, 45.6, 30.2), LAKE = cardColour(55.2, -10.3, -32.6);
    /**
     * Set by open; page lookups, result delivery and the content-resolver check all use it.
     */
    private MainActivity activity;

    @Test
    public void pickTwoColoursFromAlbumPictureMatchAndSaveAsPalette() throws Exception {
        // btn_pick with sheet item 0 asks for an album picture, which has CORAL on its left half
        // and LAKE on its right half.
        album(open(R.id.btn_pick, 0), CORAL, LAKE);
        View page = page(activity, ManualPickPictureFragment.class).getView();
        // Selecting block 1 first opens a use list, so the block is named before the touch picks
        // its colour.
        page.findViewById(R.id.colorBlock1).performClick();
        choose(0); // 墙身
        // The aspect of 2 matches the 200×100 picture; (0.25, 0.5) lands in the middle of the left
        // half, inside the CORAL block.
        touch(page.findViewById(R.id.imageView), 2, 0.25f, 0.5f);
        page.findViewById(R.id.colorBlock2).performClick();
        choose(1); // 天花
        touch(page.findViewById(R.id.imageView), 2, 0.75f, 0.5f);
        assertEquals(hex(CORAL), text(page, R.id.textHex1));
        assertEquals(hex(LAKE), text(page, R.id.textHex2));
        // The first match asks for a search mode; local matching needs downloaded cards, so the
        // app prompts for them, and the match is started again from tab 0 after the download.
        page.findViewById(R.id.linecolor).performClick();
        mode(R.id.radiolocal);
        downloadCards();
        page(activity, ManualPickPictureFragment.class).getView().findViewById(R.id.linecolor).performClick();
        View measure = page(activity, MeasureFragment.class).getView();
        // The second block's colour must match the card 湖水蓝.
        AppDriver.until("matched", () -> "湖水蓝".equals(text(measure, R.id.textname1)));
        measure.findViewById(R.id.btn_left).performClick();
        page(activity, ManualPickPictureFragment.class);
        // Saving offers a sheet in which item 1 saves the colours as a palette under a typed name.
        page.findViewById(R.id.btn_right).performClick();
        choose(1); // 保存为调色板
        input("客厅方案");
        AppDriver.until("palette saved", () -> "保存调色板成功！".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> main = StubServer.query("SELECT * FROM App_PaletteMain WHERE Name = '客厅方案' AND ClientNum = 'CL0001'").get(0);
        // CONCAT of Remark and SampleName checks that each block kept its use and its matched
        // card, in insertion order.
        assertEquals("[墙身 珊瑚红, 天花 湖水蓝]", StubServer.query("SELECT CONCAT(Remark, ' ', SampleName) AS s FROM App_PaletteSub WHERE MainId = ? ORDER BY ID",
                main.get("id")).stream().map(r -> r.get("s")).toList().toString());
        // The stored picture must show CORAL at a quarter of its width, where the left block is.
        assertNear(CORAL, stored((String) main.get("fileUrl"), 0.25f));
        // Switching to server matching before the second save checks that the blocks still carry
        // their names.
        StaticVariable.setSearchaction(1); // saved again, matched on the server: the blocks keep their names
        page.findViewById(R.id.btn_right).performClick();
        choose(1);
        input("客厅方案二");
        AppDriver.until("saved with names", () -> "[墙身 珊瑚红, 天花 湖水蓝]".equals(StubServer.query("SELECT CONCAT(s.Remark, ' ', s.SampleName) AS s"
                + " FROM App_PaletteSub s JOIN App_PaletteMain m ON m.ID = s.MainId WHERE m.Name = '客厅方案二' ORDER BY s.ID").stream().map(r -> r.get("s")).toList().toString()));
    }

    @Test
    public void dominantColoursDropWhiteAndBlackShowSixDeleteOneAndSaveAsInspiration() throws Exception {
        // The seven colours are laid out with two extra blocks, 0xF0F0F0 and 0x101010, nine blocks
        // in all; the app must drop those two and show six of the seven others.
        int[] colours = {0xFFC0392B, 0xFF2980B9, 0xFF27AE60, 0xFFF1C40F, 0xFF8E44AD, 0xFFE67E22, 0xFF7F8C8D};
        album(open(R.id.btn_auto, 0), colours[0], colours[1], colours[2], 0xFFF0F0F0, colours[3], colours[4], 0xFF101010, colours[5], colours[6]);
        ViewGroup blocks = page(activity, ManualAutoColorFragment.class).getView().findViewById(R.id.result_color_holder);
        AppDriver.until("six blocks", () -> blocks.getChildCount() == 6);
        // Holding all seven lets the check accept whichever six the app chooses.
        Set<Integer> all = new HashSet<>(Arrays.stream(colours).boxed().toList());
        assertTrue(all.containsAll(blockColours(blocks)));
        blocks.getChildAt(1).performClick();
        choose(1); // 天花
        // Both colours are read before the long click removes block 0, so the removed and the
        // named colour are known by value.
        int removed = blockColours(blocks).get(0), named = blockColours(blocks).get(1);
        blocks.getChildAt(0).performLongClick();
        click("确定");
        // all now holds six colours, so after the delete the page must show the five that remain
        // plus the seventh colour it had left out before.
        all.remove(removed);
        assertEquals(all, new HashSet<>(blockColours(blocks)));
        // The name moves up with its colour.
        assertEquals(named + " 天花", blockColours(blocks).get(0) + " " + ((TextView) blocks.getChildAt(0)).getText());
        // save clicks 保存 and confirms 继续保存; the mode dialog follows on this first save.
        save(ManualAutoColorFragment.class);
        mode(R.id.radioremote);
        choose(0); // 保存为灵感
        input("海边卧室");
        AppDriver.until("inspiration saved", () -> "保存灵感成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> saved = StubServer.query("SELECT * FROM Pa_Palette WHERE Name = '海边卧室' AND App_userid = 1").get(0);
        // The inspiration's HexString rows must equal the blocks' colours in block order.
        assertEquals(blockColours(blocks).stream().map(PictureJobsTest::hex).toList(), StubServer.query("SELECT HexString FROM Pa_PaletteSub WHERE PaletteId = ? ORDER BY ID", saved.get("id"))
                .stream().map(r -> r.get("hexString")).toList());
        // At 5% of the width the stored picture must show the album picture's first block,
        // colours[0].
        assertNear(colours[0], stored((String) saved.get("fileUrl"), 0.05f));
        save(ManualAutoColorFragment.class);
        choose(2); // 分享到朋友圈
        // No WeChat client is installed under Robolectric, so sharing must end with this toast.
        AppDriver.until("no WeChat", () -> "您还没有安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        save(ManualAutoColorFragment.class);
        choose(3); // 保存到相册
        AppDriver.until("gallery", () -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // Saving to the gallery must insert into the external images collection.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
    }

    @Test
    public void cameraPhotoOpensThePickScreenOnIt() {
        Intent camera = open(R.id.btn_pick, 1);
        // The block picture becomes the preview's frame before CameraPreviewActivity is built from
        // the captured camera intent.
        PreviewView.setFrame(picture(CORAL, LAKE));
        Activity preview = Robolectric.buildActivity(CameraPreviewActivity.class, camera).setup().get();
        preview.findViewById(R.id.btn_takephoto).performClick();
        // Taking the photo finishes the preview at once; its result is then handed back to the
        // main activity.
        assertTrue(preview.isFinishing());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        View page = page(activity, ManualPickPictureFragment.class).getView();
        // The right half of the photo holds LAKE; photo colours are compared only loosely.
        touch(page.findViewById(R.id.imageView), 2, 0.75f, 0.5f);
        assertNear(LAKE, Color.parseColor(text(page, R.id.textHex1)));
    }

    @Test
    public void liveCameraAndWheelPickRefuseBlackAndWhiteAndMatchAColour() {
        // -1 skips the sheet: btn_camera opens the live pick page directly, and open returns null.
        open(R.id.btn_camera, -1);
        View live = page(activity, CameraPickColorFragment.class).getView();
        PreviewView camera = live.findViewById(R.id.camera_view);
        PreviewView.setFrame(picture(Color.BLACK, CORAL));
        // The view's own aspect is used because the preview frame fills the camera view; the left
        // quarter of the frame is black.
        touch(camera, (float) camera.getWidth() / camera.getHeight(), 0.25f, 0.5f);
        live.findViewById(R.id.btn_right).performClick();
        mode(R.id.radioremote);
        // Matching must be refused for black with a toast.
        AppDriver.until("black refused", () -> "请移动白点选取非黑色的颜色！".equals(ShadowToast.getTextOfLatestToast()));
        touch(camera, (float) camera.getWidth() / camera.getHeight(), 0.75f, 0.5f);
        assertEquals("Hex " + hex(CORAL), text(live, R.id.textHex));
        live.findViewById(R.id.linedetail).performClick();
        View measure = page(activity, MeasureFragment.class).getView();
        AppDriver.until("matched", () -> "珊瑚红".equals(text(measure, R.id.textname1)));
        measure.findViewById(R.id.btn_left).performClick();
        page(activity, CameraPickColorFragment.class).getView().findViewById(R.id.btn_left).performClick();
        page(activity, ManualInputColorFragment.class).getView().findViewById(R.id.btn_color).performClick();
        View wheelPage = page(activity, ColorPickerFragment.class).getView();
        View wheel = wheelPage.findViewById(R.id.cpv_color);
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        press(wheel, r, r); // the centre is white
        wheelPage.findViewById(R.id.lineInfo).performClick();
        AppDriver.until("white refused", () -> "请移动白点选取非白色的颜色！".equals(ShadowToast.getTextOfLatestToast()));
        // 1.5 r across is halfway from the centre to the right edge, so the expected colour is hue
        // 0, saturation 0.5, value 1.
        press(wheel, r * 1.5f, r); // hue 0, half saturation
        // substring(4) drops the Hex prefix and its space from the shown code.
        assertNear(Color.HSVToColor(new float[]{0, 0.5f, 1}), Color.parseColor(text(wheelPage, R.id.textHex).substring(4)));
        wheelPage.findViewById(R.id.btn_right).performClick();
        page(activity, MeasureFragment.class);
    }

    /** Starts the app logged in and presses a tab-0 button; sheet choice 0 album / 1 camera: returns the intent the app started. */
    private Intent open(int button, int sheetChoice) {
        // Both values are static and outlive a test, so they are reset before every start.
        StaticVariable.setSearchaction(-1); // as installed: no search mode chosen, logged out (the JVM is shared by the tests)
        StaticVariable.setLoginState(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_MEDIA_IMAGES);
        activity = AppDriver.start();
        AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        page(activity, ManualInputColorFragment.class).getView().findViewById(button).performClick();
        if (sheetChoice < 0) return null;
        choose(sheetChoice);
        // Waits until an intent started for a result exists, then consumes it so that the next
        // call sees a fresh one.
        AppDriver.until("picker started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The album hands back a picture file of colour blocks. */
    private void album(Intent picker, int... colours) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blocks.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 keeps the block colours exact.
            picture(colours).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker never runs; the file URI is delivered as its result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A 200×100 picture of equal vertical blocks. */
    private static Bitmap picture(int... colours) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int i = 0; i < colours.length; i++) {
            paint.setColor(colours[i]);
            // With two colours the blocks span x 0–100 and 100–200; with nine, each is about 22.2
            // px wide.
            new Canvas(bitmap).drawRect(200f * i / colours.length, 0, 200f * (i + 1) / colours.length, 100, paint);
        }
        return bitmap;
    }

    private static int cardColour(double l, double a, double b) {
        // Moves to polar form, adds 10.33° to the hue angle and converts back, keeping L and
        // chroma. For LAKE the chroma is hypot(-10.3, -32.6) ≈ 34.2.
        double c = Math.hypot(a, b), h = Math.atan2(b, a) + Math.toRadians(10.33);
        return ColorUtils.LABToColor(l, c * Math.cos(h), c * Math.sin(h));
    }

    /** The colour at (fx, ¼ height) of the picture the OSS stand-in keeps under a URL the app saved. */
    private static int stored(String url, float fx) throws Exception {
        // ApiUtils.mapUrl turns the saved URL into one that this JVM can fetch.
        try (InputStream in = new URL(ApiUtils.mapUrl(url)).openStream()) {
            Bitmap b = BitmapFactory.decodeStream(in);
            // Samples at fx of the width and at a quarter of the height.
            return b.getPixel((int) (fx * b.getWidth()), b.getHeight() / 4);
        }
    }

    private static void assertNear(int expected, int c) {
        // The sum of the absolute channel differences must be at most 9: being off by 3 in every
        // channel passes, while being off by 4 in every channel (12) fails.
        assertTrue(hex(expected) + " vs " + hex(c), Math.abs(Color.red(c) - Color.red(expected)) + Math.abs(Color.green(c) - Color.green(expected))
                + Math.abs(Color.blue(c) - Color.blue(expected)) <= 9);
    }

    private static List<Integer> blockColours(ViewGroup blocks) {
        List<Integer> out = new ArrayList<>();
        // Each block's colour is read from the default colour of its GradientDrawable background,
        // so the blocks must use that drawable.
        for (int i = 0; i < blocks.getChildCount(); i++) out.add(((GradientDrawable) blocks.getChildAt(i).getBackground()).getColor().getDefaultColor());
        return out;
    }

    /** The page's 保存, confirming that blocks are left unnamed. */
    private void save(Class<? extends Fragment> type) {
        page(activity, type).getView().findViewById(R.id.btn_right).performClick();
        click("继续保存");
    }

    /** Answers the search-mode dialog: local or remote matching. */
    private void mode(int radio) {
        AppDriver.until("mode dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("searchaction") != null);
        // The mode dialog is a DialogFragment tagged searchaction; the radio is chosen and
        // btn_save pressed inside its own window.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("searchaction")).getDialog().getWindow().getDecorView();
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
    }

    /** The app's 未下载色卡 prompt → 确定 → the card list: select all, download, then back to tab 0. */
    private void downloadCards() {
        // Confirms the prompt about cards that have not been downloaded.
        click("确定");
        View list = page(activity, ColorCardListFragment.class).getView();
        // The sync button becomes visible once the card sets have loaded.
        AppDriver.until("card sets listed", () -> list.findViewById(R.id.btn_beginsync).getVisibility() == View.VISIBLE);
        // btn_right selects all sets before the download starts, and 是 confirms it.
        list.findViewById(R.id.btn_right).performClick();
        list.findViewById(R.id.btn_beginsync).performClick();
        click("是");
        // Polls the static ready flag until the download finishes.
        AppDriver.until("cards downloaded", StaticVariable::getIsColorCardReady);
        // Returns to the input tab so the caller can start the match again.
        activity.findViewById(R.id.input_rb).performClick();
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Types a name into the latest input dialog and confirms it. */
    private static void input(String name) {
        // Polls because the input dialog may open only after a background step.
        AppDriver.until("input dialog", () -> find(dialog(), EditText.class, null) != null);
        ((EditText) find(dialog(), EditText.class, null)).setText(name);
        click("确认");
    }

    private static void click(String label) {
        find(dialog(), TextView.class, label).performClick();
        idle();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Touches the point (fx, fy) of a picture of the given aspect shown fitted and centred in the view. */
    private static void touch(View v, float aspect, float fx, float fy) {
        // The picture is scaled to fit, with its width limited by either the view's width or its
        // height times the aspect. For a 400×300 view and aspect 2, pw is 400 and ph is 200, so
        // (0.25, 0.5) lands at (100, 150).
        float pw = Math.min(v.getWidth(), v.getHeight() * aspect), ph = pw / aspect;
        press(v, (v.getWidth() - pw) / 2 + fx * pw, (v.getHeight() - ph) / 2 + fy * ph);
    }

    private static void press(View v, float x, float y) {
        // A down and an up at the same point, with zero times, make a tap; idle then lets the
        // handling run.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String hex(int colour) {
        // Drops the alpha byte and prints six upper-case hex digits, so 0xFF0A0B0C gives #0A0B0C.
        return String.format("#%06X", colour & 0xFFFFFF);
    }

    /** Lets a second pass (the app drops a second click on a view within one second). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
