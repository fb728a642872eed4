/*
 * Shows the current user's order income for this month as a paged list plus a monthly total. init
 * wires the views, creates the shared imcomingList, binds the adapter to it and fetches page 1.
 * Pull-to-refresh clears the list and refetches from page 1. Load-more fetches the next page only
 * while the pages loaded so far fall short of the server's total. Each successful fetch appends
 * its items, advances pageIndex and re-feeds the adapter, and tapping a row opens that order's
 * bill by its id.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class ClientOrderIncomeFragment extends BaseFragment {
    private ListView listView;
    private TextView textmoney;

    /**
     * Accumulates rows across pages; refresh clears it, and each non-empty page is appended to its
     * end.
     */
    private List<JSONObject> imcomingList;
    private CommonAdapter<JSONObject> adapter;

    /**
     * Row count the server reported in the latest response, compared against the loaded pages to
     * decide whether load-more has anything left.
     */
    private int totalRecords = 0;
    private KProgressHUD hud;
    private final int pageSize = 100;
    /**
     * 1-based index of the next page to request; it advances only after a page that returned rows.
     */
    private int pageIndex = 1;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_orderincome;
    }

    @Override
    protected void init() {
        setTitle("本月订单交易明细");
        enableLeftButton("返回",0);
        // The listeners registered here read imcomingList only when they fire, so assigning the
        // list after this call still works.
        initView();

        imcomingList = new ArrayList<>();
        pageIndex = 1;

        // Must run before the first load, because the success callback calls adapter.setData and
        // the adapter has to exist by then.
        bindListView();
        LoadOrdersData();
    }

    private void initView(){
        listView = getView().findViewById(R.id.listview);
        textmoney = getView().findViewById(R.id.textmoney);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(refreshLayout3 -> {
            imcomingList.clear();
            pageIndex = 1;

            LoadOrdersData();
            refreshLayout3.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout3 -> {
            // pageIndex-1 is the number of pages already loaded. Example: with a total of 250,
            // after two pages pageIndex is 3 and 2*100=200 < 250, so a third page is fetched;
            // after that pageIndex is 4 and 300 >= 250, so no more data is flagged.
            if (totalRecords <= ((pageIndex-1) * this.pageSize)) {
                refreshLayout3.setNoMoreData(true);
            } else {
                LoadOrdersData();
                refreshLayout3.finishLoadMore(1500);
            }
        });
    }
    private void LoadOrdersData(){
        //显示进度框
        hud= KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();


        JSONObject paramters=new JSONObject(){{
            put("clientNum",StaticVariable.getUserNum());
            put("page",pageIndex);
            put("size",pageSize);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerOrderIncoming", paramters, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject dataObj= JSONObject.parseObject(result.Data);

                // Overwritten on every response, refreshes included, so the load-more check always
                // uses the latest total.
                totalRecords = dataObj.getIntValue("total");

                //本月合计
                textmoney.setText(String.format("¥%.2f元",dataObj.getDoubleValue("money")));
                //加载数据到listview里
                List<JSONObject> itemList = dataObj.getJSONArray("imcomingList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex and the adapter untouched, so a later load-more
                // requests the same page again.
                if(itemList!=null&&itemList.size()>0) {
                    imcomingList.addAll(imcomingList.size(), itemList);
                    pageIndex++;
                    adapter.setData(imcomingList);
                }
            }
            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                //显示获取记录失败
                ToastUtility.showShort("获取记录失败");
            }

        });

    }

    private void bindListView(){
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_order_clientincoming_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                double money = item.getDoubleValue("actual_price");
                // The reward on each row is the payDiscount factor times the order's actual price;
                // for example, 0.05 * 200.00 displays as "奖励：￥10.00".
                double inmoney = item.getDoubleValue("payDiscount")* money;

                holder.setText(R.id.textaddtime, TimeUtil.getTimeStr(item.getLongValue("add_time")));
                holder.setText(R.id.texttprice, String.format("￥%.2f",money));
                holder.setText(R.id.textclientname, String.format("收货人：%s",item.getString("consignee")));
                holder.setText(R.id.textinmoney, String.format("奖励：￥%.2f",inmoney));
                holder.setText(R.id.textorder_sn, String.format("订单号：%s",item.getString("order_sn")));
                // Any positive settlementId counts as settled; zero or a missing key shows as
                // unsettled.
                holder.setText(R.id.textsettlement, item.getIntValue("settlementId")>0?"已结算":"未结算");
            }
        };
        adapter.setData(imcomingList);
        listView.setAdapter(adapter);
        //绑定单击订单明细事件
        listView.setOnItemClickListener((a,v,position,id)->{
            // The item is read back through the adapter, so the tapped position maps to the entry
            // that row displays.
            JSONObject obj= (JSONObject) (a.getAdapter().getItem(position));

            getMainActivity().openClientOrderBillFragment(obj.getIntValue("id"));

        });

    }
}
