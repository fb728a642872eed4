/*
 * Shows one object's position on a Baidu map and lets the user start navigation to it in an
 * external map app. onCreate turns the "obj" extra into a JSONObject. initView then binds the map
 * and the navigation button, setUserMapCenter moves the camera to the object, and setMarker drops
 * a marker there. All three read the same "latitude", "longitude" and "name" fields of obj. When
 * the extra is missing, the screen shows a toast and finishes before any view is set up, so
 * mapView stays null.
 */
package com.smart.android.smartcolor.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.cretin.www.externalmaputilslibrary.OpenExternalMapAppUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ToastUtility;

public class ObjLocationMapActivity extends BaseActivity {

    private MapView mapView;
    private BaiduMap mBaiduMap;

    private JSONObject obj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_objlocationmap);
        showBackwardView("返回", true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.get("obj") != null) {
            // The extra is serialized to a JSON string and parsed back, so any value fastjson can
            // serialize becomes a JSONObject whose fields are then read by key.
            obj = JSONObject.parseObject(JSON.toJSONString(getIntent().getExtras().get("obj")));
            setTitle(String.format("%s位置信息", obj.getString("name")));
        } else {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            // Returning here skips initView, so mapView is never assigned; the lifecycle overrides
            // below check it for null for this reason.
            return;
        }

        initView();

        setUserMapCenter();

        setMarker();
    }

    private void initView() {

        // 地图初始化
        mapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mapView.getMap();

        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);

        //导航按钮
        findViewById(R.id.btn_navi).setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                // fastjson's getDoubleValue yields 0 for a missing key, so a missing coordinate
                // and an exact 0 are both treated as no position, and the tap does nothing.
                if (null != obj && obj.getDoubleValue("latitude") != 0 && obj.getDoubleValue("longitude") != 0) {
                    OpenExternalMapAppUtils.openMapNavi(ObjLocationMapActivity.this, String.valueOf(obj.getDoubleValue("longitude")),
                            String.valueOf(obj.getDoubleValue("latitude")), obj.getString("name"), obj.getString("address"), "色彩数据管理");
                }
            }
        });

    }


    private void setUserMapCenter() {

        // Same zero check as the navigation button. Without a usable position the map keeps its
        // default status instead of centering on 0,0.
        if (null != obj && obj.getDoubleValue("latitude") != 0 && obj.getDoubleValue("longitude") != 0) {
            // Latitude comes first here, whereas the navigation call passes longitude before
            // latitude as strings.
            LatLng cenpt = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));
            //定义地图状态
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(cenpt)
                    .zoom(16)
                    .build();
            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            //改变地图状态
            mBaiduMap.setMapStatus(mMapStatusUpdate);
        }
    }

    private void setMarker() {
        if (null != obj && obj.getDoubleValue("latitude") != 0 && obj.getDoubleValue("longitude") != 0) {
            LatLng latLng = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"));

            // The marker uses a bundled red icon; the object's name becomes the marker title.
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_red);

            MarkerOptions option = new MarkerOptions()
                    .position(latLng)
                    .title(obj.getString("name"))
                    .icon(bitmap);
            mBaiduMap.addOverlay(option);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时必须调用mMapView. onResume ()
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时必须调用mMapView.onDestroy()
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

}
