/*
 * Drives MainActivity under Robolectric through the popular-colour, inspiration and favourite
 * flows. It seeds and checks rows with SQL through StubServer.query. Each test calls open first,
 * which starts the activity, logs in when needed and stores the activity in the field that page,
 * list and the other finders read. list waits until a fragment is shown and its adapter holds an
 * exact row count, so a mismatch between seeded data and shown rows ends in an AppDriver.until
 * timeout rather than a failed assertion. one and count read the first column of the first result
 * row, so their queries must return at least one row.
 */
package com.smart.android.smartcolor;

import static com.smart.android.smartcolor.AppDriver.find;
import static com.smart.android.smartcolor.AppDriver.shown;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.fragment.*;
import com.smart.android.smartcolor.modules.StaticVariable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Popular colours, inspirations, my inspirations and my favourites, run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InspirationJobsTest {
    /**
     * Set by open and read by page, so every test must call open before any helper that looks up a
     * fragment.
     */
    private MainActivity activity;

    @Test
    public void popularColourCaseIsFavouritedAndShownAsGradient() {
        // Inserted before open, so the app's first load of the popular colours already sees this
        // case.
        StubServer.query("INSERT INTO Co_ColorCase(Color_id, Case_name, Hex1, Hex2) VALUES (1, '洋红双色', '#BE3455', '#F3EEE2')");
        open(R.id.color_rb);
        tap(list(PopularColorFragment.class, R.id.gridView, 2), 0);
        tap(list(ColoursDetailsFragment.class, R.id.listView, 2), 0);
        AbsListView cases = list(ColoursSampleFragment.class, R.id.listView, 3);
        // Row 2's view is built first and passed as the convertView for row 1, so the assertion
        // checks that rebinding a recycled view restores line3's visibility instead of keeping the
        // state left by the earlier row.
        View reused = cases.getAdapter().getView(1, cases.getAdapter().getView(2, null, cases), cases); // the two-colour row's view shows a four-colour case
        assertEquals(View.VISIBLE, reused.findViewById(R.id.line3).getVisibility());
        // row inflates a fresh view with no convertView, and its buttons act on case 1 as the
        // adapter bound them; the same view is clicked again after returning from the gradient
        // page.
        View caseRow = row(cases, 1);
        caseRow.findViewById(R.id.btn_fav).performClick();
        AppDriver.until("saved", () -> "收藏成功!".equals(ShadowToast.getTextOfLatestToast()));
        // CONCAT_WS skips null columns, so the expected string holds exactly the case's four
        // colours and no fifth value.
        assertEquals("#BE3455 #2F4858 #F6AE2D #F26419", one("SELECT CONCAT_WS(' ', Hex1, Hex2, Hex3, Hex4, Hex5)"
                + " FROM Co_CaseFav WHERE App_userid = 1 AND Name = '洋红撞色'"));
        caseRow.findViewById(R.id.btn_gradient).performClick();
        // Polls because the page switch completes after the click returns; page gives a non-null
        // fragment only once the gradient page is shown.
        AppDriver.until("gradient", () -> page(ColorGradientFragment.class) != null);
        assertEquals("#F26419", text(page(ColorGradientFragment.class), R.id.texthex4));
        page(ColorGradientFragment.class).getView().findViewById(R.id.btn_left).performClick();
        AppDriver.until("back to the cases", () -> page(ColoursSampleFragment.class) != null);
        // The old caseRow view is clicked directly, so the row's listener must still work after
        // the back navigation.
        caseRow.findViewById(R.id.line2).performClick();
        AppDriver.until("colour read-out", () -> page(ScanColorDetailFragment.class) != null);
    }

    @Test
    public void inspirationsPageSearchAndFavourite() {
        // SYSTEM_RANGE(1, 20) yields X from 1 to 20, giving one palette per X and 20 new rows in
        // total; the page-2 wait needs more than 20 palettes that are not stopped, so it passes
        // only if rows already present add to these.
        StubServer.query("INSERT INTO Pa_Palette(Name, Nickname, UnionId, App_userid, FileUrl) "
                + "SELECT CONCAT('灵感', X), '王芳', 'unionid-cl0002', 2, '' FROM SYSTEM_RANGE(1, 20)");
        // Only palettes with ID above 3 get a sub-colour, one each; the detail wait below expects
        // exactly one swatch, so the palette found by search must have an ID above 3.
        StubServer.query("INSERT INTO Pa_PaletteSub(PaletteId, Spaceame, HexString) SELECT ID, '墙身', '#5A7D5A' FROM Pa_Palette WHERE ID > 3");
        open(R.id.card_rb);
        // 20 rows is the first page; the load-more that follows must raise the count to all.
        AbsListView grid = list(ColourFeelingListFragment.class, R.id.gridview, 20);
        ((RefreshLayout) page(ColourFeelingListFragment.class).getView().findViewById(R.id.refreshLayout)).autoLoadMore();
        // Counts palettes with StopFlag false, which is what the grid should list once the second
        // page has loaded.
        int all = Integer.parseInt(one("SELECT COUNT(*) AS n FROM Pa_Palette WHERE StopFlag = FALSE"));
        // all > 20 sits inside the condition, so the wait times out instead of passing when a
        // single page already held everything.
        AppDriver.until("page 2", () -> all > 20 && grid.getAdapter().getCount() == all);
        View bar = page(ColourFeelingListFragment.class).getView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btn_left).getVisibility());
        // The visibility check above ensures this click reaches a shown button before the search
        // text is typed.
        bar.findViewById(R.id.btn_left).performClick();
        ((EditText) find(bar.findViewById(R.id.search_view), EditText.class, null)).setText("灵感7");
        find(bar.findViewById(R.id.search_view), TextView.class, "搜索").performClick();
        // Exactly one hit is expected for the typed name, so the search must not also return 灵感17,
        // whose name contains 灵感7.
        AppDriver.until("found", () -> grid.getAdapter().getCount() == 1 && grid.getVisibility() == View.VISIBLE);
        tap(grid, 0);
        // Waits both for the detail page and for its colour holder to hold one child, matching the
        // single Pa_PaletteSub row seeded per palette.
        AppDriver.until("colours", () -> page(MyFeelingDetailFragment.class) != null
                && ((ViewGroup) page(MyFeelingDetailFragment.class).getView().findViewById(R.id.result_color_holder)).getChildCount() == 1);
        page(MyFeelingDetailFragment.class).getView().findViewById(R.id.btn_fav).performClick();
        AppDriver.until("favourite", () -> "收藏灵感成功".equals(ShadowToast.getTextOfLatestToast()));
        // Joins favourites to palettes by name so the check does not depend on the generated
        // palette ID.
        assertEquals("1", one("SELECT COUNT(*) AS n FROM Pa_Favories f JOIN Pa_Palette p ON p.ID = f.PaletteId"
                + " WHERE f.App_userid = 1 AND p.Name = '灵感7'"));
    }

    @Test
    public void myInspirationIsDeleted() {
        // No seeding here: the test needs user 1 to own exactly one palette, ID 2, named as
        // asserted below, in StubServer's data.
        open(R.id.more_rb);
        page(MoreFragment.class).getView().findViewById(R.id.btn_myfeeling).performClick();
        AbsListView grid = list(MyFeelingFragment.class, R.id.gridview, 1);
        assertEquals("海边书房", text(row(grid, 0), R.id.textname));
        deleteFirst(MyFeelingFragment.class, grid);
        // The grid shrinking is not enough; the palette row itself must be gone from Pa_Palette.
        assertEquals("0", one("SELECT COUNT(*) AS n FROM Pa_Palette WHERE ID = 2"));
    }

    @Test
    public void eachFavouriteListDeletesOne() {
        open(R.id.more_rb);
        // All three counts come from one snapshot taken before any list opens, so each list's
        // expected size and each after-delete count agree.
        int colours = count("Co_ColorFav"), cases = count("Co_CaseFav"), feelings = count("Pa_Favories");
        page(MoreFragment.class).getView().findViewById(R.id.btn_colorfav).performClick();
        deleteFirst(MyColorFavFragment.class, list(MyColorFavFragment.class, R.id.gridview, colours));
        assertEquals(colours - 1, count("Co_ColorFav"));
        // Returns to MoreFragment, whose buttons open the next list.
        back(MyColorFavFragment.class);
        page(MoreFragment.class).getView().findViewById(R.id.btn_colourfav).performClick();
        AbsListView caseList = list(MyColoursFavFragment.class, R.id.listview, cases);
        // Case favourites are removed through the row's fav button plus a confirmation, not
        // through delete mode.
        row(caseList, 0).findViewById(R.id.btn_fav).performClick();
        confirm();
        AppDriver.until("case favourite gone", () -> caseList.getAdapter().getCount() == cases - 1);
        assertEquals(cases - 1, count("Co_CaseFav"));
        back(MyColoursFavFragment.class);
        page(MoreFragment.class).getView().findViewById(R.id.btnfeelingfav).performClick();
        deleteFirst(MyFeelingFavFragment.class, list(MyFeelingFavFragment.class, R.id.gridview, feelings));
        assertEquals(feelings - 1, count("Pa_Favories"));
    }

    /** Starts the app, logs in and opens a tab. */
    private void open(int tab) {
        activity = AppDriver.start();
        // A login from an earlier open is kept in StaticVariable, so logIn runs only while logged
        // out.
        if (!StaticVariable.getLoginState()) AppDriver.logIn(activity, AppDriver.MOBILE, AppDriver.PASSWORD);
        activity.findViewById(tab).performClick();
        // Lets the tab's fragment transaction run before callers look up the page.
        AppDriver.idle();
    }

    /** Delete mode on the page's right button, tap row 0, confirm: the row leaves the list. */
    private void deleteFirst(Class<? extends Fragment> type, AbsListView list) {
        // Captured before delete mode starts, so the wait compares against the original size.
        int rows = list.getAdapter().getCount();
        // btn_right turns on delete mode; the next item tap then asks to delete that row instead
        // of opening it.
        page(type).getView().findViewById(R.id.btn_right).performClick();
        tap(list, 0);
        confirm();
        AppDriver.until("row deleted", () -> list.getAdapter().getCount() == rows - 1);
    }

    private void confirm() {
        // Uses the most recently shown dialog's window, so it must run right after the action that
        // opened the confirmation.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "确定").performClick();
    }

    private void back(Class<? extends Fragment> type) {
        page(type).getView().findViewById(R.id.btn_left).performClick();
        AppDriver.until("back", () -> page(MoreFragment.class) != null);
    }

    private <T extends Fragment> T page(Class<T> type) {
        return shown(activity, type);
    }

    private AbsListView list(Class<? extends Fragment> type, int id, int count) {
        // Waits for the fragment first, since its view does not exist until the page is shown.
        AppDriver.until(type.getSimpleName(), () -> page(type) != null);
        AbsListView list = page(type).getView().findViewById(id);
        // Requires the exact count, so extra rows stall the wait just as missing ones do.
        AppDriver.until(type.getSimpleName() + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(AbsListView list, int i) {
        // A null convertView makes the adapter inflate a new detached view on every call.
        return list.getAdapter().getView(i, null, list);
    }

    private static void tap(AbsListView list, int i) {
        // Passes i as both position and id, so listeners that use the id see the position.
        list.performItemClick(row(list, i), i, i);
    }

    private static String text(Object holder, int id) {
        // Accepts a fragment or a view, so fields are read the same way from pages and from rows.
        View root = holder instanceof Fragment ? ((Fragment) holder).getView() : (View) holder;
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    private static int count(String table) {
        // Counts only rows with App_userid = 1, the user whose favourite lists are compared.
        return Integer.parseInt(one("SELECT COUNT(*) AS n FROM " + table + " WHERE App_userid = 1"));
    }

    private static String one(String sql) {
        // Takes the first value of the first row; an empty result throws instead of returning a
        // value.
        return String.valueOf(StubServer.query(sql).get(0).values().iterator().next());
    }

}
