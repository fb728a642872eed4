/*
 * Shows the signed-in client's paged colour-order list, split by three filter buttons by payment
 * status, with pull-to-refresh, load-more and swipe-to-delete. The buttons, the refresh callbacks
 * and reload all clear orderList, reset pageIndex and call loadData, which builds a where-clause
 * from selectOptIndex and appends each returned page. The adapter renders orderList, and
 * deleteRecord removes entries after the server confirms. init must run initView and bindGridView
 * before any click fires, because the click handler and loadData's callback use the views, the
 * list and the adapter.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.BadgeUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment {

    private TextView textOrderSum;
    private SwipeMenuListView listView;
    /**
     * Holds every page loaded so far for the current filter, and is the adapter's data source. It
     * is cleared whenever paging restarts at page 1.
     */
    private List<JSONObject> orderList;
    private RefreshLayout refreshLayout;
    private CommonAdapter<JSONObject> adapter;
    private Button btn_no, btn_yes, btn_all;

    private KProgressHUD hud;
    /**
     * The server's total count for the current filter. It is shown in the header, checked by
     * load-more, and decremented locally after a delete.
     */
    private int totalRecords = 0;
    private final int pageSize = 20;
    /**
     * The 1-based page to request next. It advances only when a request returns a non-empty page,
     * so an empty reply leaves it unchanged.
     */
    private int pageIndex = 1;

    /**
     * Holds 0, 1 or 2 for btn_no, btn_yes and btn_all. It picks both the highlighted button and
     * the pay_status condition in loadData.
     */
    private int selectOptIndex = 0;

    @Override
    protected int layoutId() {
        return R.layout.fragment_orderlist;
    }

    @Override
    protected void init() {
        setTitle("调色订单");
        enableLeftButton("返回", 0);
        // The call passes a count of zero to BadgeUtils, and only on devices whose brand is huawei
        // or honor, matched case-insensitively.
        if (android.os.Build.BRAND.equalsIgnoreCase("huawei") || android.os.Build.BRAND.equalsIgnoreCase("honor"))
        {
            BadgeUtils.setCount(0, context);
        }

        initView();
        orderList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        // This must come after initView and bindGridView, because performClick runs mListener,
        // which uses the buttons, refreshLayout and orderList. The adapter must also exist before
        // loadData's success callback fires.
        setButtonEnable(); // 按当前选项触发筛选并加载数据
    }

    private void setButtonEnable()
    {
        // Replays a click on the button matching the stored option. The initial load therefore
        // goes through the same path as a user tap, and an index outside 0–2 loads nothing.
        switch (selectOptIndex)
        {
            case 0:
                btn_no.performClick();
                break;
            case 1:
                btn_yes.performClick();
                break;
            case 2:
                btn_all.performClick();
                break;
        }
    }

    @Override
    public void reload() {
        orderList.clear();
        pageIndex = 1;
        loadData();
    }

    /**
     * Declares the two callbacks a host offers: closing a modal fragment, and opening the detail
     * view for a chosen order.
     */
    public interface OrderListFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isReload);
        void openOrderDetailFragment(JSONObject currentOrder);
    }

    private void initView() {
        textOrderSum = (TextView) getView().findViewById(R.id.textOrderSum);
        listView = (SwipeMenuListView) getView().findViewById(R.id.listview);

        refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            orderList.clear();
            loadData();
            // finishRefresh(1500) ends the refresh animation after a fixed delay, not when the
            // request completes.
            refreshLayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // When the pages already fetched reach the total, no request is made. For example,
            // with 45 records and pageIndex 4 after three pages, (4−1)×20 = 60 ≥ 45, so loading
            // stops. With pageIndex 3, 40 < 45, so page 3 is fetched.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshLayout.setNoMoreData(true);
            } else {
                loadData();
                refreshLayout.finishLoadMore(1500);
            }

        });

        // create "delete" item
        SwipeMenuCreator creator = menu -> {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    context);
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(ConvertUtils.dp2px(90));
            // set a icon
            deleteItem.setIcon(R.drawable.ic_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
        // set creator
        listView.setMenuCreator(creator);

        btn_no = getView().findViewById(R.id.btn_no);
        btn_yes = getView().findViewById(R.id.btn_yes);
        btn_all = getView().findViewById(R.id.btn_all);
        btn_no.setOnClickListener(mListener);
        btn_yes.setOnClickListener(mListener);
        btn_all.setOnClickListener(mListener);
    }

    /**
     * Shared by the three filter buttons. It marks only the tapped one as selected, then restarts
     * paging.
     */
    private final View.OnClickListener mListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_no:
                    selectOptIndex = 0;
                    btn_no.setSelected(true);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_yes:
                    selectOptIndex = 1;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(true);
                    btn_all.setSelected(false);
                    break;
                case R.id.btn_all:
                    selectOptIndex = 2;
                    btn_no.setSelected(false);
                    btn_yes.setSelected(false);
                    btn_all.setSelected(true);
                    break;
            }
            // Re-enables load-more, which may have been switched off while paging the previous
            // filter.
            refreshLayout.setNoMoreData(false);
            orderList.clear();
            pageIndex = 1;
            loadData();
        }
    };

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // The base clause restricts orders to the current user's number. Each case then appends a
        // pay_status condition, for example "... and pay_status<=2" for option 0, which also
        // covers statuses 0 and 1 alongside 2.
        String whereStr = "OrgNum=#01# and ClientNum=#" + StaticVariable.getUserNum() + "#";
        switch (selectOptIndex)
        {
            case 0: // 等待发货
                whereStr = String.format("%s and pay_status<=%d", whereStr, 2);
                break;
            case 1: // 已发货, 待确认
                whereStr = String.format("%s and pay_status=%d", whereStr, 3);
                break;
            case 2: // 已完成
                whereStr = String.format("%s and pay_status=%d", whereStr, 4);
                break;
        }
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setSortField("ID");
        pagerFilter.setStrWhere(whereStr);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortDirection(1);

        // The request is asynchronous, and both callbacks dismiss the HUD created above. A failure
        // leaves orderList and pageIndex untouched.
        ApiUtils.getInstance().request("App_ColouredOrder", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject obj    = JSONObject.parseObject(apiResult.Data);
                // The total is re-read on every page, so the header and the load-more check follow
                // the server's latest count.
                totalRecords      = obj.getIntValue("total");
                List<JSONObject> list   = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    // New records are appended after those already held, so pages accumulate in
                    // request order.
                    orderList.addAll(orderList.size(), list);
                    pageIndex ++;
                }

                textOrderSum.setText(String.format("共有 %s 份订单", totalRecords));
                // When nothing has loaded, a fresh adapter is built and attached instead of
                // updating the existing one.
                if (orderList.size() > 0) {
                    adapter.setData(orderList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });

    }

    /**
     * Creates a new adapter over orderList and attaches it to listView, along with the item-click
     * and swipe-menu handlers. Calling it again replaces all three.
     */
    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_orderlist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject record, int pos) {
                holder.setText(R.id.textaddress, Utility.myConvertToString(record.get("address")));
                holder.setText(R.id.textcreatetime, Utility.myConvertLongToDate(record.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"));
                holder.setText(R.id.textfee, String.format("%s元", Utility.myConvertToString(record.get("fee"))));
                TextView textnopay = (TextView)holder.getView(R.id.textnopay);
                // The colour is reset to blue on every bind, so a recycled row that was shown red
                // for status 3 does not carry the red over.
                textnopay.setTextColor(ColorUtils.getColor(R.color.material_blue));
                // Maps pay_status 0–4 to a label. Only status 3 is highlighted in red.
                switch (Utility.myConvertInt(record.get("pay_status"))) {
                    case 0:
                        textnopay.setText("等待支付");
                        break;
                    case 1:
                        textnopay.setText("付款失败");
                        break;
                    case 2:
                        textnopay.setText("等待发货");
                        break;
                    case 3:
                        textnopay.setText("已发货, 待确认");
                        textnopay.setTextColor(ColorUtils.getColor(R.color.material_red));
                        break;
                    case 4:
                        textnopay.setText("已完成");
                        break;
                }
            }
        }).setData(orderList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The item is read through the adapter at the tapped position and passed to the main
            // activity to open its detail view.
            JSONObject currentOrder = (JSONObject) parent.getAdapter().getItem(position);
            getMainActivity().openOrderDetailFragment(currentOrder);
            view.setSelected(true);
        });
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            // Index 0 is the only item the creator adds, the delete button. Deletion waits for a
            // reason typed into the dialog.
            if (index == 0) { // 删除记录
                MyAlertInputDialog alertInputDialog  = new MyAlertInputDialog(context).builder()
                        .setTitle("删除订单后，数据将不可恢复，是否确定要删除此订单？")
                        .setEditText("删除订单原因");
                alertInputDialog.setPositiveButton("确认", v -> {
                    // An empty reason keeps the dialog open with a toast, so deleteRecord never
                    // receives an empty cause.
                    if (Utility.isObjectNull(alertInputDialog.getResult())) {
                        ToastUtility.showLong("删除订单原因不能为空!");
                    } else {
                        KeyboardUtils.hideSoftInput(v);
                        deleteRecord(position, alertInputDialog.getResult());
                        alertInputDialog.dismiss();
                    }
                }).setNegativeButton("取消", (View view) -> {
                    KeyboardUtils.hideSoftInput(view);
                });
                alertInputDialog.show();
            }
            return false;
        });

    }

    /**
     * Refuses orders whose pay_status is above 2, that is statuses 3 and 4, before any request is
     * made. Otherwise only the record's id is posted to DeleteOrder.
     */
    private void deleteRecord(int index, String casuse)
    {
        int payStatus = Utility.myConvertInt(orderList.get(index).get("pay_status"));
        if (payStatus > 2) {
            ToastUtility.showShort("此订单已生效，不能删除");
            return;
        }
        // The record is captured here, so the success callback later removes this exact object
        // rather than whatever sits at index by then.
        final JSONObject record = orderList.get(index);
        JSONObject jsonObj = new JSONObject() {{
            put("id", record.get("id"));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColouredOrder", "DeleteOrder", jsonObj, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                String appContent = String.format("顾客: %s 于 %s 取消了一个订单, 订单单号：%s, 原因：%s"
                        , record.getString("clientName")
                        , Utility.myConvertLongToDate(System.currentTimeMillis(), "HH:mm")
                        , record.getString("number")
                        , casuse);
                // On success, a notice is pushed that names the client, the current time as HH:mm,
                // the order number and the cause.
                ClassFun.getInstance().PushNoticeToUser("Gy_Customer", StaticVariable.getCusNum(), "顾客取消订单", appContent);

                // The guard keeps the displayed total from dropping below zero.
                if (totalRecords > 0) {
                    totalRecords --;
                    textOrderSum.setText(String.format("共有 %d 份订单", totalRecords));
                }
                orderList.remove(record);
                adapter.setData(orderList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(ApiResult apiResult) {
                ToastUtility.showShort("删除订单失败" + apiResult.Errmsg);
            }
        });
    }

}
