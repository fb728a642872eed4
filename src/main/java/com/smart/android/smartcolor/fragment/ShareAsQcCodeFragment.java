/*
 * Shows a dialog with a QR code for a share URL and, on button taps, shares to WeChat through
 * ClassFun. The factory packs five strings into the arguments bundle. onCreateDialog inflates the
 * layout, and initView reads the strings back into fields, wires the buttons and renders a 250 dp
 * QR code. onAttach stores the context that onClick and getSharePic later hand to the sharing
 * helpers. When a local image path is given, two of the buttons share a composed picture (the
 * image with a small QR code and a caption) instead of a web link.
 */
package com.smart.android.smartcolor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.ToastUtility;

public class ShareAsQcCodeFragment extends DialogFragment implements View.OnClickListener {
    private ImageView imageView_Qccode;
    private Context context;
    private View view;
    /**
     * Filled from the arguments bundle in initView; imageUrl is decoded as a local file path, and
     * null selects link sharing over picture sharing.
     */
    private String shareUrl, shareTitle, shareContent, imageUrl;


    /**
     * Values go through the arguments bundle, so the keys here must match those read in initView;
     * shareObjectText is only shown as the dialog title and is not kept in a field.
     */
    public static ShareAsQcCodeFragment newInstance(String shareUrl, String shareTitle, String shareContent, String imageUrl, String shareObjectText) {
        ShareAsQcCodeFragment fragment = new ShareAsQcCodeFragment();
        Bundle args = new Bundle();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("imageUrl", imageUrl);
        args.putString("shareObjectText", shareObjectText);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Inflated with a null parent because the AlertDialog supplies the container; view must be
        // set before initView, which looks up every child through it.
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_shareasqccode, null);
        builder.setView(view);

        initView();
        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        imageUrl = getArguments().getString("imageUrl");
        TextView texttitle = view.findViewById(R.id.texttitle);
        texttitle.setText(getArguments().getString("shareObjectText"));
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);

        // Close uses the no-double-click listener, while the three share buttons go to onClick and
        // are told apart there by view id.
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
        // replaces it for every button, including btn_wx.
        Bitmap bitmap_pic = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (imageUrl != null)
            bitmap_pic = BitmapFactory.decodeFile(imageUrl);

        // Each button passes its own last argument (0, 1 or 2) to the ClassFun helpers; only the
        // btn_time and btn_fav branches can send a composed picture.
        switch (v.getId()) {
            case R.id.btn_wx:
                ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 0);
                break;
            case R.id.btn_time://分享到朋友圈
                if (imageUrl == null)
                    ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 1);
                else {
                    Bitmap bitmap_share = getSharePic(bitmap_pic);
                    ClassFun.getInstance().WXsharePic(context, bitmap_share,shareContent, 1);
                }
                break;
            case R.id.btn_fav:
                if (imageUrl == null)
                    ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, bitmap_pic, 2);
                else {
                    Bitmap bitmap_share = getSharePic(bitmap_pic);
                    ClassFun.getInstance().WXsharePic(context, bitmap_share,shareContent, 2);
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

        //绘制二维码图片+logo
        int qccodesize = 100;
        // Unlike the dialog code, qccodesize here is a raw pixel count of 100, not converted from
        // dp.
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

        // The caption sits below the QR code near the right edge: with a 720 px wide image and a
        // density of 2, dp2px(5) is 10, so x = 720 - 100 - 10 = 610, and the baseline y = 20 + 100
        // = 120.
        canvas_share.drawText("长按识别二维码",
                (sharePicBack.getWidth() - qccodesize - ConvertUtils.dp2px(5)), (ConvertUtils.dp2px(10) + qccodesize), textPaint);
        return bitmap_share;
    }
}
