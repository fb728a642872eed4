/*
 * Lists a customer's payments one page at a time, with a money total and a picker for the current
 * month or one of three earlier months. loadData must run first, because it creates payList, binds
 * the adapter and requests page 1. Each LoadOrdersData call posts clientNum, page, size, year and
 * month to the CustomerPay endpoint, appends the returned rows to payList and advances pageIndex.
 * Pull-to-refresh, load-more and the month picker each reset or reuse pageIndex, year and month
 * before calling it again. A tapped row is passed to the delegate by its id.
 */
package com.smart.android.smartcolor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.List;

public class OrderCustomerPayView extends LinearLayout {
    private final Context context;
    /**
     * Created by loadData and cleared in place by refresh and the picker, so those handlers rely
     * on loadData having run first.
     */
    private List<JSONObject> payList;
    private ListView listView;
    private CommonAdapter<JSONObject> adapter;
    private TextView textmoney;
    /**
     * The total row count the server reports for the current year and month, compared with the
     * loaded pages to stop load-more.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * The 1-based number of the next page to request, advanced only after a non-empty page
     * arrives.
     */
    private int pageIndex = 1;
    /**
     * Zero in both year and month is what a fresh view sends; after each response they hold the
     * year and month the server reports, which showDialog counts back from.
     */
    private int year = 0;
    private int month = 0;
    private IOrderClinetPaygDetegate detegate;

    public void setDetegate(IOrderClinetPaygDetegate detegate) {
        this.detegate = detegate;
    }

    public OrderCustomerPayView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    public OrderCustomerPayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    public OrderCustomerPayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OrderCustomerPayView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_order_cuspay,this);
        initView();
    }

    private void initView() {
        listView = this.findViewById(R.id.listview);
        textmoney = this.findViewById(R.id.textmoney);
        findViewById(R.id.btn_history).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showDialog();
            }
        });

        RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
        // Refresh starts again from page 1 for the same month, and the spinner is closed after a
        // fixed delay rather than when the response arrives.
        refreshLayout.setOnRefreshListener(refreshLayout1 -> {
            payList.clear();
            pageIndex = 1;
            LoadOrdersData();
            refreshLayout1.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout1 -> {
            // pageIndex-1 pages are already loaded. With a total of 120 and pageIndex 3, 100 rows
            // are in, so another page is fetched; at pageIndex 4, 150 covers 120 and loading
            // stops.
            if (totalRecords <= (pageIndex-1)* pageSize ) {
                refreshLayout1.setNoMoreData(true);
            }
            else {
                LoadOrdersData();
                refreshLayout1.finishLoadMore(1500);
            }
        });
    }

    public void loadData() {
        pageIndex = 1;
        payList = new ArrayList<>();
        bindListView();
        LoadOrdersData();
    }

    private void LoadOrdersData() {
        KProgressHUD hud = KProgressHUD.create( context )
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // An anonymous subclass fills the request body in its initializer, and year and month of 0
        // come from a fresh view or the picker's first option.
        JSONObject o = new JSONObject(){{
            put("clientNum",StaticVariable.getUserNum());
            put("page", pageIndex);
            put("size",pageSize);
            put("year", year);
            put("month", month);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "CustomerPay", o, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject object = JSONObject.parseObject( result.Data );
                // The server's values replace the year and month that were sent, so a request with
                // 0 leaves the real month here for the next showDialog.
                year = object.getIntValue("year");
                month = object.getIntValue("month");
                totalRecords = object.getIntValue("total");
                textmoney.setText( String.format("¥%.2f", object.getDoubleValue("money") ));
                List<JSONObject> objects = object.getJSONArray("payList").toJavaList(JSONObject.class);
                // An empty page adds nothing and leaves pageIndex unchanged, so the next load-more
                // asks for the same page again.
                if (objects != null && objects.size() > 0) {
                    payList.addAll(payList.size(), objects);
                    pageIndex++;
                    adapter.setData(payList);
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取记录失败");
            }
        });
    }

    /**
     * Builds a new adapter over the current payList each time, and the picker calls it again after
     * clearing the list.
     */
    private void bindListView() {
        adapter = new CommonAdapter<JSONObject>(context,R.layout.layout_order_cuspay_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject data, int position) {
                holder.setText(R.id.textname,data.getString("name"));
                holder.setText(R.id.textpaytime,String.format("付款时间：%s",data.getString("payTime")));
                holder.setText(R.id.textmoney,String.format("￥%.2f元",data.getDouble("payMoney")));
            }
        };
        adapter.setData( payList );
        listView.setAdapter(adapter);
        // Rows are the JSONObjects in payList, and only their id field is handed to the delegate.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject object = (JSONObject) parent.getAdapter().getItem(position);
            detegate.openClientPayBill(object.getIntValue("id"));
        });
    }

    private void showDialog()  {

        // Computes the three months before the stored one, rolling into the previous year: month 1
        // gives 12, 11 and 10 of year-1; month 2 gives 1 of the same year, then 12 and 11 of
        // year-1; month 5 gives 4, 3 and 2.
        int y1,y2,y3,m1,m2,m3;
        switch (month){
            case 1:
                y1 = year - 1;
                y2 = year - 1;
                y3 = year - 1;
                m1 = 12;
                m2 = 11;
                m3 = 10;
                break;
            case 2:
                y1 = year;
                y2 = year - 1;
                y3 = year - 1;
                m1 = 1;
                m2 = 12;
                m3 = 11;
                break;
            case 3:
                y1 = year;
                y2 = year;
                y3 = year - 1;
                m1 = 2;
                m2 = 1;
                m3 = 12;
                break;
            default:
                y1 = year;
                y2 = year;
                y3 = year;
                m1 = month - 1;
                m2 = month - 2;
                m3 = month - 3;
                break;
        }
        List<String> list = new ArrayList<>();
        list.add("当前月份");
        list.add(y1+"年"+m1+"月");
        list.add(y2+"年"+m2+"月");
        list.add(y3+"年"+m3+"月");

        // The context given to the constructor must be an AppCompatActivity here, or the cast
        // throws.
        OptionPicker picker = new OptionPicker((AppCompatActivity) context);
        picker.setData( list );
        picker.setTitle("请选择日期");
        picker.setHeight( 900 );
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        // Position 0 maps to year and month 0, and positions 1 to 3 use the months computed above.
        picker.setOnOptionPickedListener(( position, item) -> {
            switch ( position){
                case 0:
                    year = 0;
                    month = 0;
                    break;
                case 1:
                    year = y1;
                    month = m1;
                    break;
                case 2:
                    year = y2;
                    month = m2;
                    break;
                case 3:
                    year = y3;
                    month = m3;
                    break;
            }
            // Resets paging and the no-more-data flag so that load-more works again for the newly
            // chosen month.
            pageIndex = 1;
            payList.clear();
            RefreshLayout refreshLayout = findViewById(R.id.refreshLayout);
            refreshLayout.setNoMoreData(false);
            bindListView();
            LoadOrdersData();
        });
        picker.show();
    }

    public interface IOrderClinetPaygDetegate{
        void openClientPayBill(int id);
    }

}
