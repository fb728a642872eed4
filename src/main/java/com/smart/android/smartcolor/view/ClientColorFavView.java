/*
 * Shows a client's saved single colours as a paged grid, loaded page by page from the remote
 * "GetColorFavority" call, and opens a tapped colour as a colour card. LoadData, pull-to-refresh
 * and load-more all go through loadData, which appends each returned page to colorList and pushes
 * that list into the grid adapter. pageIndex and totalRecords are shared by the request callback
 * and the load-more check, so pageIndex always names the next page to ask for. LoadData must run
 * before any refresh or load-more, because the request reads the client it stores.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientColorFavView extends LinearLayout {

    private final Context context;
    /**
     * Receives the colour card built when a grid cell is tapped; it must be set before the first
     * tap.
     */
    private onClientColorFavDetegate detegate;

    private GridView gridview;
    private CommonAdapter<JSONObject> adapter;
    private final int pageSize = 20;
    /**
     * Taken from the "total" field of the latest successful response and compared against the rows
     * already paged in.
     */
    private int totalRecords = 0;
    /**
     * 1-based number of the next page to request; it advances only after a page returns at least
     * one row.
     */
    private int pageIndex = 1;
    /**
     * Holds every loaded page in order; the adapter is handed this same list.
     */
    private List<JSONObject> colorList;

    private KProgressHUD hud;

    public void setDetegate(onClientColorFavDetegate value) {
        this.detegate = value;
    }

    public interface onClientColorFavDetegate {
        void openScanColorDetail(ColorCard colorCard);
    }

    private JSONObject client;
    /**
     * Stores the client, restarts at page 1 and drops earlier rows before fetching, so a new
     * client never shows rows from the previous one.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        this.pageIndex = 1;
        this.colorList.clear();
        loadData();
    }

    public ClientColorFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    public ClientColorFavView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_colorfav, this);
        initView();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            colorList.clear();
            loadData();
            // Called right after the request is issued rather than from its callback, so the
            // spinner closes after the fixed 1500 ms delay whether or not data has arrived.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // every record up to the last loaded page is already shown
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                // Example with pageSize 20 and total 45: after two pages pageIndex is 3 and 40 <
                // 45, so another page loads; after three pages pageIndex is 4 and 60 >= 45, so
                // loading stops.
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });
        // The list is created before bindGridView so that the first adapter is bound to it, empty.
        colorList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        // Each request builds a new dialog and keeps it in hud, and the callback dismisses
        // whatever hud then holds.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        JSONObject params = new JSONObject() {{
            put("app_userid", 0);
            // The request is keyed on the client's "weixin_unionid" field, with page taken from
            // pageIndex and size from pageSize.
            put("unionId", client.getString("weixin_unionid"));
            put("page", pageIndex);
            put("size", pageSize);
        }};
        ApiUtils.getInstance().request("https://color.example/api/color", ApiUtils.RequestMethod.POST, "GetColorFavority", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // The response Data string is parsed as JSON that holds a "data" array of rows and
                // a "total" count.
                JSONObject obj = JSONObject.parseObject(result.Data);
                List<JSONObject> data = obj.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = obj.getIntValue("total");
                // If the page comes back empty, pageIndex stays the same, so the next load-more
                // asks for that page again.
                if (data != null && data.size() > 0) {
                    colorList.addAll(colorList.size(), data);
                    pageIndex++;
                }
                // A non-empty list is refreshed in the existing adapter; an empty one rebuilds the
                // adapter and click listener through bindGridView.
                if (colorList.size() > 0) {
                    adapter.setData(colorList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // Paging state and the list are left unchanged, so the next load-more retries the
                // same page.
                hud.dismiss();
            }
        });
    }

    /**
     * Builds a new adapter over colorList and attaches it with the click handler; it runs at
     * construction and whenever a load leaves the list empty.
     */
    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colorfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                holder.setText(R.id.texttitle, Utility.myConvertToString(item.get("hexString")).toUpperCase());
                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(Utility.myConvertToLong(item.get("add_time"))));
                holder.setText(R.id.textdesc, Utility.myConvertToString(item.get("rgb")));
                TextView textView = (TextView) holder.getView(R.id.textcolor);
                textView.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexString")));
            }
        }).setData(colorList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // The hex string is converted to LAB and passed through LightCompensate with false,
            // then wrapped in a ColorCard stamped with the current time and a fixed source label.
            LAB lab = ColorSpaceHelper.getInstance().String2Lab(item.getString("hexString"));
            lab = ClassFun.getInstance().LightCompensate(lab, false);
            ColorCard card = new ColorCard();
            card.setLab(lab);
            card.setSource("颜色收藏");
            card.setCreateTime(System.currentTimeMillis());
            detegate.openScanColorDetail(card);
        });
    }
}
