/*
 * Loads one store order by id and displays its header fields and goods list. setArgs supplies the
 * id before init, which shows a spinner and posts a list query limited to a single record matching
 * that id. On success, the first record fills the order fields and the goods adapter and reveals
 * the content panel. It also enables a settlement button when the order has a settlementId.
 * Tapping a goods row opens a mini program page for that item.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class ClientOrderBillFragment extends BaseFragment {
    private ListView listView;
    /**
     * Set by setArgs and read when building the query; it stays 0 if setArgs is never called.
     */
    private int order_id;
    /**
     * First record returned by the query; it stays null until a load succeeds with data.
     */
    private JSONObject order;
    private List<JSONObject> goodsList;

    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_order_bill;
    }

    public void setArgs(int orderId) {
        order_id = orderId;
    }

    @Override
    protected void init() {
        setTitle("超市订单详情");
        enableLeftButton("返回", 0);

        initView();
        loadData();
    }

    @Override
    protected void navRightClicked() {
        // Without a loaded order there is no settlementId to open.
        if (order == null) return;

        getMainActivity().openClientSettlementBillFragment(order.getIntValue("settlementId"));
    }

    private void initView() {
        listView = getView().findViewById(R.id.listview);
        // Hidden until the order arrives, so empty labels are never shown; the success callback
        // makes it visible again.
        getView().findViewById(R.id.linecontent).setVisibility(View.GONE);
    }

    private void loadData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject mJSonObject = new JSONObject() {
            {
                put("order_status", -1);
                // Page 1 with size 1 asks for a single record, and strWhere filters by the order
                // id, e.g. id=42.
                put("page", 1);
                put("size", 1);
                put("strWhere", "id=" + order_id);
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_order", "List", mJSonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The view may be gone when the reply arrives; the spinner is still dismissed, but
                // no view lookups are made.
                if (getView() == null) {
                    hud.dismiss();
                    return;
                }
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                // Only data.get(0) is used; an empty array ends in a toast saying the order may
                // have been deleted.
                List<JSONObject> data = jsonObject.getJSONArray("data").toJavaList(JSONObject.class);
                if (data != null && data.size() > 0) {
                    order = data.get(0);

                    goodsList = order.getJSONArray("goodsList").toJavaList(JSONObject.class);

                    fillOrderDetail();
                    bindDataView();

                    getView().findViewById(R.id.linecontent).setVisibility(View.VISIBLE);

                    int settlementId = order.getIntValue("settlementId");
                    // The settlement button appears only for a positive settlementId; a missing
                    // value, which getIntValue reads as 0, leaves it off.
                    if (settlementId > 0) enableRightButton("结算单", 0);
                } else {
                    ToastUtility.showShort("该订单可能已经被删除");
                }

                // Dismissed after the view work in both branches, so the spinner covers the whole
                // update.
                hud.dismiss();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();

                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    private void fillOrderDetail() {
        TextView textcreatetime = getView().findViewById(R.id.textcreatetime);
        TextView texttotal = getView().findViewById(R.id.texttotal);
        TextView textstatus = getView().findViewById(R.id.textstatus);

        TextView textorder_sn = getView().findViewById(R.id.textorder_sn);
        TextView textconsignee = getView().findViewById(R.id.textconsignee);
        TextView textaddress = getView().findViewById(R.id.textaddress);
        TextView textmobile = getView().findViewById(R.id.textmobile);

        textcreatetime.setText(Utility.myConvertLongToDate(order.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss"));
        textstatus.setText(getStatus(order.getIntValue("order_status")));
        // Prices print with two decimals, e.g. 12.5 shows as ￥12.50.
        texttotal.setText(String.format("￥%.2f", order.getDouble("actual_price")));

        textconsignee.setText(order.getString("consignee"));
        textorder_sn.setText(order.getString("order_sn"));
        textaddress.setText(order.getString("address"));
        textmobile.setText(order.getString("mobile"));
    }

    private void bindDataView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageView, item.getString("list_pic_url"));

                holder.setText(R.id.textname, item.getString("goods_name"));
                holder.setText(R.id.textspec, item.getString("goods_specifition_name_value"));
                holder.setText(R.id.textmoney, String.format("￥%.2f", item.getDouble("retail_price")));
                // Quantity is read as a double and printed without decimals, e.g. 3.0 shows as x3.
                holder.setText(R.id.textsum, String.format("x%.0f", item.getDouble("number")));

                View textfootcount = holder.getView(R.id.textfootcount);
                // The per-row footer count is hidden for every row on this screen.
                textfootcount.setVisibility(View.GONE);
            }
        };
        adapter.setData(goodsList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((o, view, i, l) -> {
            // The row's JSONObject comes back from the adapter. Its goods_id, with the stored user
            // id and customer number, builds the path passed to LaunchWxMiniProgram.
            JSONObject item = (JSONObject) o.getAdapter().getItem(i);

            String strPath = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s", item.getInteger("goods_id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
            ClassFun.getInstance().LaunchWxMiniProgram(context, strPath, "YOUR_MINI_PROGRAM_ID");
        });
    }

    //获取订单状态
    private String getStatus(int dataStatus) {
        // Maps the numeric order_status to a display label; any code not listed, e.g. 200, shows
        // 未知.
        switch (dataStatus) {
            case 300:
                return "已发货";
            case 301:
                return "已确认收货";
            case 201:
                return "等待发货";
            case 101:
                return "已取消";
            case 102:
                return "已删除";
            case 0:
                return "待付款";
            case 401:
                return "没有发货退款";
            case 402:
                return "已收货退款退货";
        }
        return "未知";
    }
}
