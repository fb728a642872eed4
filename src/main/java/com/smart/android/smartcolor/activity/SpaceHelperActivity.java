/*
 * Loads up to 100 spaces from the Gy_Space list endpoint, filtered by StopFlag=0 and sorted by ID,
 * and shows their names in a list. The tapped space is returned as a HashMap in the space extra
 * with RESULT_OK.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.ToastUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择场景：列出空间场景，返回所选的 space
 */
public class SpaceHelperActivity extends BaseActivity {

    /**
     * Records are kept in the same order as the list rows, so a row position indexes straight into
     * this list.
     */
    private final List<Map> spaceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle("选择场景");
        showBackwardView("返回", true);

        ListView listView = findViewById(R.id.listView);
        // The listener is set before any data arrives; until the adapter is set there are no rows
        // to tap.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The record is copied into a HashMap so it can travel as a Serializable intent extra.
            intent.putExtra("space", new HashMap<>(spaceList.get(position)));
            setResult(RESULT_OK, intent);
            MyApp.getInstance().finishActivity(this);
        });

        // The anonymous subclass fills the filter in an initializer block. Only page 1 of size 100
        // is requested, so spaces past the first 100 are never listed.
        PagerFilter filter = new PagerFilter() {{
            setStrWhere("StopFlag=0");
            setSortField("ID");
            setSortDirection(0);
            setPageSize(100);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("Gy_Space", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Data must hold a recordList array, and each element becomes a Map. Names go
                // through String.valueOf, so a missing name shows as the text null.
                spaceList.addAll(JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(Map.class));
                List<String> names = new ArrayList<>();
                for (Map space : spaceList) names.add(String.valueOf(space.get("name")));
                listView.setAdapter(new ArrayAdapter<>(SpaceHelperActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void failure(ApiResult result) {
                // On failure the list stays empty and the server's message follows the toast text.
                ToastUtility.showShort("没有相关的场景！" + result.Errmsg);
            }
        });
    }
}
