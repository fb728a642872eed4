/*
 * Shows the user's palettes in a paged grid and returns the one they pick. Each page comes from
 * the "App_PaletteMain" request and holds active palettes that have sub-items and belong to the
 * current user, plus demo palettes. Pages are appended to paletteList, which the adapter renders.
 * Pull-to-refresh clears the list and starts again from page 1, and load-more asks for the next
 * page while the server total says records remain. Tapping an item records its position. Confirm
 * hands that record back as the "palette" extra with RESULT_OK.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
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
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择调色板
 */
public class ShopUserPaleteHelperActivity extends BaseActivity {
    /**
     * Copied from the response's "total" field on every successful load, and compared against the
     * pages already requested to decide whether load-more may fetch again.
     */
    private int totalRecords = 0;
    private final int pageSize = 15;//页大小
    /**
     * One-based index of the next page to request. It is only incremented after a non-empty page
     * is appended, so an empty or failed response makes the next call ask for the same page again.
     */
    private int pageIndex = 1;
    private GridView gridview;
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> paletteList;
    /**
     * Index into paletteList of the tapped item, or -1 when nothing is selected. Refresh and
     * load-more both reset it, so a selection never survives a change to the list.
     */
    private int selectedSpaceIndex = -1;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopuser_paletehelper);
        setTitle("选择调色板");
        showBackwardView("返回", true);
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        // The list must exist before bindGridView hands it to the adapter, and the adapter must
        // exist before loadPaletteList's callback calls adapter.setData.
        paletteList = new ArrayList<>();
        bindGridView();
        loadPaletteList();
    }

    private void initView() {
        gridview = findViewById(R.id.gridview);
        //下拉刷新和上拉加载更多
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            // Refresh starts from an empty list at page 1. finishRefresh(1500) only closes the
            // header animation after a delay and does not wait for the request.
            paletteList.clear();
            pageIndex = 1;
            selectedSpaceIndex = -1;
            loadPaletteList();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            selectedSpaceIndex = -1;
            // Example with total 40 and pageSize 15: after two pages pageIndex is 3, and 40 >
            // (3-1)*15 = 30, so page 3 is fetched. After that pageIndex is 4, and 40 > 45 is
            // false, so no-more-data is set.
            if (totalRecords > (pageIndex - 1) * pageSize) {
                loadPaletteList();
                refreshlayout.finishLoadMore(1500);
            } else
                refreshlayout.setNoMoreData(true);
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                MyApp.getInstance().finishActivity(ShopUserPaleteHelperActivity.this);
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Confirm does nothing but show a toast until an item has been tapped.
                if (selectedSpaceIndex == -1) {
                    ToastUtility.showShort("请选择调色板");
                    return;
                }
                // The grid position is used directly as the list index, because the adapter
                // renders paletteList in order.
                JSONObject palette = paletteList.get(selectedSpaceIndex);
                Intent intent = new Intent();
                intent.putExtra("palette", palette);
                setResult(RESULT_OK, intent);
                MyApp.getInstance().finishActivity(ShopUserPaleteHelperActivity.this);
            }
        });
    }

    /**
     * 读取调色板列表
     */
    private void loadPaletteList() {
        hud.show();
        //查询条件
        String strWhere = "StopFlag=0 and subItemCount>0 and (ClientNum=#" + StaticVariable.getUserNum() + "# or isDemo=1)";
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        ApiUtils.getInstance().request("App_PaletteMain", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // The response Data is a JSON string holding "total" and a "recordList" array, and
                // each record becomes one grid item.
                JSONObject data = JSONObject.parseObject(apiResult.Data);
                totalRecords = data.getIntValue("total");
                List<JSONObject> records = data.getJSONArray("recordList").toJavaList(JSONObject.class);
                if(records != null && records.size()>0){
                    // New records go at the end, so items already shown keep their positions.
                    paletteList.addAll(paletteList.size(),records);
                    adapter.setData(paletteList);
                    pageIndex++;
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });
    }

    private void bindGridView() {
        adapter = new CommonAdapter<JSONObject>(this, R.layout.layout_shopuser_palettehelper_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject obj, int position) {
                //图片
                ImageView img3DEffect = holder.getView(R.id.imageView);
                // The picture is loaded only when the record has a fileUrl. Otherwise the
                // ImageView is left as it is.
                if (!Utility.isObjectNull(obj.get("fileUrl"))) {
                    ClassFun.getInstance().imageFromUrl(img3DEffect, Utility.myConvertToString(obj.get("fileUrl")));
                }
                //名称
                if (Utility.myConvertBool(obj.get("isDemo"))) {
                    holder.setText(R.id.textname, Utility.myConvertToString(obj.get("name")) + "示例");
                } else {
                    holder.setText(R.id.textname, Utility.myConvertToString(obj.get("name")));
                }
                //创建日期时间
                holder.setText(R.id.textcreatetime, Utility.myConvertLongToDate(Utility.myConvertToLong(obj.get("createTime"))));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each view's selected state is recomputed from selectedSpaceIndex every time it
                // is bound. This keeps the highlight on the right item when views are recycled
                // while scrolling.
                View itemView = super.getView(position, convertView, parent);
                itemView.setSelected(position == selectedSpaceIndex);
                return itemView;
            }
        };
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            // notifyDataSetChanged rebinds all visible items, so getView clears the highlight on
            // the item that was selected before.
            selectedSpaceIndex = position;
            view.setSelected(true);
            adapter.notifyDataSetChanged();
        });
    }


}
