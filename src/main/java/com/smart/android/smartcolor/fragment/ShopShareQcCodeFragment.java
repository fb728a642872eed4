/*
 * Shows a dialog with a QR code for one of three share targets, and shares a composed image to
 * WeChat. The radio group sets checkedIndex. createQcCodeUrl maps that index to a background
 * drawable, mini-program id, title and a URL carrying the user id and customer number, then
 * redraws the on-screen QR code. Each share button first checks that WeChat is installed, and
 * getSharePic then overlays a smaller QR code and the inviter's name and phone onto the chosen
 * drawable. The mini-program button sends that image with a page path, the other two send it as a
 * picture with scene 1 or 2, and the dialog then closes.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

public class ShopShareQcCodeFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Captured in onAttach, which runs before onCreateDialog, and passed to the share and image
     * helpers.
     */
    private Context context;
    private View view;

    private ImageView imageView_Qccode;

    private String shareUrl;
    private String shareTitle;
    private String orgId;
    /**
     * 0 is scheme, 1 is shop and 2 is color; it starts at 0, so the first QR code shown is for the
     * scheme target.
     */
    private int checkedIndex = 0;
    /**
     * Drawable used as the share image background; it stays 0 until createQcCodeUrl runs, and
     * getSharePic returns null while it is 0.
     */
    private int rsId = 0;

    public static ShopShareQcCodeFragment newInstance() {
        ShopShareQcCodeFragment fragment = new ShopShareQcCodeFragment();
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog builder takes the view directly;
        // initView depends on this field being set first.
        view = layoutInflater.inflate(R.layout.fragment_shop_share_qccode, null);
        builder.setView(view);
        initView();
        return builder.create();
    }

    private void initView() {
        RadioGroup radioGroup = view.findViewById(R.id.linebtn);
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);

        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radiocolor:
                    checkedIndex = 2;
                    break;
                case R.id.radioshop:
                    checkedIndex = 1;
                    break;
                case R.id.radioscheme:
                    checkedIndex = 0;
                    break;
                default:
                    // Unknown ids return without regenerating the QR code.
                    return;
            }
            createQcCodeUrl();
        });

        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);
        createQcCodeUrl();
    }

    private void UrlScanQcCode() {
        // 250 dp is converted to pixels for the on-screen QR code, which carries the launcher icon
        // as its logo.
        int size = ConvertUtils.dp2px(250);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Bitmap rMap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, size, icon);
        imageView_Qccode.setImageBitmap(rMap);
    }

    private void createQcCodeUrl() {
        String tiaojian = "?userId=" + StaticVariable.getUserId() +
                "&cusnum=" + StaticVariable.getCusNum();

        switch (checkedIndex) {
            case 0:
                this.rsId = R.drawable.schemeshare;
                this.orgId = "YOUR_SCHEME_MINIPROGRAM_ID";
                this.shareTitle = "家居装修个性化定制，专业的家居配色工具，效果所见即所得";
                this.shareUrl = "https://share.example/scheme" + tiaojian;
                break;
            case 1:
                this.rsId = R.drawable.shopshare;
                this.orgId = "YOUR_SHOP_MINIPROGRAM_ID";
                this.shareTitle = "高档进口乳胶漆和艺术涂料，底价直销，团购秒杀更优惠";
                this.shareUrl = "https://share.example/shop" + tiaojian;
                break;
            case 2:
                this.rsId = R.drawable.smartcolorshare;
                this.orgId = "YOUR_COLOR_MINIPROGRAM_ID";
                this.shareTitle = "超级专业的家居配色工具，色彩所见即所得，涂料可以先试用、再购买";
                this.shareUrl = "https://share.example/color" + tiaojian;
                break;
        }
        // checkedIndex is only ever set to 0, 1 or 2, so one of the cases above has filled
        // shareUrl before this check.
        if (!Utility.isObjectNull(shareUrl)) {
            UrlScanQcCode();
        }
    }

    @Override
    public void onClick(View v) {
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }
        Bitmap map = getSharePic();

        // A missing image or mini-program id shows an error and rebuilds the share fields before
        // returning without sharing.
        if (map == null || Utility.isObjectNull(orgId)) {
            ToastUtility.showShort("获取分享图片错误!");
            createQcCodeUrl();
            return;
        }
        String path = "/pages/index/index";
        // The mini-program path carries the user id and customer number only for a logged-in user,
        // whereas shareUrl carries them in every case.
        if (StaticVariable.getLoginState()) {
            path += "?userId=" + StaticVariable.getUserId() + "&cusnum=" + StaticVariable.getCusNum();
        }
        switch (v.getId()) {
            case R.id.btn_wx:
                ClassFun.getInstance().WXshareToMiniProgram(context, orgId, path, shareUrl, shareTitle, shareTitle, map);
                break;
            case R.id.btn_time:
                // The last argument picks the WeChat target: 1 for btn_time and 2 for btn_fav.
                ClassFun.getInstance().WXsharePic(context, map, shareTitle, 1);
                break;
            case R.id.btn_fav:
                ClassFun.getInstance().WXsharePic(context, map, shareTitle, 2);
                break;
        }
        dismiss();

    }

    /**
     * 生成分享图片
     */
    private Bitmap getSharePic() {
        if (rsId == 0 || Utility.isObjectNull(shareUrl)) {
            return null;
        }
        // A 150 dp QR code is placed on the background at 618, 450; these coordinates are passed
        // to createWaterMaskLeftTop without dp conversion.
        int qrsize = ConvertUtils.dp2px(150);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        Bitmap rMap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qrsize, icon);
        Bitmap map = BitmapFactory.decodeResource(this.getResources(), rsId);
        Bitmap newBitmap = ImageUtil.createWaterMaskLeftTop(context, map, rMap, 618, 450);
        String invite = String.format("邀请人：%s", StaticVariable.getUserName());
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        // 加入抗锯齿
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLUE);
        // Text is 80 px and blue, drawn at x 618 dp, with the name at y 635 dp and the phone at y
        // 662 dp; the phone line is drawn only when the user info has a mobile value.
        paint.setTextSize(80);
        canvas.drawText(invite, ConvertUtils.dp2px(618), ConvertUtils.dp2px(635), paint);
        if (StaticVariable.getUserInfo() != null && !Utility.isObjectNull(StaticVariable.getUserInfo().getString("mobile"))) {
            invite = String.format("电话：%s", StaticVariable.getUserInfo().getString("mobile"));
            canvas.drawText(invite, ConvertUtils.dp2px(618), ConvertUtils.dp2px(662), paint);
        }
        return newBitmap;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
