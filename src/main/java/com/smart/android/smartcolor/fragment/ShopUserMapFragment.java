/*
 * Shows shop users on a Baidu map as markers, fetched page by page from the "Shop_user" ListExtend
 * API for rows whose promoter is the current user, optionally narrowed to one city. init builds
 * the views and requests the first page. Each successful response appends to shopUserList,
 * advances pageIndex and redraws every marker through LoadMap. The right nav button fetches the
 * next page while records remain, and picking a city empties the list and resets paging before
 * fetching again. Tapping a marker opens that shop user's detail, found through the list position
 * stored in the marker.
 */
package com.smart.android.smartcolor.fragment;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.util.ColorUtils;
import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.GPS;
import com.smart.android.smartcolor.modules.GPSConverterUtils;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ShopUserMapFragment extends BaseFragment {
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;

    private TextView textcity;
    private String cityCode, cityName;
    /**
     * Markers are rebuilt from scratch on every LoadMap and cleared together with the map, so
     * markers from an earlier list are never added a second time.
     */
    private final List<OverlayOptions> overlayOptionses = new ArrayList<>();
    /**
     * Total matching rows as reported by the server; it is refreshed on every successful page and
     * decides whether another page exists.
     */
    private int totalRecords = 0;
    private final int pageSize = 200;
    /**
     * One-based number of the next page to request; it advances only when a page returns rows and
     * goes back to 1 when the city changes.
     */
    private int pageIndex = 1;
    /**
     * Rows of all pages loaded so far, in load order; marker "pos" extras index into this list.
     */
    private List<JSONObject> shopUserList;
    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_map;
    }

    @Override
    protected void init() {
        setTitle("业主地图");
        enableLeftButton("返回", 0);
        enableRightButton("更多", 0);

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        loadData();
    }

    /**
     * Must run before init, because it creates the empty list that loadData appends to. It also
     * seeds cityCode and cityName from the logged-in user's info, which drive the first query's
     * city filter and the header label. Only totalRecords is taken from the arguments; the passed
     * list is not kept.
     */
    public void setArgs(List<JSONObject> shopUserList, int totalRecords) {
        this.totalRecords = totalRecords;
        this.shopUserList = new ArrayList<>();
        cityCode = StaticVariable.getUserInfo().getString("cityCode");
        cityName = StaticVariable.getUserInfo().getString("cityName");
    }

    @Override
    protected void navRightClicked() {
        // pageIndex-1 pages are already loaded. With 450 total rows, after two pages pageIndex is
        // 3 and 450 > 400, so a third page loads; then pageIndex is 4, 450 > 600 fails, and the
        // toast shows instead.
        if (totalRecords > (pageIndex - 1) * pageSize) {
            loadData();
        } else {
            ToastUtility.showShort("没有更多记录啦");
        }
    }

    private void initView() {
        textcity = getView().findViewById(R.id.textcity);
        textcity.setText(cityName);

        mMapView = getView().findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();

        mBaiduMap.setOnMarkerClickListener(marker -> {
            // "pos" is the row's index in shopUserList, set in LoadMap; returning true marks the
            // click as handled.
            int pos=marker.getExtraInfo().getInt("pos");
            JSONObject shopUser=shopUserList.get(pos);
            getMainActivity().openShopUserInfoFragment(shopUser);
            return true;
        });

        // Tapping the header opens the province and city picker; initView uses getView(), so it
        // can only run once the layout is inflated.
        getView().findViewById(R.id.textheader).setOnClickListener(v -> showCityDialog());
    }

    private void LoadMap() {
        overlayOptionses.clear();
        mBaiduMap.clear();
        LatLng targetLatLng = null;
        // i counts every row, including rows skipped for lacking coordinates, so a marker's pos
        // always equals its row's index in shopUserList.
        int i=0;
        int targetPos=0;
        //添加各项标记
        for (JSONObject shopUser : shopUserList) {
            // Rows with a latitude or longitude of 1 or less count as having no location and get
            // no marker.
            if (shopUser.getDoubleValue("latitude") > 1 && shopUser.getDoubleValue("longitude") > 1) {

                //绘制地图标记
                GPS gps = GPSConverterUtils.gcj02_To_Bd09(shopUser.getDoubleValue("latitude"), shopUser.getDoubleValue("longitude"));
                targetLatLng = new LatLng(gps.getLat(), gps.getLon());

                BitmapDescriptor timg = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);
                MarkerOptions markerOptions = new MarkerOptions().position(targetLatLng).icon(timg);
                Bundle bundle=new Bundle();
                bundle.putInt("pos",i);
                markerOptions.extraInfo(bundle);
                overlayOptionses.add(markerOptions);
                // Remembers the last row that got a marker; the camera centers on it and the
                // header city follows it.
                targetPos=i;
            }
            i++;
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(13);
        // If no row had coordinates, only the zoom level is applied and the city label stays as it
        // was.
        if (targetLatLng != null) {
            builder.target(targetLatLng);
            if(shopUserList.size()>0)
            {
                // Overwriting cityCode here makes later page requests and the picker's default
                // follow the city of the last located row.
                cityCode=shopUserList.get(targetPos).getString("cityCode");
                cityName=shopUserList.get(targetPos).getString("cityName");
                textcity.setText(cityName);
            }
        }

        //刷新地图状态
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        mBaiduMap.addOverlays(overlayOptionses);
        hud.dismiss();
    }

    private void loadData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...").show();
        // The city condition is appended only when a city code is known, with the code wrapped in
        // # characters; results are sorted by ID with direction 1.
        String strWhere = "latitude>1 and promoter_id=" + StaticVariable.getUserId();
        if (!Utility.isObjectNull(cityCode)) {
            strWhere = String.format("%s and cityCode= #%s#", strWhere, cityCode);
        }

        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setPageSize(pageSize);
        pagerFilter.setPageIndex(pageIndex);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);

        ApiUtils.getInstance().request("Shop_user", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                JSONObject extend = JSONObject.parseObject(result.Data);
                totalRecords = extend.getIntValue("total");
                List<JSONObject> data = extend.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty page leaves pageIndex unchanged, so the next tap asks for the same page
                // again.
                if (data != null && data.size() > 0) {
                    shopUserList.addAll(shopUserList.size(), data);
                    pageIndex++;
                }
                // If nothing has been loaded at all, the map is cleared and a toast shows;
                // otherwise all markers are redrawn from the full list.
                if (shopUserList == null || shopUserList.size() == 0) {
                    overlayOptionses.clear();
                    mBaiduMap.clear();
                    hud.dismiss();
                    ToastUtility.showShort("没有相关记录");
                } else {
                    LoadMap();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询数据发生错误");
            }
        });
    }

    private void showCityDialog() {
        // Province and city codes come from the six-digit city code by zeroing its tail: 320500
        // gives province 320000 and city 320500. Fixed codes are used when no city is set.
        String defaultProvinceCode = Utility.isObjectNull(cityCode) ? "110000" : cityCode.substring(0, 2) + "0000";
        String defaultCityCode = Utility.isObjectNull(cityCode) ? "110100" : cityCode.substring(0, 4) + "00";

        AddressPicker picker = new AddressPicker((AppCompatActivity) context);
        picker.setTitle("省市选择");
        picker.setAddressMode(1);
        picker.setDefaultValue(defaultProvinceCode, defaultCityCode, "");
        picker.setOnAddressPickedListener((province, city, county) -> {
            cityName = city.getName();
            cityCode = city.getCode();
            textcity.setText(cityName);
            // Choosing a city restarts paging: the list is emptied and pageIndex reset, so
            // loadData fetches page one for the new city.
            shopUserList.clear();
            pageIndex = 1;
            loadData();
        });
        // While the wheels scroll, the title shows the selected names joined together.
        picker.getWheelLayout().setOnLinkageSelectedListener((index1, index2, index3) ->
                picker.getTitleView().setText(picker.getFirstWheelView().formatItem(index1) +
                        picker.getSecondWheelView().formatItem(index2) +
                        picker.getThirdWheelView().formatItem(index3)));
        picker.show();
    }

    //重写以下相关方法
    @Override
    public void onResume() {
        super.onResume();
        // The MapView is told about each host lifecycle change; the null check covers callbacks
        // that arrive before initView assigns it.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
