// Stand-in for NiceSpinner (org.angmarch.views): a text that opens its list on a tap, shows the chosen entry and reports it.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(NiceSpinner parent, View view, int position, long id);
    }

    private List<?> items = new ArrayList<>();
    private int selectedIndex = -1;
    private OnSpinnerItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showList());
    }

    public <T> void attachDataSource(List<T> list) {
        items = list;
        // Nothing is chosen and the text is left as it is, whereas the real NiceSpinner selects
        // and shows the first entry.
        selectedIndex = -1;
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    private void showList() {
        CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(items.get(i));
        new AlertDialog.Builder(getContext()).setSingleChoiceItems(names, selectedIndex, (d, which) -> {
            d.dismiss();
            selectedIndex = which;
            setText(names[which]);
            if (listener != null) listener.onItemSelected(this, this, which, which);
        }).show();
    }
}
