// Stand-in for MyAlertInputDialog (com.hb.dialog.myDialog): a titled text field; the confirm listener reads getResult() and closes the box itself.
package com.hb.dialog.myDialog;

import android.content.Context;
import android.widget.EditText;

public class MyAlertInputDialog extends AlertBase<MyAlertInputDialog> {

    private final EditText edit;

    public MyAlertInputDialog(Context context) {
        super(context, false);
        edit = new EditText(context);
        edit.setSingleLine();
        body.addView(edit, 2);
    }

    /** Shows the text as the field's hint. */
    public MyAlertInputDialog setEditText(String hint) {
        edit.setHint(hint);
        return this;
    }

    public String getResult() {
        return edit.getText().toString();
    }
}
