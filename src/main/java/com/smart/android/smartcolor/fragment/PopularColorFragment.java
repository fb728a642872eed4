/*
 * Loads the popular colours in a single request and shows each as a grid cell with its logo, name
 * and description; tapping a cell opens that colour's details through the main activity. init
 * calls initView before loadData because the response callback binds the grid found there. There
 * is no paging or refresh: each successful load replaces colorList and builds a new adapter.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.GridView;
import android.widget.ImageView;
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
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.List;

/**
 * 流行色显示列表
 */
public class PopularColorFragment extends BaseFragment {

    private GridView gridView;
    /**
     * Replaced whole by each successful response; the adapter is only created after it has been
     * filled.
     */
    private List<JSONObject> colorList;

    //提示框
    private KProgressHUD hud;

    //视图加载完毕
    @Override
    protected void init() {

        //标题
        setTitle("流行色");

        initView();
        loadData();
    }

    //初始化控件
    private void initView() {
        gridView = getView().findViewById(R.id.gridView);

    }

    //加载数据
    private void loadData() {

        //显示加载提示框
        hud =
                KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候")
                        .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                        .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject json = new JSONObject() {
            {
                put("isshow", 1);
            }
        };

        // Unlike the palette calls, this request names a full endpoint address and posts to the
        // ColorTypeList action.
        ApiUtils.getInstance().request("https://color.example/api/color", ApiUtils.RequestMethod.POST,
                "ColorTypeList", json, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        //关闭提示框
                        hud.dismiss();

                        JSONObject json = JSONObject.parseObject(apiResult.Data);
                        //数据源绑定
                        colorList = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                        // An empty recordList leaves the grid unbound and shows the same toast as
                        // a failed request, so the two cases look the same on screen.
                        if ((colorList != null) && (colorList.size() > 0)) {
                            //数据绑定
                            bindGridView();
                        } else {
                            ToastUtility.showLong("没有相关内容");
                        }

                    }

                    @Override
                    public void failure(ApiResult apiResult) {
                        //关闭提示框
                        hud.dismiss();
                        ToastUtility.showLong("没有相关内容");

                    }
                });

    }

    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_popcolor_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                ImageView mImageView = holder.getView(R.id.colorImage);
                // Each row is read for logo_url, name, hexstring and description; the title is
                // tinted with the colour that String2Color parses from hexstring.
                ClassFun.getInstance().imageFromUrl(mImageView, item.getString("logo_url"));

                TextView titleView = holder.getView(R.id.texttitle);
                titleView.setText(item.getString("name"));
                titleView.setTextColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexstring")));

                holder.setText(R.id.textremark, item.getString("description"));
            }
        };
        adapter.setData(colorList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            //设置选中
            view.setSelected(true);

            //跳转详情页
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            // The whole tapped record is passed on, not just an identifier, so the detail screen
            // receives every field of the row.
            getMainActivity().openColoursDetailsFragment(item);

        });

    }


    //layout资源赋值
    @Override
    protected int layoutId() {
        return R.layout.fragment_popularcolor;
    }

    /**
     * Fragment 事件监听
     */
    public interface PopularColorFragmentDelegate {
        void openColorGradientFragment(JSONObject color);

        /**
         * Implemented by the hosting activity; this fragment calls openColoursDetailsFragment with
         * the tapped row.
         */
        void openColoursDetailsFragment(JSONObject attributeNumbers);
    }
}
