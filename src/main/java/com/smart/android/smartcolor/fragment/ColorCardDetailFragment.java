/*
 * Browses the colour cards of one card type, grouped by hue, from the local SQLite store. setArgs
 * supplies the card type and the grid column count. init builds the views, then loadColorHueList
 * finds which of the seven hue indices have colours, and loadTablebar builds one GridView page per
 * hue. loadData then fetches the colours, and searchListByHueIndex splits them into those pages.
 * The hue buttons and the ViewPager are kept in step through activeSegment, the position in
 * hueList of the page shown. The search box narrows both queries by keyword and re-runs the whole
 * chain.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.ColorItemAdapter;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

/**
 * 色卡详情
 */
public class ColorCardDetailFragment extends BaseFragment implements View.OnClickListener   {


    /**
     * One colour list per page, in the same order as hueList and pageView; created by loadTablebar
     * and refilled by searchListByHueIndex.
     */
    private List[] pageData;
    /**
     * Position in hueList of the page being shown, not a hue index itself; setHueButtonSelect
     * clamps it to the last page.
     */
    private int activeSegment = 0;
    /**
     * One GridView per entry of hueList, handed to the ViewPager through TabAdapter.
     */
    private List<View> pageView;
    private GridLayout gridcolor;
    private ViewPager vp;
    private SearchView search_view;
    /**
     * Indexed by hue index 0 to 6, so a value taken from hueList can index it directly.
     */
    private TextView[] hueIndexButton;   //色相按钮
    private List<Integer> hueList;  //包含的色相索引
    private List<ColorCard> colorList;   //要显示的颜色
    private String cardTypeName;
    private String cardTypeNum;
    private int cardColumn;
    private KProgressHUD hud;
    /**
     * Search text; null or empty means no name filter. It is kept between reloads until the back
     * action clears it.
     */
    private String keyword;

    public ColorCardDetailFragment() {
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_colorcarddetail;
    }

    @Override
    protected void init() {

        if (cardTypeName == null)
            setTitle("色卡详情");
        else
            setTitle(String.format("%s色卡", cardTypeName));

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        initView();
        loadColorHueList();
    }

    @Override
    protected void navRightClicked() {
        // The search icon toggles: the first tap opens the search box, and the second closes it
        // and reloads with the text typed.
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            keyword = search_view.getKeywordText();
            loadColorHueList();
        }
    }

    // PUBLIC METHOD

    public void setArgs(String cardName, String cardNum, int column) {
        cardTypeName = cardName;
        cardTypeNum = cardNum;
        // A column count of 0 falls back to 7. init and the queries read these values, so they
        // must be set first.
        cardColumn = column == 0 ? 7 : column;
    }

    // PRIVATE METHOD

    private void setSearchIsVisible(boolean isV) {

        if (isV) {
            search_view.setVisibility(View.VISIBLE);
            vp.setVisibility(View.GONE);
            gridcolor.setVisibility(View.GONE);
            // While searching, the pages, the hue buttons, and the main activity's radio group and
            // bluetooth button are all hidden, so only the search box shows.
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);

        } else {
            // Closing search also dismisses the soft keyboard before restoring the hidden views.
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            vp.setVisibility(View.VISIBLE);
            gridcolor.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {

        vp = getView().findViewById(R.id.vp);

        gridcolor = getView().findViewById(R.id.gridcolor);

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // Submitting from the box goes through navRightClicked; the box is visible at that moment,
        // so that call closes it and applies the keyword.
        search_view.setOnClickSearch(str -> navRightClicked());
        // The back action drops the keyword, so the full list for the card type is loaded again.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            loadColorHueList();
        });

        // The array order fixes which button belongs to which hue index; the fills below run 0
        // red, 1 orange, 2 yellow, 3 green, 4 cyan, 5 blue, 6 purple.
        hueIndexButton = new TextView[7];
        hueIndexButton[0] = getView().findViewById(R.id.labred);
        hueIndexButton[1] = getView().findViewById(R.id.laborange);
        hueIndexButton[2] = getView().findViewById(R.id.labyellow);
        hueIndexButton[3] = getView().findViewById(R.id.labgreen);
        hueIndexButton[4] = getView().findViewById(R.id.labcanmy);
        hueIndexButton[5] = getView().findViewById(R.id.labblue);
        hueIndexButton[6] = getView().findViewById(R.id.labpupple);

        // Each background is cast to GradientDrawable, so these labels need a shape background.
        // Only the fill colour is set here; setHueButtonSelect later changes just the stroke.
        GradientDrawable drawable = (GradientDrawable) hueIndexButton[0].getBackground();
        drawable.setColor(Color.RED);
        drawable = (GradientDrawable) hueIndexButton[1].getBackground();
        drawable.setColor(context.getColor(R.color.orange));
        drawable = (GradientDrawable) hueIndexButton[2].getBackground();
        drawable.setColor(Color.YELLOW);
        drawable = (GradientDrawable) hueIndexButton[3].getBackground();
        drawable.setColor(Color.GREEN);
        drawable = (GradientDrawable) hueIndexButton[4].getBackground();
        drawable.setColor(context.getColor(R.color.cyan));
        drawable = (GradientDrawable) hueIndexButton[5].getBackground();
        drawable.setColor(Color.BLUE);
        drawable = (GradientDrawable) hueIndexButton[6].getBackground();
        drawable.setColor(context.getColor(R.color.purple));

        // All seven buttons share onClick, which tells them apart by their view tag.
        hueIndexButton[0].setOnClickListener(this);
        hueIndexButton[1].setOnClickListener(this);
        hueIndexButton[2].setOnClickListener(this);
        hueIndexButton[3].setOnClickListener(this);
        hueIndexButton[4].setOnClickListener(this);
        hueIndexButton[5].setOnClickListener(this);
        hueIndexButton[6].setOnClickListener(this);
    }

    private void loadColorHueList() {

        // Only cards with a hex value, of this card type, and not stopped are counted. Single
        // quotes in the keyword are doubled so it stays inside the SQL literal; for example,
        // O'Neil becomes '%O''Neil%' for both Name and KeyWord.
        String strwhere = "HexString<>'' and CardTypeNum='" + cardTypeNum + "' and StopFlag=0";
        if (!Utility.isObjectNull(keyword))
            strwhere = String.format("%s and (Name like '%%%s%%' or KeyWord like '%%%s%%')",
                    strwhere, keyword.replace("'", "''"), keyword.replace("'", "''"));
        // hueList holds the hue indices that are present, and its order decides the page order.
        hueList = SqlLiteHelper.getInstance(context).getHueIndex(strwhere);
        if (hueList == null) hueList = new ArrayList<>();
        // With a single hue there is nothing to switch between, so the row of hue buttons is
        // hidden.
        if (hueList.size() == 1) {
            gridcolor.setVisibility(View.GONE);
            activeSegment = hueList.get(0);
        }
        loadTablebar();
        loadData();
    }

    private void loadTablebar() {

        pageView = new ArrayList<>();
        // Every page starts with an empty list and an empty GridView here; searchListByHueIndex
        // fills them later.
        pageData = new List[hueList.size()];
        for (int i = 0; i < hueList.size(); i++) {
            GridView gridView = new GridView(context);
            gridView.setNumColumns(cardColumn);
            gridView.setLayoutParams(new GridView.LayoutParams(
                    GridView.LayoutParams.MATCH_PARENT,
                    GridView.LayoutParams.MATCH_PARENT));
            pageData[i] = new ArrayList<ColorCard>();
            pageView.add(gridView);
        }

        TabAdapter adapter = new TabAdapter(pageView);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // With fewer than two pages, swiping changes nothing, so the selection is left as
                // is.
                if (hueList.size() < 2) return;
                activeSegment = i;
                if (i > hueList.size()) activeSegment = hueList.size() - 1;
                // Swiping to a page moves the highlight to the matching hue button.
                setHueButtonSelect();
                vp.setCurrentItem(activeSegment);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void loadData() {

        hud.show();

        String strwhere = "HexString<>'' and CardTypeNum='" + cardTypeNum + "' and StopFlag=0";
        if (!Utility.isObjectNull(keyword))
            strwhere = String.format("%s and (Name like '%%%s%%' or KeyWord like '%%%s%%')",
                    strwhere, keyword.replace("'", "''"), keyword.replace("'", "''"));
        // Uses the same filter as loadColorHueList, so each colour returned falls under a hue in
        // hueList. The Orderby then lrv-descending order is the order shown within each page.
        colorList = SqlLiteHelper.getInstance(context).queryData(strwhere, "order by Orderby, lrv desc");
        if (colorList == null || colorList.size() == 0)
            ToastUtility.showShort("没有相关色卡");
        searchListByHueIndex();
    }

    private void searchListByHueIndex() {

        // All seven buttons are hidden first, and only hues that end up with colours are shown
        // again.
        for (int i = 0; i < 7; i++) {
            hueIndexButton[i].setVisibility(View.GONE);
        }

        if (hueList != null) {
            for (int i = 0; i < hueList.size(); i++) {
                pageData[i] = new ArrayList<ColorCard>();
                if (colorList != null && colorList.size() > 0) {
                    for (int k = 0; k < colorList.size(); k++) {
                        // Page i keeps the colours whose hue index equals hueList.get(i), in query
                        // order. For example, with hueList [1, 4], a colour of hue 4 goes to page
                        // 1 and makes button 4 visible.
                        if (colorList.get(k).getHueIndex() == hueList.get(i)) {
                            pageData[i].add(colorList.get(k));
                        }
                    }
                    if (pageData[i].size() > 0) {
                        hueIndexButton[hueList.get(i)].setVisibility(View.VISIBLE);
                        bindColorGridView((GridView) pageView.get(i), pageData[i]);
                    }
                }
            }
        }
        // After every reload the first page is shown and highlighted.
        activeSegment = 0;
        setHueButtonSelect();
        vp.setCurrentItem(activeSegment);
        hud.dismiss();
    }

    private void bindColorGridView(GridView gridView, List<ColorCard> cards) {

        // The adapter receives the column count too, matching the grid's setNumColumns.
        gridView.setAdapter(new ColorItemAdapter(context, cards, cardColumn));
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            // A tap closes search mode if it is open, opens the colour in the main activity, and
            // marks the tapped cell as selected in the adapter.
            setSearchIsVisible(false);
            ColorCard card = (ColorCard) adapterView.getAdapter().getItem(i);
            getMainActivity().openColorDetail(card);
            ((ColorItemAdapter) adapterView.getAdapter()).setSelection(i);
        });
    }

    @Override
    public void onClick(View v) {
        // The button's tag holds its hue index; the page showing that hue becomes the active page.
        int index = hueList.indexOf(Utility.myConvertInt(v.getTag()));
        // For example, with hueList [1, 3, 5], tapping the button tagged 3 gives index 1 and shows
        // page 1.
        activeSegment = index;
        setHueButtonSelect();
        vp.setCurrentItem(activeSegment);
    }

    private void setHueButtonSelect() {
        // There is nothing to highlight when there are no pages.
        if (hueList == null || hueList.size() == 0) return;
        if (activeSegment >= hueList.size())
            activeSegment = hueList.size() - 1;
        // Every button gets a 2 dp stroke, white for the active hue and transparent for the rest,
        // so the highlight moves without changing button size. For example, with hueList [2, 6]
        // and activeSegment 1, only button 6 is outlined.
        for (int i = 0; i < 7; i++) {
            if (i == hueList.get(activeSegment)) {
                GradientDrawable drawable = (GradientDrawable) hueIndexButton[i].getBackground();
                drawable.setStroke(ConvertUtils.dp2px(2), Color.WHITE);
            } else {
                GradientDrawable drawable = (GradientDrawable) hueIndexButton[i].getBackground();
                drawable.setStroke(ConvertUtils.dp2px(2), Color.TRANSPARENT);
            }
        }
    }

    /**
     * Operations a host provides: closing a modal fragment with a flag, and opening the detail of
     * a colour card.
     */
    public interface ColorCardDetailFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean flag);

        void openColorDetail(ColorCard item);
    }
}
