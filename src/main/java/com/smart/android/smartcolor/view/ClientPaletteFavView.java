/*
 * Shows the color schemes a shop user has marked as favorites, in a paged grid fed from the
 * backend. LoadData, pull-to-refresh and load-more all call loadData, which posts the user's id
 * with pageIndex and pageSize. It appends each non-empty page to feelingList and then advances
 * pageIndex. The adapter is built over that same list, so appending and calling setData is enough
 * to show new rows. Taps go straight to the delegate, which must be set with setDetegate before
 * any cell is tapped.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientPaletteFavView extends LinearLayout {
    private KProgressHUD hud;
    private final Context context;
    private GridView gridview;
    private List<JSONObject> feelingList; //配色列表
    private JSONObject shopUser;
    /**
     * Total favorite count from the last successful response; 0 until the first one arrives.
     */
    private int totalRecords = 0;
    private final static int pageSize = 20; //每页20条
    /**
     * Next page to fetch, counted from 1; it only moves forward after a non-empty page.
     */
    private int pageIndex = 1; //当前页数
    private CommonAdapter<JSONObject> adapter;

    private onClientPaletteDetailDetegate detegate;

    public ClientPaletteFavView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    public ClientPaletteFavView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_client_feelinglist, this);
        initView();
    }

    /**
     * Resets to page 1 and clears the list before fetching, so switching users never keeps the old
     * rows. shopuser must carry an integer "id".
     */
    public void LoadData(JSONObject shopuser) {
        this.shopUser = shopuser;
        this.pageIndex = 1;
        this.feelingList.clear();
        loadData();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshLayout1 -> {
            this.pageIndex = 1;
            this.feelingList.clear();
            loadData();
            // The refresh animation ends after a fixed 1500 ms, independent of the request.
            refreshLayout1.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout12 -> {
            // Example: with 20 per page and pageIndex 4, 60 rows have been requested. A total of
            // 60 or less flags no more data; 61 or more fetches page 4.
            if (this.totalRecords <= (this.pageIndex - 1) * pageSize) {
                refreshLayout12.setNoMoreData(true);
            } else {
                loadData();
                refreshLayout12.finishLoadMore(1500);
            }
        });
        this.feelingList = new ArrayList<>();
        bindGridView();
    }

    private void loadData() {
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();
        final JSONObject jo = new JSONObject() {{
            // getIntValue gives 0 when "id" is missing, so the request would then ask for user 0.
            put("userId", shopUser.getIntValue("id"));
            put("page", pageIndex);
            put("size", pageSize);
        }};
        ApiUtils.getInstance().request("https://app.example/api/scheme",
                ApiUtils.RequestMethod.POST,"favlist", jo, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject json = JSONObject.parseObject(result.Data);
                        // Rows arrive in "data" and the full count in "total" inside the JSON
                        // string Data.
                        List<JSONObject> paletteList = json.getJSONArray("data").toJavaList(JSONObject.class);
                        totalRecords = json.getIntValue("total");
                        if (paletteList != null && paletteList.size() > 0) {
                            // Appends at the end, keeping earlier pages in their order.
                            feelingList.addAll(feelingList.size(), paletteList); //加入集合
                            pageIndex++;//页码加1
                        }
                        // A non-empty list is pushed to the current adapter; an empty list
                        // rebuilds the adapter, which leaves the grid empty.
                        if (feelingList.size() > 0) {
                            adapter.setData(feelingList);
                        } else {
                            bindGridView();
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // Only the HUD is hidden, so a later load retries the same page.
                        hud.dismiss();
                    }
                });
    }

    /**
     * Creates a fresh adapter bound to feelingList and wires it and the click handler into the
     * grid.
     */
    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
                holder.setText(R.id.textname, Utility.myConvertToString(jsonObject.get("name")));
                // The second line of the cell shows the owning client's name, not a nickname.
                holder.setText(R.id.textnickname, Utility.myConvertToString(jsonObject.get("clientName")));
                ImageView ivFeeling = (ImageView) holder.getView(R.id.imagefeeling);
                ClassFun.getInstance().imageFromUrl(ivFeeling, Utility.myConvertToString(jsonObject.get("fileUrl")) + "?x-oss-process=style/wechat");
                // Shows how many color cards the scheme holds; a missing subItemCount is formatted
                // through myConvertToString.
                holder.setText(R.id.textsubcount, String.format("共有%s个色卡", Utility.myConvertToString(jsonObject.get("subItemCount"))));
           }
        }).setData(this.feelingList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((adapterView, view, i, l) -> {
            // The tapped item is read from the adapter, so it is the same object stored in
            // feelingList.
            JSONObject jo = (JSONObject) adapterView.getAdapter().getItem(i);
            detegate.openClientPaletteDetail(jo);
            view.setSelected(true);
        });
    }

    public void setDetegate(onClientPaletteDetailDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * Implemented by the host to open the detail of a tapped favorite.
     */
    public interface onClientPaletteDetailDetegate {
        void openClientPaletteDetail(JSONObject feeling);
    }
}
