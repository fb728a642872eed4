/*
 * Builds a promotion image from a downloaded background, a QR code and the user's avatar, name and
 * contact line, then saves it to a local file and shows it. setArgs supplies the promotion JSON,
 * which must be set before init because loadData and drawImage read it. createImage downloads the
 * material image and, when the user has an avatarUrl, the avatar; it then composes them with
 * drawImage on the main thread and stores the saved path in imageFileUrl. The save, share and
 * enlarge actions all decode the file at imageFileUrl, so they rely on an image having been
 * composed first.
 */
package com.smart.android.smartcolor.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

public class ShopPromotionDetailFragment extends BaseFragment {

    private EditText textresign;
    /**
     * Supplies the image URL, QR settings and positions, font size and colour, and text fields
     * that drawImage uses.
     */
    private JSONObject promotion; //活动说明
    private ImageView imageView;
    private TextView textname;
    /**
     * Path of the last composed image; each rebuild writes a new file named with the current time
     * and points this field at it.
     */
    private String imageFileUrl;//合成好的内部图像地址

    @Override
    protected void init() {
        setTitle("下载推广素材");
        enableLeftButton("返回",0);

        initView();
        loadData();
    }

    /**
     * Stores the promotion used by loadData and drawImage; it must be called before the fragment
     * reaches init.
     */
    public void setArgs(JSONObject job) {
        promotion = job;
    }

    private void initView() {
        imageView = getView().findViewById(R.id.imageView);
        textname = getView().findViewById(R.id.textname);

        textresign = getView().findViewById(R.id.textresign);

        // Rebuilding requires a typed signature, which drawImage then draws in place of the user
        // name.
        getView().findViewById(R.id.btn_rebuild).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(final View v) {
                if(textresign.getText().length()==0){
                    ToastUtility.showShort("请输入签名");
                    return;
                }

                KeyboardUtils.hideSoftInput(v);//隐藏软键盘
                createImage();
            }
        });

        getView().findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                share();
            }
        });

        getView().findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Reads the image back from the saved file rather than keeping a bitmap in memory.
                Bitmap bmp = BitmapFactory.decodeFile(imageFileUrl);
                ImageUtil.saveImageToGallery(context,bmp);
            }
        });

        getView().findViewById(R.id.imageView).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ImageUtil.viewBigImage(context, imageFileUrl);
            }
        });
    }

    private void loadData() {
        textname.setText(promotion.getString("name"));
        createImage();
    }

    private void share() {
        // The bitmap and title are fixed when the dialog opens; the positive button shares with
        // mode 0 and the negative with mode 1.
        Bitmap bmp = BitmapFactory.decodeFile(imageFileUrl);
        String title = String.format("您的朋友：%s, 邀请您参加优惠活动",StaticVariable.getUserName());
        new MyAlertDialog(context).builder()
                .setTitle("请选择")
                .setMsg("分享模式")
                .setPositiveButton("分享给朋友", v -> ClassFun.getInstance().WXsharePic(context,bmp,title,0)).setNegativeButton("分享到朋友圈", v -> ClassFun.getInstance().WXsharePic(context,bmp,title,1)).show();
    }

    /**
     * 生成图片
     */
    private void createImage(){
        final AsyncImageLoader asyncLoader = new AsyncImageLoader(context);
        // A failed background download stops the process with a toast. Otherwise the avatar is
        // fetched when the user info has a non-empty avatarUrl, and drawing falls back to the app
        // icon when it does not.
        asyncLoader.downloadImage(promotion.getString("imageFileUrl"), 0, false, (bmp, position) -> {
            if(bmp==null){
                ToastUtility.showShort("下载图片发生错误");
            }
            else if(StaticVariable.getUserInfo()!=null && !Utility.isObjectNull(StaticVariable.getUserInfo().getString("avatarUrl"))){
                asyncLoader.downloadImage(StaticVariable.getUserInfo().getString("avatarUrl"), 0, false, (userBitmap, position1) -> {
                    // Composition, file saving and the ImageView update are posted to the main
                    // looper because the download callback may arrive on another thread.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(() -> {
                        Bitmap imageBitmap = drawImage(bmp,userBitmap);
                        if(imageBitmap!=null){
                            imageFileUrl = ImageUtil.saveImageToLocal(imageBitmap,"SmartColorPreviewImage"+System.currentTimeMillis());
                            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFileUrl));
                        }
                    });
                });
            }
            else {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(() -> {
                    Bitmap imageBitmap = drawImage(bmp,null);
                    if(imageBitmap!=null){
                        imageFileUrl = ImageUtil.saveImageToLocal(imageBitmap,"SmartColorPreviewImage"+System.currentTimeMillis());
                        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFileUrl));
                    }
                });
            }
        });
    }

    /**
     * 将二维码拼接到轮播图上
     * @param materialBitmap 轮播图片
     * @param avatarBitmap 用户头像图片
     */
    private Bitmap drawImage(Bitmap materialBitmap, Bitmap avatarBitmap){
        // The QR code encodes qcRedirectUrl with the user id and customer number appended as query
        // parameters.
        String redirectUrl = String.format("%s?userId=%d&cusnum=%s",promotion.getString("qcRedirectUrl"), StaticVariable.getUserId(),StaticVariable.getCusNum());
        int QRCodeSize = promotion.getIntValue("qcSize");
        Bitmap logoBitmap = BitmapFactory.decodeResource(MyApp.getInstance().getApplicationContext().getResources(), R.mipmap.ic_launcher);
        Bitmap QRcodeBitmap = ClassFun.getInstance().createQRCodeWithLogo(redirectUrl, QRCodeSize, logoBitmap);
        // The generated QR is cropped to its centre 85%, leaving 7.5% off each side; for qcSize
        // 200 that is padding 15 and a 170x170 crop starting at (15,15).
        int padding = (int)(QRCodeSize * 0.075);
        int QRCode = (int)(QRCodeSize * 0.85);

        Bitmap QRcodeBitmapClip = ImageHander.ImageCropWithRect(QRcodeBitmap, padding, padding, QRCode, QRCode);
        // A failed crop shows a toast and returns null, and the callers then skip saving and
        // display.
        if(QRcodeBitmapClip == null){
            ToastUtility.showShort("生成二维码失败");
            return null;
        }

        // The output matches the material image's size on a white base, so transparent areas of
        // the material show white.
        Bitmap bitmapFinal = Bitmap.createBitmap(materialBitmap.getWidth(), materialBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapFinal);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(materialBitmap, 0,0,null);

        canvas.drawBitmap(QRcodeBitmapClip, promotion.getIntValue("qcPosX"), promotion.getIntValue("qcPosY"),null); //画二维码
        String name = StaticVariable.getUserName();
        // A typed signature replaces the user name; otherwise StaticVariable's user name is used.
        if(textresign.getText().length()!=0){
            name = textresign.getText().toString();
        }
        int avatarWidth = promotion.getIntValue("titlePosX"); //头像左侧坐标
        int avatarHeight = promotion.getIntValue("titlePosY"); //头像顶部坐标
        int fontSize = promotion.getIntValue("fontSize"); //文字大小

        if(avatarBitmap == null){
            avatarBitmap = BitmapFactory.decodeResource(MyApp.getInstance().getApplicationContext().getResources(), R.mipmap.ic_launcher);
        }
        // The avatar is scaled to a square of fontSize pixels so it lines up with the text height.
        avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, fontSize, fontSize, true);
        canvas.drawBitmap(avatarBitmap, avatarWidth, avatarHeight, null); //画头像

        int textColor = ColorSpaceHelper.getInstance().String2Color(promotion.getString("fontColor"));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setColor(textColor);
        paint.setTextSize(fontSize);
        // The text starts 10 px right of the avatar, with its baseline 8 px above the avatar's
        // bottom; for fontSize 40 at (20,30) it is drawn at (70,62).
        canvas.drawText(name+promotion.getString("userTitle"), avatarWidth+fontSize+10, avatarHeight+fontSize-8, paint); //画用户名称

        paint.setStrokeWidth(2f);
        paint.setColor(textColor);
        // Secondary lines use a font 16 px smaller and are placed to the right of the uncropped QR
        // width, 50 and 100 px below its top.
        paint.setTextSize(fontSize-16);

        canvas.drawText(promotion.getString("cusName"), promotion.getIntValue("qcPosX") + QRCodeSize, promotion.getIntValue("qcPosY") + 50, paint); //客户名称

        String cusMobile = String.format("加盟热线：%s",promotion.getString("cusMobile"));//客户电话
        // A non-empty mobile in the user info replaces the promotion's cusMobile in the contact
        // line.
        if(StaticVariable.getUserInfo()!=null &&  !Utility.isObjectNull(StaticVariable.getUserInfo().getString("mobile"))){
            cusMobile = String.format("加盟热线：%s",StaticVariable.getUserInfo().getString("mobile"));
        }

        canvas.drawText(cusMobile, promotion.getIntValue("qcPosX") + QRCodeSize, promotion.getIntValue("qcPosY") + 100, paint); //客户电话
        return bitmapFinal;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shoppromotiondetail;
    }
}
