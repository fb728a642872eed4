/*
 * Shows a grid of color swatches, one TextViewBorder per ColorCard. Each swatch is filled with the
 * color obtained by passing the card's Lab value through ClassFun.LightCompensate and
 * ColorSpaceHelper.Lab2Color. Cell width splits the screen width evenly across the configured
 * column count. One selected index, set through setSelection, is outlined in red. setData refills
 * the list object given to the constructor.
 */
package com.smart.android.smartcolor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.smart.android.smartcolor.base.TextViewBorder;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;

import java.util.List;

public class ColorItemAdapter extends BaseAdapter {
    private final Context         context;
    private final List<ColorCard> mLists;
    private       int             selectedItemIndex = -1;
    private final int             cardColumn;

    /**
     * @param context 上下文环境
     * @param lists   显示的信息数据集合
     */
    public ColorItemAdapter(Context context, List<ColorCard> lists, int column) {
        this.context = context;
        mLists = lists;
        // A column count of 0 falls back to 7, so the width division in getView never divides by
        // zero.
        cardColumn = column == 0 ? 7 : column;
    }

    public void setData(List<ColorCard> anotherLists) {
        mLists.clear();
        mLists.addAll(anotherLists);
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public ColorCard getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorCard   item = mLists.get(position);
        TextViewBorder card;
        if (convertView == null) {
            card = new TextViewBorder(context);
            convertView = card;
        } else {
            card = (TextViewBorder) convertView;
        }

        card.setWithBackgroundColor(ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(item.getLab(), true)));
        // This is integer division: a 1080-pixel-wide screen with 7 columns gives 154-pixel cells,
        // and the remainder is dropped.
        int width = ScreenUtils.getScreenWidth() / cardColumn;
        int height = ConvertUtils.dp2px(50);
        card.setLayoutParams(new AbsListView.LayoutParams(width, height));
        // The transparent stroke on other cells clears a red outline that a recycled view may
        // still carry. An index of -1, or any index outside the list, outlines nothing.
        if (position == selectedItemIndex) {
            card.setWithStrokeColor(Color.RED);
        } else {
            card.setWithStrokeColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    public void setSelection(int position) {
        selectedItemIndex = position;
        notifyDataSetChanged();
    }

    public int getSelection() {
        return selectedItemIndex;
    }
}
