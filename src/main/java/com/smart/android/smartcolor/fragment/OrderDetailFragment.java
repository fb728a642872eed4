/*
 * Shows one coloured order passed in through setArgs and lets the user act on it according to its
 * pay_status. init fills the basic, payment and delivery sections of the layout from the order
 * JSON, then controllInfo wires the pay and cancel buttons and chooses which sections and buttons
 * are shown. The button handlers send the changed order to the App_ColouredOrder endpoint and push
 * a notice to the customer number from StaticVariable. Each then either refreshes the sections in
 * place or closes this modal with a refresh flag. setArgs must be called before init runs, since
 * the section methods read the order field without their own null check.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class OrderDetailFragment extends BaseFragment {
    /**
     * Callbacks for the hosting screen: one opens the colour list of an order, the other closes a
     * modal fragment; calls in this class pass true after a successful server change and false
     * when closing on missing arguments.
     */
    public interface OrderDetailFragmentDelegate {
        void openOrderColouredFragment(List<JSONObject> colors, String orderNum);
        void closeModalFragment(Fragment fragment, boolean isFresh);
    }

    /**
     * Order record shown and edited here; startPay and comfirmConsign change its fields before the
     * request is sent and do not restore them when the request fails.
     */
    private JSONObject order;
    /**
     * Progress indicator shared by both loaders; each load creates a new one and overwrites this
     * field, and the callbacks dismiss whichever was stored last.
     */
    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_orderdetail;
    }

    @Override
    protected void init() {
        setTitle("调色订单");
        enableLeftButton("返回", 0);
        enableRightButton("详情", 0);

        // initView needs the layout view already present, because every section looks its widgets
        // up through getView().
        initView();
    }

    @Override
    protected void navRightClicked() {
        // Nothing to load until setArgs has supplied an order.
        if (order == null) {
            return;
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Detail rows are linked to the order through MainId, so an order with id 57 yields the
        // filter MainId=57.
        String strWhere = "MainId=" + order.getIntValue("id");
        // Anonymous PagerFilter subclass set up in its instance block; only the first page of up
        // to 100 rows, sorted by ID, is fetched, so rows past the hundredth never reach the colour
        // screen.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(100);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_ColouredOrderDetail", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Data carries a JSON object whose recordList array holds the rows of the
                // requested page.
                JSONObject obj = JSONObject.parseObject(result.Data);
                List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // The second argument passed is the order's remark field.
                    getMainActivity().openOrderColouredFragment(list, order.getString("remark"));
                } else {
                    // An empty list means no detail rows remain under this order id.
                    ToastUtility.showShort("该订单可能已被删除！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("查询订单明细发生错误！" + result.Errmsg);
            }
        });
    }

    /**
     * Must be called before the fragment's view is initialised; initView closes the fragment at
     * once when no order was set.
     */
    public void setArgs(JSONObject order) {
        this.order = order;
    }

    private void initView() {
        // Without an order there is nothing to render, so it shows a toast and asks the host to
        // close this modal without refreshing.
        if (order == null) {
            ToastUtility.showShort("参数错误");
            getMainActivity().closeModalFragment(this.self, false);
            return;
        }

        // Each section reads its own keys from order; controllInfo comes last and decides which of
        // the filled sections are made visible.
        basicInfo();
        payInfo();
        deliveryInfo();
        controllInfo();
    }

    private void basicInfo() {
        TextView tvNumber = getView().findViewById(R.id.textnumber);
        TextView tvTime = getView().findViewById(R.id.textCreateTime);
        TextView tvCommercial = getView().findViewById(R.id.textshopusername);
        TextView tvClient = getView().findViewById(R.id.textclientname);
        TextView tvPhone = getView().findViewById(R.id.textClientMobile);
        TextView tvRemark = getView().findViewById(R.id.textRemark);
        TextView tvCash = getView().findViewById(R.id.textfee);
        tvNumber.setText(order.getString("number"));
        // getLongValue gives 0 for a missing key and getString gives null, which setText shows as
        // empty text.
        tvTime.setText(Utility.myConvertLongToDate(order.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
        tvCommercial.setText(order.getString("shopUser_name"));
        tvClient.setText(order.getString("clientName"));
        tvPhone.setText(order.getString("clientMobile"));
        tvRemark.setText(order.getString("remark"));
        // fee is shown with Java's default double formatting, so 12 becomes "12.0".
        tvCash.setText(String.valueOf(order.getDoubleValue("fee")));

        // Tapping the shop user name loads that user's full record before opening its detail
        // screen.
        tvCommercial.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                openShopUser();
            }
        });
    }

    /**
     * Called again from startPay's success so the section shows the payment fields written into
     * order there.
     */
    private void payInfo() {
        TextView tvPayment = getView().findViewById(R.id.textpay_name);
        TextView tvAmount = getView().findViewById(R.id.textamount);
        TextView tvPayTime = getView().findViewById(R.id.textpay_time);
        TextView tvNumber = getView().findViewById(R.id.textpay_id);
        tvPayment.setText(order.getString("pay_name"));
        tvAmount.setText(String.valueOf(order.getDoubleValue("amount")));
        // pay_time is read as text here, matching the formatted string startPay stores.
        tvPayTime.setText(order.getString("pay_time"));
        tvNumber.setText(order.getString("pay_id"));
    }

    private void deliveryInfo() {
        TextView tvDeliveryType = getView().findViewById(R.id.textdelivery_mode);
        TextView tvDelivery = getView().findViewById(R.id.textdelivery_com);
        TextView tvNumber = getView().findViewById(R.id.textdelivery_billnum);
        TextView tvReceiver = getView().findViewById(R.id.textContactName);
        TextView tvMobile = getView().findViewById(R.id.textMobile);
        TextView tvAddress = getView().findViewById(R.id.textAddress);

        // delivery_mode 0 and 1 map to their own labels; every other value, such as 2 or -1, falls
        // to the third label, and a missing key reads as 0.
        tvDeliveryType.setText(order.getIntValue("delivery_mode") == 0 ? "自提" : order.getIntValue("delivery_mode") == 1 ? "快递" : "物流");
        tvDelivery.setText(order.getString("delivery_com"));
        tvNumber.setText(order.getString("delivery_billnum"));
        tvReceiver.setText(order.getString("contactName"));
        tvMobile.setText(order.getString("mobile"));
        tvAddress.setText(order.getString("address"));
    }

    /**
     * Wires both action buttons and maps pay_status to the status label and to which sections and
     * buttons are visible; it is rerun after a successful payment, and setOnClickListener then
     * replaces the old listeners.
     */
    private void controllInfo() {
        // Captured once per call; the listeners below keep this value, so rerunning controllInfo
        // is how they see a new status.
        int status = order.getIntValue("pay_status");

        LinearLayout llControllBar = getView().findViewById(R.id.lineopt);
        Button btPay = getView().findViewById(R.id.btn_pay);
        btPay.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Status 0 or 1 pays and 3 confirms receipt; 2, 4 and any other value only show
                // the closing toast.
                if (status < 2) {
                    startPay();
                } else if (status == 3) {
                    comfirmConsign();
                } else {
                    ToastUtility.showShort("订单已完成，多谢合作!");
                }
            }
        });
        Button btCancel = getView().findViewById(R.id.btn_cancel);
        btCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The reason typed here is required and ends up only in the notice sent after
                // deletion.
                MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder()
                        .setTitle("删除订单后，数据将不可恢复，是否确定要删除此订单？")
                        .setEditText("删除订单原因");
                dialog.setPositiveButton("确认", (v1) -> {
                    // An empty reason stops here, before the keyboard is hidden or any request is
                    // made.
                    if (Utility.isObjectNull(dialog.getResult())) {
                        ToastUtility.showLong("删除订单原因不能为空!");
                        return;
                    }

                    KeyboardUtils.hideSoftInput(v1);
                    cancleOrder(dialog.getResult());
                    dialog.dismiss();
                }).setNegativeButton("取消", (v1) -> {
                    KeyboardUtils.hideSoftInput(v1);
                });
                dialog.show();
            }
        });

        TextView tvStatus = getView().findViewById(R.id.textorderstatus);
        // The bar starts hidden and only statuses 0 to 3 show it again; status 4 and unknown
        // values leave it hidden, and unknown values also leave the status label unset.
        llControllBar.setVisibility(View.GONE);
        switch (status) {
            case 0:
                tvStatus.setText("等待支付");
                llControllBar.setVisibility(View.VISIBLE);
                btCancel.setVisibility(View.VISIBLE);
                break;
            case 1:
                tvStatus.setText("支付失败");
                llControllBar.setVisibility(View.VISIBLE);
                btCancel.setVisibility(View.VISIBLE);
                btPay.setText("重新支付");
                break;
            case 2:
                // Payment and delivery sections are revealed by stage: payment from status 2,
                // delivery from status 3.
                getView().findViewById(R.id.linePay).setVisibility(View.VISIBLE);
                tvStatus.setText("等待发货");
                llControllBar.setVisibility(View.VISIBLE);
                btCancel.setVisibility(View.VISIBLE);
                break;
            case 3:
                getView().findViewById(R.id.linePay).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lineDelivery).setVisibility(View.VISIBLE);
                tvStatus.setText("已发货");
                llControllBar.setVisibility(View.VISIBLE);
                // Only this case makes the pay button visible and relabels it, so in status 3 a
                // tap confirms receipt through the status == 3 branch.
                btPay.setVisibility(View.VISIBLE);
                btPay.setText("确认收货");
                break;
            case 4:
                getView().findViewById(R.id.linePay).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lineDelivery).setVisibility(View.VISIBLE);
                tvStatus.setText("已完成");
                break;
        }
    }

    private void startPay() {
        // The order number doubles as pay_id and the current time as pay_time; pay_status becomes
        // 2 before the PUT, and the whole order object is sent as the request body.
        order.put("pay_id", order.getString("number"));
        // Rewrites amount as a double, so a missing or null amount is sent as 0.
        order.put("amount", order.getDoubleValue("amount"));
        order.put("pay_time", Utility.myConvertLongToDate(System.currentTimeMillis()));
        order.put("pay_name", "微信支付");
        order.put("pay_status", 2);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_ColouredOrder", this.order, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                ToastUtility.showShort("申请免费调色成功，多谢合作!");
                // Refreshes in place instead of closing: payInfo shows the new payment fields and
                // controllInfo relabels the screen for status 2.
                payInfo();
                controllInfo();
                // This local name shadows the fragment's context field inside the callback.
                String context = String.format("顾客: %s 于 %s 向您订购了新调色服务，请及时处理",
                        order.getString("clientName"),
                        Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"));
                // Notifies the customer account from StaticVariable.getCusNum() with the client
                // name and the time as HH:mm.
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(),
                        "收到新调色服务申请", context);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("申请免费调色失败: " + result.Errmsg);
            }
        });
    }

    private void comfirmConsign() {
        // Status 4 is the final state, shown with both sections and no action bar.
        order.put("pay_status", 4);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_ColouredOrder", order, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                ToastUtility.showShort("确认收货成功，多谢合作!");
                String context = String.format("顾客: %s 于 %s 已确认收货, 物流单号：%s",
                        order.getString("clientName"),
                        Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"),
                        order.getString("delivery_billnum"));
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(),
                        "顾客已确认收货", context);
                // Closes with a refresh because the order's state on the server has changed.
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("确认收货失败：" + result.Errmsg);
            }
        });
    }

    private void cancleOrder(String casuse) {
        // Only the id is sent to DeleteOrder; the reason is used solely in the push notice.
        JSONObject o = new JSONObject() {{
            put("id", order.getIntValue("id"));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrder", "DeleteOrder", o, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                ToastUtility.showShort("取消订单成功!");
                String context = String.format("顾客: %s 于 %s 取消了一个订单, 订单单号：%s, 原因：%s",
                        order.getString("clientName"),
                        Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm"),
                        order.getString("number"),
                        casuse);
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(),
                        "顾客取消订单", context);
                getMainActivity().closeModalFragment(self, true);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("取消订单发生错误!" + result.Errmsg);
            }
        });
    }

    private void openShopUser() {
        // getIntValue gives 0 when shopuser_id is missing, giving the filter id=0.
        int id = order.getIntValue("shopuser_id");
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        String strWhere = "id=" + id;
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(1);
            // Page size 1: at most one matching record comes back.
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("Shop_user", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject obj = JSONObject.parseObject(result.Data);
                List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // The first record of the page is handed to the shop user detail screen.
                    getMainActivity().openShopUserDetailFragment(list.get(0));
                } else {
                    ToastUtility.showShort("打开业主信息发生错误");
                }
            }

            @Override
            public void failure(ApiResult result) {
                // Both failure paths show the same toast, so an empty result and a request error
                // look alike to the user.
                hud.dismiss();
                ToastUtility.showShort("打开业主信息发生错误");
            }
        });
    }
}
