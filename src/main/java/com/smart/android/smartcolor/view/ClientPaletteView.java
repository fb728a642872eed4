/*
 * Lists color schemes in a paged grid, optionally narrowed to one client, and draws a placeholder
 * tile for schemes with no image. loadData builds a filter string and a PagerFilter from the
 * current page state and sends them to the backend. The returned "recordList" rows are appended to
 * paletteList, which the adapter shares. When a row has no fileUrl, the cell draws a bitmap filled
 * with the scheme's LAB color, or a gray fill, with a centered caption. Cell taps are forwarded to
 * the delegate set through setDetegate.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户配色方案列表
 */
public class ClientPaletteView extends LinearLayout {
    private KProgressHUD hud;
    private final Context context;
    private GridView gridview;
    private List<JSONObject> paletteList; //配色列表
    private JSONObject client;
    /**
     * Total row count reported by the last successful response; load-more compares it with
     * (pageIndex-1)*pageSize.
     */
    private int totalRecords = 0;
    private final static int pageSize = 20; //每页20条
    /**
     * Next page to request, counted from 1; it only advances after a page that returned rows.
     */
    private int pageIndex = 1; //当前页数
    private CommonAdapter<JSONObject> adapter;

    private onClientOpenPaletteDetegate detegate;

    public ClientPaletteView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    public ClientPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_palettelist, this);
        initView();
    }

    /**
     * Stores the client and fetches the current page. Unlike a refresh, it leaves pageIndex and
     * paletteList as they are.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        loadData();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshLayout1 -> {
            this.pageIndex = 1;
            this.paletteList.clear();
            loadData();
            refreshLayout1.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout12 -> {
            // Example: after three full pages pageIndex is 4, so 60 rows have been requested. A
            // total of 55 flags no more data, while 75 fetches page 4.
            if (this.totalRecords <= (this.pageIndex - 1) * pageSize) {
                refreshLayout12.setNoMoreData(true);
            } else {
                loadData();
                refreshLayout12.finishLoadMore(1500);
            }
        });
        this.paletteList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();
        // StopFlag=0 keeps only schemes that are not stopped.
        String where="OrgNum=#01# and StopFlag=0";//未被废弃的
        // With a client set, the filter also drops demo schemes and matches the client's "number";
        // with a null client only the base filter applies.
        if (this.client!=null) {
            where= String.format("%s and isDemo=0 and ClientNum=#%s#", where, this.client.getString("number"));
        }
        // The filter, page size, page index and sort direction all travel to the server in one
        // PagerFilter.
        final PagerFilter pf = new PagerFilter();
        pf.setStrWhere(where);
        pf.setPageSize(pageSize);
        pf.setPageIndex(pageIndex);
        pf.setSortDirection(1);
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList",
                pf, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject json = JSONObject.parseObject(result.Data);
                        totalRecords = json.getIntValue("total");
                        // This endpoint returns rows under "recordList" rather than "data".
                        List<JSONObject> paletteList = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                        if (paletteList != null && paletteList.size() > 0) {
                            // Qualified with the outer class because the local paletteList shadows
                            // the field.
                            ClientPaletteView.this.paletteList.addAll(ClientPaletteView.this.paletteList.size(), paletteList); //加入集合
                            pageIndex++;//页码加1
                        }
                        // A non-empty list updates the adapter; an empty one rebuilds it so the
                        // grid shows nothing.
                        if (ClientPaletteView.this.paletteList.size() > 0) {
                            adapter.setData(ClientPaletteView.this.paletteList);
                        } else {
                            bindGridView();
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // Failure only hides the HUD, so the same page is requested again on the
                        // next attempt.
                        hud.dismiss();
                    }
                });
    }

    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettelist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
                ImageView iv = (ImageView) holder.getView(R.id.imageView);
                // A non-empty fileUrl loads the image; otherwise a placeholder bitmap is drawn for
                // this cell on every bind.
                if (!Utility.isObjectNull(jsonObject.get("fileUrl"))) {
                    //加载空间图
                    ClassFun.getInstance().imageFromUrl(iv, Utility.myConvertToString(jsonObject.get("fileUrl")));
                } else {
                    //如果没有空间图，则采用色卡颜色作为底色
                    int w= ConvertUtils.dp2px(150);
                    // The tile is 150 by 96 dp, converted to pixels for the current screen
                    // density.
                    int h= ConvertUtils.dp2px(96);
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    String colorCaption;
                    // The fallback gray is kept when the row has no usable color.
                    int clrbg= ColorUtils.getColor(R.color.gray_light);
                    Canvas canvas = new Canvas(bitmap);
                    // An L value above 0 is taken to mean the row has a color. Its L, a and b are
                    // turned into a LAB color, light-compensated and converted to a color int for
                    // the fill.
                    if (Utility.myConvertDouble(jsonObject.get("l"))>0) {
                        LAB lab=new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(jsonObject.get("l")), Utility.myConvertDouble(jsonObject.get("a")), Utility.myConvertDouble(jsonObject.get("b")));
                        clrbg=ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true)); //获取底色
                        colorCaption="没有空间图";
                    } else {
                        colorCaption="没有色卡";
                    }
                    canvas.drawColor(clrbg);//空间色
                    Paint paint=new Paint();
                    paint.setAntiAlias(true);
                    // The text color is chosen from the fill color, so the caption stays readable
                    // on both dark and light fills.
                    paint.setColor(Util.getTextColorForBackground(clrbg));
                    paint.setTextSize(ConvertUtils.sp2px(9));
                    Rect bounds = new Rect();
                    paint.getTextBounds(colorCaption, 0, colorCaption.length(), bounds);
                    int textWidth = bounds.width();
                    int textHeight = bounds.height();
                    // The text is centered horizontally and its baseline is set for vertical
                    // centering. For example, w=300, textWidth=60 gives x=120, and h=192,
                    // textHeight=20 gives a baseline at 106. Both divisions are integer divisions
                    // done before the result becomes a float.
                    float textStartX = (w - textWidth) / 2;
                    float textStartY = (h + textHeight) / 2;
                    canvas.drawText(colorCaption, textStartX, textStartY, paint);//绘制居中文字
                    iv.setImageBitmap(bitmap);
                }
                holder.setText(R.id.textname, Utility.myConvertToString(jsonObject.get("name")));
                holder.setText(R.id.textsum, Utility.myConvertToString(jsonObject.get("clientName")));
                // createTime is read as a long and formatted by TimeUtil.getTimeStr.
                holder.setText(R.id.textcreatetime, String.format("%s", TimeUtil.getTimeStr(Utility.myConvertToLong(jsonObject.get("createTime")))));
                // The create-time field is made visible on every bind.
                holder.getView(R.id.textcreatetime).setVisibility(VISIBLE);
            }
        }).setData(this.paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, i, l) -> {
            // Items are read back from the adapter, so the delegate gets the object stored in
            // paletteList.
            JSONObject jo = (JSONObject) adapterView.getAdapter().getItem(i);
            detegate.openClientPalette(jo);
            view.setSelected(true);
        });
    }

    public void setDetegate(onClientOpenPaletteDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * Implemented by the host to open a tapped scheme.
     */
    public interface onClientOpenPaletteDetegate {
        void openClientPalette(JSONObject palette);
    }
}
