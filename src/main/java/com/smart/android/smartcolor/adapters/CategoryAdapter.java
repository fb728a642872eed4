/*
 * Merges several child adapters into one list, with a header row before each child's rows. Every
 * position lookup walks the categories in insertion order, subtracting each section's size (child
 * count plus one header) until the position falls inside a section. Headers are drawn by the
 * subclass's getTitleView, and rows by the child adapter itself.
 */
package com.smart.android.smartcolor.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryAdapter extends BaseAdapter {

    //存放Category列表的集合
    private final List<Category> categories = new ArrayList<Category>();

    //添加category到集合
    public void addCategory(JSONObject title, BaseAdapter adapter) {
        categories.add(new Category(title, adapter));
    }

    //获取所有category的count总和
    @Override
    public int getCount() {
        // With two categories holding 2 and 3 rows, the total is 3 + 4 = 7.
        int total = 0;
        for (Category category : categories) {
            total += 1; //添加标题的count
            total += category.getAdapter().getCount(); //添加category中的内容的count
        }
        return total;
    }

    //根据position获取数据，实现的大体思路是遍历所有category，当遍历的position数==传入position时，
    //就是我们要找的数据
    @Override
    public Object getItem(int position) {
        for (Category category : categories) {
            int size = category.getAdapter().getCount() + 1;
            // Continuing that example, position 3 skips the first section (size 3), becomes 0 and
            // returns the second category itself. Position 4 becomes 1 and returns the second
            // child's item 0. Past the end the result is null.
            if (position == 0) return category;
            if (position < size) return category.getAdapter().getItem(position - 1);

            //否则，将position值减去size
            position -= size;
        }
        return null;
    }


    @Override
    public int getViewTypeCount() {
        // All headers share type 0, and each child's types get their own range. ListView therefore
        // only hands a child a recycled view of a type that same child produced.
        int total = 1; //title总共占一个值
        for (Category category : categories) {
            total += category.getAdapter().getViewTypeCount(); // 各个category中view type的count总和
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1; //  相对于父adapter，前面已经用过了id 0来表示title

        for (Category category : categories) {
            if (position == 0) return 0;
            int size = category.getAdapter().getCount() + 1;
            if (position < size) return typeOffset + category.getAdapter().getItemViewType(position - 1);
            position -= size;
            // With two children of one type each, titles are 0, the first child's rows are 1 and
            // the second child's rows are 2.
            typeOffset += category.getAdapter().getViewTypeCount();
        }

        return -1;
    }

    //根据position获取view，遍历逻辑与getItem()相同
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int categorIndex = 0;
        for (Category category : categories) {
            int size = category.getAdapter().getCount() + 1;
            if (position == 0)
                return getTitleView(category.getTitle(), categorIndex, convertView, parent);
            if (position < size)
                return category.getAdapter().getView(position - 1, convertView, parent);
            position -= size;
            categorIndex++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract View getTitleView(JSONObject item, int index, View convertView, ViewGroup parent);
}
