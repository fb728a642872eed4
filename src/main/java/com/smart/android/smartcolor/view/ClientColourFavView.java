/*
 * Shows a client's saved colour schemes as a paged list, loaded from the remote
 * "ColorFavoriesList" call, and forwards taps to a delegate. Every row is drawn by a
 * ColoursCaseItemView that reports back through this view, which implements that item view's
 * callback interface. So a tap on a single swatch inside a row arrives at openColorDetail, and a
 * gradient request arrives at openGradient. LoadData, refresh and load-more share pageIndex,
 * totalRecords and coloursList exactly as the grid of single colours does, and LoadData must come
 * first because the request reads the stored client.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientColourFavView extends LinearLayout implements ColoursCaseItemView.IItemClickedDetegate {

    private final Context context;
    /**
     * Receives both colour cards and gradient requests, so it must be set before any row or swatch
     * is tapped.
     */
    private onClientColourFavDetegate detegate;

    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    private final int pageSize = 20;
    private int totalRecords = 0;
    /**
     * 1-based next page to fetch; it is incremented only when a response returns rows.
     */
    private int pageIndex = 1;
    /**
     * Accumulates all fetched pages in order and is the list the adapter displays.
     */
    private List<JSONObject> coloursList;

    private KProgressHUD hud;

    public void setDetegate(onClientColourFavDetegate value) {
        this.detegate = value;
    }

    public interface onClientColourFavDetegate {
        void openScanColorDetail(ColorCard colorCard);
        void openGradient(JSONObject object);
    }

    private JSONObject client;
    /**
     * Resets paging and clears the old rows before fetching, so rows from a previous client are
     * never mixed in.
     */
    public void LoadData(JSONObject client) {
        this.client = client;
        this.pageIndex = 1;
        this.coloursList.clear();
        loadData();
    }

    public ClientColourFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    public ClientColourFavView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_colourfav, this);
        initView();
    }

    private void initView() {
        listView = findViewById(R.id.listview);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            coloursList.clear();
            loadData();
            // Called straight after the request starts, so the refresh indicator ends after 1500
            // ms regardless of when the response lands.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // every record up to the last loaded page is already shown
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                // Example with pageSize 20 and total 30: after one page pageIndex is 2 and 20 <
                // 30, so page 2 loads; afterwards pageIndex is 3 and 40 >= 30, so no further loads
                // happen.
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });
        coloursList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        // A fresh dialog is stored in hud for every request; the success and failure callbacks
        // both dismiss the one hud then refers to.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        JSONObject params = new JSONObject() {{
            put("app_userid", 0);
            // The client's "weixin_unionid" field selects whose favourites are returned; page and
            // size carry the current paging state.
            put("unionId", client.getString("weixin_unionid"));
            put("page", pageIndex);
            put("size", pageSize);
        }};
        ApiUtils.getInstance().request("https://color.example/api/color", ApiUtils.RequestMethod.POST, "ColorFavoriesList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject obj = JSONObject.parseObject(result.Data);
                List<JSONObject> data = obj.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = obj.getIntValue("total");
                // An empty page leaves pageIndex unchanged, so the same page is requested again on
                // the next load-more.
                if (data != null && data.size() > 0) {
                    coloursList.addAll(coloursList.size(), data);
                    pageIndex++;
                }
                // A non-empty list is pushed into the existing adapter; an empty one rebuilds it
                // through bindGridView.
                if (coloursList.size() > 0) {
                    adapter.setData(coloursList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // Only the dialog closes on failure; list and paging are untouched, so a later
                // load-more repeats the same page.
                hud.dismiss();
            }
        });
    }

    /**
     * Despite its name, this binds the ListView: it creates a new adapter over coloursList and
     * sets the row click handler.
     */
    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colourssample_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject coloursObject, int position) {
                ColoursCaseItemView coloursCaseItemView = (ColoursCaseItemView) holder.getView(R.id.coloursItem);
                // Each row view gets this view as its delegate, so swatch taps and gradient
                // requests from the row arrive at the overridden methods below.
                coloursCaseItemView.setDetegate(ClientColourFavView.this);
                coloursCaseItemView.loadData(coloursObject, false);
            }
        }).setData(coloursList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // Rows without a usable hexString are ignored, so a scheme row lacking one produces no
            // colour card.
            if (item != null && !Utility.isObjectNull(item.getString("hexString"))) {
                LAB lab = ColorSpaceHelper.getInstance().String2Lab(item.getString("hexString"));
                // The hex is turned into LAB and passed through LightCompensate with false before
                // becoming a timestamped card with a fixed source label.
                lab = ClassFun.getInstance().LightCompensate(lab, false);
                ColorCard card = new ColorCard();
                card.setLab(lab);
                card.setSource("搭配收藏");
                card.setCreateTime(System.currentTimeMillis());
                detegate.openScanColorDetail(card);
            }
        });
    }

    @Override
    public void openColorDetail(String hexString) {
        // Performs the same hex-to-LAB conversion and light compensation as a row tap, but gives
        // the card a different fixed source label.
        LAB lab = ColorSpaceHelper.getInstance().String2Lab(hexString);
        lab = ClassFun.getInstance().LightCompensate(lab, false);
        ColorCard card = new ColorCard();
        card.setLab(lab);
        card.setSource("流行色");
        card.setCreateTime(System.currentTimeMillis());
        detegate.openScanColorDetail(card);
    }

    @Override
    public void openGradient(JSONObject item) {
        // Passes the scheme object through unchanged to the delegate.
        detegate.openGradient(item);
    }

    @Override
    public void addFavority(JSONObject item) {
    }
}
