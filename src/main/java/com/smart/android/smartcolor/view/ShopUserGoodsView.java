/*
 * Shows one shop user's goods in a paged list, filled from the Shop_user_goods API 15 records at a
 * time. LoadData stores the user, resets paging and the backing list, binds an adapter and
 * requests page 1. Pull-to-refresh clears the list and requests page 1 again, and load-more
 * requests the next page until the server's total is reached. Each successful response appends its
 * records to goodsList and advances pageIndex, so the list, the page counter and totalRecords are
 * shared state that the listeners and the callback must keep in step. Tapping a row opens that
 * goods page in a WeChat mini program.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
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
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserGoodsView extends LinearLayout {
    private final Context context;
    private ListView listView;
    private JSONObject shopUser;
    /**
     * Backing rows for the adapter. It is created by LoadData, so LoadData must run before the
     * refresh listeners use it.
     */
    private List<JSONObject> goodsList;
    private CommonAdapter<JSONObject> adapter;
    /**
     * Total matching records reported by the last successful response; the load-more stop check
     * relies on it.
     */
    private int totalRecords = 0;
    private final int pageSize = 15;
    /**
     * The 1-based page to request next. It only advances when a page returns at least one record.
     */
    private int pageIndex = 1;

    public ShopUserGoodsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public ShopUserGoodsView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_goods, this);
        initView();
    }

    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        // Starting at page 1 with a new list means a view that was showing another user begins
        // from an empty list.
        pageIndex = 1;
        goodsList = new ArrayList<>();
        //绑定商品列表
        bindListView();
        //查询商品列表
        LoadGoodsData();

    }

    private void initView() {
        listView = findViewById(R.id.listView);

        //下拉刷新数据
        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            goodsList.clear();
            pageIndex = 1;
            LoadGoodsData();
            // The refresh and load-more indicators close after a fixed 1500 ms delay, whenever the
            // request itself returns.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Loaded pages cover (pageIndex-1)*15 records. With 32 in total, two loads give
            // pageIndex 3 and 30 < 32, so page 3 is fetched. After the third load pageIndex is 4
            // and 45 >= 32, so no more data is flagged.
            if (totalRecords <= (pageIndex-1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                LoadGoodsData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void LoadGoodsData() {
        //设置请求进度框
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();   //显示对话框

        // The query filters by the shop user's id, sorts on ID with direction 1, and asks for
        // pageSize rows at pageIndex.
        String strWhere = "user_id=" + shopUser.getIntValue("id");
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        ApiUtils.getInstance().request("Shop_user_goods", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();      //取消显示对话框

                JSONObject data = JSONObject.parseObject(result.Data);
                totalRecords = data.getIntValue("total");
                List<JSONObject> list = data.getJSONArray("recordList").toJavaList(JSONObject.class);
                if(list != null && list.size() > 0) {
                    // Appending at the end keeps earlier pages in their order.
                    goodsList.addAll(goodsList.size(), list);
                    pageIndex++;
                }
                // When rows are present, the existing adapter gets the list. When there are none,
                // the adapter is rebuilt over the empty list.
                if(goodsList.size() > 0) {
                    adapter.setData(goodsList);
                } else {
                    bindListView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();      //取消显示对话框
                ToastUtility.showShort("获取业主推荐商品失败");
            }
        });
    }

    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(CommonAdapter.ViewHolder holder, JSONObject item, int position) {
                ImageView mImg = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(mImg, item.getString("primary_pic_url"));
                holder.setText(R.id.textname, item.getString("name"));
                holder.setText(R.id.textspec, item.getString("goods_brief"));
                // Shows the price with two decimals, e.g. 12.5 becomes ￥12.50.
                holder.setText(R.id.textmoney, String.format("￥%.2f", item.getDouble("retail_price")));
                // The quantity and footer fields of the shared order row layout are hidden for
                // goods rows.
                holder.getView(R.id.textsum).setVisibility(GONE);
                holder.getView(R.id.textfootcount).setVisibility(GONE);
            }
        };
        adapter.setData(goodsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            //产品展示页面脉络：pages/goods/goods
            String targetUrl = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s", item.getInteger("goods_id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
            ClassFun.getInstance().LaunchWxMiniProgram(context, targetUrl, "YOUR_MINI_PROGRAM_ID");
        });
    }
}
