/*
 * Shows a dialog with a QR code for a share URL and shares a colour palette to WeChat through
 * ClassFun. The factory stores four strings plus a JSON array of palette entries in the arguments.
 * initView parses the array into paletteList, wires the buttons and renders a 250 dp QR code, and
 * onAttach keeps the context that onClick and getSharePic later use. With a local image path, two
 * buttons share a composed picture. It holds the resized image with a strip of up to six colour
 * swatches below it, built from the palette's Lab values, plus a small QR code and a caption.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.util.List;

public class SharePaletteFragment extends DialogFragment implements View.OnClickListener {
    private ImageView imageView_Qccode;
    private Context context;
    private View view;
    private String shareUrl, shareTitle, shareContent, shareImageUrl;
    /**
     * Entries are read for the keys l, a, b and subRemark in drawColorImage; an entry's position
     * in the list decides its swatch slot.
     */
    private List<JSONObject> paletteList;

    /**
     * The palette arrives as a JSON string so it can be stored in the bundle; it is parsed only
     * when the dialog is built.
     */
    public static SharePaletteFragment newInstance(String shareUrl, String shareTitle, String shareContent, String shareImageUrl, String paletteList) {
        SharePaletteFragment fragment = new SharePaletteFragment();
        Bundle args = new Bundle();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("shareImageUrl", shareImageUrl);
        args.putString("paletteList", paletteList);

        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_sharepalette, null);
        builder.setView(view);

        initView();
        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        shareImageUrl = getArguments().getString("shareImageUrl");
        // Parsed with fastjson into JSONObject entries; the list is read only by drawColorImage,
        // on the picture-sharing path.
        paletteList = JSON.parseArray(getArguments().getString("paletteList"), JSONObject.class);
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);


        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);

        UrlScanQcCode();
    }


    private void UrlScanQcCode() {
        // The size is given in dp and converted to pixels, so the on-screen code keeps its
        // physical size across densities; the launcher icon is passed in as the logo.
        int qccodesize = ConvertUtils.dp2px(250);
        Bitmap bitmap_Qccode = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        bitmap_Qccode = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qccodesize, bitmap_Qccode);
        imageView_Qccode.setImageBitmap(bitmap_Qccode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The WeChat check comes before any bitmap is decoded, so a missing client costs only a
        // toast and leaves the dialog open.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }
        // The launcher icon is the fallback thumbnail; with an image path, the decoded file
        // replaces it for every button.
        Bitmap bitmap_pic = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (shareImageUrl != null)
            bitmap_pic = BitmapFactory.decodeFile(shareImageUrl);

        // Each button passes its own last argument (0, 1 or 2) to the ClassFun helpers; a composed
        // picture is sent only from btn_time and btn_fav when shareImageUrl is set.
        switch (v.getId()) {
            case R.id.btn_wx:
                ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 0);
                break;
            case R.id.btn_time://分享到朋友圈
                if (shareImageUrl == null)
                    ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 1);
                else {
                    Bitmap bitmap_share = getSharePic(bitmap_pic);
                    ClassFun.getInstance().WXsharePic(context, bitmap_share, shareContent, 1);
                }
                break;
            case R.id.btn_fav:
                if (shareImageUrl == null)
                    ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 2);
                else {
                    Bitmap bitmap_share = getSharePic(bitmap_pic);
                    ClassFun.getInstance().WXsharePic(context, bitmap_share, shareContent, 2);
                }
                break;
        }
        // Dismisses after any click that passed the WeChat check, even one whose id matches no
        // case.
        dismiss();
    }

    //绘制二维码图片+logo
    private Bitmap getSharePic(Bitmap bitmap_pic) {
        //压缩图片
        Bitmap sharePicBack = ImageHander.ResizeImage(bitmap_pic);
        //画选取画面颜色库
        sharePicBack = drawColorImage(sharePicBack);
          //绘制二维码图片+logo
        int qccodesize = 100;
        // drawColorImage has already run, so the QR code and caption are placed on the taller
        // composed bitmap, whose width is still the resized image width.
        Bitmap bitmap_Qccode = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        bitmap_Qccode = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qccodesize, bitmap_Qccode);

        //二维码图片+原始图片
        Bitmap bitmap_share = ImageUtil.createWaterMaskRightTop(context, sharePicBack, bitmap_Qccode, 5, 5);
        Canvas canvas_share = new Canvas(bitmap_share);
  
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(3);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14);

        // With a 720 px wide bitmap and a density of 2, the caption starts at x = 720 - 100 - 10 =
        // 610 with its baseline at y = 20 + 100 = 120.
        canvas_share.drawText("长按识别二维码",
                (sharePicBack.getWidth() - qccodesize - ConvertUtils.dp2px(5)), (ConvertUtils.dp2px(10) + qccodesize), textPaint);
        return bitmap_share;
    }

    /**
     * Builds a 250 px tall white strip with one swatch slot per palette entry, then returns a new
     * bitmap with the source at the top, a 3 px white gap and the strip below.
     */
    private Bitmap drawColorImage(Bitmap srcBitmap) {
        int row;
        // Six slots share the width minus 15 px; with a 720 px source, integer division gives (720
        // - 15) / 6 = 117.
        int theOnePieceWidth = (srcBitmap.getWidth() - 15) / 6;
        Bitmap bitmap_sample = Bitmap.createBitmap(srcBitmap.getWidth(), 250, Bitmap.Config.ARGB_8888);
        Canvas canvas_sample = new Canvas(bitmap_sample);
        canvas_sample.drawColor(Color.WHITE);
        // Entries past the sixth are ignored, and an entry whose l is 0 is skipped, leaving its
        // slot white.
        for (int i = 0, size = Math.min(paletteList.size(), 6); i < size; i++) {
            if (paletteList.get(i).getDoubleValue("l") != 0) {
                LAB lab = new LAB(ColorSpaceHelper.illuminant, paletteList.get(i).getDoubleValue("l"), paletteList.get(i).getDoubleValue("a"), paletteList.get(i).getDoubleValue("b"));
                // The Lab value is adjusted by LightCompensate before conversion, and the label
                // colour is picked against the adjusted fill.
                lab = ClassFun.getInstance().LightCompensate(lab, true);
                int color_running = ColorSpaceHelper.getInstance().Lab2Color(lab);
                int textcolor = Util.getTextColorForBackground(color_running);
                Paint pColor = new Paint();
                pColor.setStyle(Paint.Style.FILL);
                pColor.setColor(color_running);
                row = i;
                // Slot i spans x from i*(w+3)+3 to i*(w+3)+w and y from 0 to 247. With w = 117,
                // slot 0 covers 3..117 and slot 1 covers 123..237, leaving 6 px between fills, and
                // slot 5 ends at 717 in a 720 px strip.
                Rect r1 = new Rect(row * (theOnePieceWidth + 3) + 3, 0, row * (theOnePieceWidth + 3) + theOnePieceWidth, 247);
                canvas_sample.drawRect(r1, pColor);
                //16进制颜色
                Paint textPaint1 = new Paint();
                textPaint1.setAntiAlias(true);
                textPaint1.setStrokeWidth(3);
                textPaint1.setColor(textcolor);
                textPaint1.setTextSize(24);

                String hexcolor = ColorSpaceHelper.getInstance().Color2String(color_running).toUpperCase();
                int textwidth_hex = ImageUtil.getTextWidth(textPaint1, hexcolor);
                // Centring is measured against the full slot width w from the rectangle's left
                // edge, not the narrower filled width, at a fixed baseline of 60.
                canvas_sample.drawText(hexcolor, r1.left + (theOnePieceWidth - textwidth_hex) / 2, 60, textPaint1);

                //配色序号
                textPaint1.setTextSize(30);
                String subRemark = paletteList.get(i).getString("subRemark");
                // Without a remark the label falls back to the 1-based slot number, so the third
                // entry shows #3.
                if (Utility.isObjectNull(subRemark)) {
                    subRemark = "#" + (row + 1);
                }
                int textwidth_subRemark = ImageUtil.getTextWidth(textPaint1, subRemark);
                canvas_sample.drawText(subRemark, r1.left + (theOnePieceWidth - textwidth_subRemark) / 2, 220, textPaint1);
            }
        }
         // The height is the source height plus the 3 px gap plus the 250 px strip, matching the
         // strip's offset in the second drawBitmap.
         Bitmap bitmap_new = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight() + 253, Bitmap.Config.ARGB_8888);
        Canvas canvas_new = new Canvas(bitmap_new);
        canvas_new.drawColor(Color.WHITE);

        canvas_new.drawBitmap(srcBitmap, 0, 0, null);
        canvas_new.drawBitmap(bitmap_sample, 0, srcBitmap.getHeight() + 3, null);

        return bitmap_new;
    }
}
