/*
 * Shows one shop user's orders as a grouped list, where each order is a header row followed by its
 * goods rows. LoadData stores the user and posts its id to Shop_user/OrderList. The response holds
 * a 'main' array of orders and a 'sub' array of goods lines. bindDataView joins them through
 * getOrderId by matching each goods line's order_id to an order's id. Tapping a header passes the
 * order id to the delegate set with setDetegate, and tapping a goods row opens that goods page in
 * a WeChat mini program. Each successful load builds a new adapter and replaces the list's
 * adapter.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.Category;
import com.smart.android.smartcolor.adapters.CategoryAdapter;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserOrderView extends LinearLayout {
    private final Context context;
    private ListView listView;
    private JSONObject shopUser;
    /**
     * Callback for the host to open an order's detail view. The list click handler calls it, so it
     * must be set before a header row is tapped.
     */
    public interface onShopUserOrderDetegate {
        //查看商城订单详情
        void openShopOrderDetail(int orderId);
    }
    private onShopUserOrderDetegate detegate;
    public void setDetegate(onShopUserOrderDetegate detegate) {
        this.detegate = detegate;
    }

    public ShopUserOrderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public ShopUserOrderView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_shopuser_order, this);
        initView();
    }

    public void LoadData(JSONObject shopUser) {
        this.shopUser = shopUser;
        // Each call sends a fresh request. There is no paging; the whole order list arrives in one
        // response.
        LoadOrderData();
    }

    private void initView() {
        listView = findViewById(R.id.listView);
    }

    private void LoadOrderData() {
        //设置请求进度框
        KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();   //显示对话框

        JSONObject params = new JSONObject() {{
            put("user_id", Utility.myConvertInt(shopUser.getIntValue("id")));
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"Shop_user", "OrderList", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();      //取消显示对话框

                JSONObject data = JSONObject.parseObject(result.Data);
                // Both arrays are flat lists. Rows in 'sub' carry order_id, which ties them to an
                // order in 'main'.
                List<JSONObject> mainList = data.getJSONArray("main").toJavaList(JSONObject.class);
                List<JSONObject> subList = data.getJSONArray("sub").toJavaList(JSONObject.class);
                bindDataView(mainList, subList);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();      //取消显示对话框
                ToastUtility.showShort("查询订单发生错误");
            }
        });
    }

    private void bindDataView(List<JSONObject> mainList, List<JSONObject> subList) {
        // Only header rows are built here. The goods rows under each header come from the
        // per-order adapters added below.
        CategoryAdapter adapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject category, int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflating through the activity's inflater casts context, so this view needs
                    // an AppCompatActivity context.
                    convertView = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.layout_shopuser_order_main, null);
                }
                ((TextView)convertView.findViewById(R.id.textcreatetime)).setText(String.format("下单:%s", Utility.myConvertLongToDate(category.getLongValue("add_time"), "yyyy-MM-dd HH:mm:ss")));
                ((TextView)convertView.findViewById(R.id.textstatus)).setText(getStatus(category.getIntValue("order_status")));
                ((TextView)convertView.findViewById(R.id.texttotal)).setText(String.format("合计:￥%.2f", category.getDouble("actual_price")));
                return convertView;
            }
        };

        // Adds one category per order, in server order. Each category gets its own goods adapter
        // filtered from subList.
        for (JSONObject itemWeek : mainList) {
            CommonAdapter<JSONObject> adapterDay = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
                @Override
                public void convert(CommonAdapter.ViewHolder holder, JSONObject item, int position) {
                    ImageView mImg = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(mImg, item.getString("list_pic_url"));
                    holder.setText(R.id.textname, item.getString("goods_name"));
                    holder.setText(R.id.textspec, item.getString("goods_specifition_name_value"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", item.getDouble("retail_price")));
                    // Prints number with no decimals, e.g. 2.0 shows as x2.
                    holder.setText(R.id.textsum, String.format("x%.0f", item.getDouble("number")));
                    holder.getView(R.id.textfootcount).setVisibility(GONE);
                }
            };
            adapterDay.setData(getOrderId(itemWeek.getIntValue("id"), subList));
            adapter.addCategory(itemWeek, adapterDay);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // An exact class match tells header rows (Category items) apart from goods rows
            // (JSONObject items) in the combined adapter.
            if(parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                Category category = (Category) parent.getAdapter().getItem(position);
                // The header's own order object is not read here. The order id is taken from the
                // first goods row under it.
                JSONObject obj = (JSONObject) category.getAdapter().getItem(0);
                //详细
                detegate.openShopOrderDetail(obj.getIntValue("order_id"));
            } else {
                //跳转到产品展示页面
                JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
                //产品展示页面脉络：pages/goods/goods
                String targetUrl = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s", item.getInteger("goods_id"), StaticVariable.getUserId(), StaticVariable.getCusNum());
                ClassFun.getInstance().LaunchWxMiniProgram(context, targetUrl, "YOUR_MINI_PROGRAM_ID");
            }
        });
    }

    /**
     * Scans subList linearly and keeps rows whose order_id equals id, in their original order. For
     * example, id 7 with rows whose order_id is 7, 9, 7 yields the two rows for 7; no match yields
     * an empty list. It is called once per order, so the cost grows with orders times goods lines.
     */
    private List<JSONObject> getOrderId(int id, List<JSONObject> subList) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : subList) {
            if (id == item.getIntValue("order_id")) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Maps order_status codes to display labels. Any code not listed returns the unknown-status
     * label.
     */
    private String getStatus(int status) {
        switch (status) {
            case 101:
                return "订单已取消";
            case 102:
                return "订单已删除";
            case 201:
                return "订单已付款";
            case 300:
                return "订单已发货";
            case 301:
                return "已确认收货";
            case 401:
                return "没有发货退款";
            case 402:
                return "已收货退款退货";
            default:
                return "未知状态";
        }
    }
}
