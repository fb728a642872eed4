/*
 * Shows one saved palette. It loads the palette's rows from the App_PaletteMain service, binds
 * them to a grid of colour swatches, and lets the user rename, delete, clone, annotate, re-cover
 * or share the palette. Every row of paletteList carries both palette-level fields (name, remark,
 * fileUrl, number) and one colour's fields (l, a, b, subId, subRemark), and paletteMain is
 * re-pointed at a row after most changes. Edits go through savePalette or saveSubRemark and then
 * patch the local rows; cover images and generated share pages live in OSS buckets under keys
 * built from the user number and palette number. Demo palettes, flagged by isDemo, block the
 * editing paths and allow viewing, help and cloning, and isNeedReflashed tells the host on close
 * whether it must reload.
 */
package com.smart.android.smartcolor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.CameraPreviewActivity;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.WebViewActivity;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.api.TextWatcherAdapter;
import com.smart.android.smartcolor.base.BaseFragment;
import com.smart.android.smartcolor.base.GridViewForScrollView;
import com.smart.android.smartcolor.base.MyOneLineView;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.modules.AlbumPhoto;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorCard;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ImageUtil;
import com.smart.android.smartcolor.modules.OssObj;
import com.smart.android.smartcolor.modules.SqlLiteHelper;
import com.smart.android.smartcolor.modules.StaticVariable;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Hosted as a modal fragment: every exit path goes through getMainActivity().closeModalFragment,
 * whose boolean tells the host whether its own data must be refreshed.
 */
public class PaletteDetailFragment extends BaseFragment {
    /**
     * Must be called before the fragment is shown; init closes the fragment with a parameter-error
     * toast when no palette number was set.
     */
    public void setArgs(String paletteNum) {
        this.paletteNum = paletteNum;
    }

    private String paletteNum;
    /**
     * Palette-level record taken from the loaded rows, used for titles, saves, storage keys and
     * sharing. It stays null until the first load succeeds, which is why several button handlers
     * check it first.
     */
    private JSONObject paletteMain;
    /**
     * All active rows for this palette number, one per colour, in SubId order. It is also the
     * adapter's data, so a grid position is an index into this list.
     */
    private List<JSONObject> paletteList;
    private ImageView imageView;
    private CommonAdapter<JSONObject> adapter;
    private TextView textremark;
    private TextView btn_delecoloritem;
    private GridViewForScrollView gridview;
    private MyOneLineView btn_addPic;
    private MyOneLineView btn_del;
    private MyOneLineView btn_rename;
    private ShareReceiver receiver;
    /**
     * Rebuilt by each long-running operation, so onDetach and the callbacks only dismiss the most
     * recently created HUD.
     */
    private KProgressHUD hud;
    /**
     * Delete mode: while true, tapping a swatch asks to delete it instead of opening the remark or
     * detail choices.
     */
    private boolean isShowDelete = false;
    /**
     * True while the remark box differs from paletteMain's saved remark; it triggers a silent save
     * on back and before a cover upload.
     */
    private boolean isEdited = false;
    /**
     * Passed to closeModalFragment so the host reloads only when something was saved, deleted,
     * cloned or uploaded here.
     */
    private boolean isNeedReflashed = false;
    private RelativeLayout linedelopt;
    /**
     * Read from the isDemo field after loading; demo palettes are view-only apart from cloning.
     */
    private boolean isDemoPalette= false;


    @Override
    protected int layoutId() {
        return R.layout.fragment_palettedetail;
    }

    @Override
    protected void init() {
        setTitle("调色板详情");
        // Without a palette number nothing can be loaded, so the fragment closes itself at once
        // without asking the host to refresh.
        if (StringUtils.isEmpty(paletteNum)) {
            ToastUtility.showShort("参数错误");
            getMainActivity().closeModalFragment(self, false);
            return;
        }
        // The right button starts as help; loadPaletteDetail relabels it to share once it knows
        // the palette is not a demo.
        this.enableLeftButton("返回", 0);
        this.enableRightButton("帮助", 0);
        // This first HUD is the one loadPaletteDetail shows; viewColorDetail also shows whichever
        // HUD was created last instead of building its own.
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        initView();
        loadPaletteDetail();
    }

    @Override
    protected void navLeftClicked() {
        KeyboardUtils.hideSoftInput(getView());
        // The remark is saved silently (isSlide true) and the fragment closes straight away
        // without waiting for the request. isNeedReflashed is set first so the host reloads even
        // though the save result arrives later.
        if (paletteMain != null && isEdited && !isDemoPalette) {
            isNeedReflashed = true;
            KeyboardUtils.hideSoftInput(getView());
            savePalette(paletteMain, "remark", textremark.getText().toString(), true);
        }
        getMainActivity().closeModalFragment(self,isNeedReflashed);
    }

    @Override
    protected void navRightClicked() {
        KeyboardUtils.hideSoftInput(getView());
        if (!isAdded()) return;
        // Demo palettes open a help page instead of sharing; for real palettes the share flow
        // starts only from the sharePalettePermission callback.
        if(isDemoPalette){
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("vrUrl", "https://www.pa.example/course.html");
            intent.putExtra("title", "操作说明");
            startActivity(intent);
        }else{
            sharePalettePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
    /**
     * Looks up views and wires the buttons; it must run after the view exists because every lookup
     * goes through getView(). Grid click handlers are attached later, in bindGridView, once data
     * has arrived.
     */
    private void initView() {
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        textremark = (TextView) getView().findViewById(R.id.textremark);
        linedelopt = (RelativeLayout) getView().findViewById(R.id.linedelopt);
        btn_delecoloritem = (TextView) getView().findViewById(R.id.btn_delecoloritem);
        btn_delecoloritem.setOnClickListener(view -> {
            // With no rows loaded the adapter may not exist yet, so delete mode is not toggled.
            if(paletteList==null ||paletteList.size()==0) return;
            if(isDemoPalette){
                ToastUtility.showShort("示例调色板不能删除色卡");
                return;
            }
            // Each tap flips delete mode; while it is on the button shows a blue cancel label, and
            // when off a red delete label. The adapter is told so it can redraw its items.
            isShowDelete = !isShowDelete;
            if (isShowDelete) {
                btn_delecoloritem.setText("取消");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_blue));
            } else {
                btn_delecoloritem.setText("删除色卡");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_red));
            }
            adapter.setIsShowDelete(isShowDelete);
        });

        TextWatcherAdapter watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (paletteMain == null) {
                    isEdited = false;
                } else {
                    // Compares against the saved remark, so typing the original text back clears
                    // the edited flag again.
                    isEdited = !editable.toString().equals(paletteMain.get("remark"));
                }
            }
        };
        textremark.addTextChangedListener(watcher);
        //除备注图片以外的按钮
        btn_addPic = (MyOneLineView) getView().findViewById(R.id.btn_addPic);
        btn_del = (MyOneLineView) getView().findViewById(R.id.btn_del);
        btn_rename = (MyOneLineView) getView().findViewById(R.id.btn_rename);
        MyOneLineView btn_send = (MyOneLineView) getView().findViewById(R.id.btn_send);
        MyOneLineView btn_copy = (MyOneLineView) getView().findViewById(R.id.btn_copy);
        btn_send.init(R.mipmap.icon_order, "分享调色板");
        // Sharing from this row runs the same handler as the title-bar button, including its demo
        // check.
        btn_send.setOnRootClickListener(v -> navRightClicked(), 0);

        btn_addPic.init(R.mipmap.item_add, "上传封面");
        btn_addPic.setOnRootClickListener(v -> {
            KeyboardUtils.hideSoftInput(v);
            if(isDemoPalette){
                ToastUtility.showShort("示例调色板不能上传封面");
                return;
            }
            showPic();
        }, 1);

        btn_del.init(R.mipmap.item_del, "删除调色板");
        btn_del.setOnRootClickListener(v -> {
            KeyboardUtils.hideSoftInput(v);
            if (paletteMain == null) return;
            if(isDemoPalette){
                ToastUtility.showShort("示例调色板不能删除");
                return;
            }
            // The delete request is only sent after confirmation; del() repeats the demo check
            // against the raw isDemo field.
            new MyAlertDialog(context).builder()
                    .setTitle("删除调色板")
                    .setMsg("删除后，数据将不可恢复，是否确定要删除该调色板")
                    .setPositiveButton("确定", v12 -> del())
                    .setNegativeButton("取消", v1 -> {
                    }).show();
        }, 2);

        btn_rename.init(R.mipmap.inco_rename, "重命名调色板");
        btn_rename.setOnRootClickListener(v -> {
            KeyboardUtils.hideSoftInput(v);
            rename();
        }, 3);
        btn_copy.init(R.mipmap.item_copy, "克隆为新调色板");
        btn_copy.setOnRootClickListener(v -> {
            KeyboardUtils.hideSoftInput(v);
            copy();
        }, 4);
        gridview = (GridViewForScrollView) getView().findViewById(R.id.gridview);
    }

    /**
     * Rows for one palette are requested as a single page of up to this many records.
     */
    static final int PAGE_SIZE = 500;

    /**
     * Loads every active row (StopFlag=0) for paletteNum, sorted by SubId, and rebinds the grid.
     * It runs once from init and again after each non-silent savePalette, so a reload replaces
     * paletteList, paletteMain and the adapter entirely.
     */
    private void loadPaletteDetail() {
        this.hud.show();
        final String strWhere = "Number=#" + paletteNum + "# and StopFlag=0";
        // Double-brace initialisation: an anonymous PagerFilter subclass whose initialiser block
        // sets the query before the request is sent.
        final PagerFilter pf = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("SubId");
            setSortDirection(0);
            setPageSize(PAGE_SIZE);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_PaletteMain", "ListExtend", pf, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                paletteList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (paletteList != null && paletteList.size() > 0) {
                    // Each row repeats the palette-level fields, so row 0 can stand for the
                    // palette.
                    paletteMain = paletteList.get(0);
                    //判断是否是示例调色板，只有不是演示调色板，才能分享
                    isDemoPalette =paletteMain.getBooleanValue("isDemo");
                    // Only non-demo palettes get the share label; demo palettes keep the help
                    // label set in init.
                    if(!isDemoPalette) enableRightButton("分享", 0);
                    bindGridView();
                } else {
                    // An empty result means no active rows exist for this number, so the fragment
                    // closes without requesting a refresh.
                    isDemoPalette = false;
                    ToastUtility.showShort("该调色板可能已被删除！");
                    getMainActivity().closeModalFragment(self, false);
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                isDemoPalette =false;
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showLong("查询调色板发生错误！" + apiResult.Errmsg);
                getMainActivity().closeModalFragment(self, false);
            }
        });
    }

    /**
     * Applies paletteMain to the header (cover, title, remark) and builds a fresh adapter over
     * paletteList. Because it runs after every reload, it also replaces the grid's click handlers
     * each time.
     */
    private void bindGridView() {
        // The cover image is hidden when there is no fileUrl; when present, tapping it opens the
        // full-size view, guarded against double taps.
        if (Utility.isObjectNull(paletteMain.get("fileUrl"))) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(paletteMain.get("fileUrl")));
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    ImageUtil.viewBigImage(context, Utility.myConvertToString(paletteMain.get("fileUrl")));
                }
            });
        }
        // A cardId of 0 in row 0 is treated as a palette without colours. The grid is emptied and
        // the delete-mode bar hidden, and the title and remark are left unchanged.
        if (Utility.myConvertInt(paletteMain.get("cardId")) == 0) {
            if(adapter!=null) adapter.setData(new ArrayList<>());
            linedelopt.setVisibility(View.GONE);
            return;
        }

        // For demo palettes the editing buttons are hidden and a fixed notice replaces the remark.
        // Setting that text fires the remark watcher and marks isEdited; the isDemoPalette checks
        // in the back and cover handlers keep it from being saved.
        if(isDemoPalette){
            btn_delecoloritem.setVisibility(View.GONE);
            btn_addPic.setVisibility(View.GONE);
            btn_del.setVisibility(View.GONE);
            btn_rename.setVisibility(View.GONE);
            textremark.setText("这是系统示例调色板，将不能对其他进行任何修改。如果您喜欢这个调色板，可以将其克隆成为自己的调色板后进行个性化修改。");
            setTitle(Utility.myConvertToString(paletteMain.get("name"))+"示例");
            textremark.setEnabled(false);
        }else{
            // Setting the saved remark fires the watcher, which resets isEdited to false because
            // the text now matches paletteMain.
            textremark.setText(Utility.myConvertToString(paletteMain.get("remark")));
            setTitle(Utility.myConvertToString(paletteMain.get("name")));
        }
        // For each row, the swatch is painted with the light-compensated LAB converted to a colour
        // int. The hex label is built from the uncompensated LAB, so the shown code and the
        // painted colour can differ.
        adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                TextView tname = (TextView) holder.getView(R.id.textname);
                TextView thex = (TextView) holder.getView(R.id.texthex);
                TextView ttype = (TextView) holder.getView(R.id.textcardtype);
                TextView tremark = (TextView) holder.getView(R.id.textremark);
                tname.setText(item.getString("sampleName"));
                LAB lab = new LAB(ColorSpaceHelper.illuminant, item.getDoubleValue("l"), item.getDoubleValue("a"), item.getDoubleValue("b"));
                int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
                String hex = ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase();
                // Trial-capable cards show brand and card type, plus a blue trial or stopped
                // notice in place of the hex code.
                if (Utility.myConvertBool(item.get("canTrial"))) {
                    ttype.setText(String.format("%s-%s", item.getString("brandName"), item.getString("cardTypeName")));
                    if (!item.getBooleanValue("stopFlag")) {
                        thex.setText("支持小罐漆试用");
                    } else {
                        thex.setText("已停用");
                    }
                    thex.setTextColor(context.getColor(R.color.material_blue));
                } else {
                    ttype.setText(item.getString("cardTypeName"));
                    if (!Utility.isObjectNull(hex)) {
                        // A leading # is added only when the converter's string lacks one.
                        thex.setText((hex.startsWith("#") ? hex : "#" + hex));
                        thex.setTextColor(context.getColor(R.color.colorPrimaryDark));
                    }
                }

                if (!Utility.isObjectNull(hex)) {
                    LinearLayout ll = (LinearLayout) holder.getView(R.id.imagecolor);
                    ll.setBackgroundColor(color);
                }
                // The remark's text colour comes from Util.getTextColorForBackground applied to
                // the swatch colour, so it contrasts with the swatch behind it.
                if (!Utility.isObjectNull(item.get("subRemark"))) { //有备注时，排版
                    tremark.setVisibility(View.VISIBLE);
                    tremark.setText(Utility.myConvertToString(item.get("subRemark")));
                    tremark.setTextColor(Util.getTextColorForBackground(color));
                }


            }
        };

        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        //点击项时
        gridview.setOnItemClickListener((parent, view, i, l) -> {  // 绑定好 点击事件
            KeyboardUtils.hideSoftInput(view);
            // The adapter's items are fastjson JSONObjects, which implement Map, so fields can be
            // read with get.
            Map map = (Map) parent.getAdapter().getItem(i);
            if(isDemoPalette){
                viewColorDetail(map);
                return;
            }
            if (!isShowDelete) {
                if (Utility.isObjectNull(map.get("subRemark"))) { //如果没有备注，就定义该色卡的备注
                    showRemakDialog(i);
                } else {
                    new MyAlertDialog(context)
                            .builder()
                            .setTitle("请选择")
                            .setMsg("您可以查看色卡详情或修改色卡的应用对象")
                            .setPositiveButton("查看色卡", (v) -> {
                                viewColorDetail(map);
                            })
                            .setNegativeButton("修改对象", v -> showRemakDialog(i))
                            .show();
                }
            } else {
                new MyAlertDialog(context)
                        .builder()
                        .setTitle("删除色卡")
                        .setMsg("删除此色卡后，数据将不可恢复，是否确定要删除？")
                        .setPositiveButton("确定", (v) -> deleteColor(i))
                        .setNegativeButton("取消", v -> {
                        }).show();
                // Re-applies the current delete mode to the adapter after the confirmation dialog
                // is shown.
                adapter.setIsShowDelete(isShowDelete);
            }
        });
        //点击长按项
        gridview.setOnItemLongClickListener((parent, view, i, l) -> {
            // For demo palettes a long press only flips the flag and reports the press as consumed
            // when the flag turns on.
            if(isDemoPalette){
                isShowDelete=!isShowDelete;
                return isShowDelete;
            }
            // For real palettes the current delete mode is re-applied to the button and adapter
            // without being flipped, and the press is always consumed.
            if (isShowDelete) {
                btn_delecoloritem.setText("取消");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_blue));
            } else {
                btn_delecoloritem.setText("删除色卡");
                btn_delecoloritem.setTextColor(context.getColor(R.color.material_red));
            }
            adapter.setIsShowDelete(isShowDelete);
            return true;
        });
    }

    /**
     * Deletes the whole palette on the server, then removes its stored files. The fragment closes
     * with a refresh whenever Errno is 0, whether or not the server reported isDelete.
     */
    private void del() {
        if (Utility.myConvertBool(paletteMain.get("isDemo"))) return;
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在删除调色板...");
        this.hud.show();
        JSONObject jupJson = new JSONObject() {
            {
                put("id", Utility.myConvertToString(paletteMain.get("id")));
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "DeletePalette", jupJson, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                if (apiResult.Errno == 0) {
                    ToastUtility.showShort("删除调色板成功！");
                    JSONObject result = JSONObject.parseObject(apiResult.Data);
                    boolean isDelete = result.getBooleanValue("isDelete");
                    // Stored files are only removed when the server reports that the record was
                    // actually deleted.
                    if (isDelete) {
                        //先删除bucket里的封面图片
                        if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                            String oldPath = Utility.myConvertToString(paletteMain.get("fileUrl")).substring(23);
                            OssObj.getInstance().deleteObject("pa-images", oldPath, null);
                        }
                        // Shared palettes keep their page in pa-vr; unshared ones have it removed
                        // from the same key that sharePalette uploads to.
                        if (!Utility.myConvertBool(paletteMain.get("isShared"))) {
                            //删除  后盾html文件
                            String oldHtmlPath = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "01", StaticVariable.getUserNum(), paletteMain.get("number"));
                            OssObj.getInstance().deleteObject("pa-vr", oldHtmlPath, null);
                        }
                    }
                    getMainActivity().closeModalFragment(self, true);
                } else {
                    ToastUtility.showShort("删除调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showShort("删除调色板发生错误！" + apiResult.Errmsg);
            }
        });

    }

    //删除一个色卡
    private void deleteColor(int index) {
        // index is the grid position, which equals the paletteList index because the adapter is
        // bound to this list.
        Map<String, Object> map = paletteList.get(index);
        final int id = Utility.myConvertInt(map.get("subId"));
        // A subId of 0 means the row has no stored colour record to delete.
        if (id == 0 || isDemoPalette) return; //如果是演示调色板，不能删除其中的色卡
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在删除调色卡...");
        this.hud.show();

        JSONObject jupJson = new JSONObject() {
            {
                // Sends the whole current palette record along with the sub id being removed.
                put("main", paletteMain);
                put("id", Utility.myConvertToString(id));
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "DeleteColorPalette", jupJson, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                if (apiResult.Errno == 0) {
                    isNeedReflashed = true;
                    // The row is removed locally only after the server confirms. While rows
                    // remain, the server's Data becomes the new paletteMain and the grid is
                    // rebound; an emptied palette closes the fragment with a refresh.
                    paletteList.remove(index);
                    if (paletteList.size() > 0) {
                        paletteMain = JSONObject.parseObject(apiResult.Data);
                        setTitle(Utility.myConvertToString(paletteMain.get("name")));
                        adapter.setData(paletteList);
                        gridview.setAdapter(adapter);
                    } else {
                        getMainActivity().closeModalFragment(self, true);
                    }
                } else {
                    ToastUtility.showShort("删除色卡发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showShort("删除色卡发生错误！" + apiResult.Errmsg);
            }
        });
    }

    /**
     * Asks for a name and clones the palette through copyPalette. Unlike rename and delete it has
     * no demo check, so demo palettes can be cloned.
     */
    private void copy() {
        if (paletteMain == null) return;
        MyAlertInputDialog dialog = new MyAlertInputDialog(context)
                .builder().setTitle("请输入").setEditText("目标调色板名称");
        dialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("目标调色板名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            copyPalette(dialog.getResult());
            dialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Sends a non-silent save only when the entered name differs from the current one, which also
     * reloads the palette afterwards.
     */
    private void rename() {
        if (paletteMain == null) return;
        if(isDemoPalette){
            ToastUtility.showShort("示例调色板不能重命名");
            return;
        }
        MyAlertInputDialog dialog = new MyAlertInputDialog(context)
                .builder().setTitle("请输入").setEditText(Utility.myConvertToString(paletteMain.get("name")));
        dialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("调色板名称不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            if (!dialog.getResult().equals(Utility.myConvertToString(paletteMain.get("name")))) {
                savePalette(paletteMain, "name", dialog.getResult(), false);
            }
            dialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Builds a new palette record with ID 0 and an empty Number for the server to fill, and a
     * remark naming the source palette. It adds one sub record per row that has a sampleNum; rows
     * without one are skipped.
     */
    private void copyPalette(String newName) {
        JSONObject tempMain = new JSONObject();
        tempMain.put("ID", 0);
        tempMain.put("Number", "");
        tempMain.put("Name", newName);
        tempMain.put("OrgNum", "01");
        tempMain.put("ClientNum", StaticVariable.getUserNum());
        // Creation time is sent as epoch milliseconds from the device clock.
        tempMain.put("CreateTime", System.currentTimeMillis());
        tempMain.put("FileUrl", "");
        tempMain.put("Remark", String.format("复制自调色板：%s", paletteMain.get("name")));
        tempMain.put("StopFlag", false);
        tempMain.put("IsShared", false);
        tempMain.put("SpaceNum", "");
        tempMain.put("VRRoomNum", "");

        List<JSONObject> tempSub = new ArrayList<>();
        for (Map map : paletteList) {
            if (Utility.isObjectNull(map.get("sampleNum"))) continue;
            JSONObject jo = new JSONObject();
            jo.put("MainId", 0);
            jo.put("L", Utility.myConvertDouble(map.get("l")));
            jo.put("A", Utility.myConvertDouble(map.get("a")));
            jo.put("B", Utility.myConvertDouble(map.get("b")));
            jo.put("hexString", Utility.myConvertToString(map.get("hexString")));
            jo.put("Remark", Utility.myConvertToString(map.get("subRemark")));
            jo.put("SampleNum", Utility.myConvertToString(map.get("sampleNum")));
            jo.put("SampleName", Utility.myConvertToString(map.get("sampleName")));
            jo.put("CardTypeName", Utility.myConvertToString(map.get("cardTypeName")));
            jo.put("CardTypeNum", Utility.myConvertToString(map.get("cardTypeNum")));
            jo.put("BrandName", Utility.myConvertToString(map.get("brandName")));
            jo.put("CardId", Utility.myConvertInt(map.get("cardId")));
            jo.put("FloorPrice", Utility.myConvertDouble(map.get("floorPrice")));
            tempSub.add(jo);
        }
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在复制调色板...");
        this.hud.show();
        JSONObject jupJson = new JSONObject() {
            {
                put("main", tempMain);
                put("sub", tempSub);
            }
        };
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", jupJson, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                if (apiResult.Errno == 0) {
                    isNeedReflashed = true;
                    JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                    //本身调色板如果有封面，要将图片复制一份，否则不复制
                    if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                        String bucket = "pa-images";
                        String prefix = String.format("%s/%s/%s/paletten/%s", "https://img.pa.example", "SmartColor", "01", StaticVariable.getUserNum());
                        String oldPath = Utility.myConvertToString(paletteMain.get("fileUrl")).substring(23);
                        String newPath = String.format("%s/%s/paletten/%s/%s.jpg", "SmartColor", "01", StaticVariable.getUserNum(), Utility.myConvertToString(jsonObject.get("number")));
                        OssObj.getInstance().copyObject(bucket, oldPath, bucket, newPath, new OssObj.OssCallBack() {
                            @Override
                            public void onSuccess(InputStream inputStream) {
                                String fileUrl = String.format("%s/%s.jpg", prefix, jsonObject.get("number"));
                                // Saved silently against the new palette's record. savePalette's
                                // success handler also writes this fileUrl into this fragment's
                                // own rows, since it updates paletteList regardless of which map
                                // was sent.
                                savePalette(jsonObject, "fileUrl", fileUrl, true);
                                ToastUtility.showShort("复制调色板成功！");
                                getMainActivity().closeModalFragment(self, true);
                            }

                            @Override
                            public void onFailure(String msg) {
                                // If the cover copy fails, the new palette already exists without
                                // a cover, and the fragment stays open.
                                ToastUtility.showShort("复制调色板封面发生错误！");
                            }
                        });
                    } else {
                        ToastUtility.showShort("复制调色板成功！");
                        getMainActivity().closeModalFragment(self, true);
                    }
                } else {
                    ToastUtility.showShort("复制调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showShort("复制调色板发生错误！" + apiResult.Errmsg);
            }
        });
    }

    /**
     * Sends a copy of map with one field replaced, via PUT to App_PaletteMain. On success the same
     * field is written into every local row and paletteMain is re-pointed at row 0, and the name
     * and number are stored in shared preferences as the last saved palette. isSlide makes it
     * silent: no toasts, no title change and no reload.
     */
    private void savePalette(Map map, String element, String value, boolean isSlide) {
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在保存调色板...");
        this.hud.show();
        // Round-trips through JSON text so the request is a separate object and map itself is left
        // untouched until the server accepts the change.
        JSONObject jsonObject = JSONObject.parseObject(map.toString());
        jsonObject.put(element, value);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteMain", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                if (apiResult.Errno == 0) {
                    // Requires at least one row, since paletteMain is re-read from index 0
                    // afterwards.
                    for (int i = 0; i < paletteList.size(); i++) {
                        paletteList.get(i).put(element, value);
                    }
                    paletteMain = paletteList.get(0);
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattan", Utility.myConvertToString(paletteMain.get("name")));
                    ClassFun.getInstance().saveSharedPre(context, "lastSavePattanNum", Utility.myConvertToString(paletteMain.get("number")));
                    if (!isSlide) {
                        setTitle(Utility.myConvertToString(paletteMain.get("name")));
                        ToastUtility.showShort("保存调色板成功！");
                        loadPaletteDetail();
                    }
                    isNeedReflashed = true;
                } else {
                    if (!isSlide) ToastUtility.showShort("保存调色板发生错误！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                if (!isSlide) ToastUtility.showShort("保存调色板发生错误！" + apiResult.Errmsg);
            }
        });
    }

    /**
     * A pending remark edit is saved silently first; the cover picker then opens at once without
     * waiting for that save.
     */
    private void showPic() {
        if (paletteMain == null) return;
        //检查一下，如果备注有修改，就保存备注，然后再传图片
        if (isEdited) {
            KeyboardUtils.hideSoftInput(getView());
            savePalette(paletteMain, "remark", textremark.getText().toString(), true);
        }

        addPic();
    }

    /**
     * The read permission depends on the API level: READ_MEDIA_IMAGES from Android 13 (TIRAMISU),
     * READ_EXTERNAL_STORAGE before it. The chosen permission's callback then opens the matching
     * picker.
     */
    private void addPic() {
        if (!isAdded()) return;
        if(isDemoPalette){
            ToastUtility.showShort("示例调色板不能更改封面");
            return;
        }
        new ActionSheetDialog(context)
                .builder()
                .setTitle("请选择")
                .addSheetItem("从相册打开", null, (which) ->{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    }else {
                        storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                })
                .addSheetItem("拍照获取", null,(which) -> {
                    cameraPermission.launch(Manifest.permission.CAMERA);
                })
                .show();
    }
    private void savePhoto(String path){
        if (Utility.isObjectNull(path)) {
            ToastUtility.showShort("请选择图片！");
            return;
        }

        // ResizeImage may return null for an unreadable image, so the null check comes after both
        // steps.
        Bitmap bm = ClassFun.getInstance().adjustBitmapOritation(path, true);
        bm = ImageHander.ResizeImage(bm);
        if (bm == null) {
            ToastUtility.showLong("请选择图片");
            return;
        }
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在上传图片...");
        this.hud.show();
        String appName = String.format("%s © 版权所有", getString(R.string.app_name));
        // Draws "<app name> © 版权所有" in white in the bottom-right corner, using size and margin
        // values of 9, 10 and 10.
        Bitmap bitmap_copyright = ImageUtil.drawTextToRightBottom(context, bm, appName, 9, Color.WHITE, 10, 10);
        byte[] buffer = ImageUtils.bitmap2Bytes(bitmap_copyright);
        if(buffer==null){
            ToastUtility.showShort("上传图片错误！");
            return;
        }
        String oldFileUrl = Utility.myConvertToString(paletteMain.get("fileUrl"));
        // Key example: SmartColor/01/paletten/<userNum>/<number>-<15 random chars>.jpg. The random
        // suffix gives every upload a new key, so the old cover can be deleted afterwards without
        // touching the new one.
        final String newPath = String.format("%s/%s/paletten/%s/%s", "SmartColor", "01", StaticVariable.getUserNum(), String.format("%s-%s.jpg", paletteMain.get("number"), ClassFun.getInstance().getRandomString(15)));
        OssObj.getInstance().uploadObjecctAsync("pa-images", newPath, buffer, "image/jpeg", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream inputStream) {
                PaletteDetailFragment.this.hud.dismiss();
                isNeedReflashed = true;
                imageView.setVisibility(View.VISIBLE);
                String fileUrl = String.format("%s/%s", "https://img.pa.example", newPath);
                ClassFun.getInstance().imageFromUrl(imageView, fileUrl);
                // A non-silent save, so it toasts, updates the title and reloads the palette when
                // the server accepts it.
                savePalette(paletteMain, "fileUrl", fileUrl, false);
                //删除   OSS中的原图
                if (oldFileUrl.length() > 0) {
                    String oldPath = oldFileUrl.substring(23);
                    OssObj.getInstance().deleteObject("pa-images", oldPath, null);
                    // Set locally so that reBuildShareHtml, which runs immediately, already sees
                    // the new cover instead of waiting for the reload.
                    paletteMain.put("fileUrl", fileUrl);
                    reBuildShareHtml();  //封面改变了，重新生成html文件
                }
            }

            @Override
            public void onFailure(String msg) {
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showShort("上传图片失败, " + msg);
            }
        });
    }

    /**
     * Opens a colour's detail. It first looks the card up by sample name in the local SQLite store
     * and falls back to the App_ColorCard service only when that finds nothing.
     */
    private void viewColorDetail(Map map) {
        ColorCard colorCard = null;
        if (!Utility.isObjectNull(map.get("sampleName"))) {
            colorCard = SqlLiteHelper.getInstance(context).getColorCard(Utility.myConvertToString(map.get("sampleName")));
        }
        if (colorCard == null) {
            // Without a local card, a row with positive L is searched on the server by sample
            // name; any other row has nothing to show.
            if (Utility.myConvertDouble(map.get("l")) > 0) {
                final PagerFilter pf = new PagerFilter() {
                    {
                        setStrWhere("Name=#" + map.get("sampleName") + "#");
                        setPageSize(1);
                        setPageIndex(1);
                    }
                };
                // Shows the most recently created HUD, so its details label may belong to an
                // earlier operation.
                this.hud.show();
                ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pf, new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult apiResult) {
                        PaletteDetailFragment.this.hud.dismiss();
                        if (apiResult.Errno == 0) {
                            JSONObject jsonObject = JSONObject.parseObject(apiResult.Data);
                            List<ColorCard> jalist = jsonObject.getJSONArray("recordList").toJavaList(ColorCard.class);
                            if (jalist == null || jalist.size() == 0) {
                                ToastUtility.showShort("该色卡可能已被删除！");
                            } else {
                                ColorCard colorCard = jalist.get(0);
                                // A stop flag of 1 opens the read-only scan view instead of the
                                // colour detail.
                                if (colorCard.getStopFlag() == 1) {
                                    ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                                    getMainActivity().openScanColorFragment(colorCard);
                                } else {
                                    getMainActivity().openColorDetail(colorCard);
                                }

                            }
                        } else {
                            ToastUtility.showShort("查询色卡失败！");
                        }
                    }

                    @Override
                    public void failure(ApiResult apiResult) {
                        PaletteDetailFragment.this.hud.dismiss();
                        ToastUtility.showShort("查询色卡失败！" + apiResult.Errmsg);
                    }
                });
            } else {
                ToastUtility.showShort("该色卡没有详情内容");
            }
        } else {
            if (colorCard.getStopFlag() == 1) {
                ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                getMainActivity().openScanColorFragment(colorCard);
            } else {
                getMainActivity().openColorDetail(colorCard);
            }
        }
    }

    /**
     * i is 0-based and the title shows it 1-based; for example, i = 0 gives "第 1 块". The fixed
     * choices save directly, and the last one opens free-text input.
     */
    private void showRemakDialog(int i) {
        // 底部选择色卡应用对象
        String title = String.format("请选择第 %s 块色卡适用对象",i+1);
        new ActionSheetDialog(context)
                .builder()
                .setTitle(title)
                .addSheetItem("墙身", null, (which) -> saveSubRemark(i,"墙身"))
                .addSheetItem("天花", null, (which) -> saveSubRemark(i,"天花"))
                .addSheetItem("背景墙", null,(which) -> saveSubRemark(i,"背景墙") )
                .addSheetItem("地板", null, (which) -> saveSubRemark(i,"地板"))
                .addSheetItem("家具", null, (which) -> saveSubRemark(i,"家具"))
                .addSheetItem("窗帘", null, (which) -> saveSubRemark(i,"窗帘"))
                .addSheetItem("自定义", null,(which) -> showDiyDialog(i))
                .show();
    }

    private void showDiyDialog(int i) {
        MyAlertInputDialog dialog = new MyAlertInputDialog(context)
                .builder().setTitle("请输入色卡适用对象").setEditText("");
        dialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(dialog.getResult())) {
                ToastUtility.showLong("适用对象不能为空!");
                return;
            }
            KeyboardUtils.hideSoftInput(v);
            saveSubRemark(i, dialog.getResult()) ;
            dialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Rebuilds the sub record from the row's fields with the new Remark and PUTs it to
     * App_PaletteSub. ID comes from subId and MainId from mainId, so the existing colour record is
     * updated. No HUD is shown, and the local row and grid change only in the success callback.
     */
    private void saveSubRemark(int position,String RemarkName){
        Map map = paletteList.get(position);
        JSONObject jsonObject = new JSONObject() ;
        jsonObject.put("L",Utility.myConvertDouble(map.get("l")));
        jsonObject.put("A",Utility.myConvertDouble(map.get("a")));
        jsonObject.put("B",Utility.myConvertDouble(map.get("b")));
        jsonObject.put("hexString",Utility.myConvertToString(map.get("hexString")));
        jsonObject.put("Remark",RemarkName);
        jsonObject.put("SampleNum",Utility.myConvertToString(map.get("sampleNum")));
        jsonObject.put("SampleName",Utility.myConvertToString(map.get("sampleName")));
        jsonObject.put("CardTypeName",Utility.myConvertToString(map.get("cardTypeName")));
        jsonObject.put("CardTypeNum",Utility.myConvertToString(map.get("cardTypeNum")));
        jsonObject.put("BrandName",Utility.myConvertToString(map.get("brandName")));
        jsonObject.put("CardId",Utility.myConvertInt(map.get("cardId")));
        jsonObject.put("ID",Utility.myConvertInt(map.get("subId")));
        jsonObject.put("MainId",Utility.myConvertInt(map.get("mainId")));
        jsonObject.put("FloorPrice",Utility.myConvertDouble(map.get("floorPrice")));
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteSub", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                paletteList.get(position).put("subRemark",RemarkName);
                // Re-pointing paletteMain keeps it the same object as row 0, so a remark on the
                // first colour is seen by later saves and checks.
                paletteMain = paletteList.get(0);
                adapter.setData(paletteList);
            }

            @Override
            public void failure(ApiResult apiResult) {
                ToastUtility.showShort("更新应用对象发生错误");
            }
        });
    }
    /**
     * Regenerates the share page and uploads it in the background with no callback, to the same
     * pa-vr key that sharePalette writes and del removes. It is skipped when row 0's l is 0, the
     * same condition sharePalette treats as nothing to share.
     */
    private void reBuildShareHtml() {
        KeyboardUtils.hideSoftInput(getView());
        if (paletteMain == null || Utility.myConvertDouble(paletteMain.get("l")) == 0) {
            return;
        }
        //根据调色板的内容，生成色卡事先，样式代号，  数字代号为主文件名
        String htmlString = createHtml();
        if (Utility.isObjectNull(htmlString)) return;

        String newPath = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "01", StaticVariable.getUserNum(), paletteMain.get("number"));
        OssObj.getInstance().uploadObjecctAsync("pa-vr", newPath, htmlString.getBytes(), "text/html", null);
    }

    /**
     * Share entry point after permission is granted. It checks that row 0 has a colour and that
     * every row has a remark and hex, builds the HTML page, uploads it to pa-vr and then hands
     * over to sendShare.
     */
    private void sharePalette() {
        KeyboardUtils.hideSoftInput(getView());
        if (paletteMain == null || Utility.myConvertDouble(paletteMain.get("l")) == 0) {
            ToastUtility.showShort("没有可以分享的内容");
            return;
        }
        // checkColorRemark shows its own dialog or toast when it fails, so no message is needed
        // here.
        if (!checkColorRemark()) return;  //如果颜色备注未全部定义，将不能分享
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成分享数据...");
        this.hud.show();
        //根据调色板的内容，生成色卡事先，样式代号，  数字代号为主文件名
        String htmlString = createHtml();
        if (Utility.isObjectNull(htmlString)) {
            this.hud.dismiss();
            return;
        }

        String newPath = String.format("%s/%s/Palette/%s/%s.html", "SmartColor", "01", StaticVariable.getUserNum(), paletteMain.get("number"));
        // The HUD stays up through the upload; sendShare or this failure callback dismisses it.
        OssObj.getInstance().uploadObjecctAsync("pa-vr", newPath, htmlString.getBytes(), "text/html", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream inputStream) {
                sendShare();
            }

            @Override
            public void onFailure(String s) {
                PaletteDetailFragment.this.hud.dismiss();
                ToastUtility.showShort(s);
            }
        });
    }

    /**
     * Walks the rows with a 1-based counter and stops at the first one missing a remark or a
     * hexString. For example, if the third row lacks a remark, the dialog names "第 #3 块" and
     * confirming opens showRemakDialog(2) back in 0-based form.
     */
    private boolean checkColorRemark() {
        int i = 1;
        for (JSONObject jo : paletteList) {
            if (Utility.isObjectNull(jo.getString("subRemark"))) {
                int index = i;
                new MyAlertDialog(context).builder()
                        .setTitle("色卡未分配对象")
                        .setMsg(String.format("第 #%s 块色卡没有适用对象, 请重新选择。确保所有色卡均已适配后再分享", i))
                        .setPositiveButton("确定", (v) -> {
                            showRemakDialog(index-1);
                        })
                        .show();
                return false;
            }
            if(Utility.isObjectNull(jo.getString("hexString"))){
               ToastUtility.showLong(String.format("第 #%s 号色卡(%s)不存在或已经停用，不能生成效果图",i,jo.getString("subRemark")));
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Renders at most the first six rows, skipping those with L of 0, into one of two asset
     * templates. With a cover, each colour becomes a bar plus a title row with its hex; without
     * one, each becomes an article card with card type and sample name. After a toast, it returns
     * null if the template cannot be read.
     */
    private String createHtml() {
        StringBuilder items = new StringBuilder();
        StringBuilder itemtitle = new StringBuilder();
        int i;
        int size = Math.min(paletteList.size(), 6);
        for (i = 0; i < size; i++) {
            if (paletteList.get(i).getDoubleValue("l") == 0) continue;
            LAB lab = new LAB(ColorSpaceHelper.illuminant, paletteList.get(i).getDoubleValue("l"),
                    paletteList.get(i).getDoubleValue("a"),
                    paletteList.get(i).getDoubleValue("b"));

            LAB lab2 = ClassFun.getInstance().LightCompensate(lab, true);
            final int color = ColorSpaceHelper.getInstance().Lab2Color(lab2);
            // Unlike the grid label, the page's hex comes from the compensated colour, so it
            // matches the swatch actually painted.
            String hex = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();
            // Integer average of R, G and B; for example, (200 + 180 + 160) / 3 = 180 > 128
            // selects the "dark" text class for a light swatch.
            String textCss = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 128 ? "dark" : "light";
            String remark = paletteList.get(i).getString("subRemark");
            if (Utility.isObjectNull(remark)) remark = "#" + (i + 1);
            // Remarks are HTML-escaped because they are spliced straight into the markup; an empty
            // remark first falls back to "#<position>".
            remark = TextUtils.htmlEncode(remark);
            if (!Utility.isObjectNull(paletteMain.get("fileUrl"))) {
                items.append("        <div class='item ").append(textCss)
                        .append("' style='background: ").append(hex).append(";'>")
                        .append(remark)
                        .append("</div>\n")
                        .append("        <div class='split' style='background: #FFF;'></div>\n");
                itemtitle.append("        <div class='item_title ")
                        .append(textCss).append("'>")
                        .append(hex)
                        .append("</div>\n        <div class='split' style='background: #FFF;'></div>\n");
            } else {
                items.append("    <article class=' swatch ").append(textCss)
                        .append("' style='background-color: ").append(hex).append(";'>\n")
                        .append("      <header>\n")
                        .append("        <span class='swatch-fandeck-color'>").append(TextUtils.htmlEncode(String.valueOf(paletteList.get(i).get("cardTypeName"))))
                        .append("    ").append(TextUtils.htmlEncode(String.valueOf(paletteList.get(i).get("sampleName")))).append("</span>\n")
                        .append("        <h2>\n");
                if (Utility.isObjectNull(remark)) {
                    items.append("            颜色 ").append(remark).append("\n");
                } else {
                    items.append("            ").append(remark).append("\n");
                }
                items.append("        </h2>\n" +
                        "      </header>\n" +
                        "    </article>\n");
            }
        }
        // 装配 html 数据
        String assetsName = Utility.isObjectNull(paletteMain.get("fileUrl")) ? "htmltemplate.txt" : "htmltemplate_image.txt";
        AssetManager manager = getResources().getAssets();
        try {
            InputStream inputStream = manager.open(assetsName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Collecting an ordered stream keeps line order even when it is parallel, so the
            // template text is rebuilt intact with its line breaks.
            String htmlString = bufferedReader.lines().parallel().collect(Collectors.joining("\n"));
            inputStream.close();
            // String.replace substitutes every literal occurrence of each placeholder.
            // User-supplied names are HTML-escaped, and the VR and space sections are filled with
            // empty strings.
            htmlString = htmlString.replace("{#palettlename#}", TextUtils.htmlEncode(Utility.myConvertToString(paletteMain.get("name"))))
                    .replace("{#appname#}", getString(R.string.app_name))  //app名称
                    .replace("{#username#}", TextUtils.htmlEncode(StaticVariable.getUserName()))    //用户名
                    .replace("{#orgnum#}", "01") //组织代号
                    .replace("{#datetime#}", Utility.myConvertLongToDate(Utility.myConvertToLong(paletteMain.get("createTime"))))
                    .replace("{#fileUrl#}", Utility.myConvertToString(paletteMain.get("fileUrl")))
                    .replace("{#item#}", items.toString())
                    .replace("{#itemtitle#}", itemtitle.toString())
                    .replace("{#iosurl#}", "https://apps.apple.com/cn/app/idAPP_STORE_ID?l=zh&ls=1")
                    .replace("{#androidurl#}", "https://dl.pa.example/android")
                    .replace("{#corpurl#}", getString(R.string.corp_url))
                    .replace("{#copyright#}", getString(R.string.corp_copyright))
                    .replace("{#vritems#}", "")  //VR展示的内容
                    .replace("{#spaceitems#}", "");
            return htmlString;
        } catch (Exception e) {
            ToastUtility.showShort("生成html文件错误");
            return null;
        }
    }

    /**
     * Builds the share sheet. With a cover it downloads the image, composes a share picture and
     * offers a mini-program share; without a cover it shows a QR code for the uploaded page.
     */
    private void sendShare() {
        String remark = String.format("您的朋友：%s, 为您分享了一套TA设计的调色板", StaticVariable.getUserName());
        String large_url = String.format("%s/%s/%s/Palette/%s/%s.html", "https://vr.pa.example", "SmartColor", "01", StaticVariable.getUserNum(), paletteMain.get("number"));
        //如果有封面图片，分享带二维码的图片，否则分享二维码
        String item_image = Utility.myConvertToString(paletteMain.get("fileUrl"));
        if (!Utility.isObjectNull(item_image)) {
            // The download callback dismisses the HUD left running by sharePalette, whether or not
            // the bitmap arrived.
            new AsyncImageLoader(context).downloadImage(item_image, 0,true, (bitmap, index) -> {
                hud.dismiss();
                if (bitmap == null) {
                    ToastUtility.showShort("生成分享图片错误");
                    return;
                }

                // Both the web link and the mini-program path carry the palette's mainId and the
                // current user id.
                String shareUrl = String.format("https://color.pa.example/palette?paletteId=%s&userId=%s",
                        Utility.myConvertInt(paletteMain.get("mainId")),
                        StaticVariable.getUserId());

                String shareUrl_wx = "pages/feeling/palette/palette?paletteId=" + Utility.myConvertInt(paletteMain.get("mainId")) + "&userId=" + StaticVariable.getUserId();
                Bitmap share_image;
                if (paletteList.size() == 0) {   //如果调色板是空的，就直接显示封面图片
                    share_image = ImageUtil.getQcCodePic(context, shareUrl, bitmap);
                } else {       //否则生成色块图片
                    share_image = getSharePic(shareUrl_wx, bitmap);
                }
                String imagePath = ImageUtil.saveImageToLocal(share_image, "smartcolor_shareImage_palatte");
                // If the image cannot be saved locally, the share is dropped without a message.
                if (imagePath == null) return;
                ShareAsMiniProgramFragment.newInstance("http://www.pa.example", remark, remark, imagePath, shareUrl_wx, shareUrl, "gh_MINIPROGRAM_ID").show(fragmentManager, "qccode");
            });

        } else {
            hud.dismiss();
            // large_url is the vr host plus the same key sharePalette uploaded, e.g.
            // SmartColor/01/Palette/<userNum>/<number>.html.
            ShareAsQcCodeFragment.newInstance(large_url, remark, remark, null, "扫描二维码查看调色板，或直接微信分享").show(fragmentManager, "qccode");
        }
    }

    /**
     * Composes the cover with a colour strip below it and a QR code with the launcher icon in the
     * top-right corner, plus a white caption. It returns null when resizing or the strip fails.
     */
    private Bitmap getSharePic(String shareUrl, Bitmap bitmap) {

        bitmap = ImageHander.ResizeImage(bitmap);
        if (bitmap == null) return null;
        Bitmap bitmap2 = drawColorImage(bitmap);
        if (bitmap2 == null) return null;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        logo = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, 120, logo);

        // Trims a 7.5% border from the QR image and keeps an 85% span; for a 120-pixel-wide code
        // that is an offset of 9 and a span of 102.
        int x = (int) (0.075 * logo.getWidth());
        int m = (int) (0.85 * logo.getWidth());
        logo = ImageHander.ImageCropWithRect(logo, x, x, m, m);
        Bitmap new_bitmap = ImageUtil.createWaterMaskRightTop(context, bitmap2, logo, 15, 5);
        Canvas canvas = new Canvas(new_bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14);
        // The caption sits under the QR area: x is the strip image's width minus 120 minus 9dp,
        // and the baseline is 120 plus 5dp.
        canvas.drawText("长按识别二维码", bitmap2.getWidth() - 120 - ConvertUtils.dp2px(9), 120 + ConvertUtils.dp2px(5), paint);

        return new_bitmap;
    }

    /**
     * Draws up to six swatches into a 250-pixel strip and stacks it under the cover with a 3-pixel
     * white gap. Each swatch shows its hex near the top and its remark near the bottom.
     */
    private Bitmap drawColorImage(Bitmap bitmap) { //生成图片下方的色块条
        int h = 250;
        int marginLeft = 3;
        int remark_h = 30;
        int lab_h = 24;
        // Slot width leaves 3-pixel gaps for six slots; for example, a 1080-wide image gives (1080
        // - 15) / 6 = 177, so slot i starts at 3 + 180*i.
        int color_w = (bitmap.getWidth() - 5 * marginLeft) / 6;
        Bitmap new_bitmap = Bitmap.createBitmap(bitmap.getWidth(), h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(new_bitmap);
        canvas.drawColor(Color.WHITE);
        int i;
        int size = Math.min(paletteList.size(), 6);
        for (i = 0; i < size; i++) {
            // Skipped rows keep their slot position because x is computed from i, so a skipped
            // colour leaves a blank slot.
            if (paletteList.get(i).getDoubleValue("l") == 0) continue;
            LAB lab = new LAB(ColorSpaceHelper.illuminant,
                    paletteList.get(i).getDoubleValue("l"),
                    paletteList.get(i).getDoubleValue("a"),
                    paletteList.get(i).getDoubleValue("b"));
            int color = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
            int textColor = Util.getTextColorForBackground(color);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            Rect rect = new Rect(marginLeft + i * (color_w + marginLeft), 0, i * (color_w + marginLeft) + color_w, h - 3);
            canvas.drawRect(rect, paint);
            //写色值信息
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);
            paint.setColor(textColor);
            paint.setTextSize(lab_h);
            String hex = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();
            int t_w = ImageUtil.getTextWidth(paint, hex);
            // Text is centred in the slot by its measured width; the hex baseline is 24*2 + 12 =
            // 60 pixels down, and the remark baseline is 250 - 30 = 220.
            canvas.drawText(hex, rect.left + (color_w - t_w) / 2, lab_h * 2 + 12, paint);
            //写备注信息
            paint.setTextSize(remark_h);
            String remark = paletteList.get(i).getString("subRemark");
            if (Utility.isObjectNull(remark)) remark = "#" + (i + 1);
            t_w = ImageUtil.getTextWidth(paint, remark);
            canvas.drawText(remark, rect.left + (color_w - t_w) / 2, h - 30, paint);
        }
        //创建一个加高的图形，上边为图形，下边为色块条
        Bitmap newb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + h + 3, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(newb);
        canvas2.drawColor(Color.WHITE);
        canvas2.drawBitmap(bitmap, 0, 0, null);
        canvas2.drawBitmap(new_bitmap, 0, bitmap.getHeight() + 3, null);
        return newb;
    }

    /**
     * Marks the palette as shared on the server by PUTting a copy of paletteMain with isShared
     * set. On success only fileUrl is copied back into the local rows, and isShared is not.
     */
    private void updatePaletteData() {
        JSONObject jsonObject = JSONObject.parseObject(paletteMain.toString());
        jsonObject.put("isShared", true);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteMain", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                for (int i = 0; i < paletteList.size(); i++) {
                    paletteList.get(i).put("fileUrl", jsonObject.get("fileUrl"));
                }
                paletteMain = paletteList.get(0);
            }

            @Override
            public void failure(ApiResult apiResult) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered once, and onResume's null check stops repeat registration on
        // later resumes.
        if (receiver != null) return;
        receiver = new ShareReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.smart.smartcolor.share");
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDetach() {
        // Unregisters the receiver and clears it so a later attach can register again; any HUD
        // still showing is dismissed.
        super.onDetach();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (this.hud != null) this.hud.dismiss();
    }

    /**
     * Reacts to the share broadcast: any intent carrying a non-null "message" extra marks the
     * palette as shared, and the message text itself is not used.
     */
    public class ShareReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getString("message") != null) {
                updatePaletteData();
            }
        }
    }

    /**
     * Declares the two host callbacks this screen depends on; the calls in this class go through
     * getMainActivity().
     */
    public interface ColorPaletteDetailFragmentDelegate {
        void closeModalFragment(Fragment fragment, boolean isRefresh);

        void openColorDetail(ColorCard colorCard);
    }

    /**
     * Result launchers are created as field initialisers because AndroidX requires registration
     * before the fragment is created. This one handles the document picker used below Android 13
     * and passes the resolved file path to savePhoto.
     */
    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> {
        if (result != null) {
            String imagePath = AlbumPhoto.handleImgeOnKitKat(context, result);
            if (!Utility.isObjectNull(imagePath)) {
                //进行图片处理
                savePhoto(imagePath);
            } else {
                ToastUtility.showShort("打开图片发生错误!");
            }
        }
    });
    /**
     * Handles the Android 13+ photo picker started with ACTION_PICK_IMAGES; only an OK result with
     * data is resolved to a path and processed.
     */
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String imagePath =AlbumPhoto.handleImgeOnKitKat(context, result.getData().getData());
            if (!Utility.isObjectNull(imagePath)) {
                //进行图片处理
                savePhoto(imagePath);
            } else {
                ToastUtility.showShort("打开图片发生错误!");
            }
        }
    });
    /**
     * Handles CameraPreviewActivity's result: the captured file path arrives in the "ImagePath"
     * extra and goes to savePhoto, which rejects it when Utility.isObjectNull reports it empty.
     */
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            String imagePath = intent.getStringExtra("ImagePath");
            //进行图片处理
            savePhoto(imagePath);
        }
    });
    /**
     * Opens the in-app camera only after CAMERA is granted; a denial shows the permission-settings
     * dialog.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Intent openCameraIntent = new Intent(context, CameraPreviewActivity.class);
            takePhotoLauncher.launch(openCameraIntent);
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相机");
        }
    });
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                Intent openDocIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                openPhotoLauncher33.launch(openDocIntent);
            }else{
                openPhotoLauncher.launch(new String[]{"image/*"});
            }
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相册");
        }
    });
    /**
     * WRITE_EXTERNAL_STORAGE is requested before sharing; a grant leads into sharePalette, and a
     * denial shows the permission-settings dialog.
     */
    private final ActivityResultLauncher<String> sharePalettePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            sharePalette();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡");
        }
    });
}
