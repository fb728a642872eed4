/*
 * Shows one color scheme, held in a JSONObject, as a card with a title and up to five rows, each
 * with a swatch, the hex string and its RGB text. loadData stores the item and fills the rows:
 * rows 1 and 2 are always filled, and rows 3 to 5 only when their key holds a value. The gradient
 * and favourite buttons pass the stored item to an IItemClickedDetegate, and each row passes its
 * own hex string, so clicks act on whatever item loadData received last.
 */
package com.smart.android.smartcolor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.Utility;

public class ColoursCaseItemView extends LinearLayout {
    /**
     * Optional listener; every click handler checks it for null, so clicks before setDetegate do
     * nothing.
     */
    private IItemClickedDetegate detegate;
    private TextView textcase_name;

    /**
     * Each row n has a hex caption, an RGB caption and a swatch view, all filled from the key
     * hexn.
     */
    private TextView texthex1;
    private TextView texthex1rgb;
    private TextView texthexcolor1;

    private TextView texthex2;
    private TextView texthex2rgb;
    private TextView texthexcolor2;

    private TextView texthex3;
    private TextView texthex3rgb;
    private TextView texthexcolor3;

    private TextView texthex4;
    private TextView texthex4rgb;
    private TextView texthexcolor4;

    private TextView texthex5;
    private TextView texthex5rgb;
    private TextView texthexcolor5;

    /**
     * Item last passed to loadData; the click handlers read it when a click happens, not when they
     * are registered.
     */
    private JSONObject caseItem;

    public ColoursCaseItemView(Context context) {
        super(context);
        // initView looks up the children of layout_colourscase_item, so inflation must come first
        // in every constructor.
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    private void initView() {

        // Handlers are bound through NoDoubleClickListener, whose onNoDoubleClick receives the
        // click.
        findViewById(R.id.btn_gradient).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openGradient(caseItem);
                }
            }
        });

        findViewById(R.id.btn_fav).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.addFavority(caseItem);
                }
            }
        });

        // Each row passes only its own hex string; for example line3 passes the value stored under
        // hex3.
        findViewById(R.id.line1).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openColorDetail(caseItem.getString("hex1"));
                }
            }
        });
        findViewById(R.id.line2).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openColorDetail(caseItem.getString("hex2"));
                }
            }
        });
        findViewById(R.id.line3).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openColorDetail(caseItem.getString("hex3"));
                }
            }
        });
        findViewById(R.id.line4).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openColorDetail(caseItem.getString("hex4"));
                }
            }
        });
        findViewById(R.id.line5).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null) {
                    detegate.openColorDetail(caseItem.getString("hex5"));
                }
            }
        });

        textcase_name = findViewById(R.id.textcase_name);

        texthex1 = findViewById(R.id.texthex1);
        texthex1rgb = findViewById(R.id.texthex1rgb);
        texthexcolor1 = findViewById(R.id.texthexcolor1);

        texthex2 = findViewById(R.id.texthex2);
        texthex2rgb = findViewById(R.id.texthex2rgb);
        texthexcolor2 = findViewById(R.id.texthexcolor2);

        texthex3 = findViewById(R.id.texthex3);
        texthex3rgb = findViewById(R.id.texthex3rgb);
        texthexcolor3 = findViewById(R.id.texthexcolor3);

        texthex4 = findViewById(R.id.texthex4);
        texthex4rgb = findViewById(R.id.texthex4rgb);
        texthexcolor4 = findViewById(R.id.texthexcolor4);

        texthex5 = findViewById(R.id.texthex5);
        texthex5rgb = findViewById(R.id.texthex5rgb);
        texthexcolor5 = findViewById(R.id.texthexcolor5);
    }

    /**
     * isShareCase picks the title key: case_name for shared cases, name otherwise. In the second
     * case the favourite button also gets a removal caption in place of its layout text.
     */
    public void loadData(JSONObject item, boolean isShareCase) {
        caseItem = item;

        String name = "case_name";
        if (!isShareCase) {
            ((TextView) findViewById(R.id.btn_fav)).setText("删除收藏");
            name = "name";
        }

        // hex1 and hex2 are read without any presence check, so the item must carry both; the
        // first color also tints the title text.
        int hex1 = ColorSpaceHelper.getInstance().String2Color(caseItem.getString("hex1"));
        textcase_name.setTextColor(hex1);
        textcase_name.setText(caseItem.getString(name));
        texthexcolor1.setBackgroundColor(hex1);
        texthex1.setText(caseItem.getString("hex1"));
        // The RGB caption is the toString of the RGB that String2Rgb parses from the same hex
        // string.
        texthex1rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(caseItem.getString("hex1")).toString());

        int hex2 = ColorSpaceHelper.getInstance().String2Color(caseItem.getString("hex2"));
        texthexcolor2.setBackgroundColor(hex2);
        texthex2.setText(caseItem.getString("hex2"));
        texthex2rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(caseItem.getString("hex2")).toString());

        // Row 3 is shown and filled only when hex3 exists and Utility.isObjectNull reports its
        // value as non-null. Otherwise the whole row is set GONE, which also hides a row left
        // visible by an earlier loadData on this view.
        if (caseItem.containsKey("hex3") && !Utility.isObjectNull(caseItem.getString("hex3"))) {
            findViewById(R.id.line3).setVisibility(VISIBLE);
            int hex3 = ColorSpaceHelper.getInstance().String2Color(caseItem.getString("hex3"));
            texthexcolor3.setBackgroundColor(hex3);
            texthex3.setText(caseItem.getString("hex3"));
            texthex3rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(caseItem.getString("hex3")).toString());
        } else {
            findViewById(R.id.line3).setVisibility(GONE);
        }

        // Row 4 follows the same rule, keyed by hex4.
        if (caseItem.containsKey("hex4") && !Utility.isObjectNull(caseItem.getString("hex4"))) {
            findViewById(R.id.line4).setVisibility(VISIBLE);
            int hex4 = ColorSpaceHelper.getInstance().String2Color(caseItem.getString("hex4"));
            texthexcolor4.setBackgroundColor(hex4);
            texthex4.setText(caseItem.getString("hex4"));
            texthex4rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(caseItem.getString("hex4")).toString());
        } else {
            findViewById(R.id.line4).setVisibility(GONE);
        }

        // Row 5 follows the same rule, keyed by hex5.
        if (caseItem.containsKey("hex5") && !Utility.isObjectNull(caseItem.getString("hex5"))) {
            findViewById(R.id.line5).setVisibility(VISIBLE);
            int hex5 = ColorSpaceHelper.getInstance().String2Color(caseItem.getString("hex5"));
            texthexcolor5.setBackgroundColor(hex5);
            texthex5.setText(caseItem.getString("hex5"));
            texthex5rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(caseItem.getString("hex5")).toString());
        } else {
            findViewById(R.id.line5).setVisibility(GONE);
        }
    }

    public void setDetegate(IItemClickedDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * Implemented by the screen that owns the card. addFavority receives the item whichever
     * caption the favourite button shows, so the implementation has to tell adding from removing
     * on its own.
     */
    public interface IItemClickedDetegate {
        void openGradient(JSONObject item);

        void addFavority(JSONObject item);

        void openColorDetail(String hex);
    }
}
