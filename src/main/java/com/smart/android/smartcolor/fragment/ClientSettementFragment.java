/*
 * Lists the current user's unsettled items in two switchable segments: unsettled orders
 * (activeSegment 0) from the CustomerSettlement call, and settlements with IsPayClient=0
 * (activeSegment 1) from the App_Settlement list. Both segments share dataList, pageIndex and
 * totalRecords. Switching segments, refreshing or reloading therefore clears the list and restarts
 * at page 1 before fetching. Every response, success or failure, ends in bindGridView, which
 * reuses one adapter whose row rendering and tap action both branch on activeSegment at the moment
 * they run. Load-more applies the same total-versus-loaded-pages test to both segments.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;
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
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ClientSettementFragment extends BaseFragment {
    private ListView listView;
    private Button toggleButtonorder;
    private Button toggleButtonclient;

    /**
     * Holds rows of the active segment only, because every switch clears it before the new fetch.
     */
    private List<JSONObject> dataList;
    private CommonAdapter<JSONObject> adapter;

    private int totalRecords=0;
    private KProgressHUD hud;
    /**
     * Page size for both segments; the settlement request hard-codes the same 50, and the
     * load-more check relies on the two values agreeing.
     */
    private final int pageSize=50;
    private int pageIndex=1;

    private int activeSegment=0;//选中项目 0:待结算订单，1：待结算分润

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_settement;
    }

    @Override
    protected void init() {
        setTitle("未结算单据");
        enableLeftButton("返回",0);

        initView();

        dataList=new ArrayList<>();

        activeSegment=0;
        setupSegmentedControl();
        loadOrderData();
    }

    /**
     * Returns to the order segment from a clean state, like a fresh init but reusing the existing
     * views and list.
     */
    @Override
    public void reload() {
        dataList.clear();
        pageIndex = 1;

        activeSegment=0;
        // Repaints the order button as selected and re-registers the shared click listener on both
        // buttons.
        setupSegmentedControl();
        loadOrderData();
    }

    /**
     * 初始化控件及刷新、加载更多事件
     */
    private void initView(){
        listView = getView().findViewById(R.id.listview);
        toggleButtonorder = getView().findViewById(R.id.toggleButtonorder);
        toggleButtonclient = getView().findViewById(R.id.toggleButtonclient);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(refreshLayout3 -> {
            dataList.clear();
            pageIndex = 1;

            // Refresh refetches whichever segment is active; any other value of activeSegment
            // fetches nothing.
            switch (activeSegment){
                case 0:
                    loadOrderData();
                    break;
                case 1:
                    loadSettlementData();
                    break;
                default:
                    break;
            }
            refreshLayout3.finishRefresh(1500);
        });

        refreshLayout.setOnLoadMoreListener(refreshLayout3 -> {
            // Example: with 120 records and pages of 50, after pages 1 and 2 pageIndex is 3 and
            // 100 < 120, so page 3 loads; then pageIndex is 4, 150 >= 120, and no more data is
            // flagged.
            if (totalRecords <= ((pageIndex-1) * this.pageSize)) {
                refreshLayout3.setNoMoreData(true);
            } else {
                switch (activeSegment){
                    case 0:
                        loadOrderData();
                        break;
                    case 1:
                        loadSettlementData();
                        break;
                    default:
                        break;
                }

                refreshLayout3.finishLoadMore(1500);
            }
        });
    }

    private void setupSegmentedControl(){
        refreshSegmentedButtonColors(toggleButtonorder,true);
        refreshSegmentedButtonColors(toggleButtonclient,false);

        // One listener serves both buttons and tells them apart by identity.
        View.OnClickListener onClickListener=view->{
            pageIndex = 1;
            dataList.clear();
            ((RefreshLayout) getView().findViewById(R.id.refreshLayout)).setNoMoreData(false);
            if(view==toggleButtonorder){
                activeSegment=0;
                refreshSegmentedButtonColors(toggleButtonorder,true);
                refreshSegmentedButtonColors(toggleButtonclient,false);

                loadOrderData();
            }
            else if (view==toggleButtonclient){
                activeSegment=1;
                refreshSegmentedButtonColors(toggleButtonorder,false);
                refreshSegmentedButtonColors(toggleButtonclient,true);

                loadSettlementData();
            }
        };
        toggleButtonorder.setOnClickListener(onClickListener);
        toggleButtonclient.setOnClickListener(onClickListener);
    }

    /**
     * The selected button gets white text on blue, and the unselected one the inverse.
     */
    private void refreshSegmentedButtonColors(Button button,boolean isSelected){
        if(isSelected){
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        }
        else{
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * 加载订单
     */
    private void loadOrderData(){
        //显示进度框
        hud= KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // The request carries both the customer number and the user number; page and size drive
        // server-side paging.
        JSONObject params=new JSONObject(){{
            put("cusNum",StaticVariable.getCusNum());
            put("clientNum",StaticVariable.getUserNum());
            put("page",pageIndex);
            put("size",pageSize);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerSettlement", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject dataObj= JSONObject.parseObject(result.Data);

                totalRecords = dataObj.getIntValue("total");

                List<JSONObject> orderList=dataObj.getJSONArray("orderList").toJavaList(JSONObject.class);

                // Only a non-empty page advances pageIndex; the list is rebound either way.
                if(orderList!=null&&orderList.size()>0) {
                    dataList.addAll(dataList.size(), orderList);
                    pageIndex++;
                }

                bindGridView();
            }
            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                // Rebinding on failure still shows whatever dataList holds, which is empty right
                // after a switch or refresh.
                bindGridView();
            }

        });
    }

    /**
     * 加载结算列表
     */
    private void loadSettlementData(){
        //显示进度框
        hud= KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        //拼接搜索字符串

        String strWhere="IsPayClient=0 and ClientNum=#"+ StaticVariable.getUserNum()+"#";

        // Fetches settlements matching the where clause above, sorted by id, one page at the
        // current pageIndex.
        PagerFilter filter=new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(50);
        filter.setPageIndex(pageIndex);
        filter.setSortField("id");
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("App_Settlement", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject dataObj= JSONObject.parseObject(result.Data);

                totalRecords = dataObj.getIntValue("total");

                List<JSONObject> list=dataObj.getJSONArray("recordList").toJavaList(JSONObject.class);

                if(list!=null&&list.size()>0) {
                    dataList.addAll(dataList.size(),list);
                    pageIndex++;
                }

                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                bindGridView();
            }
        });
    }


    /**
     * listview绑定
     */
    private void bindGridView(){
        // The adapter is created once; later calls only hand it the current list. convert reads
        // activeSegment on every render, so rows take the active segment's title and amount.
        if (adapter == null) adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_settlement_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                // The order price from actual_price is shown in both segments; only the second
                // amount depends on the segment.
                double money = item.getDoubleValue("actual_price");
                double inmoney;
                if(activeSegment==1){//分润列表
                    holder.setText(R.id.textmoneytitle, "待收款金额：");
                    inmoney = item.getDoubleValue("clientMoney");
                }
                else{
                    holder.setText(R.id.textmoneytitle, "待结算金额：");

                    // Order rows show the payDiscount factor times the actual price, so 0.1 *
                    // 300.00 gives ¥30.00元; settlement rows use clientMoney as it comes.
                    inmoney = item.getDoubleValue("payDiscount")* money;
                }
                holder.setText(R.id.textorderno, item.getString("order_sn"));

                holder.setText(R.id.textaddtime, Utility.myConvertLongToDate(item.getLongValue("add_time"),"yyyy-MM-dd HH:mm:ss"));

                holder.setText(R.id.textordermoney, String.format("¥%.2f元",money));
                holder.setText(R.id.textmoney, String.format("¥%.2f元",inmoney));
            }
        };
        adapter.setData(dataList);
        // Calling setAdapter again with the same adapter would reset the list, so it is set only
        // when it differs.
        if (listView.getAdapter() != adapter) listView.setAdapter(adapter);

        //绑定单击订单明细事件
        listView.setOnItemClickListener((a,v,p,l)->{
            //选中当前行
            adapter.setSelection(p);

            //获取当前订单
            JSONObject orderObj = (JSONObject)(a.getAdapter().getItem(p));

            if(orderObj!=null) {
                // Segment 0 rows are orders and open the order bill; segment 1 rows are
                // settlements and open the settlement bill; both use the row's id.
                if (activeSegment == 0) {//订单
                    getMainActivity().openClientOrderBillFragment(orderObj.getIntValue("id"));
                } else if (activeSegment == 1) {//结算单
                    getMainActivity().openClientSettlementBillFragment(orderObj.getIntValue("id"));
                }
            }
            else{
                ToastUtility.showShort("该单据可能被删除");
            }
        });
    }

}
