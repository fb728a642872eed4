/*
 * Shows a shop user's browsing history as a list grouped into dated sections, loaded once with no
 * paging or refresh. LoadData stores the user and posts its id to the footprint "List" endpoint.
 * The response's "data" is a list of groups. getBindData takes the first row of each group as that
 * section's header and flattens every row into one list. bindDataView then builds a
 * CategoryAdapter with one header per section, each backed by a sub-adapter of the rows whose
 * surf_time matches that header. Tapping a goods row opens its page in a WeChat mini program, and
 * header rows ignore taps.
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

public class ShopUserFootprintView extends LinearLayout {

    private final Context context;

    private ListView listView;

    private JSONObject shopUser;

    public ShopUserFootprintView(Context context) {
        super(context);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public ShopUserFootprintView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        inflate(context, R.layout.layout_shopuser_footprint, this);
        initView();
    }

    public void LoadData(JSONObject user) {
        this.shopUser = user;
        LoadFootprintData();
    }

    private void initView() {

        // Only the list view is looked up, because this view has no pull-to-refresh or load-more
        // handling.
        listView = findViewById(R.id.listView);
    }

    private void LoadFootprintData() {
        final KProgressHUD hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject param = new JSONObject() {{
            // The footprint owner is identified by the user's "id" field.
            put("userId", Utility.myConvertInt(shopUser.getIntValue("id")));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_footprint", "List", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();

                JSONObject object = JSONObject.parseObject(result.Data);
                // If the response has no "data" key, the list is left as it was and no adapter is
                // set.
                if (object != null && object.get("data") != null) {
                    // The cast is unchecked. It works because fastjson parses nested JSON arrays
                    // as JSONArray, which implements List, and parses JSON objects as JSONObject.
                    List<List<JSONObject>> snaps = (List<List<JSONObject>>) object.get("data");
                    if (snaps != null)  {
                        getBindData(snaps);
                    }
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("获取用户足迹失败");
            }
        });
    }

    private void getBindData(List<List<JSONObject>> snaps) {

        List<JSONObject> list = new ArrayList<>();
        List<JSONObject> sub = new ArrayList<>();

        for (List<JSONObject> items : snaps) {
            // Each group must contain at least one row, because get(0) on an empty group throws
            // IndexOutOfBoundsException; that first row supplies the section's surf_time.
            list.add(items.get(0));
            // Every row from every group is pooled here and later split again by surf_time in
            // getSurfTime.
            sub.addAll(items);
        }

        bindDataView(list, sub);
    }

    private void bindDataView(List<JSONObject> dates, List<JSONObject> sub) {
        // Only the header view is customised here; each header shows the surf_time of its
        // section's first row and reuses convertView when the list offers one.
        CategoryAdapter adapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(JSONObject object, int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // The cast requires this view to be created with an AppCompatActivity as its
                    // context, because the header is inflated with that activity's inflater.
                    convertView = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.list_item_view_header, null);
                }
                ((TextView) convertView.findViewById(R.id.title)).setText(object.getString("surf_time"));

                return convertView;
            }
        };

        // One section and one sub-adapter are created for each header row, in the server's group
        // order.
        for (JSONObject date: dates) {

            CommonAdapter<JSONObject> adapterSub = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_order_sub) {
                @Override
                public void convert(ViewHolder holder, JSONObject object, final int position) {
                    ImageView photo = (ImageView) holder.getView(R.id.imageView);
                    ClassFun.getInstance().imageFromUrl(photo, object.getString("list_pic_url"));
                    holder.setText(R.id.textname, object.getString("goods_name"));
                    holder.setText(R.id.textspec, object.getString("goods_brief"));
                    holder.setText(R.id.textmoney, String.format("￥%.2f", object.getDouble("retail_price")));

                    holder.getView(R.id.textsum).setVisibility(GONE);
                    // Unlike the favourites list, the view-count field is shown here; for example
                    // a clicked_count of 7 displays "被浏览7次".
                    holder.getView(R.id.textfootcount).setVisibility(VISIBLE);
                    holder.setText(R.id.textfootcount, String.format("被浏览%d次", object.getIntValue("clicked_count")));
                }
            };

            // Rows are assigned to sections by matching surf_time, not by the group they came in.
            // If two groups share a surf_time, both sections list the rows of both groups.
            adapterSub.setData(getSurfTime(date.getString("surf_time"), sub));
            adapter.addCategory(date, adapterSub);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            // 分类标题行不响应点击
            if (parent.getAdapter().getItem(position).getClass().equals(Category.class)) {
                return;
            }

            // The row's goods_id becomes the goods page's id parameter, together with the current
            // user id and customer number.
            String mpPath = String.format("/pages/goods/goods?id=%d&userId=%d&cusnum=%s",
                    ((JSONObject) parent.getAdapter().getItem(position)).getInteger("goods_id"),
                    StaticVariable.getUserId(),
                    StaticVariable.getCusNum());
            //跳转微信小程序，指定APPID
            ClassFun.getInstance().LaunchWxMiniProgram(context, mpPath, "YOUR_MINIPROGRAM_ID");
        });
    }

    /**
     * Keeps the rows whose surf_time string equals dated exactly, in their pooled order; rows with
     * a missing surf_time never match.
     */
    private List<JSONObject> getSurfTime(String dated, List<JSONObject> items) {

        List<JSONObject> list = new ArrayList<>();

        for (JSONObject object : items) {

            if (dated.equals(object.getString("surf_time"))) {
                list.add(object);
            }
        }

        return list;
    }
}
