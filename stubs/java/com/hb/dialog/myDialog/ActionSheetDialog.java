// Stand-in for ActionSheetDialog (com.hb.dialog.myDialog): a titled list of choices; a choice calls its listener.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private String title;
    private final List<CharSequence> names = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** color: the item's text colour, or null for the default. */
    public ActionSheetDialog addSheetItem(String name, Integer color, OnSheetItemClickListener listener) {
        SpannableString s = new SpannableString(name);
        if (color != null) s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        names.add(s);
        listeners.add(listener);
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(names.toArray(new CharSequence[0]), (d, which) -> {
                    if (listeners.get(which) != null) listeners.get(which).onClick(which);
                })
                .setNegativeButton("取消", null).show();
    }
}
