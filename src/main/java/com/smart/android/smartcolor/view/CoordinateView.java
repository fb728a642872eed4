/*
 * Shows a color card as a large center swatch with its name, brand, type and trial text,
 * surrounded by four smaller swatches derived from the card color by one of five harmony rules.
 * setCard stores the card and calls setLabelColor. That method compensates the card's Lab value,
 * keeps its LCHab form in the shared lch field, and picks a generator by segment index. Each
 * generator builds four LCHab variants from lch and turns them into packed color ints, which
 * become both the corner backgrounds and their tags. A tap on a corner passes its tagged color to
 * the delegate's colorSearch, and a tap on the center calls backToColorDetail.
 */
package com.smart.android.smartcolor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.Utility;

public class CoordinateView  extends LinearLayout {
    /**
     * The four corner panes show curColor entries 0 to 3 in that order, while labCenter shows the
     * card color itself.
     */
    private LinearLayout labTopleft,labTopRight,labBottomLeft,labBottomRight,labCenter;
    /**
     * setLabelColor sets this before any generator runs, and every get*Color method reads it, so
     * they can only run after a non-null card has been set.
     */
    private LCHab lch;
    private ColorCard card;
    private IColorClickedDetegate detegate;

    private TextView textname;
    private TextView textbrand;

    /**
     * activeSegment chooses the rule: 0 contrast, 1 trisection, 2 similar, 3 mono, 4 rectangle;
     * any other value leaves the corner panes as they were.
     */
    public void setCard(int activeSegment,ColorCard card) {
        this.card = card;
        setLabelColor(activeSegment);
    }

    private int[] curColor;

    /**
     * Returns the four colors last computed, or null when no card has been set or the segment
     * index matched no rule.
     */
    public int[] getCurColor() { return curColor;}


    private TextView textcantrial;
    private TextView textcardtype;
    private int activeSegment;

    public CoordinateView(Context context) {
        super(context);
        inflate(context, R.layout.layout_coord_item,this);
        initView();
    }

    public CoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_coord_item,this);
        initView();
    }

    public CoordinateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.layout_coord_item,this);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoordinateView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        inflate(context, R.layout.layout_coord_item,this);
        initView();
    }

    /**
     * Each constructor inflates the same layout just before this, so these lookups find the child
     * views; the listeners are attached here, before any colors exist.
     */
    private void initView() {
        labTopleft = this.findViewById(R.id.lab1);
        labTopRight = this.findViewById(R.id.lab2);
        labBottomLeft = this.findViewById(R.id.lab3);
        labBottomRight = this.findViewById(R.id.lab4);
        labTopleft.setOnClickListener(mColorClicked);
        labTopRight.setOnClickListener(mColorClicked);
        labBottomLeft.setOnClickListener(mColorClicked);
        labBottomRight.setOnClickListener(mColorClicked);

        labCenter = this.findViewById(R.id.linecenter);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labCenter.getLayoutParams();
        // The center height is the screen height divided by 2.8, so a 2240-pixel screen gives 800.
        params.height = (int)((double) ScreenUtils.getScreenHeight() / 2.8);
        labCenter.setLayoutParams(params);

        // The center tap goes straight to the delegate, so setDetegate must have been called
        // before the user can tap.
        labCenter.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                detegate.backToColorDetail();
            }
        });
        textname = this.findViewById(R.id.textname);
        textbrand = this.findViewById(R.id.textbrand);
        textcantrial = this.findViewById(R.id.textcantrial);
        textcardtype = this.findViewById(R.id.textcardtype);
    }

    /**
     * Shared by all four corner panes. A pane with no tag yet is ignored; otherwise its tag string
     * is turned back into the color int it was built from.
     */
    private final View.OnClickListener mColorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                detegate.colorSearch( Utility.myConvertInt( v.getTag() ) );
            }
        }
    };

    private void setLabelColor(int activeSegment) {
        if(card == null) return;
        // The compensated Lab, not the raw card Lab, drives both the center background and lch, so
        // every derived swatch starts from the color actually shown.
        LAB lab = ClassFun.getInstance().LightCompensate( card.getLab(),true);
        int labcolor = ColorSpaceHelper.getInstance().Lab2Color( lab );
        lch = LCHab.fromLAB(lab);
        labCenter.setBackgroundColor( labcolor );
        textname.setText( card.getName());
        textcardtype.setText(String.format("%s  %s", card.getCardTypeName(), card.getKeyWord()));
        if ( card.getCanTrial() == 1) {
            textcantrial.setText("支持小罐漆免费试用");
        } else {
            textcantrial.setVisibility(View.GONE);
        }
        textbrand.setText(card.getBrandName());
        // All four labels take the same text color, chosen against the center background.
        textname.setTextColor( Util.getTextColorForBackground(labcolor));
        textcantrial.setTextColor( Util.getTextColorForBackground(labcolor) );
        textbrand.setTextColor( Util.getTextColorForBackground(labcolor));
        textcardtype.setTextColor( Util.getTextColorForBackground(labcolor) );

        // Reset so that an unmatched segment index makes getCurColor return null instead of the
        // previous rule's colors.
        curColor = null;
        switch (activeSegment){
            case 0:
                curColor = getContrastColor();
                break;
            case 1:
                curColor = getTrisectionColor();
                break;
            case 2:
                curColor = getSimilarColor();
                break;
            case 3:
                curColor = getMonoColor();
                break;
            case 4:
                curColor = getRectangleColor();
                break;
        }
        if (curColor == null) return;
        labTopleft.setBackgroundColor( curColor[0]);
        labTopRight.setBackgroundColor(  curColor[1]);
        labBottomLeft.setBackgroundColor( curColor[2]);
        labBottomRight.setBackgroundColor( curColor[3]);

        // Tags hold each color as a decimal string, which mColorClicked converts back when a pane
        // is tapped.
        labTopleft.setTag( String.valueOf(curColor[0]));
        labTopRight.setTag( String.valueOf(curColor[1]));
        labBottomLeft.setTag( String.valueOf(curColor[2]));
        labBottomRight.setTag( String.valueOf(curColor[3]));
    }

    /**
     * Contrast rule: pane 0 is the opposite hue (H+180) at the same L and C; pane 1 is that hue
     * with adjusted lightness; pane 2 keeps the hue but takes the chroma of a gray; pane 3 is the
     * opposite hue with scaled chroma.
     */
    private int[] getContrastColor() {
        int[] lab = new int[4];
        LCHab lchab;
        // Light colors (L above 80) are darkened and given more chroma, the rest lightened and
        // given less: L=85 gives l=76.5 and c=1.2C, while L=50 gives l=55 and c=0.8C.
        double l = lch.getL() > 80d ? lch.getL() * 0.9d : lch.getL() * 1.1d;
        double c = lch.getL() > 80d ? lch.getC() * 1.2d : lch.getC() * 0.8d;
        // Hue sums can pass 360, e.g. 300+180=480, so each shifted hue goes through formatTo360,
        // just as scaled lightness and chroma go through formatTo100 and formatTo180.
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180d));
        lab[0] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l), lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 180d));
        lab[1] =  ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );

        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lch.toLAB());
        // The gray is the plain mean of the channels: R=200, G=100, B=0 gives 100 for all three.
        // It is converted back to Lab only to read its chroma.
        double gray = (rgb.getR() + rgb.getG() + rgb.getB()) / 3d;
        rgb = new RGB(ColorSpaceHelper.colorSpace,gray,gray,gray);
        LAB tlab = ColorSpaceHelper.getInstance().Rgb2Lab(rgb);
        LCHab graylch =  LCHab.fromLAB( tlab );

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),graylch.getC(), lch.getH());
        lab[2] = ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),ClassFun.getInstance().formatTo180(c),ClassFun.getInstance().formatTo360(lch.getH() + 180d));
        lab[3] = ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );
        return lab;
    }

    /**
     * Trisection rule: panes 0 and 1 are the hues 120 degrees either side at unchanged L and C;
     * panes 2 and 3 are those two hues with l and c adjusted as in getContrastColor.
     */
    private int[] getTrisectionColor() {
        int[] lab = new int[4];
        LCHab lchab;
        double l = lch.getL() > 80d ? lch.getL() * 0.9d : lch.getL() * 1.1d;
        double c = lch.getL() > 80d ? lch.getC() * 1.2d : lch.getC() * 0.8d;
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() + 120d));
        lab[0] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(), ClassFun.getInstance().formatTo360(lch.getH() - 120d));
        lab[1] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant, ClassFun.getInstance().formatTo100(l),ClassFun.getInstance().formatTo180(c), ClassFun.getInstance().formatTo360(lch.getH() + 120d));
        lab[2] =  ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );

        lchab = new LCHab(ColorSpaceHelper.illuminant,ClassFun.getInstance().formatTo100(l),ClassFun.getInstance().formatTo180(c),ClassFun.getInstance().formatTo360(lch.getH() - 120d));
        lab[3] = ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );
        return lab;
    }

    /**
     * Similar rule: the same layout as trisection but with 30-degree offsets, so H=10 yields 40
     * and -20 before formatTo360.
     */
    private int[] getSimilarColor(){
        int[] lab = new int[4];
        LCHab lchab;
        double l = lch.getL() > 80d ? lch.getL() * 0.9d : lch.getL() * 1.1d;
        double c = lch.getL() > 80d ? lch.getC() * 1.2d : lch.getC() * 0.8d;
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(),ClassFun.getInstance().formatTo360(lch.getH() + 30d));
        lab[0] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(),ClassFun.getInstance().formatTo360(lch.getH() - 30d));
        lab[1] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,ClassFun.getInstance().formatTo100(l),ClassFun.getInstance().formatTo180(c),ClassFun.getInstance().formatTo360(lch.getH() + 30d));
        lab[2] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,ClassFun.getInstance().formatTo100(l),ClassFun.getInstance().formatTo180(c),ClassFun.getInstance().formatTo360(lch.getH() - 30d));
        lab[3] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());
        return lab;
    }

    /**
     * Mono rule keeps the hue: panes 0 and 1 scale L by 0.9 and 1.1, panes 2 and 3 scale C by 1.2
     * and 0.8, with no light/dark branch.
     */
    private int[] getMonoColor(){
        int[] lab = new int[4];
        LCHab lchab;

        lchab = new LCHab(ColorSpaceHelper.illuminant,ClassFun.getInstance().formatTo100(lch.getL() * 0.9d),lch.getC(),lch.getH());
        lab[0] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,ClassFun.getInstance().formatTo100(lch.getL() * 1.1d),lch.getC(),lch.getH());
        lab[1] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),ClassFun.getInstance().formatTo180(lch.getC() * 1.2d),lch.getH());
        lab[2] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),ClassFun.getInstance().formatTo180(lch.getC()*0.8d),lch.getH());
        lab[3] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        return lab;
    }

    /**
     * Rectangle rule: panes 0, 1 and 3 rotate the hue by 90, 180 and 270 degrees, and pane 2 is
     * the gray-chroma variant built as in getContrastColor.
     */
    private int[] getRectangleColor() {
        int[] lab = new int[4];
        LCHab lchab;
        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(),ClassFun.getInstance().formatTo360(lch.getH() + 90d));
        lab[0] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(),ClassFun.getInstance().formatTo360(lch.getH() + 180d));
        lab[1] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());

        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lch.toLAB());
        double gray = (rgb.getR() + rgb.getG() + rgb.getB()) / 3d;
        rgb = new RGB(ColorSpaceHelper.colorSpace,gray,gray,gray);
        LAB tlab = ColorSpaceHelper.getInstance().Rgb2Lab(rgb);
        LCHab graylch =  LCHab.fromLAB( tlab );

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),graylch.getC(), lch.getH());
        lab[2] = ColorSpaceHelper.getInstance().Lab2Color( lchab.toLAB() );

        lchab = new LCHab(ColorSpaceHelper.illuminant,lch.getL(),lch.getC(),ClassFun.getInstance().formatTo360(lch.getH() + 270d));
        lab[3] = ColorSpaceHelper.getInstance().Lab2Color(lchab.toLAB());
        return lab;
    }


    public void setDetegate(IColorClickedDetegate detegate) {
        this.detegate = detegate;
    }

    /**
     * Implemented by the host: colorSearch receives a corner color int, and backToColorDetail
     * handles the center tap.
     */
    public interface IColorClickedDetegate{
        void colorSearch(int color);
        void backToColorDetail();
    }
}
