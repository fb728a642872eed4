/*
 * Binds a list of fastjson objects to rows of layout_cardtype_item. Each row shows a logo decoded
 * from assets, a name, a download-status label, a checkbox and an arrow. getView reuses a row's
 * ViewHolder from its tag, then sets every widget from the item's "logo", "name", "isDownload" and
 * "isChecked" keys. The isDownload code decides which of the label, checkbox and arrow are
 * visible. setData changes the contents of the list object given to the constructor, so any other
 * holder of that list sees the change too.
 */
package com.smart.android.smartcolor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.R;

import java.io.IOException;
import java.util.List;

public class CardTypeAdapter extends BaseAdapter {
    private final LayoutInflater      mInflater;
    private final Context             context;
    private final List<JSONObject>    mLists;

    /**
     * 构造函数
     *
     * @param context 上下文环境
     * @param lists   显示的信息数据集合
     */
    public CardTypeAdapter(Context context, List<JSONObject> lists) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        mLists = lists;
    }

    /**
     * Clears and refills the same list instance the constructor received, then asks the attached
     * view to redraw. Passing that same list in here would empty it before the copy, leaving zero
     * rows.
     */
    public void setData(List<JSONObject> anotherLists) {
        mLists.clear();
        mLists.addAll(anotherLists);
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        ImageView logo;
        TextView  name;
        TextView  isDownload;
        CheckBox  isChecked;
        ImageView arrow;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject                 item   = mLists.get(position);
        CardTypeAdapter.ViewHolder holder;
        // A row is inflated only when no recycled view is offered. The holder is stored as the
        // view's tag so later binds skip the findViewById lookups.
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_cardtype_item, null);
            holder = new CardTypeAdapter.ViewHolder();
            holder.logo = view.findViewById(R.id.logo);
            holder.name = view.findViewById(R.id.name);
            holder.isDownload = view.findViewById(R.id.isDownload);
            holder.isChecked = view.findViewById(R.id.isChecked);
            holder.arrow = view.findViewById(R.id.arrow);

            view.setTag(holder);
        } else {
            holder = (CardTypeAdapter.ViewHolder) view.getTag();
        }

        // The arrow is hidden here and the checkbox made visible below on every bind, because a
        // recycled row may still carry the code-1 state where the arrow is shown and the checkbox
        // is gone.
        holder.arrow.setVisibility(View.GONE);

        Bitmap bitmap = null;
        try {
            // Each row decodes brand/<logo>.png. If the asset is missing or cannot be decoded,
            // bitmap stays null and the launcher icon is shown.
            bitmap = BitmapFactory.decodeStream(context.getAssets().open("brand/" + item.getString("logo") + ".png"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            holder.logo.setImageResource(R.mipmap.ic_launcher);
        } else {
            holder.logo.setImageBitmap(bitmap);
        }

        holder.name.setText(item.getString("name"));
        holder.isChecked.setVisibility(View.VISIBLE);
        String strDownload = "";
        // Code 1 shows an empty gray label, hides the checkbox and shows the arrow. Code 2 marks
        // an update in red, and 0 marks not downloaded in blue. Any other value hides the label.
        switch (item.getIntValue("isDownload")) {
            case 1:
                strDownload = "";
                holder.isDownload.setTextColor(context.getColor(R.color.gray_semi));
                holder.isChecked.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.VISIBLE);
                break;
            case 2:
                strDownload = "有更新";
                holder.isDownload.setTextColor(context.getColor(R.color.material_red));
                break;
            case 0:
                strDownload = "未下载";
                holder.isDownload.setTextColor(context.getColor(R.color.material_blue));
                break;
            default:
                strDownload = "未下载";
                holder.isDownload.setVisibility(View.GONE);
                break;
        }
        holder.isDownload.setText(strDownload);
        // The checkbox state follows isChecked even when code 1 has hidden the box.
        holder.isChecked.setChecked(item.getBooleanValue("isChecked"));

        return view;
    }

}
