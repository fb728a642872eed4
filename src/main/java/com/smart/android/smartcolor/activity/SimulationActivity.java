/*
 * Paints one colour into two room scenes, one high-gloss and one low-reflection, and shows the
 * results. Bundled scene and light images are loaded from assets, and createscheme composites them
 * with a solid fill of the colour on a background thread. Picking a new scene downloads its scene
 * image and its light image, then composites again. Tapping a result saves it and opens a
 * full-size viewer. Sharing adds a watermark, uploads both images and then an HTML page built from
 * a template, and finally shows a share fragment with links and a QR picture. mStateSaved tracks
 * the lifecycle so that this last step is skipped once the activity's state has been saved.
 */
package com.smart.android.smartcolor.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.ImageUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.fragment.ShareAsMiniProgramFragment;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.OssObj;
import com.smart.android.smartcolor.modules.PictureCompressUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 色彩仿真
 */
public class SimulationActivity extends BaseActivity {
    /**
     * ARGB colour from the "color" extra. A value of 0 is treated as missing.
     */
    private int color;//选中的颜色编号，Color类型
    private ImageView imageViewh, imageViewl;
    /**
     * Written by createscheme and read by the tap handlers and by sharing. shareImage replaces
     * them with watermarked copies.
     */
    private Bitmap imageh, imagel; //合成的仿真图，点击打开预览和保存至相册
    private Bitmap imageSpaceH = null; //高光场景图
    private Bitmap imageSpaceL = null; //低反光场景图
    /**
     * The light images are composited with the solid colour before the result is overlaid on the
     * matching scene image.
     */
    private Bitmap imageSpaceH_light = null; // 高光场景光影图
    private Bitmap imageSpaceL_light = null; // 低反光场景光影图
    /**
     * Last scene returned by the picker, a map with "fileUrl" and "number". It stays null while
     * the bundled scenes are in use, and then the share links carry no scene parameters.
     */
    private Map currentSpace = null;
    private KProgressHUD hud;
    LinearLayout frameView;
    /**
     * True from onSaveInstanceState or onStop until the next onStart or onResume. sendShare checks
     * it because showing a DialogFragment after the state is saved throws IllegalStateException.
     */
    private boolean mStateSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStateSaved = false;
        setContentView(R.layout.activity_simulation);
        setTitle("颜色仿真");
        showBackwardView("返回", true);
        showShareView("分享", true);
        // Missing extras and a colour of exactly 0 (fully transparent) are both rejected.
        // Finishing and returning here skips creating the progress HUD and compositing.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("color", 0) != 0) {
            color = getIntent().getExtras().getInt("color", color);
        } else {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在生成仿真图...");
        hud.show();
        initView();
        // Compositing runs off the UI thread. createscheme posts its view updates back with
        // runOnUiThread.
        new Thread(this::createscheme).start();
    }

    private void initView() {
        frameView = findViewById(R.id.frameview);
        frameView.setVisibility(View.GONE);
        imageViewh = findViewById(R.id.imageh);
        imageViewl = findViewById(R.id.imagel);
        // 读取空间效果图片
        try {
            // decodeStream returns null for data it cannot decode. The null checks below catch
            // that as well as a failure to open the asset.
            imageSpaceH = BitmapFactory.decodeStream(getAssets().open("imageh.png"));
            imageSpaceH_light = BitmapFactory.decodeStream(getAssets().open("imageh_light.png"));
            imageSpaceL = BitmapFactory.decodeStream(getAssets().open("imagel.png"));
            imageSpaceL_light = BitmapFactory.decodeStream(getAssets().open("imagel_light.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If a scene or light image failed to load, the method returns before any click listeners
        // are registered, so the buttons stay inert.
        if (imageSpaceH == null || imageSpaceL == null) {
            ToastUtility.showShort("加载效果图发生错误");
            hud.dismiss();
            return;
        }
        if (imageSpaceH_light == null || imageSpaceL_light == null) {
            ToastUtility.showShort("创建光影图发生错误");
            hud.dismiss();
            return;
        }

        //高光和低反仿真合成图
        imageViewh.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The file name includes the colour string. A null path means saving failed, and
                // then no viewer is opened.
                String path = ImageUtil.saveImageToLocal(imageh, "smartcolor_highlightscene_" + ColorSpaceHelper.getInstance().Color2String(color));
                if (path != null) ImageUtil.viewBigImage(SimulationActivity.this, path);
            }
        });
        imageViewl.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String path = ImageUtil.saveImageToLocal(imagel, "smartcolor_lowlightscene_" + ColorSpaceHelper.getInstance().Color2String(color));
                if (path != null) ImageUtil.viewBigImage(SimulationActivity.this, path);
            }
        });

        //分享按钮
        findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                shareImage();
            }
        });
        //替换高光场景
        findViewById(R.id.btn_replaceH).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (isFinishing() || isDestroyed()) return;
                // 选择场景页面不显示分享按钮
                Intent intent = new Intent(SimulationActivity.this, SpaceHelperActivity.class);
                // Tells the scene picker not to show its own share button.
                intent.putExtra("isNeedShare", false);
                launcherH.launch(intent);
            }
        });
        //替换低反场景
        findViewById(R.id.btn_replaceL).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (isFinishing() || isDestroyed()) return;
                // 选择场景页面不显示分享按钮
                Intent intent = new Intent(SimulationActivity.this, SpaceHelperActivity.class);
                intent.putExtra("isNeedShare", false);
                launcherL.launch(intent);
            }
        });
    }

    /**
     * Created as field initializers, so the launcher is registered before the activity is started,
     * as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcherH = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) return;
                if (result.getData() == null) return;
                if (result.getData().getExtras() == null) return;
                // The picker returns a Serializable map under "space", and its "fileUrl" names the
                // file to download. Scene 0 is the high-gloss slot and scene 1 the low-reflection
                // slot.
                currentSpace = (Map) result.getData().getExtras().getSerializable("space");
                downloadSpace(0, Utility.myConvertToString(currentSpace.get("fileUrl")));
            }
    );
    private final ActivityResultLauncher<Intent> launcherL = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) return;
                if (result.getData() == null) return;
                if (result.getData().getExtras() == null) return;
                currentSpace = (Map) result.getData().getExtras().getSerializable("space");
                downloadSpace(1, Utility.myConvertToString(currentSpace.get("fileUrl")));
            }
    );

    /**
     * Downloads the scene image, then the light image with the same file name from the Light
     * folder, then composites again. If the scene download fails, the chain stops with a toast.
     */
    private void downloadSpace(int scene, String fileName) {
        hud.show();
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
        String spaceUrl = String.format("%s/ImagesStore/02/Space/%s", "https://image.colorapp.example", fileName);
        asyncImageLoader.downloadImage(spaceUrl, 0, true, (image, imageCode) -> {
            if (image != null) {
                // The scene image is replaced before the light image arrives. If the light
                // download fails, the previous light image for that slot is kept and compositing
                // still runs.
                if (scene == 0) imageSpaceH = image;
                else imageSpaceL = image;
                //成功，再下载光影
                String lightUrl = String.format("%s/ImagesStore/02/Space/Light/%s", "https://image.colorapp.example", fileName);
                asyncImageLoader.downloadImage(lightUrl, 0, true, (lightImage, LightImageCode) -> {
                    hud.dismiss();
                    if (lightImage != null) {
                        if (scene == 0) imageSpaceH_light = lightImage;
                        else imageSpaceL_light = lightImage;
                    }
                    //创建合成图
                    createscheme();
                });
            } else {
                hud.dismiss();
                ToastUtility.showLong("下载效果图发生错误");
            }
        });
    }

    private void createscheme() {
        //1）创建纯色底图
        Bitmap bkcolor = Bitmap.createBitmap(1080, 691, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bkcolor);
        canvas.drawColor(color);
        canvas.setBitmap(bkcolor);
        canvas.save();
        //2）用底图叠加光影图，形成高光和低反的仿真图
        Bitmap spaceLightH = ImageHander.SetMultiply(this, imageSpaceH_light, bkcolor);
        Bitmap spaceLightL = ImageHander.SetMultiply(this, imageSpaceL_light, bkcolor);
        //3）空间效果图叠加合成后的底图
        imageh = ImageHander.SetImageOverlay(this, imageSpaceH, ImageHander.SetImageLight(this, spaceLightH));
        imagel = ImageHander.SetImageOverlay(this, imageSpaceL, ImageHander.SetImageLight(this, spaceLightL));
        // Only the final overlays are null-checked, and a failure in either one stops before
        // anything is displayed.
        if (imageh == null || imagel == null) {
            ToastUtility.showShort("生成效果发生错误");
            hud.dismiss();
            return;
        }
        PictureCompressUtil pictureCompressUtil = new PictureCompressUtil();
        imageh = pictureCompressUtil.ratio(imageh, 960, 614);
        imagel = pictureCompressUtil.ratio(imagel, 960, 614);
        hud.dismiss();
        // Views may only be touched on the UI thread, and this method also runs on the worker
        // thread started in onCreate.
        runOnUiThread(() -> {
            imageViewh.setImageBitmap(imageh);
            imageViewl.setImageBitmap(imagel);
            frameView.setVisibility(View.VISIBLE);
        });
    }

    private void shareImage() {
        if (imageh == null || imagel == null) {
            ToastUtility.showLong("生成效果图发生错误，请重试一次");
            return;
        }
        hud.show();
        //生成文件名
        String hexString = ColorSpaceHelper.getInstance().Color2String(color);
        // substring(1) drops the first character of the colour string. For example, "#AABBCC"
        // gives highlightscene_AABBCC.
        String hFileName = "highlightscene_" + hexString.substring(1);
        String lFileName = "lowlightscene_" + hexString.substring(1);
        //添加文本水印
        String copyright = String.format("%s © 版权所有", getString(R.string.app_name));
        // The watermarked bitmaps replace the fields, so later previews and shares use the
        // watermarked images.
        imageh = ImageUtil.drawTextToRightBottom(SimulationActivity.this, imageh, copyright, 9, Color.WHITE, 10, 10);
        imagel = ImageUtil.drawTextToRightBottom(SimulationActivity.this, imagel, copyright, 9, Color.WHITE, 10, 10);
        byte[] imgBuf1 = ImageUtils.bitmap2Bytes(imageh);
        byte[] imgBuf2 = ImageUtils.bitmap2Bytes(imagel);
        // A failed conversion to bytes stops before any upload.
        if (imgBuf1 == null || imgBuf2 == null) {
            ToastUtility.showShort("上传图片错误！");
            hud.dismiss();
            return;
        }
        //上传图片到服务器
        String filePath1 = String.format("%s/%s/Simulation/%s.jpg", "SmartColor", "01", hFileName);
        // The uploads are chained: the low-reflection image is uploaded only after the high-gloss
        // one succeeds, and the HTML only after both. Any failure closes the HUD and shows the
        // error text.
        OssObj.getInstance().uploadObjecctAsync("tutue-vr", filePath1, imgBuf1, "image/jpeg", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream fileStream) {
                String filePath2 = String.format("%s/%s/Simulation/%s.jpg", "SmartColor", "01", lFileName);
                OssObj.getInstance().uploadObjecctAsync("tutue-vr", filePath2, imgBuf2, "image/jpeg", new OssObj.OssCallBack() {
                    @Override
                    public void onSuccess(InputStream fileStream) {
                        sendShare(hFileName, lFileName);
                    }

                    @Override
                    public void onFailure(String strErr) {
                        hud.dismiss();
                        ToastUtility.showShort(strErr);
                    }
                });
            }

            @Override
            public void onFailure(String strErr) {
                hud.dismiss();
                ToastUtility.showShort(strErr);
            }
        });
    }

    /**
     * 仿真效果图分享。
     * 生成网页文件并分享
     */
    private void sendShare(String hFileName, String lFileName) {
        // If the state was already saved, the share is abandoned after the image uploads, and only
        // the HUD is closed.
        if(mStateSaved) {
            hud.dismiss();
            return;
        }
        //1、生成一个临时的html文件，并上传到服务器
        String filePath = String.format("%s/%s/Simulation/%s.html", "SmartColor", "01", ColorSpaceHelper.getInstance().Color2String(color).substring(1));
        String content = createHtml(hFileName, lFileName);
        // createHtml returns null when the template cannot be read, and nothing is uploaded then.
        if (Utility.isObjectNull(content)) {
            hud.dismiss();
            return;
        }
        //上传文件到服务器
        OssObj.getInstance().uploadObjecctAsync("tutue-vr", filePath, content.getBytes(), "text/html", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream fileStream) {
                //隐藏进度框
                hud.dismiss();
                // The upload finishes asynchronously, so the activity may already be finishing or
                // its FragmentManager destroyed by the time it returns.
                if(isFinishing()) return;
                FragmentManager fragmentManager= getSupportFragmentManager();
                if(fragmentManager.isDestroyed()) return;
                //生成网页的url
                String hexString = ColorSpaceHelper.getInstance().Color2String(color);
                String webTitle = String.format("颜色%s 的应用场景的仿真效果", hexString.toUpperCase());
                String webDesc = String.format("您的朋友：%s, 为您分享了 %s 颜色的应用场景的仿真图片", StaticVariable.getUserName(), hexString.toUpperCase());
                String webPageUrl = String.format("%s/%s/%s/Simulation/%s.html", "https://vr.colorapp.example", "SmartColor", "01", hexString.substring(1));
                String space="";
                // Scene parameters are added only after a scene has been picked. Otherwise both
                // links end with a bare "&".
                if(currentSpace != null) space=String.format("spaceFileUrl=%s&spaceNum=%s",currentSpace.get("fileUrl"),currentSpace.get("number"));
                String weburl = String.format("%s/simulation?color=%s&%s", "https://color.colorapp.example", hexString,space);
                String xcxpath = String.format("/pages/feeling/simulation/simulation?color=%s&%s", hexString,space);
                // A logged-in user's id is added to both the web link and the in-app path.
                if (StaticVariable.getLoginState()) {
                    weburl = String.format("%s/simulation?color=%s&userId=%s&%s", "https://color.colorapp.example", hexString, StaticVariable.getUserId(),space);
                    xcxpath = String.format("/pages/feeling/simulation/simulation?color=%s&userId=%s&%s", hexString, StaticVariable.getUserId(),space);
                }
                // The QR picture is built from the web link and the high-gloss image, and saved
                // locally so the fragment receives a file path.
                Bitmap qcBitmap = ImageUtil.getQcCodePic(SimulationActivity.this, weburl,imageh);
                String imgFile = ImageUtil.saveImageToLocal(qcBitmap, "smartcolor_shareImage_simulation");
                String miniprogramId = "YOUR_MINIPROGRAM_ID";
                ShareAsMiniProgramFragment.newInstance(webPageUrl, webTitle, webDesc, imgFile, xcxpath, weburl,miniprogramId).show(fragmentManager, "qccode");
            }

            @Override
            public void onFailure(String strErr) {
                hud.dismiss();
                ToastUtility.showShort(strErr);
            }
        });
    }

    private String createHtml(String hFileName, String lFileName) {
        //颜色名称和编号
        String colorname = ColorSpaceHelper.getInstance().Color2String(color);
        //生成网页内容
        AssetManager assetManager = getResources().getAssets();
        //stream流转换成String字符串
        try {
            InputStream is = assetManager.open("scenetemplate.txt");
            // parallel() does not reorder the result, because joining keeps the stream's encounter
            // order, so the template lines stay in file order.
            String result = new BufferedReader(new InputStreamReader(is)).lines().parallel().collect(Collectors.joining("\n"));
            is.close();
            String html = result.replace("{#colorname#}", colorname);
            html = html.replace("{#appname#}", getString(R.string.app_name));
            // The user name is HTML-escaped before it is inserted, and a null name becomes the
            // anonymous label.
            html = html.replace("{#username#}", TextUtils.htmlEncode(StaticVariable.getUserName() == null ? " 匿名用户" : StaticVariable.getUserName()));
            html = html.replace("{#orgnum#}", "01");
            html = html.replace("{#datetime#}", Utility.myConvertLongToDate(System.currentTimeMillis()));
            // The ".jpg" file names match the names used for the uploads in shareImage, so the
            // page can reference the images.
            html = html.replace("{#hfilename#}", String.format("%s.jpg", hFileName));
            html = html.replace("{#lfilename#}", String.format("%s.jpg", lFileName));
            String iOSUrl = "https://apps.apple.com/cn/app/idYOUR_APP_ID?l=zh&ls=1";
            html = html.replace("{#iosurl#}", iOSUrl);
            String androidUrl = "https://download.colorapp.example/android";
            html = html.replace("{#androidurl#}", androidUrl);
            html = html.replace("{#corpurl#}", getString(R.string.corp_url));
            html = html.replace("{#copyright#}", getString(R.string.corp_copyright));
            return html;
        } catch (Exception ex) {
            ToastUtility.showShort("生成html文件错误");
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here and in onStop, and cleared in onStart and onResume, so it is true exactly while
        // fragment transactions would be rejected.
        mStateSaved = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStateSaved = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStateSaved = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStateSaved = false;
    }
}
