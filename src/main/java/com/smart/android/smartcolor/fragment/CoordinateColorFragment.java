/*
 * Shows five colour-harmony pages for one colour card in a ViewPager, with a row of five segmented
 * buttons kept in step with the pager. init finds the views, builds one CoordinateView per scheme
 * at indexes 0 to 4, and wires the buttons and the pager so that activeSegment and tabname follow
 * the visible page. The save, favourite and share actions work from that page: save matches each
 * of its colours to a local card through SQLite and a delta filter, then posts a palette that
 * starts with the source card. Favourite posts the source hex plus four page colours, and share
 * first asks for storage permission, then turns the pager into an image with a QR code. Tapping a
 * colour inside a page comes back through the delegate callbacks and opens the colour scan screen.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.activity.CoordinateHelpActivity;
import com.smart.android.smartcolor.adapters.TabAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.CoordinateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the CoordinateView delegate, so each of the five pages can call colorSearch or
 * backToColorDetail on this fragment.
 */
public class CoordinateColorFragment extends BaseFragment implements CoordinateView.IColorClickedDetegate{
    /**
     * Index 0 to 4 of the visible scheme; the same index selects the entry in pageView, the pager
     * item and the highlighted button, and it is set both by button taps and by page swipes.
     */
    private int activeSegment;
    private ViewPager vp;
    private Button buttonCon,buttonTriad,buttonAnalagou,buttonMono,buttonRectangle;
    private ColorCard card;
    /**
     * Label of the current scheme; it starts as the first scheme's label to match activeSegment 0,
     * and saveToFav puts it in the favourite's name.
     */
    private String tabname="互补色";
    /**
     * One progress indicator shared by saveFavority and saveToFav; each request replaces it and
     * dismisses it in both of its callbacks.
     */
    private KProgressHUD hud;
    /**
     * The five pages in scheme order; position i must match button i and activeSegment i, because
     * saveClicked and saveToFav cast pageView.get(activeSegment) to read the visible colours.
     */
    private List<View> pageView;
    @Override
    public void colorSearch(int color) {
        // The tapped ARGB colour becomes Lab and goes through LightCompensate with false, the same
        // step getColorCardData uses before matching, then opens the scan screen tagged with this
        // screen's source.
        ColorCard c=new ColorCard();
        c.setLab(ClassFun.getInstance().LightCompensate(ColorSpaceHelper.getInstance().Color2Lab(color),false));
        c.setSource("协调色");
        getMainActivity().openScanColorFragment(c);
    }

    @Override
    public void backToColorDetail() {
        // Closes this modal fragment without animation.
        getMainActivity().closeModalFragment(this,false);
    }
    @Override
    protected void init() {
        setTitle("协调色");
        enableLeftButton("返回",0);
        enableRightButton("分享",0);

        initView();
        loadTabViews();
        activeSegment=0;
        setupSegmentedControl();
    }
    //分享
    @Override
    protected void navRightClicked() {
        // Without a login the share stops here and no permission is requested.
        if (!StaticVariable.getLoginState()) {
            ToastUtility.showShort("未登录系统，不能分享");
            return;
        }
        // The answer arrives in the storagePermission callback, which calls sendShare only when
        // the permission is granted.
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * Builds the share text, a web link and a mini-program path from the card number; when the
     * user is logged in, both the link and the path also carry the user id.
     */
    private void sendShare() {
        String shareMessage = String.format("您的朋友：%s, 为您分享了编号为：%s 色卡的配色方案", StaticVariable.getUserName(), card.getName());
        String url = String.format("https://color.palette-site.example/colorcard?number=%s", card.getNumber());
        String path = String.format("/pages/feeling/colorcard/colorcard?number=%s", card.getNumber());
        if (StaticVariable.getLoginState()) {
            url = String.format("https://color.palette-site.example/colorcard?number=%s&userId=%s", card.getNumber(), StaticVariable.getUserId());
            path = String.format("/pages/feeling/colorcard/colorcard?number=%s&userId=%s", card.getNumber(), StaticVariable.getUserId());
        }
        // Draws the pager as it is currently laid out into a bitmap, so the shared image shows
        // whichever scheme page is visible.
        Bitmap bitmap = ImageUtil.convertViewToBitmap(getView().findViewById(R.id.vp));
        // Combines the QR code for the web link with the pager bitmap, then saves the result
        // locally and passes its path to the share dialog.
        Bitmap qrCodebitmap = ImageUtil.getQcCodePic(context, url, bitmap);
        //保存图片
        String imagePath = ImageUtil.saveImageToLocal(qrCodebitmap, "smartcolor_shareImage_coordinate");

        ShareAsMiniProgramFragment newFrag = ShareAsMiniProgramFragment.newInstance("http://www.palette-site.example", shareMessage, shareMessage, imagePath, path, url, "gh_placeholder_app_id");
        newFrag.show(fragmentManager,"qccode");
    }
    private Bitmap createShareImage() {
        Bitmap newColorImage = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newColorImage);
        int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(card.getLab(), true));
        canvas.drawColor(color);//先填充上背景色
        Paint paint = new Paint();
        paint.setAntiAlias(true);//消除锯齿
        paint.setColor(Util.getTextColorForBackground(color));
        paint.setTextSize(16);
        canvas.drawText(card.getName(), 50, 60, paint);//绘制主标题
        paint.setTextSize(12);
        canvas.drawText(card.getBrandName(), 50, 80, paint);
        canvas.drawText(card.getCardTypeName(),50,100,paint);
        canvas.drawText("支持小罐漆",50,120,paint);
        return newColorImage;
    }
    /**
     * Highlights the first button to match activeSegment 0, then gives all five buttons one shared
     * listener. The listener tells them apart by object identity, sets the index and label, and
     * highlights only the tapped button.
     */
    private void setupSegmentedControl() {
        refreshSegmentedButtonColors(buttonCon, true);
        refreshSegmentedButtonColors(buttonTriad, false);
        refreshSegmentedButtonColors(buttonAnalagou, false);
        refreshSegmentedButtonColors(buttonMono, false);
        refreshSegmentedButtonColors(buttonRectangle, false);
        View.OnClickListener onClickListener=view -> {
            if (view == buttonCon) {
                activeSegment = 0;
                tabname = "互补色";
                refreshSegmentedButtonColors(buttonCon, true);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (view == buttonTriad) {
                activeSegment = 1;
                tabname = "三色组";
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, true);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (view == buttonAnalagou) {
                activeSegment = 2;
                tabname = "相似色";
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, true);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (view == buttonMono) {
                activeSegment = 3;
                tabname = "单色";
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, true);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (view == buttonRectangle) {
                activeSegment = 4;
                tabname = "矩形";
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, true);
            }
            // Moves the pager to the chosen scheme; this line is also reached when a swipe
            // triggers performClick through onPageSelected.
            vp.setCurrentItem(activeSegment);
        };
        buttonCon.setOnClickListener(onClickListener);
        buttonTriad.setOnClickListener(onClickListener);
        buttonAnalagou.setOnClickListener(onClickListener);
        buttonMono.setOnClickListener(onClickListener);
        buttonRectangle.setOnClickListener(onClickListener);
    }
    /**
     * The selected button gets white text on blue, and the unselected ones get the reverse, so
     * exactly one button looks active after each refresh pass.
     */
    private void refreshSegmentedButtonColors( Button button, boolean isOn) {
        if (isOn) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }
    /**
     * Must be called before init, since loadTabViews passes this card to every page, and the save,
     * favourite and share actions read it later.
     */
    public void setArgs(ColorCard card) {
        this.card=card;
    }
    private void initView() {
        // Looks views up through getView(), so it only works once the fragment's view exists.
        vp=getView().findViewById(R.id.vp);
        buttonCon=getView().findViewById(R.id.toggleButtonCon);
        buttonTriad=getView().findViewById(R.id.toggleButtonTril);
        buttonAnalagou=getView().findViewById(R.id.toggleButtonRect);
        buttonMono=getView().findViewById(R.id.toggleButtonSimi);
        buttonRectangle=getView().findViewById(R.id.toggleButtonRectangle);

        getView().findViewById(R.id.btn_save).setOnClickListener(v -> {
                    // Saving to a palette is allowed only when the search action is 0, which the
                    // message ties to local cards; the matching in getColorCardData queries the
                    // local database.
                    if(StaticVariable.getSearchaction()!=0) {
                        ToastUtility.showShort("只有使用本地色卡时，才能保存色卡至方案");
                    }else{
                        saveClicked();
                    }
                }
        );
        getView().findViewById(R.id.btn_addtofav).setOnClickListener(v -> saveToFav());
        getView().findViewById(R.id.btn_help).setOnClickListener(v -> {
            // Make sure that the fragment is still attached before doing anything
            if (!isAdded()) return;
            // open the help screen
            startActivity(new Intent(context, CoordinateHelpActivity.class));
        });
    }
    //保存配色方案，须先登录
    private void saveClicked() {
        // Runs only after the login check succeeds. Each colour on the visible page is matched to
        // a local card, colours without a match are dropped, and the source card is placed first.
        // For example, a page with three colours where two match gives a list of three: the source
        // card plus the two matches.
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                int[] colors = ((CoordinateView) pageView.get(activeSegment)).getCurColor();
                if(colors==null){
                    return;
                }
                List<ColorCard> cards=new ArrayList<ColorCard>();
                for(int c:colors){
                    ColorCard card= getColorCardData(c);
                    if(card!=null){
                        cards.add(card);
                    }
                }
                // If no colour matched any local card, nothing is saved.
                if(cards.size()==0) {
                    ToastUtility.showShort("没有相关的色卡可以支持该配色方案");
                    return;
                }
                // Here card is the fragment's field, because the loop's local card is only in
                // scope inside the loop.
                cards.add(0,card);
                saveToPalettte(cards);
            }

            // A failed login check ends the save silently.
            @Override
            public void failure(String msg) {

            }
        });
    }
    /**
     * Creates the five pages, passing each its scheme index to setCard, which fixes the order that
     * activeSegment depends on. A page listener then mirrors swipes onto the buttons.
     */
    private void loadTabViews() {
        pageView=new ArrayList<>();
        CoordinateView complementColorView=new CoordinateView(context);
        complementColorView.setDetegate(this);
        complementColorView.setCard(0,card);
        pageView.add(complementColorView);

        CoordinateView tricolorView=new CoordinateView(context);
        tricolorView.setDetegate(this);
        tricolorView.setCard(1,card);
        pageView.add(tricolorView);

        CoordinateView analogousColor=new CoordinateView(context);
        analogousColor.setDetegate(this);
        analogousColor.setCard(2,card);
        pageView.add(analogousColor);

        CoordinateView SingleColorView=new CoordinateView(context);
        SingleColorView.setDetegate(this);
        SingleColorView.setCard(3,card);
        pageView.add(SingleColorView);

        CoordinateView rectangleColorView=new CoordinateView(context);
        rectangleColorView.setDetegate(this);
        rectangleColorView.setCard(4,card);
        pageView.add(rectangleColorView);

        TabAdapter adapter = new TabAdapter(pageView);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe updates the index, then performClick on the matching button runs the
                // shared listener, which refreshes the highlight and tabname and calls
                // setCurrentItem with the page already shown.
                activeSegment=position;
                switch (position){
                    case 0: {
                        buttonCon.performClick();
                        break;
                    }
                    case 1: {
                        buttonTriad.performClick();
                        break;
                    }
                    case 2: {
                        buttonAnalagou.performClick();
                        break;
                    }
                    case 3: {
                        buttonMono.performClick();
                        break;
                    }
                    case 4: {
                        buttonRectangle.performClick();
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    //协调色在线保存
    private  void saveToPalettte(List<ColorCard> cards){
        // Asks for a palette name; an empty result shows a toast and leaves the dialog open, while
        // a name hides the keyboard, starts the upload and closes the dialog.
        MyAlertInputDialog saveDialog = new MyAlertInputDialog(context).builder().setTitle("请输入").setEditText("调色板名称");
        saveDialog.setPositiveButton("确认", view -> {
            if(Utility.isObjectNull(saveDialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(view);
            saveFavority(cards,saveDialog.getResult());
            saveDialog.dismiss();
        }).setNegativeButton("取消", view -> {
            KeyboardUtils.hideSoftInput(view);
            saveDialog.dismiss();
        });
        saveDialog.show();
    }
    /**
     * The main record has ID 0, an empty Number, the user number, a fixed remark and the current
     * time in milliseconds. The sub list has one entry per card in list order, so the source card
     * stays first. The body sent is {"main": record, "sub": entries}.
     */
    private void saveFavority(List<ColorCard> cards,String paletteName) {
        JSONObject jobj=new JSONObject();
        jobj.put("ID",0);
        jobj.put("Number","");
        jobj.put("Name", paletteName);
        jobj.put("OrgNum","01");
        jobj.put("ClientNum", StaticVariable.getUserNum());
        jobj.put("FileUrl", "");
        jobj.put("Remark", "来自协调色配色方案");
        jobj.put("StopFlag",false);
        jobj.put("CreateTime", System.currentTimeMillis());
        List<JSONObject> sub=new ArrayList<>();
        for(int i=0;i<cards.size();i++){
            String hexstr=cards.get(i).getHexString();
            // Cards without a stored hex get one derived from their Lab values.
            if(Utility.isObjectNull(hexstr)) {
                hexstr=ColorSpaceHelper.getInstance().Lab2String(cards.get(i).getLab());
            }
            JSONObject card=new JSONObject();
            card.put("L", cards.get(i).getLab().getL());
            card.put("A", cards.get(i).getLab().getA());
            card.put("B", cards.get(i).getLab().getB());
            card.put("hexString", hexstr);
            card.put("Remark", "");
            card.put("SampleNum", cards.get(i).getNumber());
            card.put("SampleName", cards.get(i).getName());
            card.put("CardTypeName", cards.get(i).getCardTypeName());
            card.put("CardTypeNum", cards.get(i).getCardTypeNum());
            card.put("BrandName", cards.get(i).getBrandName());
            card.put("CardId", cards.get(i).getID());
            card.put("FloorPrice", cards.get(i).getFloorPrice());

            sub.add(card);
        }
        // Shown before the request and dismissed in both the success and the failure callback.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");
        hud.show();
        // Double-brace initialisation creates an anonymous JSONObject subclass whose instance
        // block fills the two keys.
        JSONObject main=new JSONObject(){
            {
                put("main",jobj);
                put("sub",sub);
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", main,new ApiUtils.ApiCallBack(){
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // Errno 0 marks success; the returned Data is parsed, and its number is stored
                // with the palette name in shared preferences as the last saved palette.
                if (apiResult.Errno == 0) {
                    JSONObject obj= JSONObject.parseObject(apiResult.Data);
                    ToastUtility.showShort("保存配色方案成功！");
                    ClassFun.getInstance().saveSharedPre(context,"lastSavePattan",paletteName);
                    ClassFun.getInstance().saveSharedPre(context,"lastSavePattanNum",obj.getString("number"));
                } else {
                    ToastUtility.showShort("保存配色方案发生错误！");
                }
            }
            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("保存配色方案发生错误！" + apiResult.Errmsg);
            }
        });
    }

    // 在本地色卡中查找与该颜色最接近的色卡
    private ColorCard getColorCardData(int color){

        // Builds the SQL filter. A non-empty local card type list restricts matches to those type
        // numbers, with each quoted and any single quote doubled. For example, A1 and B'2 give
        // StopFlag=0 and CardTypeNum in ('A1','B''2'); otherwise only StopFlag=0 applies.
        List<JSONObject> objs= StaticVariable.getLocalCardTypeList();
        String where1="";
        if(objs!=null&&objs.size()>0){
            StringBuilder sb=new StringBuilder();
            for(JSONObject o:objs) {
                sb.append("'").append(String.valueOf(o.get("number")).replace("'", "''")).append("',");
            }
            if(sb.length()>0){
                // Drops the trailing comma left after the last quoted number.
                sb.deleteCharAt(sb.length() - 1);
                where1 = "StopFlag=0 and CardTypeNum in (" + sb + ")";
            }else{
                where1="StopFlag=0";
            }
        }else{
            where1="StopFlag=0";
        }
        // The colour is converted to Lab with LightCompensate false, then to LCh so that the
        // database query can filter on hue.
        LAB lab= ClassFun.getInstance().LightCompensate(ColorSpaceHelper.getInstance().Color2Lab(color),false);
        LCHab degreecolor=LCHab.fromLAB(lab);
        double huevalue= Math.abs(degreecolor.getH());
        // Passes the absolute hue and the hue tolerance floored to an int; a tolerance of 5.7
        // becomes 5.
        List<ColorCard> temp= SqlLiteHelper.getInstance(context).queryData(where1, huevalue, (int) Math.floor(StaticVariable.getHueTolerance()));
        ColorCard card=new ColorCard();
        card.setLab(lab);
        card.setSource("协调色");
        // getDeltaList filters the hue candidates against the target Lab by the delta tolerance;
        // the first entry is returned, and an empty list gives null, so saveClicked skips that
        // colour.
        temp = ClassFun.getInstance().getDeltaList(card, temp, StaticVariable.getDeltaTolerance());
        if(temp.size()==0){
            return null;
        }
        return temp.get(0);
    }
    private void saveToFav() {
        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map map) {
                // Reads the colours of the visible scheme page; a null result ends the action
                // before any request.
                int[] colors = ((CoordinateView) pageView.get(activeSegment)).getCurColor();
                if(colors==null){
                    return;
                }
                // Without stored user info, the favourite is not sent.
                if(StaticVariable.getUserInfo()==null) return;

                // The name joins the source card's hex with the current scheme label.
                String name = card.getHexString()+ tabname + "配色";
                hud = KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候")
                        .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                        .setDetailsLabel("正在加载数据...");
                hud.show();

                JSONObject data_param = new JSONObject() {
                    {
                        put("app_userid", StaticVariable.getUserId());
                        put("unionId", StaticVariable.getUserUnionId());
                        put("name", name);
                        // hex1 is the source card; hex2 to hex5 are the first four colours of the
                        // visible page, all upper-cased.
                        put("hex1", card.getHexString().toUpperCase());
                        put("hex2", ColorSpaceHelper.getInstance().Color2String(colors[0]).toUpperCase());
                        put("hex3", ColorSpaceHelper.getInstance().Color2String(colors[1]).toUpperCase());
                        put("hex4", ColorSpaceHelper.getInstance().Color2String(colors[2]).toUpperCase());
                        put("hex5", ColorSpaceHelper.getInstance().Color2String(colors[3]).toUpperCase());
                    }
                };
                // This call passes an explicit base address as its first argument, unlike the
                // palette upload in saveFavority.
                ApiUtils.getInstance().request("https://color.palette-site.example/api/color",ApiUtils.RequestMethod.POST, "ColorCaseFavority", data_param, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        // Both callbacks dismiss the shared hud before showing their toast.
                        hud.dismiss();
                        ToastUtility.showLong("收藏方案成功");
                    }
                    @Override
                    public void failure(ApiResult apiResult) {
                        hud.dismiss();
                        ToastUtility.showLong("收藏方案失败");
                    }
                });
            }
            @Override
            public void failure(String msg) {

            }
        });
    }
    @Override
    protected int layoutId() {
        return R.layout.fragment_coordinatecolor;
    }
    public interface CoordinateColorFragmentDelegate {
        void closeModalFragment(Fragment controller,boolean animated);
        void openColorDetail(ColorCard card);
    }

    //region 权限设置
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGrant -> {
                // Registered as a field initialiser, so the launcher exists before the fragment
                // starts, as the Activity Result API requires. Granting the permission leads to
                // sendShare, and a refusal shows a dialog naming the storage permission.
                if (isGrant) {
                    sendShare();
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context,"读写存储卡");
                }
            });
    //endregion
}
