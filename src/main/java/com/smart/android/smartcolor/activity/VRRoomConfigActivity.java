/*
 * Lets the user assign a colour card to each named wall region of a VR room picture, then returns
 * those assignments to the caller. The caller's extras supply the palette entries, the room and
 * the region list. Each region is parsed into a point polygon and pre-filled from any palette
 * entry that has the same region name. Tapping a region in the picture, or a row in the list,
 * opens a colour picker. Its result gets a floor price, is written into the region, and the
 * preview is recomposed from two downloaded room images.
 */
package com.smart.android.smartcolor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.adapters.CommonAdapter;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.NoDoubleClickListener;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.base.BaseActivity;
import com.smart.android.smartcolor.modules.AsyncImageLoader;
import com.smart.android.smartcolor.modules.ClassFun;
import com.smart.android.smartcolor.modules.ColorSpaceHelper;
import com.smart.android.smartcolor.modules.ImageHander;
import com.smart.android.smartcolor.modules.ToastUtility;
import com.smart.android.smartcolor.modules.Utility;
import com.smart.android.smartcolor.view.NoScrollListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VRRoomConfigActivity extends BaseActivity {

    /**
     * Palette entries from the caller. Entry 0 supplies the palette id, number, shopuser_id and
     * oldPaletteNum used elsewhere, so onCreate refuses an empty list.
     */
    private List<Map<String, Object>> paletteList;
    private Map<String, Object> room;
    private KProgressHUD hud;
    /**
     * Index into sampleList and samplePointsArray of the region being edited. It is set before the
     * picker opens and read when the picker's result arrives.
     */
    private int selectSampleIndex = -1;
    private boolean isFinishedConfig = false;
    private boolean isNeedShare = false;
    /**
     * The base room picture; together with roomImageLight it must be non-null before the preview
     * can be composed.
     */
    private Bitmap roomImage;
    private Bitmap roomImageLight;
    private NoScrollListView listview_sample;

    /**
     * Region maps, kept in the same order as samplePointsArray, each carrying the chosen colour
     * fields and a vrItem.
     */
    private List<Map<String, Object>> sampleList;
    /**
     * One polygon per region, used for tap hit testing and kept parallel to sampleList.
     */
    private ArrayList<ArrayList> samplePointsArray;
    private ImageView imageView_room;
    private CommonAdapter<Map<String, Object>> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vrroomconfig);
        setTitle("VR效果图配置");
        showBackwardView("返回",true);

        // All three extras are required, and a missing one ends the activity before any view is
        // touched.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null || bundle.get("paletteList") == null || bundle.get("vrroom") == null || bundle.get("sampleList") == null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        paletteList = (List<Map<String, Object>>) bundle.get("paletteList");
        isFinishedConfig = bundle.getBoolean("isFinishedConfig", false);
        isNeedShare = bundle.getBoolean("isNeedShare", false);
        if (paletteList == null || paletteList.size() == 0) {
            ToastUtility.showShort("没有配置效果图的色卡");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        // This local list is copied into the field by loadSamplePoints, but the maps inside it are
        // reused and changed in place.
        List<Map<String, Object>> sampleList = (List<Map<String, Object>>) bundle.get("sampleList");
        if (sampleList == null || sampleList.size() == 0) {
            ToastUtility.showShort("没有效果图的墙面信息");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        room = (Map<String, Object>) bundle.get("vrroom");
        // A single progress dialog, reused by both the download path and the price-lookup path.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").setBackgroundColor(getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");
        // The order matters. initView creates samplePointsArray and reads room. loadSamplePoints
        // then fills the polygons and sampleList, which the adapter needs before binding. The
        // download comes last and ends by drawing the preview.
        initView();
        loadSamplePoints(sampleList);
        bindSampleListView();
        downloadImage();
    }

    private void initView() {
        samplePointsArray = new ArrayList<>();

        imageView_room = (ImageView) findViewById(R.id.imageView_room);
        //采样区域
        imageView_room.setOnTouchListener((view, event) -> {
            // Only the press is handled, using the view-space position unchanged. Returning true
            // consumes the whole gesture, so later moves and lifts reach no other handler.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                imageSampleTap(new Point(x, y));
            }
            return true;
        });

        listview_sample = (NoScrollListView) findViewById(R.id.listview_sample);

        //标题
        ((TextView) findViewById(R.id.textTitle)).setText(Utility.myConvertToString(room.get("name")));
        //风格style
        ((TextView) findViewById(R.id.textStyle)).setText(String.format("%s风格", Utility.myConvertToString(room.get("styleName"))));
        //空间类型
        ((TextView) findViewById(R.id.textSpaceType)).setText(String.format("类型：%s", Utility.myConvertToString(room.get("spaceTypeName"))));

        //取消
        Button button_cancel = (Button) findViewById(R.id.btn_cancel);
        // After a finished configuration, the cancel button also asks for a different room picture
        // to be chosen.
        if (isFinishedConfig) {
            button_cancel.setText("重选效果图");
        }
        button_cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                if (isFinishedConfig) {
                    //需重选效果图
                    Intent cancelActionIntent = new Intent("com.android.smart.smartcolor.cancelconfigvr");
                    // Setting the package limits delivery of the broadcast to receivers inside
                    // this app.
                    cancelActionIntent.setPackage(getPackageName());
                    sendBroadcast(cancelActionIntent);
                }
                MyApp.getInstance().finishActivity(VRRoomConfigActivity.this);
            }
        });
        //确定
        findViewById(R.id.btn_confirm).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                // The first region without a vrItem stops the loop with a toast, so nothing is
                // returned until every region has one.
                List<Map<String, Object>> vrItems = new ArrayList<>();
                for (Map<String, Object> m : sampleList) {
                    if (m.get("vrItem") == null) {
                        ToastUtility.showLong(String.format("请选择 %s 适用的色卡",m.get("name")));
                        return;
                    }
                    Map<String, Object> vrItem = (Map<String, Object>) m.get("vrItem");
                    // These puts change the vrItem map in place. When that map came from
                    // getVrItems it is the palette entry itself, so paletteList sees the same new
                    // keys.
                    vrItem.put("mainId", paletteList.get(0).get("id")); //调色板Id
                    vrItem.put("number", paletteList.get(0).get("number")); //调色板编号
                    vrItem.put("shopuser_id", paletteList.get(0).get("shopuser_id"));
                    vrItem.put("subRemark", m.get("name")); //点图区域名称
                    vrItem.put("sampleArea", m.get("sampleArea")); //点图区域面积
                    vrItems.add(vrItem);
                }

                Intent intent = new Intent();
                // The result carries the collected items, the room map as received and the share
                // flag that was passed in.
                intent.putExtra("vrItems", (Serializable) vrItems);
                intent.putExtra("room", (Serializable) room);
                intent.putExtra("isNeedShare",isNeedShare);
                setResult(Activity.RESULT_OK, intent);
                MyApp.getInstance().finishActivity(VRRoomConfigActivity.this);
            }
        });
    }

    private void imageSampleTap(Point point) {
        // Taps outside every region are ignored and leave selectSampleIndex as it was.
        int sampleIndex = getCurrentSample(point);
        if (sampleIndex == -1) return;

        selectSampleIndex = sampleIndex;
        showSampleHelperDialog(selectSampleIndex);
    }

    private int getCurrentSample(Point point) {
        if (samplePointsArray == null || samplePointsArray.size() == 0) return -1;
        int index = 0;
        // Polygons are tested in list order, so where regions overlap the earlier one wins. Empty
        // polygons are skipped but still counted, which keeps the index aligned with sampleList.
        for (ArrayList<Point> ps : samplePointsArray) {
            if (ps != null && ps.size() > 0 && ClassFun.getInstance().PtInPolygon(point, ps)) {
                //在点图采样区域内
                return index;
            }
            index++;
        }
        return -1;
    }

    private void loadSamplePoints(List<Map<String, Object>> samples) {
        this.sampleList = new ArrayList<>();
        // The points string is a list of '@'-separated segments, each wrapped in one character on
        // both sides. For example, '{10,20}@{30,40}@{5,60}' gives (10,20), (30,40) and (5,60). A
        // segment that is not two comma-separated integers throws NumberFormatException.
        for (int i = 0; i < samples.size(); i++) {
            ArrayList<Point> ps = new ArrayList<>();
            Map<String, Object> m = samples.get(i);
            String pstr = Utility.myConvertToString(m.get("points"));
            String[] array = pstr.split("@");
            for (String p : array) {
                String s = p.substring(1, p.length() - 1);
                int x = Integer.parseInt(s.split(",")[0]);
                int y = Integer.parseInt(s.split(",")[1]);
                ps.add(new Point(x, y));
            }
            samplePointsArray.add(ps);
            // Every region starts with cleared colour fields, so the list shows it as unset unless
            // a palette entry matches below.
            m.put("vrItem", null);
            m.put("cardId",0);
            m.put("l",0);
            m.put("a",0);
            m.put("b",0);
            m.put("sampleNum","");
            m.put("cardTypeNum","");
            m.put("cardTypeName","");
            m.put("hexString","");
            m.put("brandName","");
            m.put("sampleName","");

            //如配置过相同区域名称的色卡，则自动赋值
            sampleList.add(getVrItems(m));
        }
    }

    private Map<String,Object> getVrItems(Map<String,Object> m) {

        // Compares every palette entry's subRemark with the region name and applies all matches in
        // turn, so the last matching entry wins. The same map is returned after being changed in
        // place.
        for (Map<String, Object> v : paletteList) {
            String subRemark = Utility.myConvertToString(v.get("subRemark"));
            String sampleName = Utility.myConvertToString(m.get("name"));
            if(sampleName.equals(subRemark)) {
                //自动赋值
                m.put("vrItem", v);
                m.put("cardId",v.get("cardId"));
                m.put("l",v.get("l"));
                m.put("a",v.get("a"));
                m.put("b",v.get("b"));
                m.put("sampleNum",v.get("sampleNum"));
                m.put("cardTypeNum",v.get("cardTypeNum"));
                m.put("cardTypeName",v.get("cardTypeName"));
                m.put("hexString",v.get("hexString"));
                m.put("brandName",v.get("brandName"));
                m.put("sampleName",v.get("sampleName"));
            }
        }
        return m;
    }

    private void bindSampleListView() {
        // Once brandName is set, a row shows the brand and sample name with the hex colour as its
        // swatch. Otherwise it shows an unset label on a light grey swatch.
        adapter = new CommonAdapter<Map<String, Object>>(this, R.layout.layout_vrroom_item) {
            @Override
            public void convert(ViewHolder helper, Map<String, Object> item, int position) {
                String text = String.format("%s：未设置", item.get("name"));
                TextView textcolor = (TextView) helper.getView(R.id.textcolor);
                if (!Utility.isObjectNull(item.get("brandName"))) {
                    text = String.format("%s： %s(色卡编号：%s)", item.get("name"), item.get("brandName"), item.get("sampleName"));
                    textcolor.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(item.get("hexString"))));
                }else {
                    textcolor.setBackgroundColor(getColor(R.color.gray_light));
                }
                helper.setText(R.id.textremark, text);
            }
        };
        // The adapter holds this same sampleList, so afterSelectColor only needs
        // notifyDataSetChanged to refresh the rows.
        adapter.setData(sampleList);
        listview_sample.setAdapter(adapter);
        listview_sample.setOnItemClickListener((adapterView, view, i, l) -> {
            // The row position is used directly as the region index, matching sampleList order.
            selectSampleIndex = i;
            showSampleHelperDialog(selectSampleIndex);
        });
    }

    /***
     * 打开挑选颜色的页面
     */
    private void showSampleHelperDialog(int index) {
        // Skips launching the picker once the activity is closing.
        if (isFinishing() || isDestroyed()) return;
        // The picker is keyed by the first palette entry's oldPaletteNum, and an empty value
        // blocks configuration entirely.
        String oldPaletteNum = Utility.myConvertToString(paletteList.get(0).get("oldPaletteNum"));
        if (StringUtils.isEmpty(oldPaletteNum)) {
            ToastUtility.showLong("该房间引用的调色板已被删除！不能配置色卡");
            return;
        }
        Intent intent = new Intent(this, PaletteColorHelpActivity.class);
        intent.putExtra("oldPaletteNum", oldPaletteNum);
        launcher.launch(intent);
    }

    /**
     * Registered as a field initialiser so it exists before the activity starts, as the result API
     * requires. A result with a non-OK code or no extras is dropped, and the region stays
     * unchanged.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getExtras() != null) {
                    // The colour is not applied directly. setFloorPrice looks up a price first and
                    // then applies the colour whichever way the lookup ends.
                    Map<String, Object> color = (Map<String, Object>) result.getData().getExtras().getSerializable("color");
                    setFloorPrice(color);
                }
            });

    private void afterSelectColor(Map<String, Object> color) {
        // Writes into the region at selectSampleIndex, which the tap or row click set before the
        // picker was opened.
        Map<String, Object> m = sampleList.get(selectSampleIndex);
        m.put("vrItem", color);
        m.put("cardId",color.get("cardId"));
        m.put("l",color.get("l"));
        m.put("a",color.get("a"));
        m.put("b",color.get("b"));
        m.put("sampleNum",color.get("sampleNum"));
        m.put("cardTypeNum",color.get("cardTypeNum"));
        m.put("cardTypeName",color.get("cardTypeName"));
        m.put("hexString",color.get("hexString"));
        m.put("brandName",color.get("brandName"));
        m.put("sampleName",color.get("sampleName"));
        adapter.notifyDataSetChanged();

        // If either picture failed to load earlier, this retries the download, which redraws on
        // success. Otherwise it redraws immediately.
        if (roomImage == null || roomImageLight == null) {
            downloadImage();
        }
        else {
            createVRLogo();
        }
    }

    private void downloadImage() {
        // The light picture is fetched only after the base picture arrives. The dialog is closed
        // by whichever branch ends the chain.
        hud.show();
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
        // Both addresses are built from the room number and fileUrl; the light address adds a
        // Light path segment.
        String imageUrl = String.format("https://images.example/VRRoom/%s/%s/%s", "02", room.get("number"), room.get("fileUrl"));
        asyncImageLoader.downloadImage(imageUrl, 0, true, (drawable, id) -> {
            if (drawable != null) {
                roomImage = drawable;
                String lightUrl = String.format("https://images.example/VRRoom/%s/%s/Light/%s", "02", room.get("number"), room.get("fileUrl"));
                asyncImageLoader.downloadImage(lightUrl, 0, true, (drawable1, id1) -> {
                    hud.dismiss();
                    if (drawable1 != null) {
                        roomImageLight = drawable1;
                        createVRLogo();
                    } else {
                        ToastUtility.showLong("下载效果图发生错误");
                    }
                });
            }
            else {
                hud.dismiss();
                ToastUtility.showLong("下载效果图发生错误");
            }
        });
    }

    private void createVRLogo() {
        if (sampleList.size() == 0) {
            ToastUtility.showShort("图片下载发生错误，请返回重试！");
            return;
        }
        // Builds one layer per region. Each layer is a full-size bitmap flooded with the region
        // colour, or white when none is set, and is passed with the region outline to
        // CreateMultiAnglePic.
        List<Bitmap> maps = new ArrayList<>();
        for (int i = 0; i < sampleList.size(); i++) {
            Path path = getSamplePath(i);
            Bitmap bitmap = Bitmap.createBitmap(roomImage.getWidth(), roomImage.getHeight(), Bitmap.Config.ARGB_8888);
            int color = Color.WHITE;
            if (!Utility.isObjectNull(sampleList.get(i).get("hexString"))) {
                color = ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(sampleList.get(i).get("hexString")));
            }
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            Bitmap bitmap1 = ImageHander.CreateMultiAnglePic(bitmap, path);
            // A failure in any region abandons the whole redraw and leaves the previously
            // displayed picture in place.
            if (bitmap1 == null) {
                ToastUtility.showShort("合成图片过程中出现错误，请与管理员联系");
                return;
            }
            maps.add(bitmap1);
        }
        //合成色卡
        Bitmap bitmap_colorBg = ImageHander.DrawImage(maps, roomImage.getWidth(), roomImage.getHeight());
        // The combined colour layer is multiplied with the Light picture, and the result is
        // overlaid on the base picture. If the multiply returns null, the raw colour layer is
        // overlaid instead.
        if (bitmap_colorBg != null) {
            //画出效果图
            Bitmap resultBitmap = ImageHander.SetMultiply(this, roomImageLight, bitmap_colorBg);
            Bitmap resultBitmap2 = ImageHander.SetImageOverlay(this, roomImage, Objects.requireNonNullElse(resultBitmap, bitmap_colorBg));
            imageView_room.setImageBitmap(resultBitmap2);
        }
        else {
            ToastUtility.showShort("合成图片过程中出现错误，请与管理员联系");
        }
    }

    private Path getSamplePath(int index) {
        // Unlike loadSamplePoints, braces are removed by character rather than by position. For
        // example, '{10,20}@{30,40}' becomes moveTo(10,20), then lineTo(30,40), then close back to
        // the start.
        String s = Objects.requireNonNull(sampleList.get(index).get("points")).toString().replace("{", "").replace("}", "");
        String[] points = s.split("@");
        String[] Po0 = points[0].split(",");
        Path path = new Path();
        path.moveTo(Integer.parseInt(Po0[0]), Integer.parseInt(Po0[1]));
        for (int j = 1; j < points.length; j++) {
            String[] Po = points[j].split(",");
            path.lineTo(Integer.parseInt(Po[0]), Integer.parseInt(Po[1]));
        }
        path.close();
        return path;
    }

    //获取色卡类型的最新底价
    private void setFloorPrice(Map<String, Object> color){
        // The filter matches the card type number wrapped in '#' marks, sorted on ID with
        // direction 1, returning one record from page 1.
        String strWhere = "Number=#" + Utility.myConvertToString(color.get("cardTypeNum")) + "#";
        PagerFilter filter = new PagerFilter() {
            {
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(1);
                setPageSize(1);
                setPageIndex(1);
            }
        };
        ApiUtils.getInstance().request("Gy_CardType", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // The price comes from the first record of recordList and is stored on the colour
                // map. An empty list leaves the map without a floorPrice.
                JSONObject jsonObject = JSONObject.parseObject(result.Data);
                List<JSONObject> jsonObjectList = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (jsonObjectList != null && jsonObjectList.size() > 0) {
                    double price = jsonObjectList.get(0).getDoubleValue("floorPrice");
                    color.put("floorPrice", price);
                }
                afterSelectColor(color);
            }

            @Override
            public void failure(ApiResult result) {
                // A failed lookup still applies the colour, just without a price.
                hud.dismiss();
                afterSelectColor(color);
            }
        });
    }
}
