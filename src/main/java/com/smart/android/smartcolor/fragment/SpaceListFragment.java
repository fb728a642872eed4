/*
 * Lists rooms from the App_Inspiration service, each with up to six swatch colors, filtered by a
 * persisted room type and, when card is set, by the card's hue. loadData resets the color header
 * and paging, then loadSapceList requests a page and appends it to spaceList, which the adapter
 * renders. Tapping a swatch or harmony tile makes that color the new card and reloads; tapping an
 * unanalyzed room extracts dominant colors from its image, matches them to local color cards and
 * PUTs the room back. The add button saves a room's swatches as a named palette. Long operations
 * share one hud field.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.OptionPicker;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.DominantColor;
import com.dominantcolors.DominantColors;
import com.dominantcolors.DominantColorsTask;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.HistoryActivity;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.HSB;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DominantColorsTask.ColorsListener so the background color extraction started in
 * analysis reports its result back through onPreExecute and onPostExecute on this fragment.
 */
public class SpaceListFragment extends BaseFragment implements DominantColorsTask.ColorsListener {

    private ListView listView;
    private TextView textquerystring;
    private TextView textfilter;
    /**
     * Header strip filled with the card color; loadData shows it and lineothercolor only while
     * card is non-null and hides both otherwise.
     */
    private RelativeLayout linefillcolor;
    private LinearLayout lineothercolor;
    private Button btn_clear;
    private Button btn_detail;

    /**
     * The adapter is handed spaceList itself, so appending pages to spaceList and calling setData
     * or notifyDataSetChanged is how new rows reach the screen.
     */
    private CommonAdapter<Map> adapter;
    /**
     * Accumulated rows of every loaded page, in server order; each row is a raw map with keys such
     * as name, fileUrl and hex1..hex6, and the same map objects are edited in place after
     * analysis.
     */
    private List<Map> spaceList;

    /**
     * Room types are fetched once on the first picker tap and then reused; it stays null if that
     * request fails, so the next tap retries the fetch.
     */
    private List<Map> spaceTypeList;
    /**
     * Number of the chosen room type, read from and written to shared preferences; empty or null
     * means no room-type condition is added to the query.
     */
    private String spaceTypeNum;

    /**
     * Reassigned by every load, save and analysis step, so each callback dismisses whichever
     * progress dialog was created last.
     */
    private KProgressHUD hud;
    /**
     * Paging state: pageIndex is the next page to request and only advances when a page comes back
     * non-empty. After page 1 returns 20 rows pageIndex is 2, and load-more compares totalRecords
     * with 20 * (2 - 1) = 20.
     */
    private int totalRecords = 0;
    private int pageSize = 20;
    private int pageIndex = 1;

    /**
     * Target color that drives the hue filter and the harmony tiles; null means no color filter.
     * It is replaced by setArgs, swatch taps and the history result, and set to null by the clear
     * button and the room-type picker.
     */
    private ColorCard card;
    /**
     * Adapter position of the last tapped row, kept so that updateRooomColorData knows which
     * spaceList entry to overwrite once the asynchronous analysis finishes; -1 until any row is
     * tapped.
     */
    private int selectedRoomIndex = -1;

    /**
     * Declares a single callback that takes the current card; btn_detail reaches
     * openMeasureFragment through getMainActivity().
     */
    public interface SpaceListFragmentDelegate {
        void openMeasureFragment(ColorCard card);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_spacelist;
    }

    /**
     * Order matters: initView must run first because bindColorGridView needs listView and loadData
     * needs the header views, and spaceList must exist before the adapter is bound to it.
     */
    @Override
    protected void init() {
        setTitle("灵感");
        enableRightButton("", R.mipmap.icon_history);

        initView();

        spaceList = new ArrayList<>();
        pageIndex = 1;
        bindColorGridView();
        loadData();
    }

    /**
     * Storing a card before init runs makes the first loadData show the color header and request a
     * hue-filtered list.
     */
    public void setArgs(ColorCard c) {
        card = c;
    }

    /**
     * Request code 0 is the value onActivityResult checks when the history screen returns a LAB
     * color.
     */
    @Override
    protected void navRightClicked() {
        Intent i = new Intent(context, HistoryActivity.class);
        startActivityForResult(i, 0);
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);

        //下拉刷新
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Setting pageIndex to 0 has no effect on the request, because loadData sets it to 1 in
        // both branches before calling loadSapceList; clearing spaceList first stops the new first
        // page from being appended after stale rows.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                pageIndex = 0;
                spaceList.clear();

                loadData();

                // The refresh animation is closed after a fixed delay regardless of when or
                // whether the request answers.
                refreshlayout.finishRefresh(1500);
            }
        });

        //上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // pageSize * (pageIndex - 1) is the number of rows already fetched. With 45 total
                // rows and pageIndex 3 the test is 45 <= 40, so page 3 is requested; once it
                // arrives pageIndex becomes 4, 45 <= 60 holds, and no-more-data is set.
                if (totalRecords <= (pageSize * (pageIndex - 1))) {
                    refreshlayout.setNoMoreData(true);
                } else {
                    loadSapceList();

                    refreshlayout.finishLoadMore(1500);
                }
            }
        });

        textquerystring = (TextView) getView().findViewById(R.id.textquerystring);
        textfilter = (TextView) getView().findViewById(R.id.textfilter);
        btn_clear = getView().findViewById(R.id.btn_clear);
        btn_detail = (Button) getView().findViewById(R.id.btn_detail);

        // First tap fetches up to 100 room types with StopFlag=0 sorted by ID and then opens the
        // picker; later taps reuse the cached list.
        textquerystring.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (spaceTypeList == null || spaceTypeList.size() <= 0) {
                    hud = KProgressHUD.create(context)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("请稍候")
                            .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                            .setDetailsLabel("正在加载数据...");
                    hud.show();

                    // The double-brace initializer sets the paging fields on an anonymous subclass
                    // of PagerFilter before it is passed to the request.
                    PagerFilter filter = new PagerFilter() {
                        {
                            setStrWhere("StopFlag=0");
                            setSortField("ID");
                            setSortDirection(0);
                            setPageSize(100);
                            setPageIndex(1);
                        }
                    };

                    ApiUtils.getInstance().request("Gy_SpaceType", filter, new ApiUtils.ApiCallBack() {
                        @Override
                        public void success(ApiResult res) {
                            hud.dismiss();
                            JSONObject obj = JSONObject.parseObject(res.Data);
                            // Replaces the cache with the returned recordList; each entry is a map
                            // whose name fills the picker and whose number becomes spaceTypeNum.
                            spaceTypeList = obj.getJSONArray("recordList").toJavaList(Map.class);
                            showSpaceDialog();
                        }

                        @Override
                        public void failure(ApiResult res) {
                            hud.dismiss();
                            ToastUtility.showShort("没有相关的房间类型！" + res.Errmsg);
                        }
                    });

                } else {
                    showSpaceDialog();
                }
            }
        });

        // Drops only the color filter; the room-type filter in spaceTypeNum is kept, and the list
        // is cleared so the reload starts from page 1.
        btn_clear.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                card = null;
                spaceList.clear();
                loadData();
            }
        });

        btn_detail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openMeasureFragment(card);
            }
        });

        linefillcolor = (RelativeLayout) getView().findViewById(R.id.linefillcolor);
        lineothercolor = (LinearLayout) getView().findViewById(R.id.lineothercolor);

        //查询条件
        spaceTypeNum = ClassFun.getInstance().readSharedPre(context, "filterSpaceTypeNum");
        if (Utility.isObjectNull(spaceTypeNum)) {
            textquerystring.setText("所有房间类型");
        } else {
            textquerystring.setText(String.format("当前房间类型：%s",
                    ClassFun.getInstance().readSharedPre(context, "filterSpaceTypeName")));
        }
    }

    /**
     * Picker entry 0 is the all-types label, so room type i sits at picker position i + 1. If the
     * saved number matches the third type (i = 2), selectIndex becomes 3; with no match it stays
     * 0.
     */
    private void showSpaceDialog() {
        if (spaceTypeList.size() == 0) return;
        int selectIndex = 0;
        List<String> typeArray = new ArrayList<>();
        typeArray.add("所有房间类型");
        for (int i = 0; i < spaceTypeList.size(); i++) {
            typeArray.add(Utility.myConvertToString(spaceTypeList.get(i).get("name")));
            if (spaceTypeList.get(i).get("number").equals(spaceTypeNum)) {
                selectIndex = i + 1;
            }
        }
        OptionPicker picker = new OptionPicker((Activity) context, typeArray);
        picker.setCanceledOnTouchOutside(false);
        picker.setDividerRatio(0.0F);
        picker.setShadowColor(getResources().getColor(R.color.material_blue, null), 40);
        picker.setSelectedIndex(selectIndex);
        picker.setCycleDisable(true);
        picker.setTextSize(16);
        picker.setHeight(900);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int i, String s) {
                // Maps the picker position back to spaceTypeList by subtracting one; position 0
                // clears the type filter and shows the picked label as is.
                if (i == 0) {
                    spaceTypeNum = "";
                    textquerystring.setText(s);
                } else {
                    spaceTypeNum = Utility.myConvertToString(spaceTypeList.get(i - 1).get("number"));
                    textquerystring.setText(String.format("当前房间类型：%s", s));
                }
                // Both number and displayed text are persisted so initView can rebuild the label
                // next time; for position 0 the stored name is the all-types label.
                ClassFun.getInstance().saveSharedPre(context, "filterSpaceTypeNum", spaceTypeNum);
                ClassFun.getInstance().saveSharedPre(context, "filterSpaceTypeName", s);

                // Changing the room type also drops the color filter and restarts the list from
                // page 1.
                card = null;
                spaceList.clear();
                loadData();
            }
        });
        picker.show();
    }

    /**
     * With a card, converts its Lab to an RGB int for the header, picks readable text colors for
     * the label and both buttons from that background, fills the harmony tiles, then requests page
     * 1; without a card the header is hidden. Clearing no-more-data lets load-more work again
     * after an earlier end of list.
     */
    private void loadData() {
        if (card != null) {
            linefillcolor.setVisibility(View.VISIBLE);
            lineothercolor.setVisibility(View.VISIBLE);

            // The header color is derived from the card's Lab value through ColorSpaceHelper, and
            // the same int is formatted as an upper-case hex label.
            int rgb = ColorSpaceHelper.getInstance().Lab2Color(card.getLab());

            String hex = ColorSpaceHelper.getInstance().Color2String(rgb).toUpperCase();
            textfilter.setText(String.format("匹配颜色：%s", hex));
            textfilter.setTextColor(Util.getTextColorForBackground(rgb));
            btn_clear.setTextColor(Util.getTextColorForBackground(rgb));
            btn_detail.setTextColor(Util.getTextColorForBackground(rgb));
            linefillcolor.setBackgroundColor(rgb);

            fillOtherColor();

            pageIndex = 1;
        } else {
            pageIndex = 1;
            linefillcolor.setVisibility(View.GONE);
            lineothercolor.setVisibility(View.GONE);
        }
        ((RefreshLayout) getView().findViewById(R.id.refreshLayout)).setNoMoreData(false);

        loadSapceList();
    }

    /**
     * Builds the where-clause from fixed org 01, the optional room type in # delimiters and, when
     * card is set, a hue test against six stored hue columns, then asks App_Inspiration ListExtend
     * for pageIndex of size pageSize.
     */
    private void loadSapceList() {
        String strwhere = "OrgNum=#01#";
        if (!Utility.isObjectNull(spaceTypeNum))
            strwhere = String.format("OrgNum=#01# and SpaceTypeNum = #%s#", spaceTypeNum);

        String hexString = "";
        if (card != null) {
            HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(card.getLab());

            // The six formats build one parenthesized OR group: the first opens the bracket, the
            // last closes it. With card hue 200 and tolerance 15 the group matches rooms where any
            // of Hue1..Hue6 lies between 185 and 215.
            strwhere = String.format("%s and (ABS(Hue1-%s)<=%s", strwhere, hsb.getH(), StaticVariable.getHueTolerance());
            strwhere = String.format("%s OR ABS(Hue2-%s)<=%s", strwhere, hsb.getH(), StaticVariable.getHueTolerance());
            strwhere = String.format("%s OR ABS(Hue3-%s)<=%s", strwhere, hsb.getH(), StaticVariable.getHueTolerance());
            strwhere = String.format("%s OR ABS(Hue4-%s)<=%s", strwhere, hsb.getH(), StaticVariable.getHueTolerance());
            strwhere = String.format("%s OR ABS(Hue5-%s)<=%s", strwhere, hsb.getH(), StaticVariable.getHueTolerance());
            strwhere = String.format("%s OR ABS(Hue6-%s)<=%s)", strwhere, hsb.getH(), StaticVariable.getHueTolerance());

            // The card color is also sent as a string with the delta tolerance, so the server
            // receives both the hue clause and the exact color.
            hexString = ColorSpaceHelper.getInstance().Hsb2String(hsb);
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        Map<String, Object> data = new HashMap<>();
        data.put("strWhere", strwhere);
        data.put("hexString", hexString);
        data.put("pageSize", pageSize);
        data.put("pageIndex", pageIndex);
        data.put("tolerance", StaticVariable.getDeltaTolerance());

        ApiUtils.getInstance().request("App_Inspiration", "ListExtend", data, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                // totalRecords is refreshed on every response so the load-more check uses the
                // latest count; rows are appended after the existing ones.
                JSONObject jsnobj = JSONObject.parseObject(res.Data);
                totalRecords = jsnobj.getIntValue("total");
                List<Map> list = jsnobj.getJSONArray("recordList").toJavaList(Map.class);
                // pageIndex advances only when rows come back, so an empty page leaves it
                // unchanged and the next load-more asks for the same page again.
                if (list != null && list.size() > 0) {
                    spaceList.addAll(spaceList.size(), list);
                    pageIndex += 1;
                    adapter.setData(spaceList);
                }
                hud.dismiss();
            }

            // A failed page shows no message; the list keeps whatever rows it already had.
            @Override
            public void failure(ApiResult res) {
                hud.dismiss();
            }
        });
    }

    //解析10色搭配
    private void fillOtherColor() {
        // Eleven tiles show hue rotations of the card color with saturation and brightness
        // unchanged; each tile's tag holds its hex string, which mNoDoubleClickListener reads on
        // tap.
        TextView line1 = getView().findViewById(R.id.line1);
        TextView line2 = getView().findViewById(R.id.line2);
        TextView line31 = getView().findViewById(R.id.line31);
        TextView line32 = getView().findViewById(R.id.line32);
        TextView line41 = getView().findViewById(R.id.line41);
        TextView line42 = getView().findViewById(R.id.line42);
        TextView line51 = getView().findViewById(R.id.line51);
        TextView line52 = getView().findViewById(R.id.line52);
        TextView line53 = getView().findViewById(R.id.line53);
        TextView line61 = getView().findViewById(R.id.line61);
        TextView line62 = getView().findViewById(R.id.line62);

        line1.setOnClickListener(mNoDoubleClickListener);
        line2.setOnClickListener(mNoDoubleClickListener);
        line31.setOnClickListener(mNoDoubleClickListener);
        line32.setOnClickListener(mNoDoubleClickListener);
        line41.setOnClickListener(mNoDoubleClickListener);
        line42.setOnClickListener(mNoDoubleClickListener);
        line51.setOnClickListener(mNoDoubleClickListener);
        line52.setOnClickListener(mNoDoubleClickListener);
        line53.setOnClickListener(mNoDoubleClickListener);
        line61.setOnClickListener(mNoDoubleClickListener);
        line62.setOnClickListener(mNoDoubleClickListener);

        HSB mHsb = ColorSpaceHelper.getInstance().Lab2Hsb(card.getLab());
        // mutate gives this view its own drawable state, so recoloring one tile does not recolor
        // other views that share the same background resource.
        GradientDrawable line1Color = (GradientDrawable) line1.getBackground().mutate();
        line1Color.setColor(ColorSpaceHelper.getInstance().Hsb2Color(mHsb));
        // Tile 1 is the card color itself, tagged through Hsb2String rather than Color2String like
        // the other tiles.
        line1.setTag(ColorSpaceHelper.getInstance().Hsb2String(mHsb));

        GradientDrawable line2Color = (GradientDrawable) line2.getBackground().mutate();
        // Each rotated hue is wrapped once into 0..360: with H = 300, +180 gives 480 and then 120;
        // with H = 20, -150 gives -130 and then 230.
        double nh = mHsb.getH() + 180;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        int c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line2Color.setColor(c);
        line2.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line31Color = (GradientDrawable) line31.getBackground().mutate();
        // Offsets used by the tiles: line2 +180, line31 and line32 +150 and -150, line41 and
        // line42 +120 and -120, line51 +90, line52 +180, line53 -90, line61 and line62 +30 and
        // -30.
        nh = mHsb.getH() + 150;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line31Color.setColor(c);
        line31.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line32Color = (GradientDrawable) line32.getBackground().mutate();
        nh = mHsb.getH() - 150;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line32Color.setColor(c);
        line32.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line41Color = (GradientDrawable) line41.getBackground().mutate();
        nh = mHsb.getH() + 120;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line41Color.setColor(c);
        line41.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line42Color = (GradientDrawable) line42.getBackground().mutate();
        nh = mHsb.getH() - 120;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line42Color.setColor(c);
        line42.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line51Color = (GradientDrawable) line51.getBackground().mutate();
        nh = mHsb.getH() + 90;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line51Color.setColor(c);
        line51.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line52Color = (GradientDrawable) line52.getBackground().mutate();
        nh = mHsb.getH() + 180;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line52Color.setColor(c);
        line52.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line53Color = (GradientDrawable) line53.getBackground().mutate();
        nh = mHsb.getH() - 90;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line53Color.setColor(c);
        line53.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line61Color = (GradientDrawable) line61.getBackground().mutate();
        nh = mHsb.getH() + 30;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line61Color.setColor(c);
        line61.setTag(ColorSpaceHelper.getInstance().Color2String(c));

        GradientDrawable line62Color = (GradientDrawable) line62.getBackground().mutate();
        nh = mHsb.getH() - 30;
        if (nh >= 360) nh -= 360;
        if (nh < 0) nh += 360;
        c = ColorSpaceHelper.getInstance().Hsb2Color(new HSB(ColorSpaceHelper.colorSpace, nh, mHsb.getS(), mHsb.getB()));
        line62Color.setColor(c);
        line62.setTag(ColorSpaceHelper.getInstance().Color2String(c));
    }

    //配色点击
    private NoDoubleClickListener mNoDoubleClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            String hex = Utility.myConvertToString(v.getTag());
            if (Utility.isObjectNull(hex)) return;

            // A card is created only when none exists, so an existing card object keeps its other
            // fields and just gets the new Lab and source.
            if (card == null) card = new ColorCard();
            card.setLab(ColorSpaceHelper.getInstance().String2Lab(hex));
            card.setSource("空间协调色");
            spaceList.clear();
            loadData();
        }
    };

    //加载图片列表
    private void bindColorGridView() {
        // Row views are recycled, so convert sets every listener, color, tag and visibility on
        // each call; a swatch without its hexN value is hidden rather than left showing the
        // previous row's color.
        adapter = new CommonAdapter<Map>(context, R.layout.layout_spacelist_item) {
            @Override
            public void convert(ViewHolder holder, final Map item, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));

                // Appends an image-processing style query parameter to fileUrl; the same URL form
                // is used for the thumbnail, the large view and the analysis download.
                String imgUrl = String.format("%s?x-oss-process=style/logo", Utility.myConvertToString(item.get("fileUrl")));

                ImageView img = (ImageView) holder.getView(R.id.imageRoom);
                ClassFun.getInstance().imageFromUrl(img, imgUrl);

                ImageView btn_add = (ImageView) holder.getView(R.id.btn_add);
                btn_add.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        addRoomToFavority(item);
                    }
                });

                //颜色配色
                TextView textcolor1 = (TextView) holder.getView(R.id.textcolor1);
                TextView textcolor2 = (TextView) holder.getView(R.id.textcolor2);
                TextView textcolor3 = (TextView) holder.getView(R.id.textcolor3);
                TextView textcolor4 = (TextView) holder.getView(R.id.textcolor4);
                TextView textcolor5 = (TextView) holder.getView(R.id.textcolor5);
                TextView textcolor6 = (TextView) holder.getView(R.id.textcolor6);

                textcolor1.setOnClickListener(mNoDoubleClickListener);
                textcolor2.setOnClickListener(mNoDoubleClickListener);
                textcolor3.setOnClickListener(mNoDoubleClickListener);
                textcolor4.setOnClickListener(mNoDoubleClickListener);
                textcolor5.setOnClickListener(mNoDoubleClickListener);
                textcolor6.setOnClickListener(mNoDoubleClickListener);

                if (!Utility.isObjectNull(item.get("hex1"))) {
                    GradientDrawable textcolor1Color = (GradientDrawable) textcolor1.getBackground().mutate();
                    textcolor1Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex1"))));
                    textcolor1.setTag(Utility.myConvertToString(item.get("hex1")));
                    textcolor1.setVisibility(View.VISIBLE);
                    // The separator textcolorline follows only hex1, so it is visible exactly when
                    // the first swatch is.
                    holder.getView(R.id.textcolorline).setVisibility(View.VISIBLE);
                } else {
                    textcolor1.setVisibility(View.GONE);
                    holder.getView(R.id.textcolorline).setVisibility(View.GONE);
                }

                if (!Utility.isObjectNull(item.get("hex2"))) {
                    GradientDrawable textcolor2Color = (GradientDrawable) textcolor2.getBackground().mutate();
                    textcolor2Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex2"))));
                    textcolor2.setTag(Utility.myConvertToString(item.get("hex2")));
                    textcolor2.setVisibility(View.VISIBLE);
                } else {
                    textcolor2.setVisibility(View.GONE);
                }

                if (!Utility.isObjectNull(item.get("hex3"))) {
                    GradientDrawable textcolor3Color = (GradientDrawable) textcolor3.getBackground().mutate();
                    textcolor3Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex3"))));
                    textcolor3.setTag(Utility.myConvertToString(item.get("hex3")));
                    textcolor3.setVisibility(View.VISIBLE);
                } else {
                    textcolor3.setVisibility(View.GONE);
                }

                if (!Utility.isObjectNull(item.get("hex4"))) {
                    GradientDrawable textcolor4Color = (GradientDrawable) textcolor4.getBackground().mutate();
                    textcolor4Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex4"))));
                    textcolor4.setTag(Utility.myConvertToString(item.get("hex4")));
                    textcolor4.setVisibility(View.VISIBLE);
                } else {
                    textcolor4.setVisibility(View.GONE);
                }

                if (!Utility.isObjectNull(item.get("hex5"))) {
                    GradientDrawable textcolor5Color = (GradientDrawable) textcolor5.getBackground().mutate();
                    textcolor5Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex5"))));
                    textcolor5.setTag(Utility.myConvertToString(item.get("hex5")));
                    textcolor5.setVisibility(View.VISIBLE);
                } else {
                    textcolor5.setVisibility(View.GONE);
                }

                if (!Utility.isObjectNull(item.get("hex6"))) {
                    GradientDrawable textcolor6Color = (GradientDrawable) textcolor6.getBackground().mutate();
                    textcolor6Color.setColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hex6"))));
                    textcolor6.setTag(Utility.myConvertToString(item.get("hex6")));
                    textcolor6.setVisibility(View.VISIBLE);
                } else {
                    textcolor6.setVisibility(View.GONE);
                }
            }
        };

        adapter.setData(spaceList);
        listView.setAdapter(adapter);

        // Rows that already have hex1 only open the large image; rows without it are downloaded
        // and analyzed so their swatches can be filled in and saved.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Recorded before the asynchronous download so updateRooomColorData can find this
                // row in spaceList later; the adapter position is used directly as the spaceList
                // index.
                selectedRoomIndex = i;

                Map obj = (Map) adapterView.getAdapter().getItem(i);

                String imgUrl = String.format("%s?x-oss-process=style/logo", Utility.myConvertToString(obj.get("fileUrl")));

                if (!Utility.isObjectNull(obj.get("hex1"))) {
                    ImageUtil.viewBigImage(context, imgUrl);
                } else {
                    AsyncImageLoader imgLoader = new AsyncImageLoader(context);
                    imgLoader.downloadImage(imgUrl, i, false, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap, int position) {
                            // A failed download returns null and nothing happens; no progress
                            // dialog has been shown yet at this point.
                            if (bitmap != null) {
                                analysis(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    //新增房间到色库
    private void addRoomToFavority(final Map item) {
        // An empty name keeps the dialog open with a toast; otherwise the keyboard is hidden, the
        // save is started and the dialog closes without waiting for the server reply.
        final MyAlertInputDialog inputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入")
                .setEditText("调色板名称");

        inputDialog.setPositiveButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isObjectNull(inputDialog.getResult())) {
                    ToastUtility.showLong("调色板名称不能为空!");
                    return;
                }

                if (KeyboardUtils.isSoftInputVisible((Activity) context)) {
                    KeyboardUtils.hideSoftInput(getView());
                }
                saveFavority(item, inputDialog.getResult());

                inputDialog.dismiss();
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
    }

    /**
     * Sends one palette header plus up to six color entries in a single POST to App_PaletteMain
     * AddPalette. ID 0 and an empty Number are passed for a new record, and CreateTime is the
     * current epoch time in milliseconds.
     */
    private void saveFavority(final Map room, final String name) {
        final Map main = new HashMap<>();
        main.put("ID", 0);
        main.put("Number", "");
        main.put("Name", name);
        main.put("OrgNum", "01");
        main.put("ClientNum", StaticVariable.getUserNum());
        main.put("FileUrl", room.get("fileUrl"));
        main.put("Remark", "");
        main.put("StopFlag", false);
        main.put("CreateTime", System.currentTimeMillis());

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        // The color entries are built here on the calling thread, each through a local database
        // lookup, while the progress dialog is already showing.
        final List<Map> subData = analysisSaveSubData(room);

        Map<String, Object> saveData = new HashMap<String, Object>() {
            {
                put("main", main);
                put("sub", subData);
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", saveData, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                hud.dismiss();
                // The success callback can still carry a nonzero Errno, which is reported as a
                // save error; only Errno 0 reads the returned number.
                if (res.Errno == 0) {
                    JSONObject jsnobj = JSONObject.parseObject(res.Data);

                    ToastUtility.showShort("保存房间成功！");

                    //保存最后一次保存的信息
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", name);
                    // The palette name and the server-assigned number are remembered as the last
                    // saved palette.
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", jsnobj.getString("number"));
                } else {
                    ToastUtility.showShort("保存房间发生错误！");
                }
            }

            @Override
            public void failure(ApiResult res) {
                hud.dismiss();
                ToastUtility.showShort("保存房间发生错误！" + res.Errmsg);
            }
        });
    }

    /**
     * Walks hex1 through hex6 in order, turns each into a color int and looks up the closest local
     * color card; colors with no matching card are skipped, so the list can hold fewer than six
     * entries or none.
     */
    private List<Map> analysisSaveSubData(Map room) {
        List<Map> subList = new ArrayList<>();

        for (int i = 1; i < 7; i++) {
            String hexString = Utility.myConvertToString(room.get("hex" + i));

            int color = ColorSpaceHelper.getInstance().String2Color(hexString);

            ColorCard c = getColorCardData(color);

            if (c != null) {
                Map<String, Object> a = new HashMap<>();
                a.put("L", c.getL());
                a.put("A", c.getA());
                a.put("B", c.getB());
                a.put("SampleNum", c.getNumber());
                a.put("SampleName", c.getName());
                a.put("CardTypeNum", c.getCardTypeNum());
                a.put("CardTypeName", c.getCardTypeName());
                a.put("BrandName", c.getBrandName());
                a.put("CardId", c.getID());

                subList.add(a);
            }
        }

        return subList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the history screen's request code with RESULT_OK is handled; a result without a lab
        // extra leaves the current filter alone.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            KeyboardUtils.hideSoftInput(getView());
            if (data != null && data.getExtras() != null && data.getExtras().get("lab") != null) {
                if (card == null) card = new ColorCard();
                // The extra is cast directly to LAB, so the history screen must put a LAB object
                // under that key.
                card.setLab((LAB) data.getExtras().get("lab"));
                card.setSource("空间协调色");
                pageIndex = 1;

                loadData();
            }
        }
    }

    //分析房间色彩
    private void analysis(Bitmap img) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在分析图片...");
        hud.show();

        // The bitmap is scaled to fit a square of 400 dp converted to pixels before extraction,
        // and the number of colors extracted comes from the analysis setting.
        Bitmap bm = DominantColors.resizeToFitInSquare(img, ConvertUtils.dp2px(400));
        (new DominantColorsTask(this, StaticVariable.getAnalysisColorsNum())).execute(bm);
    }

    /**
     * Nothing to do before the task runs; analysis has already shown the progress dialog.
     */
    @Override
    public void onPreExecute() {

    }

    /**
     * Drops colors close to white or black, then wraps each remaining color with its share of the
     * image for sorting.
     */
    @Override
    public void onPostExecute(DominantColor[] colors) {
        List<Map> colorsList = new ArrayList<>();

        for (DominantColor color : colors) {
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color.color);

            // A color is dropped when all three channels exceed 255 minus the tolerance, or all
            // three fall below it. With tolerance 20, (240, 250, 236) is dropped as near white,
            // (10, 5, 19) as near black, and (240, 10, 10) is kept.
            if ((rgb.getR() > (255 - StaticVariable.getWhiteTolrance()) &&
                    rgb.getG() > (255 - StaticVariable.getWhiteTolrance()) &&
                    rgb.getB() > (255 - StaticVariable.getWhiteTolrance())) ||
                    (rgb.getR() < StaticVariable.getWhiteTolrance() &&
                            rgb.getG() < StaticVariable.getWhiteTolrance() &&
                            rgb.getB() < StaticVariable.getWhiteTolrance()))
                continue;

            colorsList.add(new HashMap() {
                {
                    put("percentage", color.percentage);
                    put("color", color.color);
                }
            });
        }
        matchColorCard(colorsList);
    }

    //在色彩里查询色卡
    private void matchColorCard(List<Map> colorsList) {
        // Sorts by percentage in descending order: returning 1 when m2 is larger puts the larger
        // share first.
        Collections.sort(colorsList, new Comparator<Map>() {
            @Override
            public int compare(Map m1, Map m2) {
                if (Utility.myConvertFloat(m2.get("percentage")) > Utility.myConvertFloat(m1.get("percentage"))) {
                    return 1;
                } else if (Utility.myConvertFloat(m2.get("percentage")) == Utility.myConvertFloat(m1.get("percentage"))) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        List<ColorCard> colors = new ArrayList<>();

        // Takes matching cards in order of image share until six are found; a color with no match
        // is skipped, so a smaller color can take its slot.
        for (Map oc : colorsList) {
            if (colors.size() == 6) break;

            ColorCard c = getColorCardData(Utility.myConvertInt(oc.get("color")));
            if (c != null) colors.add(c);
        }

        if (colors.size() == 0) {
            hud.dismiss();
            ToastUtility.showShort("该图片找不到相匹配的色卡");
        } else {
            updateRooomColorData(colors);
        }
    }

    /**
     * Narrows the local card table to enabled cards and, when a local card-type list exists, to
     * those types. Candidates within a hue window are then filtered by color difference at 1.5
     * times the delta tolerance, and the first entry of the list getDeltaList returns is used;
     * null means no card matched.
     */
    private ColorCard getColorCardData(int color) {
        List<ColorCard> list = null;

        //查询条件
        List<JSONObject> cardTypeList = StaticVariable.getLocalCardTypeList();
        String strwhere = "StopFlag=0";
        if (cardTypeList != null && cardTypeList.size() > 0) {
            // Builds a quoted, comma-separated list: type numbers A and B give StopFlag=0 and
            // CardTypeNum in ('A','B'), with the trailing comma removed.
            StringBuilder sb = new StringBuilder();
            for (Map item : cardTypeList) {
                sb.append("'");
                sb.append(item.get("number"));
                sb.append("',");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);

                strwhere = String.format("%s and CardTypeNum in (%s)", strwhere, sb.toString());
            }
        }

        //获取Lch
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(ColorSpaceHelper.getInstance().Color2Lab(color));
        LCHab lch = LCHab.fromLAB(colorCard.getLab());
        // The hue window radius is the tolerance rounded down, so a tolerance of 15.7 searches 15
        // degrees either side of the absolute LCh hue.
        int radius = (int) Math.floor(StaticVariable.getHueTolerance());

        //先获取色相范围
        list = SqlLiteHelper.getInstance(context).queryData(strwhere, Math.abs(lch.getH()), radius);

        //差值计算
        List<ColorCard> newList = ClassFun.getInstance().getDeltaList(colorCard, list, StaticVariable.getDeltaTolerance() * 1.5);

        if (newList.size() == 0) return null;

        return newList.get(0);
    }

    /**
     * Each guard dismisses the dialog left open by analysis before returning, since no later step
     * would close it.
     */
    private void updateRooomColorData(final List<ColorCard> colors) {
        if (selectedRoomIndex < 0) {
            hud.dismiss();
            ToastUtility.showShort("该图片找不到相匹配的色卡");
            return;
        }
        if (colors.size() == 0) {
            hud.dismiss();
            ToastUtility.showShort("该图片找不到相匹配的色卡");
            return;
        }
        if (spaceList == null || spaceList.size() == 0) {
            hud.dismiss();
            ToastUtility.showShort("该图片找不到相匹配的色卡");
            return;
        }

        // The row map is edited in place, so the adapter shows the new swatches as soon as
        // notifyDataSetChanged runs after the update succeeds.
        Map room = spaceList.get(selectedRoomIndex);

        // Writes hue1..hueN and hex1..hexN for the N matched cards, with the hue rounded to a
        // whole number; keys above N keep the values they had before.
        for (int i = 0; i < colors.size(); i++) {
            HSB hsb = ColorSpaceHelper.getInstance().String2HSB(colors.get(i).getHexString());

            room.put("hue" + (i + 1), Math.round(hsb.getH()));
            room.put("hex" + (i + 1), colors.get(i).getHexString());
        }

        updateRoomColorDatabase(room);
    }

    /**
     * Sends the whole edited room map with PUT to App_Inspiration; only Errno 0 triggers a redraw
     * of the list.
     */
    private void updateRoomColorDatabase(Map room) {
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_Inspiration", room, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                hud.dismiss();

                if (res.Errno == 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtility.showShort("分析房间色彩失败！");
                }
            }

            @Override
            public void failure(ApiResult res) {
                hud.dismiss();
                ToastUtility.showShort("分析房间色彩失败！" + res.Errmsg);
            }
        });
    }
}
