/*
 * Shows the user's saved color combinations as a paged list, with each row drawn by a
 * ColoursCaseItemView that reports taps back to this fragment through IItemClickedDetegate. init
 * binds the adapter and requests the first page only when StaticVariable holds user info. loadData
 * then appends pages to coloursList and advances pageIndex, and the load-more listener compares
 * totalRecords with pageIndex to stop paging. Row taps and openColorDetail turn a hex string into
 * a light-compensated LAB ColorCard for the scan screen; openGradient forwards a record to the
 * gradient screen, and addFavority confirms and deletes a saved combination on the server and in
 * the list.
 */
package com.smart.android.smartcolor.fragment;

import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.ColoursCaseItemView;

import java.util.ArrayList;
import java.util.List;

public class MyColoursFavFragment extends BaseFragment implements ColoursCaseItemView.IItemClickedDetegate {
    /**
     * Spinner for a pending request; each loadData call creates a new one, and both callbacks
     * dismiss it.
     */
    private KProgressHUD hud;
    private ListView listView;
    private CommonAdapter<JSONObject> adapter;

    // 存放数据源
    private List<JSONObject> coloursList;
    // 当前页号
    private int pageIndex;
    // 总记录数
    private int totalRecords = 0;
    // 每页大小
    private final int pageSize = 20;

    /**
     * pageIndex is the next page number to request, starting at 1; init sets it to 1 again.
     */
    public MyColoursFavFragment() {
        pageIndex = 1;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_mycolours_fav;
    }

    @Override
    protected void init() {
        setTitle("颜色搭配收藏");
        enableLeftButton("返回", 0);

        initView();

        coloursList = new ArrayList<JSONObject>();
        pageIndex = 1;
        bindGridView();
        // Without user info no request is sent, so the list stays empty and totalRecords stays 0,
        // which makes the first load-more report no more data.
        if (StaticVariable.getUserInfo() != null) {
            loadData();
        }
    }

    private void initView() {
        listView = (ListView) getView().findViewById(R.id.listview);

        RefreshLayout refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        // Pull-to-refresh clears the list and restarts from page 1; the animation closes after
        // 1500 ms whether or not the request has answered.
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            coloursList.clear();
            loadData();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // (pageIndex - 1) * pageSize counts the records already requested. With a total of 45,
            // after two pages pageIndex is 3 and 45 > 40, so page 3 loads; then 45 <= 60 ends
            // paging.
            if (totalRecords <= ((pageIndex - 1) * pageSize)) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void loadData() {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject parems = new JSONObject() {{
            put("app_userid", StaticVariable.getUserId());
            put("unionId", StaticVariable.getUserUnionId());
            put("page", pageIndex);
            put("size", pageSize);
        }};

        ApiUtils.getInstance().request("https://service.example/api/color", ApiUtils.RequestMethod.POST,
                "ColorFavoriesList", parems, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject responseJson = JSONObject.parseObject(result.Data);
                        // Data must be a JSON object holding a "data" array and a "total" count;
                        // pageIndex moves on only when the page returned rows.
                        List<JSONObject> tempList = responseJson.getJSONArray("data").toJavaList(JSONObject.class);
                        totalRecords = responseJson.getIntValue("total");
                        if (tempList != null && tempList.size() > 0) {
                            coloursList.addAll(coloursList.size(), tempList);
                            pageIndex = pageIndex + 1;
                        }
                        // An empty list rebuilds the adapter through bindGridView instead of being
                        // passed to setData.
                        if (coloursList.size() > 0) {
                            adapter.setData(coloursList);
                        } else {
                            bindGridView();
                        }
                    }

                    @Override
                    public void failure(ApiResult result) {
                        // Failure keeps coloursList and pageIndex as they were, so the next load
                        // retries the same page.
                        hud.dismiss();
                    }
                });

    }

    private void bindGridView() {
        // 绑定数据
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colourssample_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject o, int position) {
                ColoursCaseItemView colourItem = holder.getView(R.id.coloursItem);
                // Every bound row gets this fragment as its delegate, which is how
                // openColorDetail, addFavority and openGradient are reached.
                colourItem.setDetegate(MyColoursFavFragment.this);
                colourItem.loadData(o, false);
            }
        };
        adapter.setData(coloursList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            JSONObject color = (JSONObject) adapterView.getAdapter().getItem(position);
            // Rows whose hexString Utility.isObjectNull flags are ignored. The others go through
            // the same hex-to-LAB, LightCompensate and ColorCard path as openColorDetail, under
            // their own source label.
            if (color != null && !Utility.isObjectNull(color.getString("hexString"))) {
                LAB lab = ColorSpaceHelper.getInstance().String2Lab(color.getString("hexString"));
                lab = ClassFun.getInstance().LightCompensate(lab, false);

                ColorCard colorCard = new ColorCard();
                colorCard.setLab(lab);
                colorCard.setSource("搭配收藏");
                colorCard.setCreateTime(System.currentTimeMillis());
                getMainActivity().openScanColorFragment(colorCard);
            }
        });
    }

    @Override
    public void openColorDetail(String hexString) {
        // This is the same conversion as a row tap, with only the card's source label differing;
        // LightCompensate is called with false in both.
        LAB lab = ColorSpaceHelper.getInstance().String2Lab(hexString);
        lab = ClassFun.getInstance().LightCompensate(lab, false);

        ColorCard colorCard = new ColorCard();
        colorCard.setLab(lab);
        colorCard.setSource("流行色");
        colorCard.setCreateTime(System.currentTimeMillis());
        getMainActivity().openScanColorFragment(colorCard);
    }

    @Override
    public void addFavority(JSONObject item) {
        // This handles removal: after confirmation it posts the record's "id" as favId to the
        // delete action.
        new MyAlertDialog(context).builder().setTitle("删除收藏")
                .setMsg("删除收藏后，数据将丢失并不能恢复，是否确定要删除")
                .setPositiveButton("确定", v -> {
                    JSONObject params = new JSONObject() {{
                        put("favId", item.get("id"));
                    }};

                    ApiUtils.getInstance().request("https://service.example/api/color", ApiUtils.RequestMethod.POST,
                            "ColorFavorityDel", params, new ApiUtils.ApiCallBack() {
                                @Override
                                public void success(ApiResult apiResult) {
                                    if (apiResult.Errno == 0) {
                                        // The row is removed by the item object rather than by
                                        // index, so the result does not depend on the list
                                        // position at confirmation time.
                                        coloursList.remove(item);
                                        if (coloursList.size() > 0) {
                                            adapter.setData(coloursList);
                                        } else {
                                            bindGridView();
                                        }
                                    } else {
                                        // A nonzero Errno leaves the list unchanged and only shows
                                        // a toast.
                                        ToastUtility.showShort("删除收藏失败");
                                    }
                                }

                                @Override
                                public void failure(ApiResult apiResult) {
                                    ToastUtility.showShort("删除收藏失败" + apiResult.Errmsg);
                                }
                            });
                })
                .setNegativeButton("取消", v -> {
                }).show();
    }

    @Override
    public void openGradient(JSONObject color) {
        // Passes the whole combination record to the gradient screen as received.
        getMainActivity().openColorGradientFragment(color);
    }
}
