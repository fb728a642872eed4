/*
 * Pairs a section header, held as a JSON object, with the adapter that supplies that section's
 * rows. CategoryAdapter keeps one of these per section and reads both values back through the
 * getters.
 */
package com.smart.android.smartcolor.adapters;

import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;

public class Category {

    private JSONObject mTitle;

    private BaseAdapter mAdapter;

    public Category(JSONObject title, BaseAdapter adapter) {
        this.mTitle = title;
        this.mAdapter = adapter;
    }


    public void setTile(JSONObject title){
        this.mTitle = title;
    }

    public JSONObject getTitle(){
        return this.mTitle;
    }

    public void setAdapter(BaseAdapter adapter){
        this.mAdapter = adapter;
    }

    public BaseAdapter getAdapter(){
        return this.mAdapter;
    }
}
