// Stand-in for ActionSheet (com.guoqi.actionsheet): album or camera; the choice is reported as 100 (album) or 200 (camera).
package com.guoqi.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ActionSheet {

    public interface OnActionSheetSelected {
        void onClick(int whichButton);
    }

    public static void showSheet(Context context, OnActionSheetSelected listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(context)
                .setItems(new CharSequence[]{"从相册选择", "拍照"}, (d, which) -> listener.onClick(which == 0 ? 100 : 200))
                .setNegativeButton("取消", null)
                .setOnCancelListener(cancelListener)
                .show();
    }
}
