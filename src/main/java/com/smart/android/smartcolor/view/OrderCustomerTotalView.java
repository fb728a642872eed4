/*
 * Shows a customer's earnings totals, which are an overall amount plus rows for this month and
 * last month, fetched from the server on request. Every constructor inflates the same layout and
 * then calls initView, which finds the three fields and fills the month rows with zero
 * placeholders. Nothing loads by itself: the owner calls loadData, which posts the current user
 * number to "ClientTotal" under a spinning progress HUD. On success fillData writes the three
 * amounts; on failure the HUD is dismissed and only a toast appears.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;

public class OrderCustomerTotalView extends LinearLayout {

    /**
     * Kept so the progress HUD can be built against the same context the view was created with.
     */
    private final Context context;

    private TextView textmoney;
    private MyOneLineView textmoth;
    private MyOneLineView textlastmoth;

    /**
     * Each constructor must call inflate before initView, because initView's findViewById lookups
     * only find children that inflate has added to this layout.
     */
    public OrderCustomerTotalView(Context context) {
        super(context);
        this.context = context;

        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    public OrderCustomerTotalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        inflate(context, R.layout.layout_order_custotal, this);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        textmoney = findViewById(R.id.textmoney);
        textmoth = findViewById(R.id.textmoth);
        textlastmoth = findViewById(R.id.textlastmoth);

        // The placeholders use the same "¥…元" form that fillData later writes, so the rows look
        // alike before and after a load.
        textmoth.initMine(R.mipmap.btn_share, "本月收益", "¥0.00元", false);
        textlastmoth.initMine(R.mipmap.btn_share, "上月收益", "¥0.00元", false);
        textmoth.setRightTextColor(R.color.material_red);
        textlastmoth.setRightTextColor(R.color.material_red);

    }

    /**
     * Public entry point; calling it again starts a new request and a new HUD, and the fields are
     * overwritten when that request succeeds.
     */
    public void loadData() {
        LoadOrdersData();
    }

    private void LoadOrdersData() {
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // Double-brace initialisation creates an anonymous JSONObject subclass; the only parameter
        // is the user number under "clientNum".
        JSONObject param = new JSONObject() {{
            put("clientNum", StaticVariable.getUserNum());
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Gy_Customer", "ClientTotal", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The HUD is dismissed before parsing, so it also closes if fillData throws on an
                // unexpected response.
                hud.dismiss();

                JSONObject object = JSONObject.parseObject(result.Data);
                fillData(object);
            }

            @Override
            public void failure(ApiResult result) {
                // On failure the fields keep their previous text (the zero placeholders on a first
                // load), and the user only sees a short toast.
                hud.dismiss();
                ToastUtility.showShort("获取数据失败");
            }
        });
    }

    /**
     * fastjson's getDoubleValue yields 0 for a missing or null key, so absent fields show as zero;
     * for example month 1234.5 becomes "¥1234.50元", while the overall money line has no "元"
     * suffix.
     */
    private void fillData(JSONObject object) {
        textmoney.setText(String.format("¥%.2f", object.getDoubleValue("money")));
        textmoth.setRightText(String.format("¥%.2f元", object.getDoubleValue("month")));
        textlastmoth.setRightText(String.format("¥%.2f元", object.getDoubleValue("lastMonth")));
    }
}
