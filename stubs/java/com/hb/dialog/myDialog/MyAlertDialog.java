// Stand-in for MyAlertDialog (com.hb.dialog.myDialog): title, message and buttons; a button closes the box and calls its listener.
package com.hb.dialog.myDialog;

import android.content.Context;

public class MyAlertDialog extends AlertBase<MyAlertDialog> {

    public MyAlertDialog(Context context) {
        super(context, true);
    }
}
