/*
 * Loads the color cases for one color id from the color API, fills a header block from the first
 * returned entry and lists every entry as a ColoursCaseItemView row. color_id is read when init
 * sends the request, so setArgs has to set it before then; otherwise the request carries 0.
 * Sharing first checks that the list is loaded, then asks for storage write permission, renders
 * the title view to a bitmap with a QR code and opens a mini-program share dialog. Row callbacks
 * open a color detail, open a gradient view, or save a favourite after a login check. Loading and
 * saving share the single hud field.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.ColoursCaseItemView;
import com.smart.android.smartcolor.view.NoScrollListView;

import java.util.List;
import java.util.Map;

public class ColoursSampleFragment extends BaseFragment implements ColoursCaseItemView.IItemClickedDetegate {

    private KProgressHUD hud;

    private NoScrollListView listView;

    private TextView texthexstring;

    private TextView texttitle;

    private TextView textrgb;

    private TextView textname;

    private TextView textintroduce;

    private TextView textcasehexstring;

    private TextView textdesignhexstring;

    private TextView textdesign_title;

    private TextView textdesign_content;

    private List<JSONObject> colorList;

    private int color_id ;

    /**
     * Registered as a field initializer because androidx requires result launchers to be
     * registered before the fragment is created. If permission is granted, the share runs; if it
     * is denied, a dialog explains the storage permission.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
        if (isGranted) {
            sendShare();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
        }
    });


    @Override
    protected int layoutId() {
        return R.layout.fragment_colours_sample;
    }


    @Override
    protected void init() {

        setTitle("颜色搭配");
        enableLeftButton("返回", 0);
        enableRightButton("分享", 0);
        initView();
        loadColorSampleList();

    }

    @Override
    protected void navRightClicked() {

        // sendShare reads colorList.get(0), so an empty or unloaded list must stop here, before
        // any permission prompt.
        if(this.colorList == null || this.colorList.size() == 0){
            ToastUtility.showLong("没有可以分享的内容");
            return;
        }
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void sendShare(){

        // Only the linetitle area is captured for the share image, not the whole page; a null
        // bitmap ends the share with a toast.
        View qcCodeView = getView().findViewById(R.id.linetitle);
        Bitmap bitmap = ImageUtil.convertViewToBitmap(qcCodeView);
        if(bitmap == null){
            ToastUtility.showLong("获取图片错误");
            return;
        }
        String shareTitle = String.format("您的朋友：%s, 为您分享了流行色(%s)的搭配方案",StaticVariable.getUserName(),colorList.get(0).getString("name"));

        String url = "https://color.app.example/colorscheme?colorid=" +
                this.color_id;
        String pagePath = String.format("/pages/feeling/colorscheme/colorscheme?colorid=%s", this.color_id);
        // When logged in, userId is appended to both the web url and the mini-program path, e.g.
        // color_id 12 and user 7 give colorid=12&userId=7.
        if(StaticVariable.getLoginState()) {

            url = "https://color.app.example/colorscheme?colorid=" +
                    this.color_id +
                    "&userId=" +
                    StaticVariable.getUserId();

            pagePath = String.format("/pages/feeling/colorscheme/colorscheme?colorid=%s&userId=%s", this.color_id, StaticVariable.getUserId());
        }

        // The web url, not pagePath, is passed together with the captured bitmap to build the
        // share picture.
        Bitmap qcCodeBitmap = ImageUtil.getQcCodePic(context, url, bitmap);
        String imagePath = ImageUtil.saveImageToLocal(qcCodeBitmap, "smartcolor_shareImage_colorscheme");
        // If saving the image fails, the share stops without any message to the user.
        if(imagePath == null) {
            return;
        }

        String title = shareTitle;
        String content = shareTitle;

        // Title and content are both the same share sentence built above.
        ShareAsMiniProgramFragment fragment = ShareAsMiniProgramFragment.newInstance("http://www.app.example",title,content,imagePath,pagePath, url,"YOUR_MINI_PROGRAM_ID");
        fragment.show(fragmentManager,"qccode");

    }

    /**
     * Stores the color whose cases are requested; it must be called before init runs.
     */
    public void setArgs(int color_id){
        this.color_id = color_id;
    }

    private void initView(){

        // The detail block stays hidden until a non-empty list has been filled, so a failed or
        // empty load never shows blank fields.
        LinearLayout linear = getView().findViewById(R.id.linedetail);
        linear.setVisibility(View.GONE);
        this.listView = getView().findViewById(R.id.listView);
        this.texthexstring = getView().findViewById(R.id.texthexstring);
        this.texttitle = getView().findViewById(R.id.texttitle);
        this.textrgb = getView().findViewById(R.id.textrgb);
        this.textname = getView().findViewById(R.id.textname);
        this.textintroduce = getView().findViewById(R.id.textintroduce);
        this.textcasehexstring = getView().findViewById(R.id.textcasehexstring);
        this.textdesignhexstring = getView().findViewById(R.id.textdesignhexstring);
        this.textdesign_title = getView().findViewById(R.id.textdesign_title);
        this.textdesign_content = getView().findViewById(R.id.textdesign_content);

    }

    private void loadColorSampleList(){

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        hud.show();

        // The double-brace subclass copies color_id at the moment the request is built.
        JSONObject param = new JSONObject(){{
            put("color_id",color_id);
        }};

        ApiUtils.getInstance().request("https://color.app.example/api/color",
                ApiUtils.RequestMethod.POST,
                "ColorCaseList",
                param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult e) {
                hud.dismiss();

                JSONObject object = JSONObject.parseObject(e.Data);
                colorList = object.getJSONArray("colorList").toJavaList(JSONObject.class);
                // fillTextView and bindGridView both assume at least one entry, which this check
                // guarantees.
                if (colorList != null && colorList.size() > 0) {

                    fillTextView();
                    bindGridView();
                    getView().findViewById(R.id.linedetail).setVisibility(View.VISIBLE);

                } else {

                    ToastUtility.showLong("没有相关内容");
                }

            }

            @Override
            public void failure(ApiResult map) {

                hud.dismiss();
                ToastUtility.showLong("没有相关内容");
            }
        });
    }

    private void fillTextView(){

        JSONObject item = colorList.get(0);
        // The first entry's hexstring is converted once and reused for three backgrounds and the
        // title text color.
        int color = ColorSpaceHelper.getInstance().String2Color(item.getString("hexstring"));

        this.texthexstring.setBackgroundColor(color);
        this.textcasehexstring.setBackgroundColor(color);
        this.textdesignhexstring.setBackgroundColor(color);
        this.texttitle.setTextColor(color);

        this.texttitle.setText(item.getString("title"));
        // Shows the raw hex string, a slash, then the RGB form derived from the same color.
        this.textrgb.setText(String.format("%s/%s", item.getString("hexstring"), ColorSpaceHelper.getInstance().Color2Rgb(color).toString()));
        this.textname.setText(String.format("%s/%s", item.getString("name_en"), item.getString("name")));

        // Visibility is set in both branches, so a reload whose entry has no introduce hides text
        // left from an earlier load.
        if(Utility.isObjectNull(item.getString("introduce"))){

            this.textintroduce.setVisibility(View.GONE);
        }else{

            this.textintroduce.setText(item.getString("introduce"));
            this.textintroduce.setVisibility(View.VISIBLE);
        }

        // The whole design section depends on design_title alone; design_content is rendered as
        // legacy-mode HTML only when a title exists.
        if(Utility.isObjectNull(item.getString("design_title"))){

            getView().findViewById(R.id.linedesign).setVisibility(View.GONE);
        }else{

            getView().findViewById(R.id.linedesign).setVisibility(View.VISIBLE);
            this.textdesign_title.setText(item.getString("design_title"));
            this.textdesign_content.setText(Html.fromHtml(item.getString("design_content"),Html.FROM_HTML_MODE_LEGACY));
        }

    }

    private void bindGridView(){

        // Each row gets this fragment as its delegate, so clicks inside a row come back to
        // openColorDetail, addFavority and openGradient.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_colourssample_item) {

            @Override
            public void convert(ViewHolder holder, JSONObject o, int position) {
                ColoursCaseItemView colorItem = (ColoursCaseItemView)holder.getView(R.id.coloursItem);
                colorItem.setDetegate(ColoursSampleFragment.this);
                colorItem.loadData(o, true);
            }
        };
        // The adapter shares the same list that fillTextView read; its first entry appears both in
        // the header and as the first row.
        adapter.setData(this.colorList);
        listView.setAdapter(adapter);

    }

    @Override
    public void openColorDetail(String color) {

        // The hex color is parsed to LAB and passed through LightCompensate with false before the
        // card is built, so the scan screen receives the compensated value rather than the raw
        // one.
        LAB lab0 = ColorSpaceHelper.getInstance().String2Lab(color);
        //补偿处理
        LAB lab = ClassFun.getInstance().LightCompensate(lab0, false);
        ColorCard colorCard = new ColorCard();
        colorCard.setLab(lab);
        colorCard.setSource("流行色");
        // The card is stamped with the current epoch milliseconds as its creation time.
        colorCard.setCreateTime(System.currentTimeMillis());
        getMainActivity().openScanColorFragment(colorCard);
    }

    @Override
    public void addFavority(JSONObject item) {

        getMainActivity().checkLoginStatus(new IMapCallBack() {
            @Override
            public void success(Map t) {
                // The login check can report success while user info is still null; in that case
                // nothing is saved and no message is shown.
                if(StaticVariable.getUserInfo() == null) {
                    return;
                }

                hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("请稍候").setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在保存数据...");
                hud.show();


                // The five hex keys are copied as they are; a key missing from the row item is
                // sent as null.
                JSONObject param = new JSONObject(){{
                    put("app_userid",StaticVariable.getUserId());
                    put("unionId",StaticVariable.getUserUnionId());
                    // The favorite stores the case name and its hex colors, tied to both the
                    // app user id and the unionId.
                    put("name",item.getString("case_name"));
                    put("hex1",item.getString("hex1"));
                    put("hex2",item.getString("hex2"));
                    put("hex3",item.getString("hex3"));
                    put("hex4",item.getString("hex4"));
                    put("hex5",item.getString("hex5"));
                }};



                // This uses the same endpoint as the list load, but with the ColorCaseFavority
                // action.
                ApiUtils.getInstance().request("https://color.app.example/api/color",
                        ApiUtils.RequestMethod.POST,
                        "ColorCaseFavority",
                        param, new ApiUtils.ApiCallBack() {
                            @Override
                            public void success(ApiResult e) {
                                hud.dismiss();

                                ToastUtility.showLong("收藏成功!");

                            }

                            @Override
                            public void failure(ApiResult map) {

                                hud.dismiss();
                                // On failure, the server's own error message is shown instead of a
                                // fixed text.
                                ToastUtility.showLong(map.Errmsg);
                            }
                        });
            }

            @Override
            public void failure(String errMsg) {
                // If the login check fails, its error text is shown and no request is sent.
                ToastUtility.showLong(errMsg);
            }
        });

    }

    @Override
    public void openGradient(JSONObject item) {
        // The row's item is passed unchanged to the gradient screen.
        this.getMainActivity().openColorGradientFragment(item);
    }


}
