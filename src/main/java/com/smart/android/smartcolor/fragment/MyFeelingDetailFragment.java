/*
 * Shows one saved palette, looked up by its id, and lets the user share it, add it to favourites
 * or measure one of its colours. setArgs must run before the view is built, because init leads
 * through initView to loadData, which posts myFeelingId to the palette API. The returned entries
 * go into colorList, and createLayout turns up to six of them into tappable swatches. Tapping a
 * swatch fills in the RGB and hex details and stores a LAB value in lab for the measure button.
 * The share button asks for storage permission, then builds a picture from the first entry's
 * image, the colour strip and a QR code before opening the share dialog.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;
import java.util.Map;

public class MyFeelingDetailFragment extends BaseFragment {

    /**
     * Palette id sent in the detail request and placed in both share links; it is set only through
     * setArgs.
     */
    private int myFeelingId;
    /**
     * Controls whether the favourite button is visible; it defaults to true, so the button shows
     * unless setArgs turns it off.
     */
    private boolean canFav = true;

    /**
     * Palette entries from the API, in server order; index 0 supplies the image, owner and
     * favourite id, and swatch tags index into this list.
     */
    private List<JSONObject> colorList;
    /**
     * LAB value of the selected swatch, written by setColorDetail; while it is null, the measure
     * button only shows a prompt.
     */
    private LAB lab;

    private TextView texttitle;
    private TextView textrgb;
    private TextView texthex;
    private TextView textsemi;
    private LinearLayout imglayout;
    private LinearLayout linecolor;
    private LinearLayout mColorHolder;
    /**
     * One progress dialog shared by the load and favourite requests; each request replaces it and
     * dismisses it in both callbacks.
     */
    private KProgressHUD hud;
    private ImageView imageView;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is started; a granted permission goes straight on to sendShare.
     */
    private final ActivityResultLauncher<String> storagePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    sendShare();
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
                }
            });

    @Override
    protected int layoutId() {
        return R.layout.fragment_myfeeling_detail;
    }

    @Override
    protected void init() {
        setTitle("灵感详情");
        enableLeftButton("返回", 0);
        enableRightButton("分享", 0);
        initView();
    }

    @Override
    protected void navRightClicked() {
        // sendShare and drawColorImage read colorList.get(0), so sharing is stopped here while
        // nothing is loaded or the list is empty.
        if (colorList == null || colorList.size() == 0) {
            ToastUtility.showLong("没有可以分享的内容！");
            return;
        }
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 开始执行分享动作
     */
    private void sendShare() {
        // The permission result can arrive after the fragment has been detached or hidden, so the
        // share is dropped in that case.
        if (!isAdded() || isHidden()) return;
        //下载一张背景图片
        AsyncImageLoader imageLoader = new AsyncImageLoader(context);
        imageLoader.downloadImage(colorList.get(0).getString("fileUrl"), 0, false, (bitmap, oid) -> {
            // The download finishes asynchronously, so the fragment is checked again before
            // context and fragmentManager are used.
            if (!isAdded()) return;
            if (bitmap != null) {
                //增加版权信息
                String copyrightText = String.format("%s © 版权所有", getString(R.string.app_name));
                Bitmap srcImage = ImageUtil.drawTextToRightBottom(context, bitmap, copyrightText, 7, Color.WHITE, 10, 10);

                //叠加颜色块
                srcImage = drawColorImage(srcImage);

                //生成分享文字描述
                String desc = String.format("您的朋友：%s, 为您分享了一份灵感配色方案", StaticVariable.getUserName());
                //分享链接及小程序路径
                String miniUrl = "https://color.palette-app.example/feelingdetail?paletteId=" + myFeelingId;
                String mpUrl = String.format("/pages/feeling/palettedetail/palettedetail?paletteId=%s", myFeelingId);
                // Logged-in users get their user id added to both the web link and the
                // mini-program path.
                if (StaticVariable.getLoginState()) {
                    //如果已经登录
                    miniUrl = "https://color.palette-app.example/feelingdetail?paletteId=" + myFeelingId + "&userId=" + StaticVariable.getUserId();
                    mpUrl = String.format("/pages/feeling/palettedetail/palettedetail?paletteId=%s&userId=%s", myFeelingId, StaticVariable.getUserId());
                }

                //为分享图片生成二维码
                Bitmap qcImage = ImageUtil.getQcCodePic(context, miniUrl, srcImage);
                //将分享图片保存到本地
                String savePath = "smartcolor_shareImage_palettedetail";
                String savePic = ImageUtil.saveImageToLocal(qcImage, savePath);
                // When saving the picture fails, the method returns without a message and no
                // dialog is shown.
                if (savePic == null) return;
                //显示分享窗口
                ShareAsMiniProgramFragment.newInstance("http://www.palette-app.example", desc, desc, savePic, mpUrl, miniUrl, "YOUR_MINI_PROGRAM_ID").show(fragmentManager, "qccode");
            } else {
                ToastUtility.showLong("下载图片错误！");
            }
        });
    }

    /**
     * 设置灵感ID
     *
     * @param feelingId 灵感ID
     */
    public void setArgs(int feelingId, boolean canFav) {
        myFeelingId = feelingId;
        this.canFav = canFav;
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // getView() is only non-null after the view has been created, so initView relies on init
        // running from that point in the lifecycle.
        imageView = getView().findViewById(R.id.imageView);
        mColorHolder = getView().findViewById(R.id.result_color_holder);
        imglayout = getView().findViewById(R.id.imglayout);
        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);

        linecolor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (lab == null) {
                    ToastUtility.showShort("请选择一种颜色！");
                } else {
                    getMainActivity().SearchActionMode(new IIntgerCallBack() {
                        @Override
                        public void success(int result) {
                            // A result of 0 while the colour card is not ready sends the user to
                            // download it; any other result opens the measure screen with the
                            // selected LAB.
                            if (result == 0 && !StaticVariable.getIsColorCardReady()) {
                                getMainActivity().showDownloadColorCard();
                            } else {
                                ColorCard card = new ColorCard();
                                card.setLab(lab);
                                card.setSource("灵感配色");
                                getMainActivity().openMeasureFragment(card);
                            }
                        }

                        @Override
                        public void failure(String message) {
                            ToastUtility.showShort(message);
                        }
                    });
                }
            }
        });

        //获取收藏按钮
        Button btnFav = getView().findViewById(R.id.btn_fav);
        //是否显示收藏按钮
        if (canFav) {
            btnFav.setVisibility(View.VISIBLE);  //默认是显示的
        } else {
            btnFav.setVisibility(View.GONE);
        }
        btnFav.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                addFeelingToFavority();
            }
        });

        //开始加载数据
        loadData();
    }

    /**
     * 收藏灵感
     */
    private void addFeelingToFavority() {
        // Nothing happens before data has loaded or while no user info is stored, because the
        // owner check below reads colorList.get(0).
        if (colorList == null || colorList.size() == 0 || StaticVariable.getUserInfo() == null) {
            return;
        }
        //判断是否登录
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map result) {
                String unionid = Utility.myConvertToString(colorList.get(0).getString("unionId"));
                // The palette's creator is read from the first entry's unionId, and users cannot
                // favourite a palette they created themselves.
                if (unionid.equals(StaticVariable.getUserUnionId()))
                    ToastUtility.showLong("不能收藏自己已创建的灵感");
                else
                    addToFav();
            }

            // A failed login check is ignored here, so the favourite is not added and no message
            // is shown.
            @Override
            public void failure(String message) {
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        //显示下载数据对话框
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...").show();

        // The request body carries only paletteId, set from myFeelingId.
        JSONObject body = new JSONObject() {{
            put("paletteId", myFeelingId);
        }};

        //发起Api请求
        ApiUtils.getInstance().request("https://color.palette-app.example/api/palette", ApiUtils.RequestMethod.POST, "PaletteDetailList", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // colorList is replaced by the parsed Data array; layout is built only when at
                // least one entry came back.
                colorList = JSONObject.parseArray(result.Data).toJavaList(JSONObject.class);
                if (colorList != null && colorList.size() > 0) {
                    createLayout();
                }
            }

            @Override
            public void failure(ApiResult result) {
                // On failure the dialog closes and colorList keeps its previous value, which is
                // null on first load, so share and favourite stay disabled.
                hud.dismiss();
            }
        });
    }

    /**
     * 创建布局
     */
    private void createLayout() {
        //加载一张图片
        ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(colorList.get(0).get("fileUrl")));

        imageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ImageUtil.viewBigImage(context, Utility.myConvertToString(colorList.get(0).get("fileUrl")));
            }
        });

        // Old swatches are cleared so that a reload does not add a second row.
        mColorHolder.removeAllViews();
        //动态加载色块
        int widthSize = ScreenUtils.getScreenWidth() / 6;
        // At most six colours are shown; entries past the sixth are not displayed here or in the
        // shared picture.
        int loopSize = Math.min(colorList.size(), 6);

        for (int i = 0; i < loopSize; i++) {
            //构建一个色块
            int rawColor = ColorSpaceHelper.getInstance().String2Color(colorList.get(i).getString("hexString"));
            //定义色块的宽高
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(widthSize, ConvertUtils.dp2px(60));

            TextView textView = new TextView(context);
            textView.setTextColor(Util.getTextColorForBackground(rawColor));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            // The tag holds the entry's index in colorList, which setBlockColorStatus uses to find
            // each block's colour again.
            textView.setTag(i);
            textView.setBackgroundColor(rawColor);
            textView.setOnClickListener(v -> {
                setColorDetail(rawColor);
                setBlockColorStatus(textView);
            });
            mColorHolder.addView(textView, param);
        }
        // The first colour starts out selected, so lab and the detail texts are filled in before
        // any tap.
        if (colorList.size() > 0) {
            //处理第一个颜色
            setColorDetail(ColorSpaceHelper.getInstance().String2Color(colorList.get(0).getString("hexString")));
            setBlockColorStatus((TextView) mColorHolder.getChildAt(0));
        }
    }

    /**
     * @param rawColor 要显示的颜色
     *                 设置颜色详情
     */
    private void setColorDetail(int rawColor) {
        imglayout.setBackground(new ColorDrawable(rawColor));
        linecolor.setBackground(new ColorDrawable(rawColor));

        // The stored lab is the Color2Lab result passed through LightCompensate, and the measure
        // flow reads it later.
        lab = ClassFun.getInstance().LightCompensate(ColorSpaceHelper.getInstance().Color2Lab(rawColor), false);
        //组装字符串
        String title = String.format("RGB [%s, %s, %s]", Math.round(ColorSpaceHelper.getInstance().Color2Rgb(rawColor).getR()), Math.round(ColorSpaceHelper.getInstance().Color2Rgb(rawColor).getG()), Math.round(ColorSpaceHelper.getInstance().Color2Rgb(rawColor).getB()));
        // The colour goes through Color2Rgb and back through Rgb2Color, and the text colour comes
        // from Util.getTextColorForBackground, so labels are shown on their own swatch colour.
        int textColor = Util.getTextColorForBackground(ColorSpaceHelper.getInstance().Rgb2Color(ColorSpaceHelper.getInstance().Color2Rgb(rawColor)));
        textrgb.setText(title);
        texthex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Rgb2String(ColorSpaceHelper.getInstance().Color2Rgb(rawColor)).toUpperCase()));

        textrgb.setTextColor(textColor);
        texthex.setTextColor(textColor);
        texttitle.setTextColor(textColor);
        textsemi.setTextColor(textColor);
    }

    /**
     * 设置所有的颜色块状态，突出显示当前颜色块
     *
     * @param current 当前颜色块
     */
    private void setBlockColorStatus(TextView current) {
        //循环设置所有颜色块状态
        for (int i = 0; i < mColorHolder.getChildCount(); i++) {
            // Child i was added for entry i, so the child's position and its tag point to the same
            // entry; the block label is filled from the "spaceame" field here rather than when the
            // block is created.
            TextView block = (TextView) mColorHolder.getChildAt(i);
            block.setText(colorList.get(i).getString("spaceame"));
            int rawColor = ColorSpaceHelper.getInstance().String2Color(colorList.get(Utility.myConvertInt(block.getTag())).getString("hexString"));
            // Every block first gets a transparent stroke, then only the current block is redrawn
            // with a red stroke.
            setDrawable(block, rawColor, false);
        }
        //将当前色块状态设为选中
        int rawColor = ColorSpaceHelper.getInstance().String2Color(colorList.get(Utility.myConvertInt(current.getTag())).getString("hexString"));
        setDrawable(current, rawColor, true);
    }

    /**
     * @param block       色块
     * @param rawColor    色块颜色
     * @param isSelectted 是否选中状态
     */
    private void setDrawable(TextView block, int rawColor, boolean isSelectted) {
        GradientDrawable d = new GradientDrawable();
        // Unselected blocks keep a 0.5 dp stroke in transparent, so every block has the same
        // stroke width whether it is selected or not.
        d.setStroke(ConvertUtils.dp2px(0.5f), isSelectted ? Color.RED : Color.TRANSPARENT);
        d.setColor(rawColor);
        block.setBackground(d);
    }

    /**
     * 增加一排色块
     *
     * @param srcImage 源图像
     * @return 处理后的图像
     */
    private Bitmap drawColorImage(Bitmap srcImage) {
        int colorHeight = 250;
        //计算色块宽度
        int colorBlockWidth = (srcImage.getWidth() - 15) / 6;
        Bitmap colorImage = Bitmap.createBitmap(srcImage.getWidth(), colorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorImage);
        //设置背景色块为白色
        canvas.drawColor(Color.WHITE);
        //处理每一个色块
        int loopSize = Math.min(colorList.size(), 6);
        for (int i = 0; i < loopSize; i++) {
            int rawColor = ColorSpaceHelper.getInstance().String2Color(colorList.get(i).getString("hexString"));
            int textColor = Util.getTextColorForBackground(rawColor);

            Paint colorPaint = new Paint();
            colorPaint.setStyle(Paint.Style.FILL);
            colorPaint.setColor(rawColor);
            //绘制色块
            Rect colorRect = new Rect(3 + (3 + colorBlockWidth) * i, 0, (3 + colorBlockWidth) * i + colorBlockWidth, colorHeight - 3);
            canvas.drawRect(colorRect, colorPaint);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3);
            textPaint.setColor(textColor);
            textPaint.setTextSize(24);
            //绘制HEX
            String hexStr = colorList.get(i).getString("hexString").toUpperCase();
            int hexWidth = ImageUtil.getTextWidth(textPaint, hexStr);
            // The hex text is centred over colorBlockWidth, measured from the block's left edge.
            // With a 90 px string the text starts at left + (177 - 90) / 2 = left + 43, and its
            // baseline is at y 60.
            canvas.drawText(hexStr, colorRect.left + (colorBlockWidth - hexWidth) / 2, 60, textPaint);

            //绘制色彩名称
            textPaint.setTextSize(30);
            int spaceNameWidth = ImageUtil.getTextWidth(textPaint, colorList.get(i).getString("spaceame"));
            // The colour name is drawn at size 30, centred the same way, with its baseline at y
            // 215 near the bottom of the 250 px strip.
            canvas.drawText(colorList.get(i).getString("spaceame"), colorRect.left + (colorBlockWidth - spaceNameWidth) / 2, 215, textPaint);
        }
        //合成图片
        Bitmap desImage = Bitmap.createBitmap(srcImage.getWidth(), srcImage.getHeight() + colorHeight + 3, Bitmap.Config.ARGB_8888);
        Canvas desCanvas = new Canvas(desImage);
        //白色背景
        desCanvas.drawColor(Color.WHITE);
        //绘制原图
        desCanvas.drawBitmap(srcImage, 0, 0, null);
        //绘制色块
        desCanvas.drawBitmap(colorImage, 0, srcImage.getHeight() + 3, null);
        return desImage;
    }

    /**
     * 将该灵感添加到"我的收藏"中
     */
    private void addToFav() {
        if (StaticVariable.getUserInfo() == null) {
            return;
        }

        //显示保存数据对话框
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存数据...").show();

        JSONObject body = new JSONObject() {{
            put("app_userid", StaticVariable.getUserId());
            put("unionId", StaticVariable.getUserUnionId());
            // The favourite is recorded against the "id" of the first palette entry, together with
            // the current user's id and unionId.
            put("paletteid", colorList.get(0).get("id"));
        }};

        //发起Api请求
        ApiUtils.getInstance().request("https://color.palette-app.example/api/palette", ApiUtils.RequestMethod.POST, "AddFavories", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("收藏灵感成功");
            }

            @Override
            public void failure(ApiResult result) {
                // Both outcomes only close the dialog and show a toast; the view is not refreshed.
                hud.dismiss();
                ToastUtility.showLong("收藏灵感发生错误");
            }
        });
    }
}
