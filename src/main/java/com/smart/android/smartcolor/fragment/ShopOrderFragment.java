/*
 * Shows a paged list of shop orders for the user id held in StaticVariable, filtered by an order
 * status chosen from six segmented buttons. init wires the views, selects the initial filter and
 * calls loadData, which posts the page, size and status to the Shop_order List endpoint and
 * appends the returned orders to orderList. Every successful load rebuilds the whole ListView
 * adapter through bindDataView, with one header per order followed by its goods rows.
 * Pull-to-refresh and a filter change both reset orderList and pageIndex before loading again,
 * while load-more keeps them and appends the next page.
 */
package com.smart.android.smartcolor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.TimeUtil;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 超市订单
 */
public class ShopOrderFragment extends BaseFragment {

    /**
     * The six filter buttons behave as one segmented control: the click listener sets exactly one
     * of them to the selected colours and the other five to the unselected ones.
     */
    private Button toggleButtonAll;
    private Button toggleButtonPrepay;
    private Button toggleButtonPreConsign;
    private Button toggleButtonPreRecieve;
    private Button toggleButtonFinish;
    private Button toggleButtonCancel;

    /**
     * Sent to the server as order_status; the listener sets -1, 0, 201, 300, 301 or 101 depending
     * on the button pressed, and getStatus turns the status of each returned order into its label.
     */
    private int order_status; //订单状态
    /**
     * Total reported by the server for the current filter; load-more compares it against the rows
     * already requested to decide whether another page exists.
     */
    private int totalRecords = 0; //查询记录总数
    private int pageSize = 10;
    /**
     * One-based page to request next; it only advances after a page that returns at least one
     * order.
     */
    private int pageIndex = 1;
    /**
     * Holds every order loaded so far for the current filter, in server order, and is the only
     * source bindDataView reads.
     */
    private List<JSONObject> orderList;

    private KProgressHUD hud; //等待提示
    private TextView textOrderSum; //订单总数
    private ListView listView;


    @Override
    protected void init() {
        setTitle("超市订单");
        enableLeftButton("返回",0);

        initView();

        // Status 0 matches the Prepay button, which setupSegmentedControl highlights, so the first
        // load and the visible selection agree.
        order_status = 0;
        orderList = new ArrayList<>();
        setupSegmentedControl();
        loadData();
    }

    /**
     * Must run before setupSegmentedControl, which uses the button fields assigned here.
     */
    private void initView(){
        textOrderSum = getView().findViewById(R.id.textOrderSum);
        listView = getView().findViewById(R.id.listView);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        // Refresh starts again from page 1 with an empty list, so the reload replaces the rows
        // instead of appending duplicates.
        refreshLayout.setOnRefreshListener(refreshLayout12 -> {
            pageIndex = 1;
            orderList.clear();
            loadData();
            refreshLayout12.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout1 -> {
            // pageSize*(pageIndex-1) is how many rows the pages loaded so far can hold. With 25
            // total and size 10 this allows loads at pageIndex 2 (25 > 10) and 3 (25 > 20), then
            // at pageIndex 4 it sees 25 <= 30 and shows no more data.
            if(totalRecords<=pageSize*(pageIndex-1)){
                refreshLayout1.setNoMoreData(true);
            }
            else {
                loadData();
                refreshLayout1.finishLoadMore(1500);
            }
        });

        toggleButtonAll = getView().findViewById(R.id.toggleButtonAll);
        toggleButtonPrepay = getView().findViewById(R.id.toggleButtonPrepay);
        toggleButtonPreConsign = getView().findViewById(R.id.toggleButtonPreConsign);
        toggleButtonPreRecieve = getView().findViewById(R.id.toggleButtonPreRecieve);
        toggleButtonFinish = getView().findViewById(R.id.toggleButtonFinish);
        toggleButtonCancel = getView().findViewById(R.id.toggleButtonCancel);
    }

    private void setupSegmentedControl(){
        // Sets the starting look to Prepay selected, matching order_status 0 from init.
        refreshSegmentedButtonColors(toggleButtonAll,false);
        refreshSegmentedButtonColors(toggleButtonPrepay,true);
        refreshSegmentedButtonColors(toggleButtonPreConsign,false);
        refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
        refreshSegmentedButtonColors(toggleButtonFinish,false);
        refreshSegmentedButtonColors(toggleButtonCancel,false);

        // One listener serves all six buttons and tells them apart by reference. A click on any
        // other view would skip every branch but still clear the list and reload with the
        // unchanged status.
        View.OnClickListener listener = v -> {
            if (v == toggleButtonAll) {
                order_status = -1;
                refreshSegmentedButtonColors(toggleButtonAll,true);
                refreshSegmentedButtonColors(toggleButtonPrepay,false);
                refreshSegmentedButtonColors(toggleButtonPreConsign,false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
                refreshSegmentedButtonColors(toggleButtonFinish,false);
                refreshSegmentedButtonColors(toggleButtonCancel,false);
            }
            else if (v == toggleButtonPrepay) {
                order_status = 0;
                refreshSegmentedButtonColors(toggleButtonAll,false);
                refreshSegmentedButtonColors(toggleButtonPrepay,true);
                refreshSegmentedButtonColors(toggleButtonPreConsign,false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
                refreshSegmentedButtonColors(toggleButtonFinish,false);
                refreshSegmentedButtonColors(toggleButtonCancel,false);
            }
            else if (v == toggleButtonPreConsign) {
                order_status = 201;
                refreshSegmentedButtonColors(toggleButtonAll,false);
                refreshSegmentedButtonColors(toggleButtonPrepay,false);
                refreshSegmentedButtonColors(toggleButtonPreConsign,true);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
                refreshSegmentedButtonColors(toggleButtonFinish,false);
                refreshSegmentedButtonColors(toggleButtonCancel,false);
            }
            else if (v == toggleButtonPreRecieve) {
                order_status = 300;
                refreshSegmentedButtonColors(toggleButtonAll,false);
                refreshSegmentedButtonColors(toggleButtonPrepay,false);
                refreshSegmentedButtonColors(toggleButtonPreConsign,false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,true);
                refreshSegmentedButtonColors(toggleButtonFinish,false);
                refreshSegmentedButtonColors(toggleButtonCancel,false);
            }
            else if (v == toggleButtonFinish) {
                order_status = 301;
                refreshSegmentedButtonColors(toggleButtonAll,false);
                refreshSegmentedButtonColors(toggleButtonPrepay,false);
                refreshSegmentedButtonColors(toggleButtonPreConsign,false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
                refreshSegmentedButtonColors(toggleButtonFinish,true);
                refreshSegmentedButtonColors(toggleButtonCancel,false);
            }
            else if (v == toggleButtonCancel) {
                order_status = 101;
                refreshSegmentedButtonColors(toggleButtonAll,false);
                refreshSegmentedButtonColors(toggleButtonPrepay,false);
                refreshSegmentedButtonColors(toggleButtonPreConsign,false);
                refreshSegmentedButtonColors(toggleButtonPreRecieve,false);
                refreshSegmentedButtonColors(toggleButtonFinish,false);
                refreshSegmentedButtonColors(toggleButtonCancel,true);
            }

            // A new filter invalidates the loaded rows and paging. The no-more-data flag is
            // cleared as well, so load-more works again if an earlier filter had used it up.
            orderList.clear();
            pageIndex = 1;
            RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
            refreshLayout.setNoMoreData(false);
            loadData();
        };

        toggleButtonAll.setOnClickListener(listener);
        toggleButtonPrepay.setOnClickListener(listener);
        toggleButtonPreConsign.setOnClickListener(listener);
        toggleButtonPreRecieve.setOnClickListener(listener);
        toggleButtonFinish.setOnClickListener(listener);
        toggleButtonCancel.setOnClickListener(listener);
    }

    /**
     * Selected buttons get white text on material blue, and unselected ones get the reverse.
     */
    private void refreshSegmentedButtonColors(Button button,boolean status){
        if (status) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * Creates and shows a new progress dialog on every call and stores it in hud, which the
     * callbacks below dismiss.
     */
    private void loadData(){
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Anonymous JSONObject subclass whose initializer captures pageIndex, pageSize and
        // order_status at the moment of the call.
        JSONObject paramJob = new JSONObject() {{
            put("user_id", StaticVariable.getUserId());
            put("page", pageIndex);
            put("size", pageSize);
            put("order_status", order_status);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_order", "List", paramJob, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // result.Data is parsed as an object with a total count and a data array holding
                // this page of orders.
                JSONObject jobData = JSONObject.parseObject(result.Data);
                totalRecords = jobData.getIntValue("total");
                List<JSONObject> listJob = jobData.getJSONArray("data").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex unchanged, so a later load-more asks for the same
                // page again.
                if(listJob!=null&&listJob.size()>0){
                    orderList.addAll(orderList.size(),listJob);
                    pageIndex++;
                }

                // The count shows the server total, not the number of rows loaded, so it can be
                // larger than the list while pages remain.
                textOrderSum.setText(String.format("共有 %s 份订单",totalRecords));
                // The adapter is rebuilt from the whole orderList after every page, not only the
                // new rows.
                bindDataView();
                hud.dismiss();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    /**
     * Builds a CategoryAdapter in which each order is a category: its title view shows the order
     * summary and its child adapter lists the order's goods. It then sets that adapter on the list
     * and adds a click handler.
     */
    private void bindDataView(){
        CategoryAdapter cateAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject node, int groupPosition, View convertView, ViewGroup parent) {
                // Title views are inflated only when the list has none to recycle; the fields
                // below are rewritten each time, so recycled views never show stale data.
                if (convertView == null) {
                    convertView = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.layout_shopuser_order_main, null);
                }

                TextView txtCreateTime =  convertView.findViewById(R.id.textcreatetime);
                txtCreateTime.setText(String.format("下单:%s",TimeUtil.getTimeStr(node.getLongValue("add_time"))));
                TextView txtStatus =  convertView.findViewById(R.id.textstatus);
                txtStatus.setText(getStatus(node.getIntValue("order_status")));
                TextView txtTotal = convertView.findViewById(R.id.texttotal);
                // actual_price is read as a Double and formatted to two decimals, so an order
                // without that field would fail to box into %.2f.
                txtTotal.setText(String.format("合计:￥%.2f",(node.getDouble("actual_price"))));
                TextView txtUserName = convertView.findViewById(R.id.textuser);
                txtUserName.setText(String.format("收货人：%s",node.getString("consignee")));
                TextView txtMobile = convertView.findViewById(R.id.textmobile);
                txtMobile.setText(String.format("电话：%s",node.getString("mobile")));

                return convertView;
            }
        };

        // Each order gets its own CommonAdapter over its goodsList array, registered with the
        // order as its header node.
        for (JSONObject rdata : orderList) {

            CommonAdapter<JSONObject> detailAdapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject node, int position) {

                    ImageView imageView = holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(imageView,node.getString("list_pic_url"));//加载商品显示小图
                    holder.setText(R.id.textname, node.getString("goods_name"));
                    holder.setText(R.id.textspec, node.getString("goods_specifition_name_value"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", node.getDouble("retail_price")));
                    // number is formatted with no decimals, so a quantity of 3 appears as "x3".
                    holder.setText(R.id.textsum, String.format("x%.0f", node.getDouble("number")));
                    holder.getView(R.id.textfootcount).setVisibility(View.GONE);
                }
            };

            detailAdapter.setData(rdata.getJSONArray("goodsList").toJavaList(JSONObject.class));
            cateAdapter.addCategory(rdata, detailAdapter);
        }

        listView.setAdapter(cateAdapter);
        // A header row opens that order's bill, and any other row is treated as a goods item that
        // opens a mini-program page for its goods_id.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)){
                Category category = (Category) parent.getAdapter().getItem(position);
                // The order id is read from item 0 of the category's adapter.
                JSONObject job = (JSONObject) category.getAdapter().getItem(0);
                //进入账单详情
                getMainActivity().openClientOrderBillFragment(job.getIntValue("order_id"));
            }
            else {
                // Builds the mini-program path from the goods id, the user id and the customer
                // number.
                final String path = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s", ((JSONObject)parent.getAdapter().getItem(position)).getInteger("goods_id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
                ClassFun.getInstance().LaunchWxMiniProgram(context,path,"YOUR_MINI_PROGRAM_ID");
            }
        });
    }

    /**
     * Returns early when orderId is 0 or no loaded order has that id, so the user lookup only runs
     * for a known order that has a user id.
     */
    private void openShopUserInfo(int orderId){
        if(orderId==0){
            return;
        }

        int userId = 0;
        for (JSONObject job:orderList) {
            if(job.getIntValue("id")==orderId){
                userId = job.getInteger("user_id");
                break;
            }
        }

        if(userId==0){
            return;
        }

        // The anonymous PagerFilter initializer and callback need an effectively final copy of the
        // loop result.
        final int finalUserId = userId;
        ApiUtils.getInstance().request("Shop_user", new PagerFilter() {{
            setStrWhere(String.format("id=%s",finalUserId));
        }}, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Errno 0 marks success; only then is the first record of recordList passed on to
                // open the user info screen.
                if(result.Errno == 0){
                    JSONObject err = JSONObject.parseObject(result.Data);
                    List<JSONObject> list = err.getJSONArray("recordList").toJavaList(JSONObject.class);
                    if(list!=null&&list.size()>0){
                        JSONObject job = list.get(0);
                        getMainActivity().openShopUserInfoFragment(job);
                    }
                }
            }

            @Override
            public void failure(ApiResult result) { }
        });

    }

    /**
     * Maps a numeric order status to its display label; any code not listed, including -1, returns
     * the unknown label.
     */
    private String getStatus(int order_status){
        switch (order_status){
            case 0:
                return "待付款";
            case 201:
                return "等待发货";
            case 101:
                return "已取消";
            case 102:
                return "已删除";
            case 300:
                return "已发货";
            case 301:
                return "已收货";
            case 401:
                return "没有发货退款";
            case 402:
                return "已收货退款退货";
            default:
                return "未知";
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_order;
    }
}
