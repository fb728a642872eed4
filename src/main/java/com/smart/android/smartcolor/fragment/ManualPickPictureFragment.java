/*
 * Lets the user pick up to six colors from a picture by moving a selector over it, give each color
 * block a scene name, and then save or share the result. Each pick is stored in colorCards at the
 * index held by selectedBlock. Block taps and the naming dialogs change that index, and
 * setBlockColorStatus and setBlockColor repaint the six blocks and the preview bar from this
 * shared state. The Save button collects the filled blocks and offers up to four routes: an
 * inspiration holding raw hex colors and a base64 image; a palette, built by matching each color
 * to a color card locally or on the server and followed by uploading the watermarked picture;
 * sharing a composed image; or saving that image to the gallery. Tapping the preview bar instead
 * opens the measure screen for the selected color.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.skydoves.multicolorpicker.ColorEnvelope;
import com.skydoves.multicolorpicker.MultiColorPickerView;
import com.skydoves.multicolorpicker.listeners.ColorListener;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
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
import java.util.List;
import java.util.Map;

/**
 * context, self and getMainActivity are not declared here and come from the base class, as do the
 * title and navigation button helpers used in init.
 */
public class ManualPickPictureFragment extends BaseFragment {
    private TextView textremark;
    private TextView textQuery;
    private TextView textHex1;
    private TextView textHex2;
    private TextView textHex3;
    private TextView textHex4;
    private TextView textHex5;
    private TextView textHex6;
    private TextView textNum1;
    private TextView textNum2;
    private TextView textNum3;
    private TextView textNum4;
    private TextView textNum5;
    private TextView textNum6;
    private RelativeLayout colorBlock1;
    private RelativeLayout colorBlock2;
    private RelativeLayout colorBlock3;
    private RelativeLayout colorBlock4;
    private RelativeLayout colorBlock5;
    private RelativeLayout colorBlock6;
    private RelativeLayout linecolor;

    private MultiColorPickerView imageView;
    /**
     * Path of the picture to work on, set by setArgs. It is decoded with orientation adjustment at
     * load and upload time, and without it for the share image and the inspiration upload.
     */
    private String imageFile;
    /**
     * One ARGB color per block, with -1 marking an empty slot. As an ARGB int, -1 is also opaque
     * white, so a block picked as pure white counts as empty in every check below.
     */
    private int[] colorCards = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Scene name per block. It is shown in the block and sent with each saved color; the defaults
     * "#1" to "#6" count as unnamed when saving.
     */
    private String[] cardName = new String[]{"#1", "#2", "#3", "#4", "#5", "#6"};
    /**
     * Index 0 to 5 of the block that receives the next picked color and is outlined in red.
     */
    private int selectedBlock = 0;
    /**
     * When true, the palette item is left out of the save sheet, so only the inspiration, share
     * and gallery routes remain.
     */
    private boolean onlyFeeling;
    /**
     * Progress overlay for the network saves. savePhoto and saveToMyFeeling replace it with a new
     * instance that carries their own label.
     */
    private KProgressHUD hud;

    @Override
    protected int layoutId() {
        return R.layout.fragment_manualpickpicture;
    }

    @Override
    protected void init() {
        this.setTitle("效果图取色");
        this.enableLeftButton("返回", 0);
        this.enableRightButton("保存", 0);

        // Created up front for the palette route: savePaletteToDatabase shows this instance while
        // the palette record is posted.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");

        // Views must be bound before loadImage, because loadImage configures imageView.
        this.initView();

        // Decodes imageFile with orientation adjustment and then shrinks it with
        // ImageHander.ResizeImage. A null result closes this modal screen instead of leaving the
        // picker empty.
        Bitmap srcBitmap = ImageHander.ResizeImage(ClassFun.getInstance().adjustBitmapOritation(imageFile, true));
        if (srcBitmap != null) {
            this.loadImage(srcBitmap);
        } else {
            ToastUtility.showShort("加载图片错误！");
            this.getMainActivity().closeModalFragment(self, false);
        }
    }

    /**
     * Must run before the fragment initializes, because init decodes imageFile right away.
     */
    public void setArgs(String imgFile, boolean onlyFeeling) {
        this.onlyFeeling = onlyFeeling;
        this.imageFile = imgFile;
    }

    @Override
    protected void navRightClicked() {
        // Gathers the filled blocks in block order into parallel lists of colors and names,
        // skipping -1 slots. Example: colors {c0,-1,c2,-1,-1,-1} with names {"墙身","#2","#3",...}
        // give [c0,c2] and ["墙身","#3"]. Block 2 still has its default name, so checkname turns
        // false and selectedBlock moves to 2.
        int counter = 0;
        boolean checkname = true;
        List<Integer> selColors = new ArrayList<>();
        List<String> selName = new ArrayList<>();

        for (counter = 0; counter < 6; counter++) {
            if (colorCards[counter] != -1) {
                String defName = String.format("#%s", counter + 1);
                // Only the first filled block that still carries its default name is recorded.
                // checkname flips once, so later unnamed blocks leave selectedBlock alone.
                if (cardName[counter].equals(defName) && checkname) {
                    checkname = false;
                    selectedBlock = counter;
                }
                selColors.add(colorCards[counter]);
                selName.add(cardName[counter]);
            }
        }

        // There is nothing to save when every slot is -1, so a toast asks for at least one color.
        if (selColors.size() == 0) {
            ToastUtility.showShort("请至少选择一种颜色");
            return;
        }

        // Unnamed blocks only trigger a confirmation. Continuing saves with the default names, and
        // cancelling does nothing.
        if (!checkname) {
            MyAlertDialog alertDialog = new MyAlertDialog(context).builder()
                    .setTitle("色块未命名")
                    .setMsg("部分色块未命名标识，我们建议您对全部色块进行命名，以便提高识别度，是否确定不命名保存灵感?");
            alertDialog.setPositiveButton("继续保存", v -> saveData(selColors, selName));
            alertDialog.setNegativeButton("取消", v -> {
            }).show();
        } else {
            saveData(selColors, selName);
        }
    }

    /**
     * Builds the route sheet. The inspiration and palette items first go through the activity's
     * login check, and only its success callback continues, so a failed check ends without a
     * message.
     */
    private void saveData(List<Integer> selColors, List<String> selName) {
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(context)
                .builder().setTitle("请选择");
        actionSheetDialog.addSheetItem("保存为灵感", null, v -> this.getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map mapData) {
                askSaveToFeeling(selColors, selName);
            }

            @Override
            public void failure(String errmsg) {

            }
        }));

        // The palette item is added only when onlyFeeling is false.
        if (!this.onlyFeeling) {
            actionSheetDialog.addSheetItem("保存为调色板", null, v -> this.getMainActivity().checkLoginStatus(new IMapCallBack() {
                @Override
                public void success(Map mapData) {
                    analysisColor();
                }

                @Override
                public void failure(String errmsg) {

                }
            }));
        }
        actionSheetDialog.addSheetItem("分享给朋友", null, v -> sharePic(selColors, selName));
        // The gallery copy is the same composed image used for sharing, and nothing is saved when
        // it cannot be built.
        actionSheetDialog.addSheetItem("保存到相册", null, v -> {
            Bitmap bitmap = createShareImage(selColors, selName);
            if (bitmap != null) ImageUtil.saveImageToGallery(context, bitmap);
        });
        actionSheetDialog.show();
    }

    private void initView() {
        // Every lookup goes through getView(), so this must run once the fragment's layout exists.
        imageView = getView().findViewById(R.id.imageView);
        colorBlock1 = getView().findViewById(R.id.colorBlock1);
        colorBlock2 = getView().findViewById(R.id.colorBlock2);
        colorBlock3 = getView().findViewById(R.id.colorBlock3);
        colorBlock4 = getView().findViewById(R.id.colorBlock4);
        colorBlock5 = getView().findViewById(R.id.colorBlock5);
        colorBlock6 = getView().findViewById(R.id.colorBlock6);
        // All six blocks share one listener, which tells them apart by their view tag.
        colorBlock1.setOnClickListener(blockClicked);
        colorBlock2.setOnClickListener(blockClicked);
        colorBlock3.setOnClickListener(blockClicked);
        colorBlock4.setOnClickListener(blockClicked);
        colorBlock5.setOnClickListener(blockClicked);
        colorBlock6.setOnClickListener(blockClicked);
        textHex1 = getView().findViewById(R.id.textHex1);
        textHex2 = getView().findViewById(R.id.textHex2);
        textHex3 = getView().findViewById(R.id.textHex3);
        textHex4 = getView().findViewById(R.id.textHex4);
        textHex5 = getView().findViewById(R.id.textHex5);
        textHex6 = getView().findViewById(R.id.textHex6);
        textNum1 = getView().findViewById(R.id.textNum1);
        textNum2 = getView().findViewById(R.id.textNum2);
        textNum3 = getView().findViewById(R.id.textNum3);
        textNum4 = getView().findViewById(R.id.textNum4);
        textNum5 = getView().findViewById(R.id.textNum5);
        textNum6 = getView().findViewById(R.id.textNum6);
        linecolor = getView().findViewById(R.id.linecolor);
        // Tapping the preview bar opens the measure screen for the selected block's color, and
        // does nothing while that block is empty.
        linecolor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (colorCards[selectedBlock] == -1) return;
                getMainActivity().SearchActionMode(new IIntgerCallBack() {
                    @Override
                    public void success(int value) {
                        // Search mode 0 needs the locally stored color cards, and when they are
                        // not ready the download prompt is shown instead. Any other mode goes
                        // straight on.
                        if (value == 0) {
                            if (!StaticVariable.getIsColorCardReady()) {
                                getMainActivity().showDownloadColorCard();
                                return;
                            }
                        }

                        // The picked color is converted to Lab and LightCompensate is applied. The
                        // result is logged to the local history and then passed to the measure
                        // screen inside a new ColorCard.
                        LAB lab = ColorSpaceHelper.getInstance().Color2Lab(colorCards[selectedBlock]);
                        lab = ClassFun.getInstance().LightCompensate(lab, false);
                        inserHistory(lab);
                        ColorCard colorCard = new ColorCard();
                        colorCard.setLab(lab);
                        colorCard.setSource("效果图取色");
                        getMainActivity().openMeasureFragment(colorCard);
                    }

                    @Override
                    public void failure(String errmsg) {
                        ToastUtility.showShort(errmsg);
                    }
                });
            }
        });
        textremark = getView().findViewById(R.id.textremark);
        textQuery = getView().findViewById(R.id.textQuery);

    }

    //图片取色加载效果图
    private final ColorListener colorListener = this::setBlockColor;

    private void loadImage(Bitmap srcBitmap) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), srcBitmap);
        // addSelector registers the wheel drawable with colorListener, so each pick reaches
        // setBlockColor for whatever block selectedBlock names at that moment.
        imageView.setSelectedAlpha(0.6f);
        imageView.setPaletteDrawable(drawable);
        imageView.addSelector(ContextCompat.getDrawable(context, R.drawable.wheel), colorListener);
        imageView.setFlagMode(MultiColorPickerView.FlagMode.LAST);
        imageView.setFlagFlipable(false);
    }

    private final View.OnClickListener blockClicked = (v) -> {
        // Tags are read as 1-based block numbers, and a tag that converts to 0 or less is ignored.
        // For example, tag 3 maps to index 2.
        if (Utility.myConvertInt(v.getTag()) <= 0) return;

        int selBlock = Utility.myConvertInt(v.getTag()) - 1;
        // The naming sheet opens first, but the block is selected and repainted right away, before
        // any choice is made in it. Each sheet item repeats the selection when picked.
        showDialog(selBlock);

        selectedBlock = selBlock;
        this.setBlockColorStatus();
    };

    private void setBlockColorStatus() {
        // Every block is first repainted without an outline, so only the selected one ends up with
        // the red stroke drawn in the switch below. An empty slot's -1 paints as white.
        this.setDrawable(this.colorBlock1, colorCards[0], false);
        this.setDrawable(this.colorBlock2, colorCards[1], false);
        this.setDrawable(this.colorBlock3, colorCards[2], false);
        this.setDrawable(this.colorBlock4, colorCards[3], false);
        this.setDrawable(this.colorBlock5, colorCards[4], false);
        this.setDrawable(this.colorBlock6, colorCards[5], false);

        // The preview bar and its two labels follow the selected block, using a text color that
        // Util.getTextColorForBackground derives from that block's color.
        int textColor = Util.getTextColorForBackground(colorCards[selectedBlock]);
        linecolor.setBackgroundColor(colorCards[selectedBlock]);
        textremark.setTextColor(textColor);
        textQuery.setTextColor(textColor);

        // Only the selected block's name label is rewritten, which is where a newly chosen scene
        // name becomes visible.
        switch (selectedBlock) {
            case 0:
                this.setDrawable(this.colorBlock1, colorCards[0], true);
                textNum1.setText(cardName[0]);
                break;
            case 1:
                this.setDrawable(this.colorBlock2, colorCards[1], true);
                textNum2.setText(cardName[1]);
                break;
            case 2:
                this.setDrawable(this.colorBlock3, colorCards[2], true);
                textNum3.setText(cardName[2]);
                break;
            case 3:
                this.setDrawable(this.colorBlock4, colorCards[3], true);
                textNum4.setText(cardName[3]);
                break;
            case 4:
                this.setDrawable(this.colorBlock5, colorCards[4], true);
                textNum5.setText(cardName[4]);
                break;
            case 5:
                this.setDrawable(this.colorBlock6, colorCards[5], true);
                textNum6.setText(cardName[5]);
                break;
        }
    }

    private void setDrawable(RelativeLayout relativeLayout, int color, boolean checked) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The stroke is 0.5 dp converted to pixels. Color 0 is fully transparent, so unchecked
        // blocks show no visible border.
        gradientDrawable.setStroke(ConvertUtils.dp2px(0.5f), checked ? Color.RED : 0);
        gradientDrawable.setColor(color);
        relativeLayout.setBackground(gradientDrawable);
    }

    /**
     * Stores the picked color in the selected slot and repaints that block with a plain color
     * background. This replaces the outlined GradientDrawable, so the red stroke is lost until the
     * next setBlockColorStatus. The block's hex label is also updated, in uppercase with a leading
     * '#'.
     */
    private void setBlockColor(ColorEnvelope envelope) {
        // A label color is derived from the new color and applied to both the block's labels and
        // the preview bar's labels.
        int color = Util.getTextColorForBackground(envelope.getColor());

        colorCards[selectedBlock] = envelope.getColor();
        linecolor.setBackgroundColor(envelope.getColor());
        textremark.setTextColor(color);
        textQuery.setTextColor(color);

        switch (selectedBlock) {
            case 0:
                this.textHex1.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex1.setTextColor(color);
                this.textNum1.setTextColor(color);
                this.colorBlock1.setBackgroundColor(envelope.getColor());
                break;
            case 1:
                this.textHex2.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex2.setTextColor(color);
                this.textNum2.setTextColor(color);
                this.colorBlock2.setBackgroundColor(envelope.getColor());
                break;
            case 2:
                this.textHex3.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex3.setTextColor(color);
                this.textNum3.setTextColor(color);
                this.colorBlock3.setBackgroundColor(envelope.getColor());
                break;
            case 3:
                this.textHex4.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex4.setTextColor(color);
                this.textNum4.setTextColor(color);
                this.colorBlock4.setBackgroundColor(envelope.getColor());
                break;
            case 4:
                this.textHex5.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex5.setTextColor(color);
                this.textNum5.setTextColor(color);
                this.colorBlock5.setBackgroundColor(envelope.getColor());
                break;
            case 5:
                this.textHex6.setText(String.format("#%s", envelope.getHtmlCode().toUpperCase()));
                this.textHex6.setTextColor(color);
                this.textNum6.setTextColor(color);
                this.colorBlock6.setBackgroundColor(envelope.getColor());
                colorCards[5] = envelope.getColor();
                break;
        }
    }

    //记录取色历史
    private void inserHistory(LAB lab) {
        // Converts the compensated Lab to LCh, adds 10.33 to the hue and passes the sum through
        // formatTo360, keeping L and C. For example, a hue of 355 enters that call as 365.33. The
        // rotated color is the one that gets named and stored.
        LCHab lCHab = LCHab.fromLAB(lab);
        lCHab = new LCHab(lCHab.getIlluminant(), lCHab.getL(),
                lCHab.getC(), ClassFun.getInstance().formatTo360(lCHab.getH() + 10.33));
        LAB la = lCHab.toLAB();
        String cName = ColorSpaceHelper.getInstance().Lab2String(la);

        // In the history record, Name and L, A, B come from the rotated color and H and C from its
        // LCh form. Lrv is the Y of its XYZ times 100, rounded. CusNum falls back to a fixed code
        // when none is set, and CreateTime is epoch milliseconds.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Name", cName.toUpperCase());
        jsonObject.put("H", lCHab.getH());
        jsonObject.put("C", lCHab.getC());
        jsonObject.put("L", la.getL());
        jsonObject.put("A", la.getA());
        jsonObject.put("B", la.getB());
        jsonObject.put("Lrv", Math.round(la.toXYZ().getY() * 100));
        jsonObject.put("OrgNum", "01");
        jsonObject.put("CusNum", Utility.isObjectNull(StaticVariable.getCusNum()) ? "TU10040000001" : StaticVariable.getCusNum());
        jsonObject.put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));
        jsonObject.put("Source", "效果图取色");
        jsonObject.put("CreateTime", System.currentTimeMillis());
        jsonObject.put("CreateIp", StaticVariable.getLocalIp());
        jsonObject.put("MobileType", "Android");
        jsonObject.put("MobileVersionName", DeviceUtils.getSDKVersionName());
        jsonObject.put("MobileModel", DeviceUtils.getModel());
        jsonObject.put("MobileManufacturer", DeviceUtils.getManufacturer());
        jsonObject.put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
        jsonObject.put("Latitude", StaticVariable.getLatitude());
        jsonObject.put("Longitude", StaticVariable.getLongitude());
        jsonObject.put("SerialNo", "");
        // The record goes to the local history table through SqlLiteHelper.addHistory; nothing is
        // sent over the network here.
        SqlLiteHelper db = SqlLiteHelper.getInstance(context);
        db.addHistory(jsonObject);
    }

    private void sharePic(List<Integer> selColors, List<String> selName) {
        //分享到微信
        Bitmap bitmap = this.createShareImage(selColors, selName);
        String text = String.format("您的朋友：%s, 为您分享了他设计的效果图配色方案", StaticVariable.getUserName());
        // Nothing is shared when the composed image is null. The message text names the current
        // user as the sender.
        if (bitmap != null) ClassFun.getInstance().WXsharePic(context, bitmap, text, 0);
    }

    private Bitmap createShareImage(List<Integer> selColors, List<String> selName) {
        // Unlike init, this decodes imageFile without orientation adjustment before resizing. It
        // then adds a white watermark offset 10 px into the bottom-right corner and appends the
        // color strip below the picture.
        Bitmap bitmap = ImageHander.ResizeImage(BitmapFactory.decodeFile(imageFile));
        String water = String.format("%s © 版权所有", getString(R.string.app_name));
        int lineWidth = 9;
        int textColor = Color.WHITE;
        bitmap = ImageUtil.drawTextToRightBottom(context, bitmap, water, lineWidth, textColor, 10, 10);
        bitmap = drawColorImage(bitmap, selColors, selName);
        return bitmap;
    }

    private void showDialog(int pos) {
        // pos is 0-based, and the title shows it as 1-based.
        String msg = String.format("请选择第 %s 个色块的取色场景对象", (pos + 1));
        new ActionSheetDialog(context).builder()
                .setTitle(msg)
                .addSheetItem("墙身", null, v -> {
                    this.cardName[pos] = "墙身";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("天花", null, v -> {
                    this.cardName[pos] = "天花";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("背景墙", null, v -> {
                    this.cardName[pos] = "背景墙";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("地板", null, v -> {
                    this.cardName[pos] = "地板";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("家具", null, v -> {
                    this.cardName[pos] = "家具";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("窗帘", null, v -> {
                    this.cardName[pos] = "窗帘";
                    this.selectedBlock = pos;
                    this.setBlockColorStatus();
                })
                .addSheetItem("自定义", null, v -> this.showDiyDialog(pos)).show();
    }

    private void showDiyDialog(int pos) {
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入色块取色场景对象")
                .setEditText("");
        myAlertInputDialog.setPositiveButton("确认", v -> {
            // An empty entry shows a toast and returns without dismissing, so the dialog stays
            // open for another try.
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("取色场景对象不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            this.cardName[pos] = myAlertInputDialog.getResult();
            this.selectedBlock = pos;
            this.setBlockColorStatus();
            myAlertInputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    //写色块和色块名信息
    private Bitmap drawColorImage(Bitmap bitmap, List<Integer> selColors, List<String> selName) {
        // Splits the width into six equal slots after a 15 px margin, with 3 px gaps. For a 1000
        // px wide picture, bitWidth = 985 / 6 = 164 and slot i spans x from i*167+3 to i*167+164,
        // so slot 0 covers 3 to 164 and slot 5 covers 838 to 999.
        int bitWidth = (bitmap.getWidth() - 15) / 6;
        // The strip is 250 px tall on a white background, and each color rectangle fills its rows
        // 0 to 246.
        Bitmap cboxBitmap = Bitmap.createBitmap(bitmap.getWidth(), 250, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cboxBitmap);
        canvas.drawColor(Color.WHITE);

        // At most six colors arrive, because navRightClicked takes them from the six slots, so the
        // strip always fits the picture's width.
        for (int i = 0; i < selColors.size(); i++) {
            int textColor = Util.getTextColorForBackground(selColors.get(i));
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selColors.get(i));
            Rect rect = new Rect(i * (bitWidth + 3) + 3, 0, i * (bitWidth + 3) + (bitWidth + 3) - 3, 247);
            canvas.drawRect(rect, paint);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3f);
            textPaint.setColor(textColor);
            textPaint.setTextSize(24);
            String hex = ColorSpaceHelper.getInstance().Color2String(selColors.get(i)).toUpperCase();
            int textWidth = ImageUtil.getTextWidth(textPaint, hex);
            // The hex text (24 px, baseline at y 60) and the name (30 px, baseline at y 215) are
            // centred on bitWidth rather than on the drawn rectangle's width. The integer division
            // happens before the cast to float.
            canvas.drawText(hex, (float) (rect.left + (bitWidth - textWidth) / 2), 60, textPaint);
            textPaint.setTextSize(30);
            int textWidth1 = ImageUtil.getTextWidth(textPaint, selName.get(i));
            canvas.drawText(selName.get(i), (float) (rect.left + (bitWidth - textWidth1) / 2), 215, textPaint);
        }

        // The output stacks the picture over the strip with a 3 px white gap, so a 1000x800
        // picture yields 1000x1053.
        Bitmap resultbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + cboxBitmap.getHeight() + 3, Bitmap.Config.ARGB_8888);
        Canvas resultcanvas = new Canvas(resultbmp);
        resultcanvas.drawColor(Color.WHITE);
        resultcanvas.drawBitmap(bitmap, 0, 0, null);
        resultcanvas.drawBitmap(cboxBitmap, 0, bitmap.getHeight() + 3, null);

        return resultbmp;
    }

    //分析颜色
    private void analysisColor() {
        // Mode 0 matches each color against the locally stored cards and saves only when every
        // filled block found a match. Any other mode asks the server to do the matching.
        this.getMainActivity().SearchActionMode(new IIntgerCallBack() {
            @Override
            public void success(int value) {
                if (value == 0) {
                    if (!StaticVariable.getIsColorCardReady()) {
                        getMainActivity().showDownloadColorCard();
                        return;
                    }

                    List<ColorCard> cards = searchCardInLocal();
                    if (cards.size() > 0) {
                        savePalette(cards);
                    }
                } else {
                    searchCardRemote();
                }
            }

            @Override
            public void failure(String errmsg) {
                ToastUtility.showShort(errmsg);
            }
        });
    }

    private List<ColorCard> searchCardInLocal() {
        List<ColorCard> result = new ArrayList<>();
        // Walks the six slots in order and skips -1. Each color is converted and compensated as
        // for the measure screen. Candidate cards are then queried by absolute hue with the
        // floored hue tolerance and filtered by getDeltaList with the delta tolerance. The first
        // remaining card is taken and tagged with the block's name.
        for (int i = 0; i < this.colorCards.length; i++) {
            if (colorCards[i] == -1) continue;

            LAB lab = ColorSpaceHelper.getInstance().Color2Lab(colorCards[i]);
            lab = ClassFun.getInstance().LightCompensate(lab, false);
            LCHab lCHab = LCHab.fromLAB(lab);

            double delta = StaticVariable.getDeltaTolerance();
            int restrict = (int) Math.floor(StaticVariable.getHueTolerance());
            List<ColorCard> cards = SqlLiteHelper.getInstance(context).queryData("StopFlag=0", Math.abs(lCHab.getH()), restrict);

            ColorCard measureColor = new ColorCard();
            measureColor.setLab(lab);
            measureColor.setSource("效果图取色");
            cards = ClassFun.getInstance().getDeltaList(measureColor, cards, delta);
            // One unmatched block aborts the whole search with an empty list and a toast naming
            // that block 1-based, so this path never saves a partial palette.
            if (cards.size() == 0) {
                ToastUtility.showLong(String.format("第 %s 块色块没有找到可以匹配的色卡", i + 1));
                return new ArrayList<>();
            }

            ColorCard mostMatchCard = cards.get(0);
            mostMatchCard.setRemark(cardName[i]);
            result.add(mostMatchCard);
        }

        return result;
    }

    private void searchCardRemote() {
        // Sends one {pos, hex} entry per filled block. pos is the 0-based slot index, and hex is
        // the compensated Lab formatted as a string.
        final List<Map> hexarray = new ArrayList<>();
        for (int i = 0; i < colorCards.length; i++) {
            if (colorCards[i] == -1) continue;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pos", i);
            LAB lab = ColorSpaceHelper.getInstance().Color2Lab(colorCards[i]);
            lab = ClassFun.getInstance().LightCompensate(lab,false);
            jsonObject.put("hex", ColorSpaceHelper.getInstance().Lab2String(lab));
            hexarray.add(jsonObject);
        }
        final double deltaTolerance = StaticVariable.getDeltaTolerance();
        // The tolerances mirror the local search: the delta is sent as is and the hue tolerance is
        // floored to an int, so 7.9 becomes 7.
        final int hueCout = (int) Math.floor(StaticVariable.getHueTolerance());

        JSONObject requestParam = new JSONObject() {{
            put("hexarray", hexarray);
            put("orgNum", "01");
            put("delta", deltaTolerance);
            put("hueCout", hueCout);
            put("needValid", false);
        }};
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Color_Name",
                "GetCardsByColorArray", requestParam, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONArray jsonArray = JSON.parseArray(result.Data);
                List<ColorCard> cards = jsonArray.toJavaList(ColorCard.class);
                // Each card comes back with its block's "pos"; as in the local search, the
                // block's name goes into the card's remark.
                for (int i = 0; i < cards.size(); i++) {
                    cards.get(i).setRemark(cardName[jsonArray.getJSONObject(i).getIntValue("pos")]);
                }
                // An empty response shows a no-match toast; otherwise the cards go on to the
                // naming dialog.
                if (cards.size() > 0) {
                    savePalette(cards);
                } else {
                    ToastUtility.showShort("没有色卡可以匹配当前选定的颜色！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showLong(result.Errmsg);
                hud.dismiss();
            }
        });
    }

    private void savePalette(List<ColorCard> cards) {
        // Guards against an empty list from either search path before asking for a name.
        if (cards.size() == 0) {
            ToastUtility.showLong("未匹配到可以保存的色卡");
            return;
        }

        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入调色板名称")
                .setEditText("");
        myAlertInputDialog.setPositiveButton("确认", v -> {
            // A palette name is required, and an empty entry keeps the dialog open.
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            String name = myAlertInputDialog.getResult();

            this.savePaletteToDatabase(name, cards);
            myAlertInputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    /**
     * Shows the progress overlay, then builds a random 15-character file name of the form
     * pickpicture-<random>.jpg and a FileUrl inside the user's paletten folder. savePhoto later
     * uploads to the same path without the base, so both places must keep the same customer, org,
     * user and file segments.
     */
    private void savePaletteToDatabase(String name, List<ColorCard> cards) {
        this.hud.show();

        String BLOB_BASE_URL = "https://image.colorapp.example";
        String CUSTOMER_NO = "SmartColor";
        String ORG_NO = "01";
        String filename = String.format("pickpicture-%s.jpg", ClassFun.getInstance().getRandomString(15));
        String imgUrl = String.format("%s/%s/%s/paletten/%s/%s",
                BLOB_BASE_URL, CUSTOMER_NO, ORG_NO, StaticVariable.getUserNum(), filename);

        JSONObject json = new JSONObject();
        json.put("ID", 0);
        json.put("Number", "");
        json.put("Name", name);
        json.put("OrgNum", "01");
        json.put("ClientNum", StaticVariable.getUserNum());
        json.put("FileUrl", imgUrl);
        json.put("Remark", "来自色块取色");
        json.put("StopFlag", false);
        // CreateTime is epoch milliseconds. The Remark records this screen as the palette's
        // source.
        json.put("CreateTime", System.currentTimeMillis());

        this.updateFavorityDatabase(json, cards, filename, name);
    }

    private void updateFavorityDatabase(Map main, List<ColorCard> cards, String filename, String name) {
        List<Map> sub = new ArrayList<>();
        // Builds one sub row per matched card, in block order. A card without a hex string gets
        // one computed from its Lab.
        for (ColorCard colorCard : cards) {
            String hexString = colorCard.getHexString();
            if (Utility.isObjectNull(hexString))
                hexString = ColorSpaceHelper.getInstance().Lab2String(colorCard.getLab());
            JSONObject json = new JSONObject();
            json.put("L", colorCard.getLab().getL());
            json.put("A", colorCard.getLab().getA());
            json.put("B", colorCard.getLab().getB());
            json.put("hexString", hexString);
            json.put("Remark", colorCard.getRemark());
            json.put("SampleNum", colorCard.getNumber());
            json.put("SampleName", colorCard.getName());
            json.put("CardTypeName", colorCard.getCardTypeName());
            json.put("CardTypeNum", colorCard.getCardTypeNum());
            json.put("BrandName", colorCard.getBrandName());
            json.put("CardId", colorCard.getID());
            json.put("FloorPrice", colorCard.getFloorPrice());
            sub.add(json);
        }

        JSONObject postData = new JSONObject() {{
            put("main", main);
            put("sub", sub);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain",
                "AddPalette", postData, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Errno is checked even inside the success callback. On 0, the new palette's name
                // and the returned number are saved to shared preferences, and only then is the
                // picture uploaded under the same file name.
                if (result.Errno == 0) {
                    JSONObject jsonObject = JSONObject.parseObject(result.Data);
                    String number = Utility.myConvertToString(jsonObject.get("number"));
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", name);
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", number);

                    savePhoto(filename);
                } else {
                    ToastUtility.showShort("保存调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    private void savePhoto(String fileName) {
        // Re-decodes the picture with orientation adjustment, watermarks it, converts it to bytes
        // and uploads it to the key that FileUrl points at.
        Bitmap srcBitmap = ImageHander.ResizeImage(ClassFun.getInstance().adjustBitmapOritation(imageFile, true));
        if (srcBitmap == null) {
            ToastUtility.showLong("获取效果图发生错误");
            return;
        }

        // Replaces hud with an overlay labelled as uploading. The previous instance was already
        // dismissed in the palette callback before this method ran.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在上传图片...");
        hud.show();

        String water = String.format("%s © 版权所有", getString(R.string.app_name));
        int lineWidth = 9;
        int textColor = Color.WHITE;
        srcBitmap = ImageUtil.drawTextToRightBottom(context, srcBitmap, water, lineWidth, textColor, 10, 10);
        byte[] bytes = ImageUtils.bitmap2Bytes(srcBitmap);

        if (bytes == null) {
            ToastUtility.showShort("上传图片错误！");
            return;
        }

        String CUSTOMER_NO = "SmartColor";
        String ORG_NO = "01";
        String key = String.format("%s/%s/paletten/%s/%s", CUSTOMER_NO, ORG_NO, StaticVariable.getUserNum(), fileName);
        // Both upload callbacks dismiss the overlay; only success reports that the palette was
        // saved.
        OssObj.getInstance().uploadObjecctAsync("tutue", key, bytes, "image/jpeg", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream inputStream) {
                hud.dismiss();
                ToastUtility.showShort("保存调色板成功！");
            }

            @Override
            public void onFailure(String errmsg) {
                hud.dismiss();
                ToastUtility.showShort("上传图片失败, " + errmsg);
            }
        });
    }

    //保存为灵感
    private void askSaveToFeeling(List<Integer> selColors, List<String> selName) {
        // Asks for the inspiration's name, and an empty entry keeps the dialog open.
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context).builder()
                .setTitle("请输入灵感名称")
                .setEditText("");
        myAlertInputDialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("灵感名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            String input = myAlertInputDialog.getResult();

            this.saveToMyFeeling(selColors, selName, input);
            myAlertInputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    private void saveToMyFeeling(List<Integer> selColors, List<String> selName, String name) {
        // Without user info nothing is sent and no message is shown, even though the name dialog
        // still closes afterwards.
        if (StaticVariable.getUserInfo() == null) return;

        Map main = new JSONObject() {{
            put("name", name);
            put("nickname", StaticVariable.getUserName());
            put("unionId", StaticVariable.getUserUnionId());
            put("app_userid", StaticVariable.getUserId());
            put("remark", "来自图片选点取色");
        }};
        // The image sent is the resized picture without orientation adjustment or watermark,
        // encoded as base64 in the files field.
        Bitmap bitmap = ImageHander.ResizeImage(BitmapFactory.decodeFile(imageFile));

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...");
        hud.show();

        List<Map> sub = new ArrayList<>();
        // Each color is stored as its uppercase hex string next to its block name. No card
        // matching takes place on this route.
        for (int i = 0; i < selColors.size(); i++) {
            String highHex = ColorSpaceHelper.getInstance().Color2String(selColors.get(i));
            JSONObject json = new JSONObject();
            json.put("spaceame", selName.get(i));
            json.put("hexString", highHex.toUpperCase());
            sub.add(json);
        }

        JSONObject postData = new JSONObject() {{
            put("main", main);
            put("sub", sub);
            put("files", ClassFun.getInstance().bitmapToBase64(bitmap));
        }};

        ApiUtils.getInstance().request("https://color.colorapp.example/api/palette", ApiUtils.RequestMethod.POST, "AddPalette",
                postData, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        // Both callbacks cast context to AppCompatActivity and dismiss the overlay
                        // only while that activity is neither finishing nor destroyed, because the
                        // reply can arrive after the screen has gone.
                        AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                        if (hud != null && !appCompatActivity.isFinishing() && !appCompatActivity.isDestroyed()) {
                            hud.dismiss();
                        }

                        ToastUtility.showLong("保存灵感成功");
                    }

                    @Override
                    public void failure(ApiResult result) {
                        AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                        if (hud != null && !appCompatActivity.isFinishing() && !appCompatActivity.isDestroyed()) {
                            hud.dismiss();
                        }

                        ToastUtility.showLong("保存发生错误");
                    }
                });
    }

    /**
     * Callback contract for closing this screen as a modal. init calls a method with this
     * signature on the main activity when the picture cannot be loaded.
     */
    public interface ManualPickPictureFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isLoad);
    }
}
