/*
 * Shows a paged grid of the user's palettes plus demo palettes, with keyword search,
 * pull-to-refresh, load-more and a dialog for creating a palette. Every reload path clears
 * paletteList, resets pageIndex to 1 and calls loadPaletteList. loadPaletteList builds a filter
 * from the keyword and requests one page of pageSize rows. Its callback appends the rows, advances
 * pageIndex and pushes the list into the adapter. init must run initView and bindGridView before
 * the first load, because the callbacks use the grid, the adapter and the hud. Saving a new
 * palette posts it and then triggers the same reload.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.lannolor.NSTimer;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import scut.carson_ho.searchview.SearchView;

/**
 * 调色板列表
 */
public class PaletteFragment extends BaseFragment {

    /**
     * Search text applied to the Name filter; null or empty means no name filter, and the back
     * callback resets it to an empty string.
     */
    private String keyword;     //搜索的关键字
    private GridView gridview;  //表格列表
    private Button btn_add;

    //信息列表
    private List<Map> paletteList;              //数据源
    /**
     * Rebuilt by bindGridView, so later code must reach it through this field rather than keep a
     * reference of its own.
     */
    private CommonAdapter<Map> adapter;

    //加载子项
    private final int pageSize = 30;            //每页的记录数
    /**
     * The next page to request, not the last one shown; loadPaletteList advances it only when a
     * page comes back with rows.
     */
    private int pageIndex = 1;                  //当前页码，从1开始
    /**
     * Server-side count from the last response's "total", compared with the pages already fetched
     * to decide whether load-more has anything left.
     */
    private int totalRecords = 0;               //总记录数

    //搜索
    private SearchView search_view;

    //提示框
    private KProgressHUD hud;

    //视图加载完毕
    @Override
    protected void init() {

        //标题
        setTitle("调色板");

        //返回上页
        enableLeftButton("返回", 0);

        //搜索按钮
        enableRightButton("", R.mipmap.icon_search);

        //初始化视图
        initView();

        //初始化样本列表
        paletteList = new ArrayList<>();

        //初始化样本列表数据
        bindGridView();

        //初始化提示框
        hud =
                KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候")
                        .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                        .setDetailsLabel("正在加载数据...");

        //重新加载数据
        paletteList.clear();
        // Resetting the page together with clearing the list keeps the first response from being
        // appended after stale rows.
        pageIndex = 1;
        loadPaletteList();
    }

    //导航栏右边按钮点击事件
    @Override
    protected void navRightClicked() {
        //显示查询窗口
        if (search_view.getVisibility() == View.GONE) {
            // The first tap only opens the search panel; the keyword is read on the next tap or
            // when the search view's search callback calls this method.
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            // '#' quotes the values of strWhere, so the keyword goes without it
            keyword = search_view.getKeywordText().replace("#", "");
            //重新加载数据
            paletteList.clear();
            pageIndex = 1;
            ((RefreshLayout) getView().findViewById(R.id.refreshLayout)).setNoMoreData(false);
            loadPaletteList();
        }
    }

    //查询面板显示设置
    private void setSearchIsVisible(boolean isvisable) {
        // While searching, the grid, the add button and the main activity's tab group and
        // Bluetooth button are hidden so the search view takes the screen; the else branch
        // restores all four.
        if (isvisable) {
            search_view.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            btn_add.setVisibility(View.GONE);

            getMainActivity().mRadioGroup.setVisibility(View.GONE);
            getMainActivity().mBluetoothButton.setVisibility(View.GONE);

        } else {
            // The keyboard is hidden first, while the search input still has the window focus.
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            btn_add.setVisibility(View.VISIBLE);

            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
            getMainActivity().mBluetoothButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from outside this fragment to refresh after data changes elsewhere.
     */
    @Override
    public void reload() {
        //延迟加载数据
        NSTimer.scheduledTimerWithTimeInterval(1, new TimerTask() {
            @Override
            public void run() {
                // requireActivity throws once the fragment is detached, and the delayed task may
                // fire after that; the empty catch drops that reload.
                try {
                    //切换到UI线程
                    requireActivity().runOnUiThread(() -> {
                        //重新加载数据
                        paletteList.clear();
                        pageIndex = 1;
                        loadPaletteList();
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    //添加新的调色板
    protected void addPalette() {
        final MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder().setTitle("请输入").setEditText("调色板名称");
        dialog.setPositiveButton("确认", view -> {
            // An empty name shows a toast and leaves the dialog open so the user can retype.
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
            } else {
                KeyboardUtils.hideSoftInput(view);
                saveFavority(dialog.getResult());
                dialog.dismiss();
            }
        }).setNegativeButton("取消", view -> {
            KeyboardUtils.hideSoftInput(view);
            dialog.dismiss();
        });
        dialog.show();
    }

    //初始化控件
    private void initView() {
        gridview = getView().findViewById(R.id.gridview);
        btn_add = getView().findViewById(R.id.btn_add);

        //下拉刷新和上拉加载
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // The refresh animation ends after 1500 ms whatever the request does; the data arrives on
        // its own through loadPaletteList's callback.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            //重新加载数据
            paletteList.clear();
            pageIndex = 1;
            loadPaletteList();
            //结束刷新动画
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            //加载更多数据
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                //结束加载动画
                refreshlayout.finishLoadMore(1500);
            }

        });

        //查询栏
        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        //声明搜索栏回调
        search_view.setOnClickSearch(s -> {
            //隐藏输入框
            navRightClicked();
        });
        // Leaving search also drops the keyword and reloads the unfiltered list from page 1.
        search_view.setOnClickBack(() -> {
            //隐藏输入框
            setSearchIsVisible(false);
            //重新加载数据
            keyword = "";
            paletteList.clear();
            pageIndex = 1;
            refreshLayout.setNoMoreData(false);
            loadPaletteList();

        });

        //绑定新建事件
        btn_add.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                addPalette();
            }
        });

    }

    //加载数据列表
    private void loadPaletteList() {
        //显示加载提示框
        hud.show();

        //数据过滤
        String strWhere = "StopFlag=0 and OrgNum=#01# and (ClientNum=#" + StaticVariable.getUserNum() + "# or isDemo=1)";
        // The %% yields a literal %, so keyword "red" adds "and Name like #red%#", a prefix match
        // on the name.
        if (!Utility.isObjectNull(this.keyword)) {
            strWhere = String.format("%s and Name like #%s%%#", strWhere, this.keyword);
        }

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        // Sorted on ID with direction 1 so that consecutive pages keep a stable order and
        // appending them does not repeat or skip rows.
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);

        // The request is asynchronous; pageIndex is only advanced in the callback, so a second
        // load started before the first returns asks for the same page.
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                //关闭提示框
                hud.dismiss();

                JSONObject json = JSONObject.parseObject(apiResult.Data);
                totalRecords = json.getIntValue("total");
                //数据源绑定
                List<Map> recordList = json.getJSONArray("recordList").toJavaList(Map.class);
                // An empty page leaves pageIndex unchanged, so the next load-more asks for the
                // same page again.
                if ((recordList != null) && (recordList.size() > 0)) {
                    paletteList.addAll(paletteList.size(), recordList);
                    pageIndex++;
                }

                // A non-empty list is pushed into the existing adapter; an empty one rebuilds the
                // adapter, which clears the grid.
                if ((paletteList != null) && (paletteList.size() > 0)) {
                    //数据绑定
                    adapter.setData(paletteList);
                } else {
                    bindGridView();
                }

            }

            // On failure only the hud closes; the list, page and total keep their earlier values.
            @Override
            public void failure(ApiResult apiResult) {
                //关闭提示框
                hud.dismiss();

            }
        });
    }

    /**
     * Creates a fresh adapter bound to paletteList and attaches it and the item click handler to
     * the grid.
     */
    private void bindGridView() {
        //数据绑定
        adapter = new CommonAdapter<Map>(context, R.layout.layout_palettelist_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                // Rows with a file URL show the remote image; the others get a generated 150×96 dp
                // placeholder tile.
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    ImageView mImageView = holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(mImageView, Utility.myConvertToString(item.get("fileUrl")));

                } else {
                    //图标为空，自动生成图标
                    ImageView mImageView = holder.getView(R.id.imageView);
                    //由颜色生成图片
                    Bitmap bitmap = Bitmap.createBitmap(ConvertUtils.dp2px(150), ConvertUtils.dp2px(96),
                            Bitmap.Config.ARGB_8888);
                    int bkColor = ColorUtils.getColor(R.color.gray_light);
                    String tipstr = "没有色卡";
                    // A positive L value means the row carries a Lab colour, so the tile is filled
                    // with that colour, after LightCompensate, and the label changes; otherwise it
                    // stays a gray tile with the no-card text.
                    if (Utility.myConvertDouble(item.get("l")) > 0) {
                        LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(item.get("l")),
                                Utility.myConvertDouble(item.get("a")), Utility.myConvertDouble(item.get("b")));
                        bkColor = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
                        tipstr = "没有空间图";
                    }
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(bkColor);

                    //显示文字
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    // The text colour is picked from the background colour so the label stays
                    // readable on both dark and light tiles.
                    paint.setColor(Util.getTextColorForBackground(bkColor));
                    paint.setTextSize(ConvertUtils.sp2px(9));
                    //文字宽度
                    Rect bounds = new Rect();
                    paint.getTextBounds(tipstr, 0, tipstr.length(), bounds);
                    int textWidth = bounds.width();
                    int textHeight = bounds.height();
                    // The text is centred with the x start at (width − textWidth)/2 and the
                    // baseline at (height + textHeight)/2; for a 450 px wide tile and 90 px of
                    // text, x is 180.
                    canvas.drawText(tipstr, (ConvertUtils.dp2px(150) - textWidth) / 2,
                            (ConvertUtils.dp2px(96) + textHeight) / 2, paint);

                    mImageView.setImageBitmap(bitmap);

                }
                // Demo palettes get a suffix after the name so they can be told apart from the
                // user's own.
                if (Utility.myConvertBool(item.get("isDemo"))) {
                    holder.setText(R.id.textname,
                            String.format("%s示例", Utility.myConvertToString(item.get("name"))));
                } else {
                    holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                }
                holder.setText(R.id.textsum,
                        String.format("共有%s个色卡", Utility.myConvertInt(item.get("subItemCount"))));
                holder.setText(R.id.textcreatetime,
                        String.format("%s", TimeUtil.getTimeStr(Utility.myConvertToLong(item.get("createTime")))));
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            //设置选中
            view.setSelected(true);

            //跳转详情页
            Map item = (Map) parent.getAdapter().getItem(position);
            // The palette's "number" field, not its list position, identifies it to the detail
            // page opened by the main activity.
            getMainActivity().openPaletteDetailFragment(Utility.myConvertToString(item.get("number")));

        });

    }


    /**
     * 新建调色板并保存到平台
     */
    private void saveFavority(String fileName) {
        //构造提交参数

        //主表数据
        JSONObject main = new JSONObject();
        // ID 0 and an empty Number are sent for a new record; the server response returns the
        // assigned "number".
        main.put("ID", 0);
        main.put("Number", "");
        main.put("Name", fileName);
        main.put("OrgNum", "01");
        main.put("ClientNum", StaticVariable.getUserNum());
        main.put("FileUrl", "");
        main.put("Remark", "");

        main.put("StopFlag", false);
        // CreateTime is sent as epoch milliseconds, the unit the list rows' createTime is passed
        // to TimeUtil as.
        main.put("CreateTime", System.currentTimeMillis());

        //显示加载提示框
        hud =
                KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候")
                        .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                        .setDetailsLabel("正在保存数据...");
        hud.show();

        //发起网络请求
        JSONObject json = new JSONObject() {
            {
                // The body has a "main" record and an empty "sub" array, so the palette is created
                // with no colour cards.
                put("main", main);
                put("sub", new ArrayList());
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", json,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        //关闭提示框
                        hud.dismiss();

                        // The request can succeed at the transport level and still fail; only
                        // Errno 0 counts as created.
                        if (apiResult.Errno == 0) {
                            JSONObject jsonResult = JSONObject.parseObject(apiResult.Data);
                            // The new palette's name and server number are stored in shared
                            // preferences under the lastSavePattan keys.
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", fileName);
                            ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum",
                                    jsonResult.getString("number"));

                            //重新加载数据
                            paletteList.clear();
                            pageIndex = 1;
                            loadPaletteList();


                        } else {
                            ToastUtility.showShort("新建调色板发生错误！");
                        }
                    }

                    @Override
                    public void failure(ApiResult apiResult) {
                        //关闭提示框
                        hud.dismiss();
                        // Transport failures append the server's Errmsg to the toast; business
                        // errors above show only the fixed text.
                        ToastUtility.showShort("新建调色板发生错误！" + apiResult.Errmsg);
                    }
                });

    }


    //layout资源赋值
    @Override
    protected int layoutId() {
        return R.layout.fragment_palette;
    }

    /**
     * Callbacks to the host for closing an overlay fragment, optionally asking for a reload, and
     * for opening a palette's detail page by its number.
     */
    public interface ColorPaletteFragmentDelegate {

        //关闭浮层事件
        void closeModalFragment(Fragment fragment, boolean needReload);

        //打开明细页
        void openPaletteDetailFragment(String paletteNumber);
    }

}
