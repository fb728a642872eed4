/*
 * Lets the user choose one of their own palettes to save a sample color into, and returns both to
 * the calling screen. onCreate requires a serializable "sample" map and shows its color (converted
 * from L/A/B) and text fields. It then pages through the current user's palettes from
 * "App_PaletteMain"/"PaletteMainList", 15 at a time. Pull-to-refresh clears the list and starts
 * again at page 1. Load-more fetches the next page until totalRecords is reached, and each
 * non-empty page is appended and advances pageIndex. Save returns "palette" and "sample" with
 * RESULT_OK. Any load failure shows the server message and closes the screen.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaletteHelperActivity extends BaseActivity {

    private KProgressHUD hud;
    private ListView listview;

    /**
     * Stays null until a row is tapped, and save refuses to finish while it is null.
     */
    private Map selectedPalette;
    private Map sample;
    private List<Map> paletteList;
    private int totalRecords = 0;//后台返回的总记录数
    private final int pageSize = 15;//页面可以最大数量
    /**
     * The page number the next request asks for, i.e. pages already appended plus one. It starts
     * at 1.
     */
    private int pageIndex = 1;//当前页码数

    private CommonAdapter<Map> adapter;
    private TextView textremark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_palettehelper);
        setTitle("保存到...");
        showBackwardView("返回", true);
        showShareView("保存", true);

        //获取传递过来的参数
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getSerializable("sample") != null) {
            sample = (Map) bundle.getSerializable("sample");
        } else {
            ToastUtility.showLong("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        initView();
        // The list and adapter must exist before the first load, because the success callback
        // appends to paletteList and calls adapter.setData.
        paletteList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();

        loadPaletteList();
    }

    //初始化窗口
    private void initView() {

        LinearLayout linecolor = (LinearLayout) findViewById(R.id.linecolor);
        TextView textname = (TextView) findViewById(R.id.textname);
        TextView textnumber = (TextView) findViewById(R.id.textnumber);
        TextView textcardtype = (TextView) findViewById(R.id.textcardtype);
        TextView texthex = (TextView) findViewById(R.id.texthex);

        textremark = (TextView) findViewById(R.id.textremark);

        // The sample uses upper-case "L", "A", "B" keys, while palette rows below use lower-case
        // "l", "a", "b".
        LAB obj = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(sample.get("L")), Utility.myConvertDouble(sample.get("A")), Utility.myConvertDouble(sample.get("B")));
        int colorInt = ColorSpaceHelper.getInstance().Lab2Color(obj);
        String hexStr = ColorSpaceHelper.getInstance().Color2String(colorInt).toUpperCase();

        linecolor.setBackgroundColor(colorInt);
        textname.setText(Utility.myConvertToString(sample.get("SampleName")));
        textnumber.setText(Utility.myConvertToString(sample.get("SampleNum")));
        textcardtype.setText(Utility.myConvertToString(sample.get("CardTypeName")));
        textremark.setText(Utility.myConvertToString(sample.get("Remark")));
        // Guarantees exactly one leading '#' whether or not Color2String already adds one.
        texthex.setText(hexStr.startsWith("#") ? hexStr : "#" + hexStr);

        //保存
        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                if (null == selectedPalette) {
                    ToastUtility.showShort("请选择需要保存调色板!");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("palette", (Serializable) selectedPalette);
                intent.putExtra("sample", (Serializable) sample);
                setResult(RESULT_OK, intent);

                MyApp.getInstance().finishActivity(PaletteHelperActivity.this);
            }
        });

        listview = (ListView) findViewById(R.id.listview);

        RefreshLayout mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            // Clearing before the request means the refresh replaces the list instead of appending
            // page 1 to the old rows.
            paletteList.clear();
            loadPaletteList();

            // The refresh indicator closes after a fixed 1500 ms, not when the response arrives.
            refreshLayout.finishRefresh(1500);
        });
        mRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Example: totalRecords 30 after two pages gives pageIndex 3, and (3-1)*15 = 30 <= 30
            // means no more data. With 31 records, 30 < 31, so page 3 is requested.
            if (totalRecords <= ((pageIndex - 1) * pageSize)) {
                //提示没有更多
                refreshLayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                refreshLayout.finishLoadMore(1500);
            }
        });
    }

    //获取调色板列表
    private void loadPaletteList() {

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Only the logged-in user's palettes are listed, and only those with StopFlag 0 and isDemo
        // 0.
        String paletteWhere = "OrgNum=#01# and StopFlag=0 and ClientNum=#" + StaticVariable.getUserNum() + "# and isDemo=0";
        PagerFilter pagerFilter = new PagerFilter() {{
            setStrWhere(paletteWhere);
            setSortField("ID");
            setSortDirection(1);
            setPageSize(PaletteHelperActivity.this.pageSize);
            setPageIndex(PaletteHelperActivity.this.pageIndex);
        }};
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();

                JSONObject resultJson = JSONObject.parseObject(apiResult.Data);
                totalRecords = resultJson.getIntValue("total");
                List<Map> ls = resultJson.getJSONArray("recordList").toJavaList(Map.class);

                // An empty or missing page leaves pageIndex unchanged, so the next load-more asks
                // for the same page again.
                if (null != ls && ls.size() > 0) {
                    paletteList.addAll(paletteList.size(), ls);
                    pageIndex++;
                }

                // A non-empty list only needs the existing adapter refreshed with the same list
                // instance. An empty result rebuilds the adapter around the empty list.
                if (paletteList.size() > 0) {
                    adapter.setData(paletteList);
                } else {
                    bindGridView();//变更数据
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort(apiResult.Errmsg);
                // Any failure closes the screen, including during a refresh or load-more.
                MyApp.getInstance().finishActivity(PaletteHelperActivity.this);
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<Map>(this, R.layout.layout_palettehelper_item) {
            @Override
            public void convert(ViewHolder holder, Map map, int position) {

                ImageView imageView = holder.getView(R.id.imageView);

                if (!Utility.isObjectNull(map.get("fileUrl"))) {//远程调色板
                    // Palettes that have a file URL show that remote image with a style query
                    // appended.
                    ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(map.get("fileUrl")) + "?x-oss-process=style/logo");
                } else {//平台默认调色板
                    // Palettes without a URL are drawn as a 150×96 dp bitmap filled with their Lab
                    // color, but only when "l" is above 0. Otherwise the image view is not touched
                    // in this call.
                    if (Utility.myConvertDouble(map.get("l")) > 0) {
                        Bitmap bitmapOne = Bitmap.createBitmap(ConvertUtils.dp2px(150), ConvertUtils.dp2px(96), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmapOne);
                        LAB obj = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(map.get("l")), Utility.myConvertDouble(map.get("a")), Utility.myConvertDouble(map.get("b")));
                        canvas.drawColor(ColorSpaceHelper.getInstance().Lab2Color(obj));
                        imageView.setImageBitmap(bitmapOne);
                    }
                }

                holder.setText(R.id.textname, Utility.myConvertToString(map.get("name")));
                holder.setText(R.id.textsum, String.format("共有%s个色卡", Utility.myConvertInt(map.get("subItemCount"))));
                holder.setText(R.id.textcreatetime, String.format("%s", Utility.myConvertToString(map.get("remark"))));
            }
        };
        adapter.setData(paletteList);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // The item is taken from the adapter at the tapped position. Its "remark" replaces the
            // sample's remark text in the header.
            selectedPalette = (Map) parent.getAdapter().getItem(position);
            textremark.setText(Utility.myConvertToString(selectedPalette.get("remark")));
            view.setSelected(true);
        });
    }

}
