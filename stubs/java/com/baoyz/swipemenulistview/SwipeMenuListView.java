// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): a long press opens the row's menu at its right end; a tap on an item calls the menu listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the item long-click listener, so an app call to setOnItemLongClickListener replaces
        // it and the menu no longer opens; the library opens menus by swiping the row instead.
        setOnItemLongClickListener((parent, row, position, id) -> openMenu(row, position));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    private boolean openMenu(View row, int position) {
        if (creator == null) return false;
        SwipeMenu menu = new SwipeMenu();
        creator.create(menu);
        LinearLayout bar = new LinearLayout(getContext());
        PopupWindow popup = new PopupWindow(bar, LinearLayout.LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        List<SwipeMenuItem> items = menu.getMenuItems();
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            int index = i;
            ImageView button = new ImageView(getContext());
            button.setBackground(item.getBackground());
            if (item.getIcon() != 0) button.setImageResource(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null) listener.onMenuItemClick(position, menu, index);
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
            width += item.getWidth();
        }
        popup.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
        return true;
    }
}
