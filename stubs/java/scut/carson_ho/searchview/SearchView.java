// Stand-in for the carson_ho SearchView (scut.carson_ho.searchview): back, a keyword field and a search button; getKeywordText() returns the typed keyword.
package scut.carson_ho.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface SearchCallBack {
        void onSearch(String keyword);
    }

    public interface BackCallBack {
        void onBack();
    }

    private final EditText edit;
    private SearchCallBack searchCallBack;
    private BackCallBack backCallBack;

    /**
     * Shows no search history, which the real view keeps in a database.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView back = new TextView(context), search = new TextView(context);
        back.setText("返回");
        search.setText("搜索");
        back.setPadding(pad, pad, pad, pad);
        search.setPadding(pad, pad, pad, pad);
        edit = new EditText(context);
        edit.setSingleLine();
        edit.setHint("请输入关键字");
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(back);
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(search);
        back.setOnClickListener(v -> {
            if (backCallBack != null) backCallBack.onBack();
        });
        search.setOnClickListener(v -> search());
        edit.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
    }

    private void search() {
        if (searchCallBack != null) searchCallBack.onSearch(getKeywordText());
    }

    public void setOnClickSearch(SearchCallBack callBack) {
        searchCallBack = callBack;
    }

    public void setOnClickBack(BackCallBack callBack) {
        backCallBack = callBack;
    }

    public String getKeywordText() {
        return edit.getText().toString().trim();
    }
}
