/*
 * Lets the user type a color in RGB, HSB or Lab, or switch to picking a color from a photo, the
 * camera or a picker screen. Three ColorInputView pages sit in a ViewPager, and three segment
 * buttons are kept in step with it through the shared activeSegment index. Each page reports edits
 * through colorHadChanged into the single lab field. The compare and search buttons read that
 * field; search records a history row and opens the measure screen. The bottom buttons set the
 * host's isAutoAnalysed flag and then go through permission launchers whose results open either
 * the auto-analysis screen or the manual-pick screen. On init the fragment also loads one advert
 * from the API, may request location permission and checks the login state.
 */
package com.smart.android.smartcolor.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.guoqi.actionsheet.ActionSheet;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.smart.android.smartcolor.CameraPreviewActivity;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.activity.ImageAdvActivity;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IIntgerCallBack;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.modules.AlbumPhoto;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.ColorInputView;

import java.util.ArrayList;
import java.util.List;

/**
 * 手动输入颜色值Fragment
 */
public class ManualInputColorFragment extends BaseFragment implements ColorInputView.IColorInputDetegate {

    //点击按钮
    private final NoDoubleClickListener btnOnClicked = new NoDoubleClickListener() {
        // The clicked view's tag is converted to an int by Utility.myConvertInt and used as the
        // action id. Ids 0 to 3 pick auto photo, manual photo, live camera or direct picker; any
        // other value falls to the default branch and does nothing.
        @Override
        public void onNoDoubleClick(View v) {
            int tag = Utility.myConvertInt(v.getTag());
            OnClickPickMethod(tag);
        }
    };

    /**
     * Advert bar, made visible only when loadAdv receives at least one record.
     */
    private LinearLayout lineadv;//广告栏
    private ImageView imageadv;//广告图片

    // 颜色部分
    private ViewPager vp;//方式布局容器
    /**
     * Holds the three input pages in the order RGB, HSB, Lab, so a list index equals both the
     * pager position and activeSegment.
     */
    private List<View> pageView;//分页容器


    private Button buttonHsb;//HSB页面按钮
    private Button buttonLab;//Lab页面按钮
    private Button buttonRgb;//RGB页面按钮
    /**
     * 0 means RGB, 1 HSB and 2 Lab. Both the segment buttons and the pager listener write it, and
     * the segment handler reads it to choose the page.
     */
    private int activeSegment;//激活分页

    /**
     * Last color reported by any input page, or the color passed to searchColor. Null means
     * nothing has been entered yet, and choosing photo or camera resets it to null.
     */
    private LAB lab;//当前采集

    /**
     * Must run after the view exists, since every lookup goes through getView(). All four bottom
     * buttons share one debounced listener and are told apart by their tags.
     */
    private void initView() {
        lineadv = (LinearLayout) this.getView().findViewById(R.id.lineadv);
        imageadv = (ImageView) this.getView().findViewById(R.id.imageadv);
        vp = this.getView().findViewById(R.id.vp);

        //底部按钮
        Button btnPick = this.getView().findViewById(R.id.btn_pick);
        Button btnAuto = this.getView().findViewById(R.id.btn_auto);
        Button btnCamera = this.getView().findViewById(R.id.btn_camera);
        Button btnColor = this.getView().findViewById(R.id.btn_color);

        //注册按钮事件
        btnPick.setOnClickListener(btnOnClicked);
        btnAuto.setOnClickListener(btnOnClicked);
        btnCamera.setOnClickListener(btnOnClicked);
        btnColor.setOnClickListener(btnOnClicked);

    }

    /**
     * 加载广告
     */
    private void loadAdv() {

        // The request asks for one record on page 1, sorted on ID with direction 1. The where
        // string is sent unchanged.
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere("ad_position_id=4 and media_type=4 and enabled=1");
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        pagerFilter.setSortField("ID");
        pagerFilter.setSortDirection(1);

        ApiUtils.getInstance().request("Shop_ad", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // The Data string is parsed as JSON and its recordList array is turned into a
                // list; only the first entry is ever shown.
                JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                List<JSONObject> advList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);

                if (advList != null && advList.size() > 0) {
                    ClassFun.getInstance().imageFromUrl(imageadv, advList.get(0).getString("image_url"));
                    // The listener captures the same list, so openAdv acts on the record whose
                    // image is displayed.
                    imageadv.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {

                            openAdv(advList);
                        }
                    });

                    // The bar becomes visible only on this path; a failure response leaves it as
                    // the layout declared it.
                    lineadv.setVisibility(View.VISIBLE);
                } else {
                    // An empty result removes any earlier click handler, so tapping the image does
                    // nothing.
                    imageadv.setOnClickListener(null);
                }
            }

            @Override
            public void failure(ApiResult apiResult) {

            }
        });
    }

    /**
     * initView and loadTabViews must run before setupSegmentedControl, because the segment handler
     * uses vp and pageView. The pager listener relies on the buttons that setupSegmentedControl
     * looks up.
     */
    @Override
    protected void init() {

        setTitle("获取颜色");
        enableLeftButton("比较");
        enableRightButton("", R.mipmap.icon_search);
        initView();
        loadTabViews();

        // The screen starts on the RGB segment, matching the button colored active in
        // setupSegmentedControl.
        activeSegment = 0;//激活分页
        setupSegmentedControl();
        if (lab != null) {
            if (activeSegment != 1) {
                buttonHsb.performClick();
            } else {
                buttonRgb.performClick();
            }
        }

        loadAdv();//加载广告

        //申请位置权限
        if(ClassFun.getInstance().alertPermissionMessage(context, 1)){
            locationPermission.launch(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }

        //检查登录状态
        if(!"yes".equals(ClassFun.getInstance().readSharedPre(context,"ignoreLoginStatus"))){
            getMainActivity().checkLoginStatus(null);
        }else{
            if(ClassFun.getInstance().alertPermissionMessage(context,2)){
                getMainActivity().checkLoginStatus(null);
            }
        }

    }

    // 设置分页UI
    private void loadTabViews() {

        // Each page is its own ColorInputView with this fragment as delegate, so an edit on any
        // page updates lab. All three share one LayoutParams instance.
        pageView = new ArrayList<>();
        // RGB分页
        ColorInputView view = new ColorInputView(context);
        view.setDetegate(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        pageView.add(view);
        // HSB分页
        ColorInputView view1 = new ColorInputView(context);
        view1.setDetegate(this);
        view1.setLayoutParams(params);
        pageView.add(view1);
        // Lab分页
        ColorInputView view2 = new ColorInputView(context);
        view2.setDetegate(this);
        view2.setLayoutParams(params);
        pageView.add(view2);
        // TabAdapter shows the views in list order, which fixes the position-to-segment mapping.
        TabAdapter adapter = new TabAdapter(pageView);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe is turned into a segment button click. The segment handler then recolors
                // the buttons and reloads the newly shown page with the current lab.
                activeSegment = position;
                switch (activeSegment) {
                    case 0: {
                        buttonRgb.performClick();
                    }
                    break;
                    case 1:
                        buttonHsb.performClick();
                        break;
                    case 2:
                        buttonLab.performClick();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    @Override
    protected int layoutId() {
        return R.layout.fragment_manualinputcolor;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Screen-opening callbacks a host can implement; the code in this file calls methods of the
     * same names on getMainActivity().
     */
    public interface ManualInputColorFragmentDelegate {
        void openManualPickPictureFragment(String imagePath, boolean isautoScan);

        void openColorPickerFragment();

        void openCameraPickColorFragment();

        void openCompareColorFragment(int color);

        void openHistoryFragment();

        void openMeasureFragment(ColorCard card);
    }

    //相机
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // When permission is granted, CameraPreviewActivity is started through takePhotoLauncher,
        // which receives the captured image path. A refusal shows the permissions dialog for the
        // camera.
        if (isGranted) {
            Intent intent = new Intent(context, CameraPreviewActivity.class);
            this.takePhotoLauncher.launch(intent);
        }else{
            ClassFun.getInstance().showPermissionsDialog(context,"相机");
        }
    });

    //Android13:授予照片和视频权限（相册）
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                this.openPhotoLauncher33.launch(intent);
            } else {
                this.openPhotoLauncher.launch(new String[]{"image/*"});
            }
        }else{
            ClassFun.getInstance().showPermissionsDialog(context,"相册");
        }
    });

    //选择照片回调
    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
        // The uri is null when the user cancels, and nothing happens. Otherwise AlbumPhoto turns
        // it into a file path, and an empty or null path shows an error toast.
        if (uri != null) {
            // 处理返回的图片uri

            String imagePath = AlbumPhoto.handleImgeOnKitKat(context, uri);
            if (!Utility.isObjectNull(imagePath)) {
                // isAutoAnalysed was set by OnClickPickMethod before the sheet opened. It chooses
                // between the automatic analysis screen and manual picking, which is opened with
                // isautoScan false.
                if (getMainActivity().isAutoAnalysed) {
                    getMainActivity().openManualAutoColorFragment(imagePath);
                } else {
                    getMainActivity().openManualPickPictureFragment(imagePath, false);
                }
            } else {
                ToastUtility.showShort("打开图片发生错误!");
            }
        }
    });

    //安卓13+选择图片回调
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Only a RESULT_OK result that carries data is handled; a cancelled picker is ignored.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            String imagePath = AlbumPhoto.handleImgeOnKitKat(context, result.getData().getData());
            if (!Utility.isObjectNull(imagePath)) {
                if (getMainActivity().isAutoAnalysed) {
                    getMainActivity().openManualAutoColorFragment(imagePath);
                } else {
                    getMainActivity().openManualPickPictureFragment(imagePath, false);
                }
            } else {
                ToastUtility.showShort("打开图片发生错误!");
            }
        }
    });

    //拍摄回调
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // CameraPreviewActivity returns the saved image path in the ImagePath extra. That path is
        // passed on without the empty check used for album images.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            if (getMainActivity().isAutoAnalysed) {
                getMainActivity().openManualAutoColorFragment(result.getData().getStringExtra("ImagePath"));
            } else {
                getMainActivity().openManualPickPictureFragment(result.getData().getStringExtra("ImagePath"), false);
            }
        }
    });

    //取色选择照片/相机
    private void showPhoto() {
        // The action sheet needs the fragment's context, so nothing is shown once the fragment is
        // detached.
        if (!isAdded()) return;

        ActionSheet.showSheet(context, position -> {
            switch (position) {

                // Sheet positions 100 and 200 mean album and camera; any other position does
                // nothing.
                case 100:        //照片

                    // Android 13 replaced the storage read permission with READ_MEDIA_IMAGES. Both
                    // permissions are routed through the same storagePermission launcher.
                    if (Build.VERSION.SDK_INT >= 33) {
                        //Android13:授予照片和视频权限
                        storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        //授予外部存储访问权限
                        storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    // lab is cleared as soon as a source is chosen, not when an image returns. A
                    // later compare then passes 0 and a later search returns early.
                    lab = null;
                    break;
                case 200:        //相机
                    cameraPermission.launch(Manifest.permission.CAMERA);
                    lab = null;
                    break;
            }

        }, null);

    }

    //实时取色相机权限回调
    private final ActivityResultLauncher<String> cameraLivePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // Live picking needs only camera permission; on grant the host opens its live camera
        // screen directly.
        if (isGranted) {
            getMainActivity().openCameraPickColorFragment();
        }else{
            ClassFun.getInstance().showPermissionsDialog(context,"相机");
        }
    });

    //----------------------rgb/hsv/lab分段控制器代码----------------
    private void setupSegmentedControl() {
        // RGB starts active and the other two inactive, matching activeSegment 0 set in init.
        buttonRgb = getView().findViewById(R.id.toggleButtonRgb);
        buttonHsb = getView().findViewById(R.id.toggleButtonHsb);
        buttonLab = getView().findViewById(R.id.toggleButtonLab);

        refreshSegmentedButtonColors(buttonRgb, true);
        refreshSegmentedButtonColors(buttonHsb, false);
        refreshSegmentedButtonColors(buttonLab, false);

        // One handler serves all three buttons and tells them apart by identity. For example, an
        // HSB click sets activeSegment to 1, calls setViewColor(1, lab) on page 1 and moves the
        // pager to item 1.
        View.OnClickListener segmentChangedHandler = view -> {
            if (view == buttonRgb) {
                activeSegment = 0;
                refreshSegmentedButtonColors(buttonRgb, true);
                refreshSegmentedButtonColors(buttonHsb, false);
                refreshSegmentedButtonColors(buttonLab, false);
            } else if (view == buttonHsb) {
                activeSegment = 1;
                refreshSegmentedButtonColors(buttonRgb, false);
                refreshSegmentedButtonColors(buttonHsb, true);
                refreshSegmentedButtonColors(buttonLab, false);
            } else if (view == buttonLab) {
                activeSegment = 2;
                refreshSegmentedButtonColors(buttonRgb, false);
                refreshSegmentedButtonColors(buttonHsb, false);
                refreshSegmentedButtonColors(buttonLab, true);
            }

            //切换后，而且需要刷新当前分页的数据
            ((ColorInputView) pageView.get(activeSegment)).setViewColor(activeSegment, lab);
            vp.setCurrentItem(activeSegment);
        };

        buttonRgb.setOnClickListener(segmentChangedHandler);
        buttonHsb.setOnClickListener(segmentChangedHandler);
        buttonLab.setOnClickListener(segmentChangedHandler);
    }

    /**
     * An active button is white text on material_blue; an inactive one uses the inverse colors.
     */
    private void refreshSegmentedButtonColors(Button button, boolean active) {
        if (active) {
            button.setTextColor(ContextCompat.getColor(context, R.color.white));
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.material_blue));
        } else {
            button.setTextColor(ContextCompat.getColor(context, R.color.material_blue));
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * 点击 比较 按钮
     */
    @Override
    protected void navLeftClicked() {
        // With no color entered the compare screen receives 0. Otherwise it receives the packed
        // color int that Lab2Color produces from the current Lab value.
        KeyboardUtils.hideSoftInput(getView());
        //比较颜色:如果当前录入为空则传0，否则传当前录入颜色
        if (this.lab == null) {
            getMainActivity().openCompareColorFragment(0);
        } else {
            getMainActivity().openCompareColorFragment(ColorSpaceHelper.getInstance().Lab2Color(this.lab));
        }
    }

    /**
     * 点击 放大镜 按钮
     */
    @Override
    protected void navRightClicked() {
        //搜索数据
        KeyboardUtils.hideSoftInput(getView());
        // Searches with the last entered color; searchColor ignores a null lab.
        searchColor(lab);
    }

    //位置权限回调
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The dialog appears when the result map has no entry for coarse location or the
                // entry is false. A true entry shows nothing.
                if (result.get(Manifest.permission.ACCESS_COARSE_LOCATION) != null) {
                    if (!(boolean) result.get(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
                    }
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "位置信息");
                }
    });


    //根据颜色值检索	//IntgerCallBack委托 成功回调
    @Override
    public void searchColor(LAB lab) {

        // With nothing entered there is nothing to search, so no host call is made.
        if (lab == null) {
            return;
        }

        getMainActivity().SearchActionMode(new IIntgerCallBack() {

            @Override
            public void success(int actionmode) {
                // Mode 0 requires downloaded color cards; without them the download prompt is
                // shown and the search stops. On the other branch the field is set from the
                // parameter before inserHistory, because inserHistory reads the field rather than
                // the argument.
                if (actionmode == 0  &&  !StaticVariable.getIsColorCardReady()) {
                    getMainActivity().showDownloadColorCard();
                } else {

                    //保留录入颜色
                    ManualInputColorFragment.this.lab = lab;
                    //记录采集历史
                    inserHistory();

                    //开始检索颜色
                    ColorCard card = new ColorCard();
                    // Light compensation is applied only to the card sent for measuring; the
                    // history row keeps the uncompensated values.
                    card.setLab(ClassFun.getInstance().LightCompensate(lab, false));
                    card.setSource("颜色值输入");
                    getMainActivity().openMeasureFragment(card);

                }
            }

            @Override
            public void failure(String msg) {
                // Errors from choosing the action mode are only shown as a short toast.
                ToastUtility.showShort(msg);
            }

        });

    }

    //记录采集历史
    private void inserHistory() {
        // Requires a non-null lab, which searchColor guarantees by assigning it first. The name is
        // Lab2String upper-cased, H and C come from the LCHab conversion, and L, A, B are the raw
        // Lab values.
        String color = ColorSpaceHelper.getInstance().Lab2String(this.lab);
        LCHab lchab = LCHab.fromLAB(this.lab);

        JSONObject bodyMap = new JSONObject() {{

            put("Name", color.toUpperCase());
            put("H", lchab.getH());
            put("C", lchab.getC());
            put("L", ManualInputColorFragment.this.lab.getL());
            put("A", ManualInputColorFragment.this.lab.getA());
            put("B", ManualInputColorFragment.this.lab.getB());
            // The Y component of XYZ is scaled by 100 and rounded; for example, Y = 0.1842 gives
            // Math.round(18.42) = 18.
            put("Lrv", Math.round(ManualInputColorFragment.this.lab.toXYZ().getY() * 100));
            put("OrgNum", "01");
            // Customer and client numbers come from shared preferences. CreateTime is milliseconds
            // since the epoch, and position and IP come from values held in StaticVariable.
            put("CusNum", ClassFun.getInstance().readSharedPre(context, "cusNum"));
            put("ClientNum", ClassFun.getInstance().readSharedPre(context, "clientNum"));

            put("Source", "颜色值输入");
            put("CreateTime", System.currentTimeMillis());
            put("CreateIp", StaticVariable.getLocalIp());
            put("MobileType", "Android");
            put("MobileVersionName", DeviceUtils.getSDKVersionName());
            put("MobileModel", DeviceUtils.getModel());
            put("MobileManufacturer", DeviceUtils.getManufacturer());
            put("AppVersion", ClassFun.getInstance().getLocalVersionName(context));
            put("Latitude", StaticVariable.getLatitude());
            put("Longitude", StaticVariable.getLongitude());
            put("SerialNo", "");

        }};

        // The row is stored only in the local database through SqlLiteHelper.
        SqlLiteHelper.getInstance(context).addHistory(bodyMap);

    }

    //MARK: - ColorInputView选色器委托事件
    @Override
    public void colorHadChanged(LAB tempcolor) {
        // Every edit on any page replaces the stored color. This is the only way typed values
        // reach compare, search and history.
        lab = tempcolor;
    }

    //各种方式获取颜色
    private void OnClickPickMethod(int actionId) {
        // The keyboard is hidden before any screen or sheet opens, so it does not stay over the
        // next view.
        KeyboardUtils.hideSoftInput(getView());
        // The flag defaults to true for every action, and only case 1 sets it to false. The photo
        // and camera callbacks read it later to choose between the auto-color and manual-pick
        // screens, so it must be set before showPhoto runs.
        getMainActivity().isAutoAnalysed = true;
        switch (actionId) {
            case 0://本机拾色–自动
                showPhoto();
                break;
            case 1://本机拾色–手动
                getMainActivity().isAutoAnalysed = false;
                showPhoto();
                break;
            case 2://实时取色
                // Live picking asks for camera permission first; cameraLivePermission opens the
                // screen on grant.
                cameraLivePermission.launch(Manifest.permission.CAMERA);
                break;
            case 3://直接拾色
                // The direct picker needs no permission and opens at once.
                getMainActivity().openColorPickerFragment();
                break;
            default:
                break;
        }
    }

    //打开广告
    private void openAdv(List<JSONObject> list) {

        // The activity must still be attached and not finishing, and a record with an empty link
        // is ignored.
        if(!isAdded()) return;

        // Casts the host context to AppCompatActivity.
        AppCompatActivity context = (AppCompatActivity) this.context;
        if(context==null || context.isFinishing()) return;

        String name = list.get(0).getString("name");
        String link = list.get(0).getString("link");
        if(StringUtils.isEmpty(link)) return;

        // %d requires an integer user id. A user id of 12 with cusnum A1 gives
        // "?userId=12&cusnum=A1", which is appended only for the mini-program types.
        String val = String.format("?userId=%d&cusnum=%s",StaticVariable.getUserId(),StaticVariable.getCusNum());
        // fastjson's getIntValue yields 0 when link_type is missing, which selects the web view.
        // Types 1 to 3 differ only in the program identifier passed, and type 4 opens the link as
        // an image; other values do nothing.
        switch(list.get(0).getIntValue("link_type")){
            case 0:

                //打开web
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("vrUrl", link);
                intent.putExtra("title", name);
                startActivity(intent);

                break;
            case 1: //小程序
                ClassFun.getInstance().LaunchWxMiniProgram(context,link + val,"MINI_PROGRAM_ID_1");
                break;
            case 2://小程序
                ClassFun.getInstance().LaunchWxMiniProgram(context,link + val,"MINI_PROGRAM_ID_2");
                break;
            case 3://小程序
                ClassFun.getInstance().LaunchWxMiniProgram(context,link + val,"MINI_PROGRAM_ID_3");
                break;
            case 4://图片
                Intent myintent = new Intent(context, ImageAdvActivity.class);
                myintent.putExtra("imageUrl", link);
                myintent.putExtra("title", name);
                startActivity(myintent);
                break;
        }

    }

    //ALERT新手引导
    private boolean alterReadCourse(int actionId) {

        // The dialog is offered only while the isfirstlaunch preference is unset and the fragment
        // is attached. Both buttons store "no", so it is shown at most once.
        boolean isShow = Utility.isObjectNull(ClassFun.getInstance().readSharedPre(context, "isfirstlaunch"));

        //首次启动（尚未记录）时弹出
        if (isShow && isAdded()) {

            MyAlertDialog myDig = new MyAlertDialog(context).builder().setTitle("是否查看操作说明")
                    .setMsg("阅读操作说明，可以使您更方便、更有效率地体验本APP")
                    .setCancelable(false)
                    .setPositiveButton("确定", v -> {

                        ClassFun.getInstance().saveSharedPre(context, "isfirstlaunch", "no");
                        //打开web
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("vrUrl", "https://docs.example/course.html");
                        intent.putExtra("title", "操作说明");
                        startActivity(intent);


                    }).setNegativeButton("取消", v -> {
                ClassFun.getInstance().saveSharedPre(context, "isfirstlaunch", "no");
                // Declining continues with the action that was requested, by running
                // OnClickPickMethod with the same id.
                OnClickPickMethod(actionId);
            });
            // The dialog cannot be dismissed by tapping outside, so one of the two buttons must be
            // chosen.
            myDig.show();

        }

        // The value is decided from the preference before the user answers, so callers learn
        // whether the guide was due, not what the user chose.
        return isShow;

    }
}
