/*
 * Loads a single pay bill by payId and fills a detail screen with it. setArgs must set payId
 * before init runs, because init immediately requests that id with a one-row page. The first
 * record in the response is kept in payBill, and only then are the text fields filled and the
 * content block made visible. Until that happens the right "结算单" button does nothing; once the
 * bill is loaded, it opens the settlement bill whose id the pay bill carries.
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

public class ClientPayBillFragment extends BaseFragment {
    private KProgressHUD hud;

    /**
     * Id of the bill to show; it stays 0 if setArgs is never called, and the filter then asks for
     * ID=0.
     */
    private int payId;
    /**
     * Null until a request succeeds with at least one record; navRightClicked and initView both
     * depend on it.
     */
    private JSONObject payBill;

    public void setArgs(int payId) {
        this.payId = payId;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_pay_bill;
    }

    @Override
    protected void init() {

        setTitle("收款单");
        enableLeftButton("返回", 0);
        enableRightButton("结算单", 0);
        loadPayData();
    }

    @Override
    protected void navRightClicked() {
        // Ignores taps made before the data arrives or after a failed or empty response.
        if(payBill==null){
            return;
        }

        getMainActivity().openClientSettlementBillFragment(payBill.getIntValue("settlementId"));
    }

    /**
     * Assumes payBill is non-null; it is only called from the success callback after payBill is
     * set.
     */
    private void initView() {
        TextView textorderno = getView().findViewById(R.id.textorderno);
        TextView textSettleTime = getView().findViewById(R.id.textSettleTime);
        TextView textclientname = getView().findViewById(R.id.textclientname);
        TextView textPayMoney = getView().findViewById(R.id.textPayMoney);
        TextView textPayName = getView().findViewById(R.id.textPayName);
        TextView textPayBillNum = getView().findViewById(R.id.textPayBillNum);
        TextView textCreateMan = getView().findViewById(R.id.textCreateMan);
        TextView textPayTime = getView().findViewById(R.id.textPayTime);
        TextView textCreateTime = getView().findViewById(R.id.textCreateTime);
        TextView textremark = getView().findViewById(R.id.textremark);

        textorderno.setText(payBill.getString("order_sn"));
        // settleTime and createTime arrive as numbers and are formatted here, while payTime is
        // shown as the string the server sent.
        textSettleTime.setText(Utility.myConvertLongToDate(payBill.getLongValue("settleTime"),"yyyy-MM-dd HH:mm:ss"));
        textclientname.setText(payBill.getString("clientName"));
        textPayMoney.setText(String.format("¥%.2f元", payBill.getDoubleValue("payMoney")));
        textPayName.setText(payBill.getString("payName"));
        textPayBillNum.setText(payBill.getString("payBillNum"));
        textCreateMan.setText(payBill.getString("createMan"));
        textPayTime.setText(payBill.getString("payTime"));
        textCreateTime.setText(Utility.myConvertLongToDate(payBill.getLongValue("createTime"),"yyyy-MM-dd HH:mm:ss"));
        textremark.setText(payBill.getString("remark"));

        //拆分显示开户行、银行账号信息
        TextView textbank = getView().findViewById(R.id.textbank);
        TextView textaccount = getView().findViewById(R.id.textaccount);
        textbank.setText(payBill.getString("bank"));
        textaccount.setText(payBill.getString("account"));
        // The content block is revealed only here, so the screen stays hidden when no record is
        // found or the request fails.
        getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);
    }

    private void loadPayData() {
        //显示进度框
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // This filter matches a single record by id, which is why the page size and page index
        // below are both 1.
        String _strWhere = "ID=" + payId+"";


        PagerFilter filter = new PagerFilter();

        filter.setStrWhere(_strWhere);
        filter.setPageSize(1);
        filter.setPageIndex(1);
        filter.setSortField("id");
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("App_PayBill", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject dataObj = JSONObject.parseObject(result.Data);
                List<JSONObject> list = dataObj.getJSONArray("recordList").toJavaList(JSONObject.class);

                // An empty list leaves payBill null and the view untouched.
                if (list != null && list.size() > 0) {
                    payBill = list.get(0);
                    // The response can arrive after the fragment's view is gone; skipping initView
                    // in that case avoids calling findViewById on a null view.
                    if (getView() != null) {
                        initView();
                    }
                }
            }

            @Override
            public void failure(ApiResult result) {
                // On failure only the progress dialog closes; the content stays hidden and no
                // message is shown.
                hud.dismiss();
                //获取列表失败
            }
        });
    }

}
