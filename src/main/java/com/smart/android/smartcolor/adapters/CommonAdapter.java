/*
 * Generic list adapter base that owns its own copy of the data and leaves the binding of each row
 * to the subclass's convert. getView inflates the given item layout once per recycled row and
 * attaches a ViewHolder that caches child views by ID. It then applies the selection look and the
 * delete-mark visibility, and finally calls convert with the holder, item and position. Every
 * mutator calls notifyDataSetChanged so the attached list redraws.
 */
package com.smart.android.smartcolor.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class CommonAdapter<T> extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final int            mItemLayoutId;
    /**
     * This list belongs to the adapter: setData and addData copy elements in, so later changes to
     * the caller's list do not reach here. getCurData, however, returns this live list itself.
     */
    private final List<T>        mLists = new ArrayList<T>();
    private       int            selectedItemIndex = -1;
    private       boolean        isShowDelete = false;

    /**
     * @param context       上下文环境
     * @param itemLayoutRID item的资源ID
     */
    public CommonAdapter(Context context, int itemLayoutRID) {
        mInflater = LayoutInflater.from(context);
        mItemLayoutId = itemLayoutRID;
    }

    public List<T> getCurData() {
        return mLists;
    }

    /**
     * Returns this adapter so calls can be chained.
     */
    public CommonAdapter<T> setData(List<T> anotherLists) {
        mLists.clear();
        mLists.addAll(anotherLists);
        this.notifyDataSetChanged();
        return this;
    }

    public void addData(List<T> anotherLists) {
        mLists.addAll(anotherLists);
        this.notifyDataSetChanged();
    }

    /**
     * pos must lie between 0 and the current size, the standard List.add range. delItem needs an
     * index that already exists.
     */
    public void addItem(T item, int pos) {
        mLists.add(pos, item);
        this.notifyDataSetChanged();
    }

    public void delItem(int pos) {
        mLists.remove(pos);
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public T getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelection(int position) {
        selectedItemIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Selects the first item whose map entry for KeyName equals KeyValue. Items must be
     * Map<String,String>, or the cast fails. When Utility.isObjectNull accepts KeyValue, or no
     * item matches, the selection stays as it was.
     */
    public void setSelection(String KeyName, String KeyValue) {
        int pos = 0;
        if (Utility.isObjectNull(KeyValue)) {
            return;
        }
        for (T mList : mLists) {
            Map<String, String> value = (Map<String, String>) mList;
            if (Objects.equals(value.get(KeyName), KeyValue)) {
                setSelection(pos);
                return;
            }
            pos++;
        }
    }

    public int getSelection() {
        return selectedItemIndex;
    }

    public void setIsShowDelete(boolean isShow) {
        isShowDelete = isShow;
        notifyDataSetChanged();
    }
    public static class ViewHolder {
        private final View                mConvertView;
        private final SparseArray<View> mViews;

        public ViewHolder(View convertView) {
            mViews = new SparseArray<View>();
            mConvertView = convertView;
        }

        /**
         * 通过控件的ID获取对于的控件，本函数为了加快加载速度，提供一个缓存的功能
         *
         * @param viewId 控件的ID
         * @param <V>    需要转换的控件
         * @return 需要转换的控件
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int viewId) {
            // A cache miss falls back to findViewById and stores the result, so each ID is
            // searched once per row. An ID that is not found stores null and is searched again on
            // the next call.
            View view = mViews.get(viewId);
            if (view == null) {
                view = mConvertView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            return (V) view;
        }

        /**
         * 设置Text的值
         *
         * @param viewId 控件的ID
         * @param text   显示的内容
         * @return ViewHolder
         */
        public ViewHolder setText(int viewId, String text) {
            // The target view must be a TextView, or the generic cast fails here.
            TextView v = getView(viewId);
            v.setText(text);
            return this;
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches are needed, because a recycled row may still show another row's selected
        // state.
        if (position == selectedItemIndex) {
            convertView.setAlpha(0.8f);
            convertView.setSelected(true);
        } else {
            convertView.setAlpha(1.0f);
            convertView.setSelected(false);
        }
        // This view is looked up on each bind, not through the holder cache. Layouts without this
        // ID simply skip the delete toggle.
        View deleteMarkView= convertView.findViewById(R.id.delete_markView);
        if (deleteMarkView!=null) {
            deleteMarkView.setVisibility(isShowDelete?View.VISIBLE:View.GONE);
        }
        // convert runs last, so a subclass can override the selection and delete-mark settings
        // made above.
        convert(holder, getItem(position), position);
        return convertView;
    }
    /**
     * 提供给子类的接口，子类在当中可以实现数据与控件的绑定工作
     *
     * @param holder   相当于ViewHolder
     * @param value    子类中的数据
     * @param position 当前子项Position
     */
    public abstract void convert(CommonAdapter.ViewHolder holder, T value, int position);


}
