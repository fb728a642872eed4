/*
 * Shows a picture chosen by the user, finds its dominant colours on a background task, and lets
 * the user inspect, name, delete and save up to six of them. initView decodes imageFile and starts
 * DominantColorsTask with this fragment as its listener. onPostExecute filters out near-white and
 * near-black colours, sorts the rest by their share of the picture and builds the swatch row
 * through createLayout. Tapping a swatch updates the detail area and the lab field that
 * startSearch uses, and the labels in cardName stay aligned with colorList by index. The save
 * button opens an action sheet that can post an inspiration or a matched palette to the server,
 * share the composed image, or store it in the gallery.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.DominantColor;
import com.dominantcolors.DominantColors;
import com.dominantcolors.DominantColorsTask;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.colorspace.RGB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.OssObj;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/// <summary>
/// 自动分析颜色fragment
/// </summary>
public class ManualAutoColorFragment extends BaseFragment implements DominantColorsTask.ColorsListener {

    /**
     * Contract with a single callback that takes a fragment and a flag telling whether it was
     * saved.
     */
    public interface ManualInputAutoFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isSaved);
    }

    /**
     * Light-compensated Lab of the swatch last shown by setColorDetail. It stays null until the
     * first swatch is shown, and startSearch refuses to run while it is null.
     */
    private LAB lab;
    /**
     * Path of the picture, set through setArgs and read by initView, createShareImage, savePhoto
     * and saveToMyFeeling.
     */
    private String imageFile;
    private LinearLayout imglayout;
    private LinearLayout linecolor;
    private TextView texthex;
    private TextView textrgb;
    private TextView textsemi;
    private TextView texttitle;
    /**
     * Progress indicator shared by analysis and saving. savePhoto and saveToMyFeeling replace it
     * with a new instance, so later dismiss calls reach the newest one.
     */
    private KProgressHUD hud;
    private LinearLayout mColorHolder;
    /**
     * Colours left after filtering, sorted by descending percentage. It is null until
     * onPostExecute runs, which navRightClicked checks. Only the first six entries are shown or
     * saved.
     */
    private List<DominantColor> colorList;
    /**
     * Label for each swatch position, aligned by index with colorList. A label still equal to its
     * default "#n" counts as unnamed. The array reference is final, but showDialog and
     * showDiyDialog overwrite entries and deleteColor shifts them.
     */
    private final String[] cardName = new String[]{"#1", "#2", "#3", "#4", "#5", "#6"};

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualautocolor;
    }

    @Override
    protected void init() {
        setTitle("自动分析颜色");
        enableLeftButton("返回", 0);
        enableRightButton("保存", 0);
        // initView calls getView, so init must run after the fragment's view exists.
        initView();
    }

    @Override
    protected void navRightClicked() {
        // There is nothing to save until the analysis callback has filled colorList.
        if(colorList == null)
            return;
        // The flag turns false as soon as one shown position still carries its default label. For
        // example, if the second label is still "#2", the loop clears it at i = 1 and the warning
        // dialog below appears.
        boolean isDefaultCard = true;
        // A copy of the labels of the shown swatches, handed to the share and gallery entries.
        // Later renames in cardName do not change the strings already in this list.
        List<String> cards = new ArrayList<>();
        for (int i = 0, count = Math.min(colorList.size(), 6); i < count; i++){
            String temp = String.format("#%s", i + 1);
            if(cardName[i].equals(temp) && isDefaultCard){
                isDefaultCard = false;
            }
            cards.add(cardName[i]);
        }
        // When any swatch keeps its default label, the user must confirm before the save options
        // open. Otherwise they open directly.
        if(!isDefaultCard){
            new MyAlertDialog(context).builder().setTitle("色块未命名")
                    .setMsg("部分色块未命名标识，我们建议您对全部色块进行命名，以便提高识别度，是否确定不命名保存灵感?")
                    .setPositiveButton("继续保存", view -> saveData(cards)).setNegativeButton("取消",view -> { /* 不做处理 */ }).show();
        } else {
            saveData(cards);
        }
    }

    private void saveData(List<String> cards) {
        // SearchActionMode reports a mode as an int. A result of 0 while no colour card data is
        // ready leads to the download prompt instead of the save options, the same check
        // startSearch makes.
        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int result) {
                if (result == 0 && !StaticVariable.getIsColorCardReady()) {
                    getMainActivity().showDownloadColorCard();
                } else {
                    // There are four targets. The two server saves first go through
                    // checkLoginStatus and run only on its success; sharing and saving to the
                    // gallery work on the composed image alone.
                    new ActionSheetDialog(context)
                            .builder()
                            .setTitle("请选择")
                            .addSheetItem("保存为灵感", null,
                                    which -> getMainActivity().checkLoginStatus(new IMapCallBack() {
                                        @Override
                                        public void success(Map map) {
                                            MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder()
                                                    .setTitle("请输入灵感名称").setEditText("");
                                            dialog.setPositiveButton("确认", v -> {
                                                // An empty name shows a toast and keeps the dialog
                                                // open, because returning here skips dismiss.
                                                if (Utility.isObjectNull(dialog.getResult())) {
                                                    ToastUtility.showLong("灵感名称不能为空!");
                                                    return;
                                                }
                                                KeyboardUtils.hideSoftInput(v);
                                                saveToMyFeeling(dialog.getResult());
                                                dialog.dismiss();
                                            }).setNegativeButton("取消", v -> {
                                                KeyboardUtils.hideSoftInput(v);
                                                dialog.dismiss();
                                            });
                                            dialog.show();
                                        }

                                        @Override
                                        public void failure(String errMsg) {
                                            // 错误不做处理
                                        }
                                    }))
                            .addSheetItem("保存为调色板", null,
                                    which -> getMainActivity().checkLoginStatus(new IMapCallBack() {
                                        @Override
                                        public void success(Map map) {
                                            // Matches each swatch against the local colour card
                                            // data before asking for a palette name.
                                            analysisColor();
                                        }

                                        @Override
                                        public void failure(String errMsg) {
                                            // 错误不做处理
                                        }
                                    }))
                            .addSheetItem("分享到朋友圈", null, which -> sharePic(cards))
                            .addSheetItem("保存到相册", null, which -> {
                                // createShareImage stacks the picture above a colour strip;
                                // nothing is saved when it returns null.
                                Bitmap shareImg = createShareImage(cards);
                                if (shareImg != null) {
                                    ImageUtil.saveImageToGallery(context, shareImg);
                                }
                            })
                            .show();
                }
            }

            @Override
            public void failure(String msg) {
                ToastUtility.showShort(msg);
            }
        });
    }

    /**
     * Must be called before the fragment is initialised, because initView decodes this path
     * straight away.
     */
    public void setArgs(String imageFile) {
        this.imageFile = imageFile;
    }

    /// <summary>
    /// 初始化界面
    /// </summary>
    private void initView() {
        // Every view is looked up through getView, so this runs only once the layout from layoutId
        // has been inflated.
        ImageView imageView = getView().findViewById(R.id.imageView);
        mColorHolder = getView().findViewById(R.id.result_color_holder);
        imglayout = getView().findViewById(R.id.imglayout);
        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);

        // The indicator stays up until onPostExecute finishes or the picture fails to load.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在分析图片...").show();
        // Orientation-corrected bitmap for display. A null result closes the fragment as not
        // saved.
        Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(imageFile, true);
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // The analysis runs on a copy sized by DominantColors.resizeToFitInSquare to 200 dp
            // converted to pixels. The number of colours to find comes from getAnalysisColorsNum,
            // and the results return through onPreExecute and onPostExecute of this fragment.
            Bitmap tempBmp = DominantColors.resizeToFitInSquare(bitmap, ConvertUtils.dp2px(200));
            if(tempBmp != null){
                new DominantColorsTask(ManualAutoColorFragment.this, StaticVariable.getAnalysisColorsNum()).execute(tempBmp);
            }
        } else {
            ToastUtility.showShort("加载图片错误！");
            hud.dismiss();
            getMainActivity().closeModalFragment(self, false);
        }
        // Tapping the detail strip searches the colour cards with the current lab;
        // NoDoubleClickListener screens out repeated taps.
        linecolor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startSearch();
            }
        });
    }

    // 搜索色卡
    private void startSearch() {
        // Only setColorDetail sets lab, so a search needs a swatch to have been shown first.
        if(lab == null){
            ToastUtility.showShort("请选择一种颜色！");
            return;
        }
        getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int result) {
                if (result == 0 && !StaticVariable.getIsColorCardReady()) {
                    getMainActivity().showDownloadColorCard();
                } else {
                    // The colour is recorded in local history before the measure fragment opens.
                    inserHistory();
                    ColorCard colorCard = new ColorCard();
                    colorCard.setLab(lab);
                    colorCard.setSource("图片自动分析");
                    getMainActivity().openMeasureFragment(colorCard);
                }
            }

            @Override
            public void failure(String msg) {
                ToastUtility.showShort(msg);
            }
        });
    }

    private void inserHistory() {
        // 光补偿
        LCHab lch1 = LCHab.fromLAB(lab);
        // The stored colour is not lab itself. Its LCh hue is raised by 10.33 degrees and passed
        // through formatTo360 while lightness and chroma stay the same, then converted back. Name,
        // L, A and B therefore describe the shifted colour, while H and C come from its LCh form.
        LCHab lch = new LCHab(lch1.getIlluminant(), lch1.getL(), lch1.getC(),
                ClassFun.getInstance().formatTo360(lch1.getH() + 10.33));
        LAB tempLab = lch.toLAB();
        String name = ColorSpaceHelper.getInstance().Lab2String(tempLab);
        JSONObject para = new JSONObject();
        // Name is the string built from the shifted Lab, in upper case.
        para.put("Name", name.toUpperCase());
        para.put("H", lch.getH());
        para.put("C", lch.getC());
        para.put("L", tempLab.getL());
        para.put("A", tempLab.getA());
        para.put("B", tempLab.getB());
        // 这里使用Y值作为Lrv值
        para.put("Lrv", Math.round(tempLab.toXYZ().getY() * 100));
        para.put("OrgNum", "01");
        para.put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
        para.put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
        para.put("Source", "图片自动分析");
        // Milliseconds since the epoch.
        para.put("CreateTime", System.currentTimeMillis());
        para.put("CreateIp", StaticVariable.getLocalIp());
        para.put("MobileType", "Android");
        para.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        para.put("MobileModel", DeviceUtils.getModel());
        para.put("MobileManufacturer", DeviceUtils.getManufacturer());
        para.put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
        para.put("Latitude", StaticVariable.getLatitude());
        para.put("Longitude", StaticVariable.getLongitude());
        para.put("SerialNo", "");
        // The record goes to the local SQLite store through SqlLiteHelper, not to the server.
        SqlLiteHelper.getInstance(context).addHistory(para);
    }

    @Override
    public void onPreExecute() {
        // Called before the task runs; it clears swatches left from an earlier result. The null
        // check covers a holder that is not yet bound.
        if (mColorHolder != null) {
            mColorHolder.removeAllViews();
        }
    }

    /// <summary>
    /// 回调显示分析的结果
    /// </summary>
    @Override
    public void onPostExecute(DominantColor[] colors) {
        // A fresh list replaces any earlier result, so earlier deletions and order are dropped.
        colorList = new ArrayList<>();
        for(DominantColor color : colors){
            RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color.color);
            // 把白色或者黑色过滤掉
            if((rgb.getR() > 255 - StaticVariable.getWhiteTolrance() && rgb.getG() > 255 - StaticVariable.getWhiteTolrance()
                    && rgb.getB() > 255 - StaticVariable.getWhiteTolrance())
                || (rgb.getR() < StaticVariable.getWhiteTolrance() && rgb.getG() < StaticVariable.getWhiteTolrance()
                    && rgb.getB() < StaticVariable.getWhiteTolrance())) {
                // A colour is dropped when all three channels are above 255 minus the tolerance,
                // or all are below the tolerance. With a tolerance of 20, RGB(240, 250, 238) and
                // RGB(10, 5, 19) are removed. RGB(240, 250, 200) is kept, because its blue fails
                // the white test and its red fails the black test.
                continue;
            }
            colorList.add(color);
        }
        // With no usable colour left, the fragment closes itself as not saved.
        if (colorList.size() == 0) {
            hud.dismiss();
            ToastUtility.showShort("您选择的图片没有可用颜色");
            getMainActivity().closeModalFragment(self, false);
        }else {
            // Descending by percentage: a colour covering 0.40 of the picture comes before one
            // covering 0.15. Equal shares keep their order from the task, since Collections.sort
            // is stable.
            Collections.sort(colorList, (o1, o2) -> {
                if (o2.percentage > o1.percentage) {
                    return 1;
                } else if (o1.percentage == o2.percentage) {
                    return 0;
                } else {
                    return -1;
                }
            });
            // The indicator is dismissed only after the swatches exist.
            createLayout();
            hud.dismiss();
        }
    }

    private void createLayout() {
        // The row is rebuilt from colorList on every call, so the same method also serves after a
        // deletion; only the first six colours get a swatch.
        mColorHolder.removeAllViews();
        // Each swatch gets a sixth of the screen width, such as 180 px on a 1080 px screen,
        // whatever the number of swatches.
        final int layoutWidth = ScreenUtils.getScreenWidth() / 6;
        for (int i = 0, count = Math.min(colorList.size(), 6); i < count; i++) {
            DominantColor color = colorList.get(i);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(layoutWidth, ConvertUtils.dp2px(60));
            TextView textView = new TextView(context);
            textView.setTextColor(Util.getTextColorForBackground(color.color));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            // The tag holds the swatch's index into colorList and cardName. setBlockColorStatus,
            // showDialog and deleteColor read it back.
            textView.setTag(i);
            textView.setBackgroundColor(color.color);
            // A tap shows the colour's details, moves the red outline to this swatch and asks
            // which scene object the colour belongs to.
            textView.setOnClickListener(v -> {
                setColorDetail(color.color);
                setBlockColorStatus(textView);
                showDialog(Utility.myConvertInt(textView.getTag()));
            });
            // A long press asks to delete; the index lets deleteColor shift the labels that
            // follow.
            textView.setOnLongClickListener(v -> {
                deleteColor(color, Utility.myConvertInt(textView.getTag()));
                return false;
            });
            mColorHolder.addView(textView, param);
        }
        // After every rebuild the first swatch becomes selected, which also sets lab to its
        // colour.
        if (colorList.size() > 0) {
            setColorDetail(colorList.get(0).color);
            setBlockColorStatus((TextView) mColorHolder.getChildAt(0));
        }
    }

    /**
     * Deletion is refused when only one colour is left, so colorList never becomes empty here. The
     * name at the deleted index is dropped. Names at later indexes move up by one place together
     * with their colours, and the last name goes back to its default "#n".
     */
    private void deleteColor(DominantColor color, int position) {
        new MyAlertDialog(context).builder().setTitle("删除颜色")
                .setMsg("删除颜色后色块颜色可能会被其他颜色替代，是否确定要删除当前选定颜色?")
                .setPositiveButton("确定", v -> {
                    if(colorList.size() > 1) {
                        // Worked case with labels [墙身, #2, 地板, #4, #5, #6] and position 0. Slot 0
                        // takes "#2" renumbered to "#1", slot 1 takes 地板, slot 2 takes "#4"
                        // renumbered to "#3", slots 3 and 4 become "#4" and "#5", and slot 5
                        // resets to "#6".
                        for (int i = position; i < cardName.length - 1; i++) {
                            String next = cardName[i + 1];
                            cardName[i] = next.equals(String.format("#%s", i + 2))
                                    ? String.format("#%s", i + 1) : next;
                        }
                        cardName[cardName.length - 1] = String.format("#%s", cardName.length);
                        // The colour is removed by object rather than by position, then the row is
                        // rebuilt with the first swatch selected.
                        colorList.remove(color);
                        createLayout();
                    }
                }).setNegativeButton("取消",v -> { /* 不做处理 */ }).show();
    }

    /// <summary>
    /// 显示所选颜色的详细信息
    /// </summary>
    private void setColorDetail(int clr) {
        // 为背景区域设置背景色
        imglayout.setBackground(new ColorDrawable(clr));
        linecolor.setBackground(new ColorDrawable(clr));

        RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(clr);
        // lab keeps the light-compensated Lab of the shown colour rather than the raw conversion,
        // and startSearch uses that value.
        lab = ClassFun.getInstance().LightCompensate(ColorSpaceHelper.getInstance().Color2Lab(clr), false);
        // Channels are rounded for display, giving text such as RGB [12, 200, 87].
        String rgbText = String.format("RGB [%s, %s, %s]", Math.round(rgb.getR()),
                Math.round(rgb.getG()), Math.round(rgb.getB()));
        // One contrasting text colour is applied to all four labels so they stay readable on the
        // new background.
        int textColor = Util.getTextColorForBackground(ColorSpaceHelper.getInstance().Rgb2Color(rgb));
        textrgb.setText(rgbText);
        texthex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Rgb2String(rgb).toUpperCase()));
        textrgb.setTextColor(textColor);
        texthex.setTextColor(textColor);
        texttitle.setTextColor(textColor);
        textsemi.setTextColor(textColor);
    }

    private void setBlockColorStatus(TextView tv) {
        // Every swatch first gets its label from cardName and a border-free background, then the
        // given swatch gets the red outline. Child index and cardName index match because
        // createLayout adds the children in order.
        for (int i = 0; i < mColorHolder.getChildCount(); i++) {
            TextView child = (TextView) mColorHolder.getChildAt(i);
            child.setText(cardName[i]);
            int position = Utility.myConvertInt(child.getTag());
            setDrawable(child, colorList.get(position).color, false);
        }
        int position = Utility.myConvertInt(tv.getTag());
        setDrawable(tv, colorList.get(position).color, true);
    }

    /// <summary>
    /// 设置按钮的背景色及背景边框
    /// </summary>
    private void setDrawable(TextView textView, int color, boolean isSelected) {
        GradientDrawable cDraw = new GradientDrawable();
        // A stroke colour of 0 is fully transparent, so unselected swatches show no visible
        // border.
        cDraw.setStroke(ConvertUtils.dp2px(0.5f), isSelected ? Color.RED : 0);
        cDraw.setColor(color);
        textView.setBackground(cDraw);
    }

    private void sharePic(List<String> cardNames) {
        Bitmap bitmap = createShareImage(cardNames);
        String message = String.format("您的朋友：%s, 为您分享了他设计的效果图配色方案", StaticVariable.getUserName());
        // Nothing is shared when the composed image could not be built.
        if (bitmap != null) {
            ClassFun.getInstance().WXsharePic(context, bitmap, message, 0);
        }
    }

    /// <summary>
    /// 显示对话框
    /// </summary>
    private void showDialog(int index) {
        // Negative indexes are ignored.
        if(index < 0)
            return;
        String temp = String.format("请选择第 %s 个色块的取色场景对象", index + 1);
        new ActionSheetDialog(context).builder().setTitle(temp)
                .addSheetItem("墙身", null, which -> {
                    // Each preset writes its label into cardName at this index and redraws the row
                    // with this swatch selected.
                    cardName[index] = "墙身";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("天花", null, which -> {
                    cardName[index] = "天花";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("背景墙", null, which -> {
                    cardName[index] = "背景墙";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("地板", null, which -> {
                    cardName[index] = "地板";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("家具", null, which -> {
                    cardName[index] = "家具";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("窗帘", null, which -> {
                    cardName[index] = "窗帘";
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .addSheetItem("自定义", null, which -> {
                    // This refresh runs as soon as the input dialog opens, before any text is
                    // entered. showDiyDialog refreshes the row again after a confirmed entry.
                    showDiyDialog(index);
                    setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
                })
                .show();
    }

    private void showDiyDialog(int index) {
        MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入色块取色场景对象").setEditText("");
        dialog.setPositiveButton("确认", v -> {
            // An empty entry shows a toast and keeps the dialog open.
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("取色场景对象不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            // Any entered text becomes the label, including text equal to a default "#n".
            cardName[index] = dialog.getResult();
            setBlockColorStatus((TextView) mColorHolder.getChildAt(index));
            dialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    private Bitmap createShareImage(List<String> cardNames) {
        Bitmap bitmap = ImageHander.ResizeImage(BitmapFactory.decodeFile(imageFile));
        String content = String.format("%s © 版权所有", getString(R.string.app_name));
        Bitmap watermarkImage = ImageUtil.drawTextToRightBottom(context, bitmap, content,
                9, Color.WHITE, 10, 10);
        // The colour strip is drawn below this watermarked image.
        return drawColorImage(watermarkImage, colorList, cardNames);
    }

    private Bitmap drawColorImage(Bitmap bitmap, List<DominantColor> colorList, List<String> cardName) {
        // Six equal slots with 3 px gaps. For a 1080 px wide image, width is 177 and slot i spans
        // x from i*180+3 to i*180+177, so slot 5 ends at 1077.
        int width = (bitmap.getWidth() - 15) / 6;
        // The strip is 250 px tall, and the blocks fill rows 0 to 247.
        Bitmap colorPlate = Bitmap.createBitmap(bitmap.getWidth(), 250, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorPlate);
        canvas.drawColor(Color.WHITE);
        // Only the first six colours are drawn, and the label list must have an entry for each
        // drawn colour.
        for (int i = 0, count = Math.min(colorList.size(), 6); i < count; i++){
            int textColor = Util.getTextColorForBackground(colorList.get(i).color);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorList.get(i).color);
            Rect rect = new Rect(i * (width + 3) + 3, 0, i * (width + 3) + width, 247);
            canvas.drawRect(rect, paint);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3);
            textPaint.setColor(textColor);
            textPaint.setTextSize(24);

            String hexText = ColorSpaceHelper.getInstance().Color2String(colorList.get(i).color).toUpperCase();
            int len = ImageUtil.getTextWidth(textPaint, hexText);
            // The hex text is centred in its block at baseline 60; the label below it uses size 30
            // at baseline 215.
            canvas.drawText(hexText, rect.left + (width - len) / 2, 60, textPaint);

            textPaint.setTextSize(30);
            len = ImageUtil.getTextWidth(textPaint, cardName.get(i));
            canvas.drawText(cardName.get(i), rect.left + (width - len) / 2, 215, textPaint);
        }
        // The result is 253 px taller than the picture. The strip is placed 3 px below the
        // picture, leaving a white gap.
        Bitmap returnImg = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 253, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(returnImg);
        mCanvas.drawColor(Color.WHITE);
        mCanvas.drawBitmap(bitmap, 0, 0, null);
        mCanvas.drawBitmap(colorPlate, 0, bitmap.getHeight() + 3, null);
        return returnImg;
    }

    /// <summary>
    /// 调色板分析色块适用的色卡
    /// </summary>
    private void analysisColor() {
        List<ColorCard> cards = new ArrayList<>();
        for (int i = 0, count = Math.min(colorList.size(), 6); i < count; i++){
            // Same conversion and light compensation that setColorDetail applies, so each block is
            // matched with the Lab that lab would hold for it.
            LAB tempLab = ColorSpaceHelper.getInstance().Color2Lab(colorList.get(i).color);
            tempLab = ClassFun.getInstance().LightCompensate(tempLab, false);
            LCHab lchTemp = LCHab.fromLAB(tempLab);
            double deltaTolrance = StaticVariable.getDeltaTolerance();
            int hueTolerance = (int) Math.floor(StaticVariable.getHueTolerance());
            // Candidates come from the local store, queried with the StopFlag=0 filter, the
            // absolute hue of this colour and the floored hue tolerance.
            List<ColorCard> deltaCards = SqlLiteHelper.getInstance(context)
                    .queryData("StopFlag=0", Math.abs(lchTemp.getH()), hueTolerance);
            ColorCard tempCard = new ColorCard();
            tempCard.setLab(tempLab);
            tempCard.setSource("效果图取色");
            // getDeltaList narrows the candidates with the delta tolerance, and the first
            // remaining card is taken as the match.
            deltaCards = ClassFun.getInstance().getDeltaList(tempCard, deltaCards, deltaTolrance);
            // One block without a match ends the whole method, so no palette is saved.
            if(deltaCards.size() == 0) {
                ToastUtility.showLong(String.format("第 %s 块色块没有找到可以匹配的色卡", i + 1));
                return;
            } else {
                tempCard = deltaCards.get(0);
                // The block's label travels with the matched card as its remark.
                tempCard.setRemark(cardName[i]);
                cards.add(tempCard);
            }
        }
        savePalette(cards);
    }

    private void savePalette(List<ColorCard> cards) {
        // With no matched cards, no name dialog is shown.
        if(cards.size() == 0) {
            ToastUtility.showLong("未匹配到可以保存的色卡");
            return;
        }
        MyAlertInputDialog dialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入调色板名称").setEditText("");
        dialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            savePaletteToDatabase(dialog.getResult(), cards);
            dialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void savePaletteToDatabase(final String pattanName, List<ColorCard> colorCards) {
        // 显示保存进度
        hud.show();
        // 效果图的地址
        String fileName = String.format("pickpicture-%s.jpg", ClassFun.getInstance().getRandomString(15));
        String fileUrl = String.format("%s/%s/%s/paletten/%s/%s", "https://image.palette-app.example",
                "SmartColor", "01", StaticVariable.getUserNum(), fileName);

        // 调色板
        final JSONObject paletteMain = new JSONObject();
        paletteMain.put("ID", 0);
        paletteMain.put("Number", "");
        paletteMain.put("Name", pattanName);
        paletteMain.put("OrgNum", "01");
        paletteMain.put("ClientNum", StaticVariable.getUserNum());
        paletteMain.put("FileUrl", fileUrl);
        paletteMain.put("Remark", "来自色块取色");
        paletteMain.put("StopFlag", false);
        paletteMain.put("CreateTime", System.currentTimeMillis());

        // The picture is uploaded only after this request succeeds.
        updateFavorityDatabase(paletteMain, colorCards, fileName, pattanName);
    }

    private void updateFavorityDatabase(Map paletteMain, List<ColorCard> colorCards,
                                        String fileName, final String pattanName) {
        final List sub = new ArrayList<>();
        for(ColorCard colorCard : colorCards){
            String hexString = colorCard.getHexString();
            // Cards without a stored hex string get one built from their Lab.
            if(Utility.isObjectNull(hexString))
                hexString = ColorSpaceHelper.getInstance().Lab2String(colorCard.getLab());
            JSONObject subJson = new JSONObject();
            subJson.put("L", colorCard.getLab().getL());
            subJson.put("A", colorCard.getLab().getA());
            subJson.put("B", colorCard.getLab().getB());
            subJson.put("hexString", hexString);
            subJson.put("Remark", colorCard.getRemark());
            subJson.put("SampleNum", colorCard.getNumber());
            subJson.put("SampleName", colorCard.getName());
            subJson.put("CardTypeName", colorCard.getCardTypeName());
            subJson.put("CardTypeNum", colorCard.getCardTypeNum());
            subJson.put("BrandName", colorCard.getBrandName());
            subJson.put("CardId", colorCard.getID());
            subJson.put("FloorPrice", colorCard.getFloorPrice());
            sub.add(subJson);
        }
        // The body carries the palette under main and one entry per matched card under sub, in
        // swatch order.
        JSONObject jsonObject = new JSONObject(){
            {
                put("main", paletteMain);
                put("sub", sub);
            }
        };
        String uri = "App_PaletteMain";
        String action = "AddPalette";
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, uri, action, jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // Errno 0 marks success. The response Data is parsed for number, and both the
                // palette name and that number are kept in shared preferences as the last saved
                // palette.
                if(apiResult.Errno == 0) {
                    // 获取调色板Id号
                    String panttanId = Utility.myConvertToString(JSONObject.parseObject(apiResult.Data).get("number"));
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", pattanName);
                    // 更新缓存中最后一次保存的调色板的Id号
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", panttanId);
                    // The upload happens after the record is stored; nothing here removes the
                    // record if the upload fails.
                    savePhoto(fileName);
                } else {
                    ToastUtility.showShort("保存调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort(apiResult.Errmsg);
            }
        });
    }

    private void savePhoto(String fileName){
        // The picture is decoded again, corrected for orientation and resized, so the upload has
        // the watermark but no colour strip.
        Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(imageFile, true);
        bitmap = ImageHander.ResizeImage(bitmap);
        if(bitmap == null) {
            ToastUtility.showLong("获取效果图发生错误");
            return;
        }
        // A new indicator replaces hud for the upload; the earlier one was dismissed in the API
        // callback.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在上传图片...").show();
        String content = String.format("%s © 版权所有", getString(R.string.app_name));
        bitmap = ImageUtil.drawTextToRightBottom(context, bitmap, content,
                9, Color.WHITE, 10, 10);
        byte[] data = ImageUtils.bitmap2Bytes(bitmap);
        if(data == null) {
            ToastUtility.showShort("上传图片错误！");
            return;
        }
        // Same path as FileUrl in savePaletteToDatabase, without the host.
        String objName = String.format("%s/%s/paletten/%s/%s", "SmartColor",
                "01", StaticVariable.getUserNum(), fileName);
        OssObj.getInstance().uploadObjecctAsync("tutue", objName, data, "image/jpeg",
                new OssObj.OssCallBack() {
                    @Override
                    public void onSuccess(InputStream inputStream) {
                        hud.dismiss();
                        ToastUtility.showShort("保存调色板成功！");
                    }

                    @Override
                    public void onFailure(String msg) {
                        hud.dismiss();
                        ToastUtility.showShort("上传图片失败, " + msg);
                    }
                });
    }

    private void saveToMyFeeling(String pattanName) {
        // Without user info, nothing is sent and no message is shown.
        if (StaticVariable.getUserInfo() == null)
            return;
        final JSONObject paletteMain = new JSONObject(){
            {
                put("name", pattanName);
                put("nickname", StaticVariable.getUserName());
                put("unionId", StaticVariable.getUserUnionId());
                put("app_userid", StaticVariable.getUserId());
                put("remark", "来自图片自动取色");
            }
        };

        // The picture is read from the file without orientation correction, resized, and later
        // encoded to Base64 for the files field.
        Bitmap bitmap = ImageHander.ResizeImage(BitmapFactory.decodeFile(imageFile));
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...").show();

        final List sub = new ArrayList<>();
        // Labels are read from cardName at this point rather than from the copy built in
        // navRightClicked, so a rename made in between is included.
        for(int i = 0, count = Math.min(colorList.size(), 6); i < count; i++) {
            String hexString = ColorSpaceHelper.getInstance().Color2String(colorList.get(i).color);
            JSONObject subJson = new JSONObject();
            subJson.put("spaceame", cardName[i]);
            subJson.put("hexString", hexString.toUpperCase());
            sub.add(subJson);
        }
        JSONObject jsonObject = new JSONObject(){
            {
                put("main", paletteMain);
                put("sub", sub);
                put("files", ClassFun.getInstance().bitmapToBase64(bitmap));
            }
        };
        String url = "https://color.palette-app.example/api/palette";
        String action = "AddPalette";
        // This overload takes the full URL first and the method second, unlike the uri-based call
        // in updateFavorityDatabase.
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.POST, action, jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showLong("保存灵感成功");
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showLong("保存发生错误");
            }
        });
    }
}
