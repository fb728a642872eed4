/*
 * Shows one client settlement record. init sets up the navigation bar and starts
 * loadSettlementData. That method shows a spinner and asks the App_Settlement ListExtend API for
 * the single row whose ID equals settleId. On success the first returned record is kept in
 * settlement, and initView copies its fields into the layout's text views. After that, the right
 * navigation button opens the order the settlement belongs to, using its order_id. setArgs must
 * supply the id before init runs, because the query is built from it.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class ClientSettlementBillFragment extends BaseFragment {

    /**
     * Id of the settlement to show; it is set by setArgs and read only when the query filter is
     * built, so if setArgs is never called the filter becomes ID=0.
     */
    private int settleId;
    /**
     * Record returned by the server; it stays null until a load succeeds with at least one row,
     * which is what navRightClicked checks.
     */
    private JSONObject settlement;
    private KProgressHUD hud;

    public ClientSettlementBillFragment() {
    }

    public void setArgs(int id) {
        settleId = id;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_settlement_bill;
    }

    @Override
    protected void init() {

        setTitle("结算单");
        enableLeftButton("返回", 0);
        enableRightButton("订单", 0);
        loadSettlementData();
    }

    @Override
    protected void navRightClicked() {
        // Before the load returns, or when it found nothing, there is no order_id to open, so the
        // tap is ignored.
        if (settlement == null)
            return;
        getMainActivity().openClientOrderBillFragment(settlement.getIntValue("order_id"));
    }

    private void initView() {
        TextView textorderno = getView().findViewById(R.id.textorderno);
        TextView textaddtime = getView().findViewById(R.id.textaddtime);

        TextView textclientname = getView().findViewById(R.id.textclientname);

        TextView textordermoney = getView().findViewById(R.id.textordermoney);
        TextView textdiscount = getView().findViewById(R.id.textdiscount);

        TextView textcreateman = getView().findViewById(R.id.textcreateman);

        TextView textmoney = getView().findViewById(R.id.textmoney);

        TextView textcreatetime = getView().findViewById(R.id.textcreatetime);
        TextView textpay = getView().findViewById(R.id.textpay);

        TextView textremark = getView().findViewById(R.id.textremark);

        // The content block is made visible here, only once there is data to fill it.
        getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);

        double clientDiscount = settlement.getDoubleValue("clientDiscount");
        double clientMoney = settlement.getDoubleValue("clientMoney");
        boolean isPayClient = settlement.getBooleanValue("isPayClient");

        textorderno.setText(settlement.getString("order_sn"));
        textaddtime.setText(Utility.myConvertLongToDate(settlement.getLongValue("add_time"),
                "yyyy-MM-dd HH:mm:ss"));
        textclientname.setText(settlement.getString("clientName"));
        // Amounts show two decimals between the currency sign and the unit, so an orderMoney of
        // 1234.5 is rendered as ¥1234.50元.
        textordermoney.setText(String.format("¥%.2f元", settlement.getDoubleValue("orderMoney")));
        // The discount is stored as a fraction and shown as a whole percent: 0.85 times 100 is 85,
        // formatted with no decimals and a literal percent sign.
        textdiscount.setText(String.format("%.0f%%", clientDiscount * 100));
        textcreateman.setText(settlement.getString("createMan"));
        textmoney.setText(String.format("¥%.2f元", clientMoney));
        textcreatetime.setText(Utility.myConvertLongToDate(settlement.getLongValue("createTime"),
                "yyyy-MM-dd HH:mm:ss"));
        // A missing isPayClient key reads as false, so it shows the unpaid label.
        textpay.setText(isPayClient ? "已付款" : "未付款");
        textremark.setText(settlement.getString("remark"));
    }

    private void loadSettlementData() {

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();


        // Selects by primary key; with page size 1 and page 1, at most one row comes back.
        String strWhere = "ID=" + settleId;
        PagerFilter pager = new PagerFilter();
        pager.setStrWhere(strWhere);
        pager.setPageSize(1);
        pager.setPageIndex(1);
        pager.setSortField("id");
        pager.setSortDirection(1);
        ApiUtils.getInstance().request("App_Settlement", "ListExtend", pager, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                // The spinner is dismissed first on both paths, so it never stays up after a
                // reply.
                hud.dismiss();
                // res.Data is JSON text whose recordList array holds the matching rows, each
                // turned into a JSONObject.
                List<JSONObject> list = JSONObject.parseObject(res.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                // With no match, settlement stays null and the view is left unfilled.
                if (list == null || list.size() <= 0)
                    return;
                settlement = list.get(0);
                initView();
            }

            @Override
            public void failure(ApiResult res) {
                hud.dismiss();
            }
        });
    }
}
