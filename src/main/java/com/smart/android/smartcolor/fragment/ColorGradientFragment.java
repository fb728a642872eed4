/*
 * Shows a gradient colour scheme kept in one JSON object (keys hex1 to hex5 plus name), can open
 * the scheme in a mini program page, and builds a shareable picture of it. The caller must pass
 * the scheme in through setArgs before init runs; init then either closes the modal or fills the
 * colour rows in initView. The share button first asks for storage-write permission, and only a
 * granted result reaches shareColour. shareColour draws the scheme with drawColorImage, adds a QR
 * code for the web link, saves the result as a local file and shows the share dialog.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ColorGradientFragment extends BaseFragment {
    /**
     * Scheme being shown, set only through setArgs; hex1 and hex2 are read without checks, while
     * hex3 to hex5 are optional in most places.
     */
    private JSONObject colorList;
    /**
     * Registered as a field initialiser so the launcher exists before the fragment is created, as
     * the Activity Result API requires; a denied permission opens the permissions dialog instead
     * of sharing.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            shareColour();
        } else ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
    });

    @Override
    protected void init() {
        setTitle("渐变效果");
        enableLeftButton("返回", 0);
        // Guards against init running without setArgs: every view and share step below reads
        // colorList.
        if (colorList == null) {
            ToastUtility.showShort("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        initView();
    }

    public void setArgs(JSONObject colorList) {
        this.colorList = colorList;
    }

    private void initView() {
        getView().findViewById(R.id.btn_openmini).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Colours go into the list in key order, so the mini program receives them in the
                // same order they are shown; hex4 and hex5 are added only when present and not
                // empty.
                List<String> list = new ArrayList<>();
                list.add(colorList.getString("hex1"));
                list.add(colorList.getString("hex2"));
                list.add(colorList.getString("hex3"));
                if (colorList.containsKey("hex4") && !Utility.isObjectNull(colorList.getString("hex4"))) {
                    list.add(colorList.getString("hex4"));
                }
                if (colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))) {
                    list.add(colorList.getString("hex5"));
                }
                // The list becomes a JSON array and is URL-encoded into the query, e.g.
                // ["#FF0000","#00FF00","#0000FF"] goes in as one encoded colorList value; unlike
                // the share path, this one carries no cusnum or userId.
                String path = "/pages/tools/gradients/gradients?colorList=" + EncodeUtils.urlEncode(JSONObject.toJSONString(list));
                ClassFun.getInstance().LaunchWxMiniProgram(context, path, "YOUR_MINI_PROGRAM_ID");
            }
        });
        TextView textviewCaseName = getView().findViewById(R.id.textcase_name);
        TextView textHex1 = getView().findViewById(R.id.texthex1);
        TextView texthex1rgb = getView().findViewById(R.id.texthex1rgb);
        TextView texthexcolor1 = getView().findViewById(R.id.texthexcolor1);
        TextView texthex2 = getView().findViewById(R.id.texthex2);
        TextView texthex2rgb = getView().findViewById(R.id.texthex2rgb);
        TextView texthexcolor2 = getView().findViewById(R.id.texthexcolor2);
        TextView texthex3 = getView().findViewById(R.id.texthex3);
        TextView texthex3rgb = getView().findViewById(R.id.texthex3rgb);
        TextView texthexcolor3 = getView().findViewById(R.id.texthexcolor3);
        TextView texthex4 = getView().findViewById(R.id.texthex4);
        TextView texthex4rgb = getView().findViewById(R.id.texthex4rgb);
        TextView texthexcolor4 = getView().findViewById(R.id.texthexcolor4);
        TextView texthex5 = getView().findViewById(R.id.texthex5);
        TextView texthex5rgb = getView().findViewById(R.id.texthex5rgb);
        TextView texthexcolor5 = getView().findViewById(R.id.texthexcolor5);
        // The name is drawn in the first colour, and the same converted value fills the first
        // swatch.
        int color1 = ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex1"));
        textviewCaseName.setTextColor(color1);
        textviewCaseName.setText(colorList.getString("name"));
        texthexcolor1.setBackgroundColor(color1);
        textHex1.setText(colorList.getString("hex1"));
        texthex1rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex1")).toString());
        texthexcolor2.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex2")));
        texthex2.setText(colorList.getString("hex2"));
        texthex2rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex2")).toString());
        // Rows 3 to 5 are hidden with GONE when their key is missing or empty; rows 4 and 5 are
        // also set back to VISIBLE, so the layout state always follows the current data.
        if (colorList.containsKey("hex3") && !Utility.isObjectNull(colorList.getString("hex3"))) {
            texthexcolor3.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex3")));
            texthex3.setText(colorList.getString("hex3"));
            texthex3rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex3")).toString());
        } else getView().findViewById(R.id.line3).setVisibility(View.GONE);
        if (colorList.containsKey("hex4") && !Utility.isObjectNull(colorList.getString("hex4"))) {
            getView().findViewById(R.id.line4).setVisibility(View.VISIBLE);
            texthexcolor4.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex4")));
            texthex4.setText(colorList.getString("hex4"));
            texthex4rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex4")).toString());
        } else getView().findViewById(R.id.line4).setVisibility(View.GONE);
        if (colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))) {
            getView().findViewById(R.id.line5).setVisibility(View.VISIBLE);
            texthexcolor5.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex5")));
            texthex5.setText(colorList.getString("hex5"));
            texthex5rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex5")).toString());
        } else getView().findViewById(R.id.line5).setVisibility(View.GONE);
        getView().findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Sharing starts only from the permission callback; calling shareColour here
                // directly would skip the storage permission the saved image needs.
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
    }

    /**
     * Gathers the non-empty hex1 to hex5 values in order, builds a mini program path and a web URL
     * with the same query, and shares them with a rendered image; if saving the image fails it
     * stops without showing the dialog.
     */
    private void shareColour() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String key = String.format("hex%d", i + 1);
            if (colorList.containsKey(key) && !Utility.isObjectNull(colorList.getString(key))) {
                list.add(colorList.getString(key));
            }
        }
        // Path and url get the same encoded colour array, customer number and user id, so both
        // targets open the same scheme for the same sharer.
        String path = String.format("/pages/tools/gradients/gradients?colorList=%s&cusnum=%s&userId=%d"
                , EncodeUtils.urlEncode(JSON.toJSONString(list))
                , StaticVariable.getCusNum(), StaticVariable.getUserId());
        String url = String.format("https://color.palette.example/gradients?colorList=%s&cusnum=%s&userId=%d"
                , EncodeUtils.urlEncode(JSON.toJSONString(list))
                , StaticVariable.getCusNum(), StaticVariable.getUserId());
        String title = String.format("%s 为您分享一套配色方案", StaticVariable.getUserName());
        Bitmap bmp = drawColorImage();
        // The drawn scheme is combined with a QR code for url before saving; a null result from
        // the save ends the share silently.
        String shareImage = ImageUtil.saveImageToLocal(ImageUtil.getQcCodePic(context, url, bmp), "smartcolor_shareImage_case");
        if (shareImage == null) {
            return;
        }
        ShareAsMiniProgramFragment fragment = ShareAsMiniProgramFragment.newInstance("https://www.palette.example", title, "配色方案"
                , shareImage, path, url, "YOUR_SHARE_MINI_PROGRAM_ID");
        fragment.show(fragmentManager, "qccode");
    }

    /**
     * Renders a picture the width of the screen and 353 px high: the scheme name is centred near
     * the top, with a 200 px strip of colour columns below it, each showing its hex code and RGB
     * value.
     */
    private Bitmap drawColorImage() {
        // Column count is 5 when hex5 is non-empty, otherwise 3.
        int count = 3;
        if (colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))) {
            count = 5;
        }
        int mPadding = 3;
        int swidth = ScreenUtils.getScreenWidth();
        // Width left after the gaps is split evenly, rounding down, e.g. screen 1080, count 3:
        // (1080 - 3*2) / 3 = 358; count 5: (1080 - 12) / 5 = 213.
        int colorItemWidth = (swidth - mPadding * (count - 1)) / count;
        Bitmap bitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < count; i++) {
            String key = String.format("hex%d", i + 1);
            // An empty value leaves its column slot blank but still reserves its space, so the
            // other columns keep their positions.
            if (!Utility.isObjectNull(colorList.getString(key))) {
                int color = ColorSpaceHelper.getInstance().String2Color(colorList.getString(key));
                int newColor = Util.getTextColorForBackground(color);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                // Column i spans from i*(w+3)+3 to i*(w+3)+w, e.g. w = 358 gives 3..358, 364..719,
                // 725..1080; the bottom stops at 197, leaving a 3 px white line at the foot of the
                // 200 px strip.
                Rect rect = new Rect(i * (colorItemWidth + mPadding) + mPadding, 0, i * (colorItemWidth + mPadding) + colorItemWidth, 197);
                canvas.drawRect(rect, paint);
                // 色值文字
                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(3);
                textPaint.setColor(newColor);
                textPaint.setTextSize(24);
                String u1Text = colorList.getString(key);
                u1Text = u1Text.toUpperCase();
                int textWidth = ImageUtil.getTextWidth(textPaint, u1Text);
                // Text is centred in its column by offsetting half the unused width, drawn in the
                // contrast colour picked for that background.
                canvas.drawText(u1Text, rect.left + (colorItemWidth - textWidth) / 2, 60, textPaint);

                // RGB text is larger when there are only three wider columns.
                textPaint.setTextSize(count == 3 ? 30 : 20);
                u1Text = ColorSpaceHelper.getInstance().Color2Rgb(color).toString();
                textWidth = ImageUtil.getTextWidth(textPaint, u1Text);
                canvas.drawText(u1Text, rect.left + (colorItemWidth - textWidth) / 2, 170, textPaint);
            }
        }
        // 353 = 153 for the title band + 200 for the colour strip, which is drawn at y = 153 and
        // exactly fills the rest.
        Bitmap resultBitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), 353, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawColor(Color.WHITE);
        String name = colorList.getString("name");
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(3);
        textPaint.setColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex1")));
        textPaint.setTextSize(54);
        int textWidth = ImageUtil.getTextWidth(textPaint, name);
        // Title is centred across the full screen width with its baseline at 95 and coloured with
        // hex1.
        resultCanvas.drawText(name, (ScreenUtils.getScreenWidth() - textWidth) / 2, 95, textPaint);
        resultCanvas.drawBitmap(bitmap, 0, 153, null);
        return resultBitmap;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_color_gradient;
    }
}
