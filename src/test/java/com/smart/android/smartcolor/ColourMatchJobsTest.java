/*
 * Drives the manual colour input path of the app end to end under Robolectric against the stub
 * server. It covers typing Lab or RGB values, matching them to colour cards locally or on the
 * server, refusing out-of-range input, comparing two colours, the history list, the settings
 * screen and the ad banner. Each test starts from AppDriver.freshStart(). download() fills the
 * local card tables, typeLab() and type() fill a page of the input tab, search() taps search, and
 * chooseMode() answers the search-mode dialog that follows. Expected distances come from the app's
 * own ColorSpaceHelper, so assertions check which cards appear, their order, and that the shown
 * text matches the app's formulas.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.idle;
import static com.smart.android.smartcolor.AppDriver.shown;
import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.activity.CardTypeFilterActivity;
import com.smart.android.smartcolor.activity.VariableActivity;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.fragment.CompareColorFragment;
import com.smart.android.smartcolor.fragment.HistoryFragment;
import com.smart.android.smartcolor.fragment.ManualInputColorFragment;
import com.smart.android.smartcolor.fragment.MeasureFragment;
import com.smart.android.smartcolor.fragment.MoreFragment;
import com.smart.android.smartcolor.fragment.ScanColorDetailFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.view.ColorInputView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Type a colour and match it to cards; compare; history; settings; the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class ColourMatchJobsTest {
    /**
     * A new MainActivity for each test. Every fragment lookup and tab tap goes through it.
     */
    private MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // Each test relies on starting empty; outOfRangeValuesAreRefused, for instance, expects a
        // local history count of zero.
        activity = AppDriver.freshStart();
    }

    /**
     * Local mode must list the three seeded cards nearest first, show the first card's brand and
     * series, and store the search under its hex name. The hex name goes into the local history at
     * once and into the server history asynchronously, with the source marked as value input.
     */
    @Test
    public void typedLabMatchesLocalCardsNearestFirst() {
        download("01", "02");
        // The test types the colour after LightCompensate(..., true). The expected distances use
        // the typed colour passed back through LightCompensate(..., false).
        LAB typed = typeLab(ClassFun.getInstance().LightCompensate(lab(60.5, 28.5, 42.0), true));
        chooseMode(R.id.radiolocal);
        // Local mode is stored as "0"; remoteModeGivesTheSameOrderFromTheServer shows that remote
        // mode is "1".
        assertEquals("0", ClassFun.getInstance().readSharedPre(activity, "searchAction"));
        assertNearestFirst(ClassFun.getInstance().LightCompensate(typed, false));
        MeasureFragment measure = shownMeasure();
        assertEquals("自然之色", text(measure, R.id.textbrand1));
        assertEquals("自然系列  橙", text(measure, R.id.textcardtype1));
        // The history name is the typed colour's hex string in upper case, which is the same key
        // the server row is searched by.
        String hex = ColorSpaceHelper.getInstance().Lab2String(typed).toUpperCase();
        assertEquals(hex, SqlLiteHelper.getInstance(activity).getHistoryList(0, 1).get(0).getString("Name"));
        waitFor("history on the server", () -> !StubServer.query("SELECT * FROM App_ColorReaderHistory WHERE Name = ? AND Source = '颜色值输入'", hex).isEmpty());
    }

    /**
     * No seeded card lies within tolerance of this colour, so the page says so and a dialog offers
     * a wider tolerance. Accepting it yields a single card, so the second row is hidden.
     */
    @Test
    public void noLocalMatchOffersDoubledTolerance() {
        download("01", "02");
        typeLab(ClassFun.getInstance().LightCompensate(lab(63.0, 45.6, 30.2), true));
        chooseMode(R.id.radiolocal);
        assertEquals("没有相似的色卡", text(shownMeasure(), R.id.textname1));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "放大误差");
        idle();
        assertEquals("珊瑚红", text(shownMeasure(), R.id.textname1));
        assertEquals(View.GONE, shownMeasure().getView().findViewById(R.id.line2).getVisibility());
    }

    @Test
    public void remoteModeGivesTheSameOrderFromTheServer() {
        // Nothing is downloaded here, so the matches can only come from the server.
        LAB typed = typeLab(ClassFun.getInstance().LightCompensate(lab(60.5, 28.5, 42.0), true));
        chooseMode(R.id.radioremote);
        assertEquals("1", ClassFun.getInstance().readSharedPre(activity, "searchAction"));
        assertNearestFirst(ClassFun.getInstance().LightCompensate(typed, false));
    }

    @Test
    public void outOfRangeValuesAreRefused() {
        // Each case puts one value out of range on its page, identified by the page's second
        // caption: G = 300 on the RGB page and C = 120 on the HSB page.
        Object[][] cases = {{R.id.toggleButtonRgb, "G值：", "300"}, {R.id.toggleButtonHsb, "C值：", "120"}};
        for (Object[] c : cases) {
            ColorInputView page = type((Integer) c[0], (String) c[1], (String) c[2], "20", "30");
            ((EditText) page.findViewById(R.id.editb)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("数据格式不正确", toast());
            search();
            // A refused input never reaches the search-mode dialog, and nothing is written to
            // history.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("searchaction"));
        }
        assertEquals(0, SqlLiteHelper.getInstance(activity).getHistoryCounts());
    }

    /**
     * The base colour RGB 200, 100, 50 is #C86432 in hex (C8, 64, 32). Replacing the test colour
     * and then the base colour must update every readout and recompute the difference.
     */
    @Test
    public void compareShowsBothColoursAndTheirDifference() {
        type(R.id.toggleButtonRgb, "G值：", "200", "100", "50");
        shown(activity, ManualInputColorFragment.class).getView().findViewById(R.id.btn_left).performClick();
        idle();
        CompareColorFragment compare = shown(activity, CompareColorFragment.class);
        assertEquals("RGB [200, 100, 50]", text(compare, R.id.textbasergb));
        assertEquals("HEX [#C86432]", text(compare, R.id.textbasehex));
        replace(compare, R.id.texttestreplace, "testcolor", "50", "100", "200");
        // For 50, 100, 200: the maximum is B, so hue = 240 + 60 × (50 − 100) / 150 = 220. HSB
        // saturation = 150 / 200 = 75.00 and brightness = 200 / 255 = 78.43. HSL lightness = 125 /
        // 255 = 49.02 and saturation = 150 / 250 = 60.00.
        String[] expected = {"RGB [50, 100, 200]", "HSB [220, 75.00, 78.43]", "HSL [220, 60.00, 49.02]",
                "Lab [44.18, 18.39, -56.94]", "LCH [44.18, 59.83, 288]", "HEX #3264C8"};
        int[] ids = {R.id.texttestrgb, R.id.texttesthsb, R.id.texttesthsl, R.id.texttestlab, R.id.texttestlch, R.id.texttesthex};
        for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(compare, ids[i]));
        // Colours are given as packed ARGB ints with full alpha, which is the form
        // ColorSpaceHelper.Color2Lab takes.
        assertEquals(delta(0xFFC86432, 0xFF3264C8), text(compare, R.id.textdeltae));
        replace(compare, R.id.textbasereplace, "basecolor", "60", "100", "200");
        assertEquals("RGB [60, 100, 200]", text(compare, R.id.textbasergb));
        assertEquals(delta(0xFF3C64C8, 0xFF3264C8), text(compare, R.id.textdeltae));
    }

    @Test
    public void historyListsNewestFirstOpensDeletesAndClears() {
        type(R.id.toggleButtonRgb, "G值：", "200", "100", "50");
        search();
        // The mode is only asked for on the first search. The second search goes straight to the
        // match page with the saved mode.
        chooseMode(R.id.radioremote);
        shownMeasure().getView().findViewById(R.id.btn_left).performClick();
        type(R.id.toggleButtonRgb, "G值：", "50", "100", "200");
        search();
        shownMeasure();
        activity.findViewById(R.id.more_rb).performClick();
        idle();
        shown(activity, MoreFragment.class).getView().findViewById(R.id.btn_history).performClick();
        idle();
        HistoryFragment history = shown(activity, HistoryFragment.class);
        ListView list = history.getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // The newer search, 50/100/200, is listed first.
        assertEquals("#3264C8", ((JSONObject) list.getAdapter().getItem(0)).getString("Name"));
        shadowOf(list).performItemClick(0);
        idle();
        assertNotNull(shown(activity, ScanColorDetailFragment.class));
        shown(activity, ScanColorDetailFragment.class).getView().findViewById(R.id.btn_left).performClick();
        idle();
        // Long-presses the older entry at position 1. The first view in the resulting popup
        // deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        assertEquals(1, SqlLiteHelper.getInstance(activity).getHistoryCounts());
        assertEquals("#3264C8", ((JSONObject) list.getAdapter().getItem(0)).getString("Name"));
        history.getView().findViewById(R.id.btn_right).performClick();
        // Clearing all history asks for confirmation first. Afterwards both the database and the
        // list adapter are empty.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        assertEquals(0, SqlLiteHelper.getInstance(activity).getHistoryCounts());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A hue offset of 25 is rejected and nothing is saved. Valid values, a local search mode and a
     * filter on card set 01 are then saved. The next match must show the filter and give only two
     * cards within the tighter ΔE.
     */
    @Test
    public void settingsAreCheckedSavedAndUsedByTheNextMatch() {
        download("01", "02");
        activity.findViewById(R.id.more_rb).performClick();
        idle();
        shown(activity, MoreFragment.class).getView().findViewById(R.id.btn_variable).performClick();
        // The settings screen is started without a result, so it is built straight from the next
        // started intent.
        VariableActivity settings = Robolectric.buildActivity(VariableActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.editTextHue)).setText("25");
        settings.findViewById(R.id.btn_share).performClick();
        assertEquals("色相偏移量只能为 0~20 以内的数字!", toast());
        // An empty value means the rejected save stored nothing for the hue.
        assertEquals("", ClassFun.getInstance().readSharedPre(settings, "editTextHue"));
        ((EditText) settings.findViewById(R.id.editTextHue)).setText("20");
        ((EditText) settings.findViewById(R.id.editTextDeltaE)).setText("1.5");
        // The No choice is what stores needCalibration as "no" in the checks below.
        settings.findViewById(R.id.radioNo).performClick();
        settings.findViewById(R.id.btn_pipei).performClick();
        idle();
        chooseMode(settings, R.id.radiolocal);
        assertEquals("本地匹配", ((TextView) settings.findViewById(R.id.textSearchaction)).getText().toString());
        settings.findViewById(R.id.btn_filter).performClick();
        // The filter screen is started for a result, so its intent is taken from the for-result
        // queue and its result is delivered back by hand.
        Intent filterIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        CardTypeFilterActivity filter = Robolectric.buildActivity(CardTypeFilterActivity.class, filterIntent).setup().get();
        ListView types = filter.findViewById(R.id.listview);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            Object row = types.getAdapter().getItem(i);
            // Only JSONObject rows whose number is 01 are tapped; any other rows are passed over.
            if (row instanceof JSONObject && "01".equals(((JSONObject) row).getString("number"))) shadowOf(types).performItemClick(i);
        }
        filter.findViewById(R.id.btn_save).performClick();
        shadowOf(settings).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        assertEquals("自然系列", ((TextView) settings.findViewById(R.id.textfiltercate)).getText().toString());
        settings.findViewById(R.id.btn_share).performClick();
        assertEquals("保存成功!", toast());
        // The typed "20" is stored as "20.0", so the hue is saved as a parsed number.
        String[][] prefs = {{"editTextHue", "20.0"}, {"editTextDeltaE", "1.5"}, {"needCalibration", "no"}, {"searchAction", "0"}};
        for (String[] pref : prefs) assertEquals(pref[0], pref[1], ClassFun.getInstance().readSharedPre(settings, pref[0]));
        activity.findViewById(R.id.input_rb).performClick();
        idle();
        // No chooseMode call is needed after this search, because the local mode was saved in
        // settings.
        typeLab(ClassFun.getInstance().LightCompensate(lab(60.5, 28.5, 42.0), true));
        MeasureFragment measure = shownMeasure();
        assertEquals("自然系列", text(measure, R.id.textquerystring));
        assertEquals("赤陶", text(measure, R.id.textname2));
        // No third match is shown under the set filter and ΔE 1.5.
        assertEquals(View.GONE, measure.getView().findViewById(R.id.line3).getVisibility());
    }

    @Test
    public void adBannerShowsOnlyWithAnAd() {
        // With no ad row on the server, the banner starts hidden.
        View banner = shown(activity, ManualInputColorFragment.class).getView().findViewById(R.id.lineadv);
        assertEquals(View.GONE, banner.getVisibility());
        StubServer.query("INSERT INTO Shop_ad(ad_position_id, media_type, enabled, image_url, name, link, link_type)"
                + " VALUES (4, 4, TRUE, 'https://image.example/ad.png', '新品', 'https://shop.example/new', 0)");
        // A new activity is started, so the ad inserted above is fetched while the page loads.
        MainActivity again = AppDriver.start();
        View page = shown(again, ManualInputColorFragment.class).getView();
        waitFor("banner shown", () -> page.findViewById(R.id.lineadv).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.imageadv).performClick();
        assertEquals("https://shop.example/new", shadowOf(again).getNextStartedActivity().getStringExtra("vrUrl"));
        // Removed so that later tests start with no ad.
        StubServer.query("DELETE FROM Shop_ad");
    }

    /** The three seeded cards near 陶土橙, nearest first, with ΔE2000 and ΔCMC by the app's own code. */
    private void assertNearestFirst(LAB measured) {
        // Waits until the placeholder text is replaced. For each of the three names, it reads the
        // card's Lab from the server and checks the row's text against DeltaE2000 and DeltaCMC21,
        // both computed from the card to the measured colour.
        MeasureFragment measure = shownMeasure();
        waitFor("rows bound", () -> !text(measure, R.id.textname1).equals("正在匹配色卡"));
        String[] names = {"陶土橙", "赤陶", "砖橙"};
        int[] nameIds = {R.id.textname1, R.id.textname2, R.id.textname3}, deltaIds = {R.id.textdelta1, R.id.textdelta2, R.id.textdelta3};
        ColorSpaceHelper helper = ColorSpaceHelper.getInstance();
        for (int i = 0; i < 3; i++) {
            // Takes the first server row with that name, so each name is expected to belong to one
            // card.
            Map<String, Object> card = StubServer.query("SELECT L, A, B FROM App_ColorCard WHERE Name = ?", names[i]).get(0);
            LAB lab = lab((Double) card.get("l"), (Double) card.get("a"), (Double) card.get("b"));
            assertEquals(names[i], text(measure, nameIds[i]));
            assertEquals(String.format("ΔE：%.2f    ΔCMC：%.2f", helper.DeltaE2000(lab, measured), helper.DeltaCMC21(lab, measured)), text(measure, deltaIds[i]));
        }
    }

    private MeasureFragment shownMeasure() {
        // Polled because the match page is shown asynchronously after the search or mode choice.
        waitFor("match shown", () -> shown(activity, MeasureFragment.class) != null);
        return shown(activity, MeasureFragment.class);
    }

    private static String text(Fragment page, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // fragment has no view.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Downloads card sets the way the card-sets screen does: updateDatabase per set, then the set rows. */
    private void download(String... numbers) {
        SqlLiteHelper db = SqlLiteHelper.getInstance(activity);
        for (String number : numbers) {
            // A one-element flag, because the callback and the polled lambda can only capture
            // effectively final locals.
            boolean[] done = {false};
            db.updateDatabase(number, new IMapCallBack() {
                public void success(Map result) {
                    // The callback may run more than once. Only a result carrying totalRecord
                    // counts, and |= keeps the flag set once it is true.
                    done[0] |= result.containsKey("totalRecord");
                }

                public void failure(String error) {
                    // Throwing here turns a download error into a test failure.
                    throw new AssertionError(error);
                }
            });
            waitFor("cards of " + number, () -> done[0]);
            // Copies the set's row from the server into the local card-type table once its cards
            // are in.
            Map<String, Object> set = StubServer.query("SELECT Number, Name, BrandNum, BrandName, Version, OrderBy FROM Gy_CardType WHERE Number = ?", number).get(0);
            db.updateCardType(new JSONObject(set));
        }
        // Marks the local cards as ready only after every set has been stored.
        StaticVariable.setIsColorCardReady(true);
    }

    /** Types L, a, b (two decimals) on the Lab page of tab 0, taps search and gives the colour typed. */
    private LAB typeLab(LAB lab) {
        // Each value is rounded to two decimals, for example 28.456 becomes "28.46". The returned
        // LAB is parsed back from these strings, so callers compare against exactly what was
        // typed.
        String[] values = {String.format("%.2f", lab.getL()), String.format("%.2f", lab.getA()), String.format("%.2f", lab.getB())};
        // The caption "a值：" picks the Lab page. That page uses the same three edit ids as the
        // other pages.
        type(R.id.toggleButtonLab, "a值：", values);
        search();
        return lab(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]));
    }

    /** Opens a page of tab 0 (its second caption tells it) and types three values. */
    private ColorInputView type(int pageButton, String secondLabel, String... values) {
        ManualInputColorFragment input = shown(activity, ManualInputColorFragment.class);
        // Tapping the toggle brings the wanted page into the pager before it is looked up by
        // caption.
        input.getView().findViewById(pageButton).performClick();
        ColorInputView page = page(input, secondLabel);
        int[] ids = {R.id.editr, R.id.editg, R.id.editb};
        for (int i = 0; i < 3; i++) ((EditText) page.findViewById(ids[i])).setText(values[i]);
        return page;
    }

    /** Replaces a colour on the compare page through its RGB dialog. */
    private void replace(CompareColorFragment compare, int link, String tag, String... rgb) {
        // Opens the RGB dialog, found by its fragment tag. It fills R, G and B as text and saves,
        // and the compare page redraws after idle().
        compare.getView().findViewById(link).performClick();
        idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        int[] ids = {R.id.textR, R.id.textG, R.id.textB};
        for (int i = 0; i < 3; i++) ((TextView) dialog.findViewById(ids[i])).setText(rgb[i]);
        dialog.findViewById(R.id.btn_save).performClick();
        idle();
    }

    private static String delta(int base, int test) {
        ColorSpaceHelper h = ColorSpaceHelper.getInstance();
        LAB b = h.Color2Lab(base), t = h.Color2Lab(test);
        // The expected text must match the compare page exactly: ΔE2000, ΔCMC 1.4 and ΔCMC 2, each
        // to two decimals.
        return String.format("\u0394\u0395=%.2f  ΔCMC1.4=%.2f  ΔCMC2=%.2f", h.DeltaE2000(b, t), h.DeltaCMC14(b, t), h.DeltaCMC21(b, t));
    }

    private static String toast() {
        // Advancing a second lets a queued toast appear. The reset afterwards keeps the next call
        // from reading this toast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private void search() {
        shown(activity, ManualInputColorFragment.class).getView().findViewById(R.id.btn_right).performClick();
        idle();
    }

    private static LAB lab(double l, double a, double b) {
        // Uses the helper's own illuminant, so the test's colours share the app's white point.
        return new LAB(ColorSpaceHelper.illuminant, l, a, b);
    }

    private static boolean clickText(View view, String text) {
        // Depth-first. It clicks the first TextView whose whole text matches and returns true, or
        // returns false when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static ColorInputView page(ManualInputColorFragment input, String secondLabel) {
        ViewPager pager = input.getView().findViewById(R.id.vp);
        // Only the pages the ViewPager currently holds as children are searched. If none carries
        // the caption, the helper fails with an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (secondLabel.equals(((TextView) child.findViewById(R.id.textg)).getText().toString())) return (ColorInputView) child;
        }
        throw new AssertionError("no page " + secondLabel);
    }

    private void chooseMode(int radio) {
        chooseMode(activity, radio);
    }

    /** Picks a mode in the search-mode dialog and saves. */
    private static void chooseMode(FragmentActivity host, int radio) {
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("searchaction");
        // A missing dialog fails with a clear message, instead of a NullPointerException on the
        // next line.
        assertNotNull("search-mode dialog", dialog);
        dialog.getDialog().findViewById(radio).performClick();
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        idle();
    }
}
