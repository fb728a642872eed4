/*
 * Singleton helper used across the app for preferences, the local network address, permission
 * prompts, re-login, SMS and push requests, colour conversion and matching, image and QR helpers,
 * and WeChat SDK sharing. Preferences live in one private file, which also holds login details and
 * permission prompt times. One SecureRandom backs both SMS codes and random strings. The WeChat
 * helpers share wxReady, wxThumb and wxSend, so every share checks for the client, builds a
 * thumbnail and sends with a distinct transaction id.
 */
package com.smart.android.smartcolor.modules;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;
import com.smart.android.smartcolor.wxapi.WXLogin;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** App-wide helpers: settings, permissions dialogs, sign-in again, SMS/push, colour maths, images, WeChat sharing. */
public class ClassFun {
    /**
     * Every setting read or written here goes to this one private preferences file.
     */
    private static final String PREFS_NAME = "smartcolor";
    private static final String TRACE_TAG = "SmartColorTrace";
    // 色卡 Lab 与屏幕显示 Lab 之间的色相补偿（度）
    private static final double HUE_COMPENSATE = 10.33;
    // 同一类权限提示的最短间隔
    private static final long PERMISSION_ALERT_INTERVAL = 48L * 3600 * 1000;

    /**
     * volatile makes the double-checked lazy initialisation publish a fully built instance to
     * other threads.
     */
    private static volatile ClassFun instance;
    /**
     * Shared by getSmsRandomCode and getRandomString; SecureRandom makes both outputs hard to
     * predict.
     */
    private final Random random = new SecureRandom();

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static ClassFun getInstance() {
        if (instance == null) {
            synchronized (ClassFun.class) {
                if (instance == null) instance = new ClassFun();
            }
        }
        return instance;
    }

    //----------------------设置----------------
    public String readSharedPre(Context context, String key) {
        // A missing key returns the default given here instead of null.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public void saveSharedPre(Context context, String key, String value) {
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a read
        // straight after sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void deleteSharedPre(Context context, String key) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public String getLocalVersionName(Context context) {
        // Any lookup failure yields an empty version name instead of an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // 本机网卡地址（第一个非回环 IPv4）
    public void GetNetIp() {
        try {
            // Takes the first IPv4 address on an interface that is up and not loopback, then
            // stops; the order is whatever the system lists.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        StaticVariable.setLocalIp(address.getHostAddress());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TRACE_TAG, "GetNetIp: " + e);
        }
        // Reached when no such address exists or the lookup threw, so the stored IP is always set
        // to something.
        StaticVariable.setLocalIp("127.0.0.1");
    }

    public void appPagesTrace(String page) {
        Log.i(TRACE_TAG, "page: " + page);
    }

    public void appMenuTrace(String menu, String item) {
        Log.i(TRACE_TAG, "menu: " + menu + " / " + item);
    }

    //----------------------权限与提示----------------
    public void showPermissionsDialog(Context context, String name) {
        // Offers a button that opens the app's own settings page, where the user can grant the
        // named permission.
        new AlertDialog.Builder(context)
                .setTitle("权限未开启")
                .setMessage(String.format("您没有允许%s权限，相关功能将无法使用。请在应用设置的“权限”中允许%s权限。", name, name))
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    // Starting an activity from a context that is not an Activity needs the
                    // new-task flag.
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void showPermissionsConfig(Activity activity, String name) {
        // Shows the same dialog, with the Activity as its context.
        showPermissionsDialog(activity, name);
    }

    // 是否现在申请权限：1 位置（已授权则不申请），2 登录/通知；同一类 48 小时内只提示一次
    public boolean alertPermissionMessage(Context context, int kind) {
        // If location is already granted, no prompt is needed, whatever the timer says.
        if (kind == 1 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Each kind has its own timestamp key, so prompting for one kind never delays another.
        String key = "permissionAlertTime" + kind;
        long now = System.currentTimeMillis();
        // Example: a time saved at t and a check at t plus 47 hours gives false. A check at t plus
        // 49 hours gives true and stores the new time, which restarts the 48-hour window.
        if (now - Utility.myConvertToLong(readSharedPre(context, key)) < PERMISSION_ALERT_INTERVAL) {
            return false;
        }
        saveSharedPre(context, key, String.valueOf(now));
        return true;
    }

    public void showDialogWindow(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }

    //----------------------用户----------------
    // 用上次的登录方式和保存的凭据重新登录（1 手机号，0 微信，2 华为）
    public void userAutoLogin(Activity activity, IMapCallBack callBack) {
        // Method 1 logs in again with the saved mobile number and password. Method 2 cannot be
        // resumed and fails. Any other value, including 0, needs a saved access_token.
        String method = readSharedPre(activity, "lastLoginMethord");
        if ("1".equals(method)) {
            String mobile = readSharedPre(activity, "userLoginMobile");
            String password = readSharedPre(activity, "userLoginPassword");
            // If either credential is missing, there is nothing to log in with.
            if (Utility.isObjectNull(mobile) || Utility.isObjectNull(password)) {
                callBack.failure("请先登录系统");
                return;
            }
            WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login, mobile, password, callBack);
        } else if ("2".equals(method)) {
            callBack.failure("请重新使用华为帐号登录");
        } else if (Utility.isObjectNull(readSharedPre(activity, "access_token"))) {
            callBack.failure("请先登录系统");
        } else {
            WXLogin.getInstance().getUserInfo(callBack);
        }
    }

    public String getSmsRandomCode() {
        // nextInt gives 0..999999, which is padded with zeros to six digits: 4217 becomes 004217.
        return String.format("%06d", random.nextInt(1000000));
    }

    // 短信：POST Sms/SendSms {templateCode, mobile, templateParam}
    public void SendSmsToUser(String templateCode, String mobile, JSONObject templateParam, IMapCallBack callBack) {
        // templateParam is nested as a JSON object, not as a string.
        JSONObject body = new JSONObject();
        body.put("templateCode", templateCode);
        body.put("mobile", mobile);
        body.put("templateParam", templateParam);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Sms", "SendSms", body, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The success callback carries no data, and callBack may be null when the caller
                // needs no result.
                if (callBack != null) callBack.success(null);
            }

            @Override
            public void failure(ApiResult result) {
                if (callBack != null) callBack.failure(result.Errmsg);
            }
        });
    }

    // 推送：POST Push/PushNotice {table, number, title, content}，table 的 number 行是接收方
    public void PushNoticeToUser(String table, String number, String title, String content) {
        JSONObject body = new JSONObject();
        body.put("table", table);
        body.put("number", number);
        body.put("title", title);
        body.put("content", content);
        // Passes null as the callback, so the caller gets no result or error back.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Push", "PushNotice", body, null);
    }

    //----------------------颜色----------------
    // true：色卡/仪器 Lab → 显示 Lab；false：反向。保持 L、C，色相转 ±10.33°
    public LAB LightCompensate(LAB lab, boolean toDisplay) {
        if (lab == null) return null;
        // Works in LCh, so lightness and chroma stay fixed and only the hue angle moves. For
        // example, hue 355 with toDisplay becomes 365.33, which wraps to 5.33.
        LCHab lch = LCHab.fromLAB(lab);
        double hue = formatTo360(lch.getH() + (toDisplay ? HUE_COMPENSATE : -HUE_COMPENSATE));
        return new LCHab(lch.getIlluminant(), lch.getL(), lch.getC(), hue).toLAB();
    }

    public double formatTo360(double value) {
        // Java's % keeps the sign, so negative results are shifted up: -30 becomes 330, and 730
        // becomes 10.
        double v = value % 360d;
        return v < 0 ? v + 360d : v;
    }

    public double formatTo180(double value) {
        // Clamps rather than wraps: 200 becomes 180, and -5 becomes 0.
        return Math.max(0d, Math.min(180d, value));
    }

    public double formatTo100(double value) {
        return Math.max(0d, Math.min(100d, value));
    }

    // 给每张色卡算 ΔE2000 与 ΔCMC(2:1)，留下 ΔE2000 不超过容差的，按 ΔE2000 从小到大
    public List<ColorCard> getDeltaList(ColorCard target, List<ColorCard> cards, double tolerance) {
        List<ColorCard> result = new ArrayList<>();
        if (target == null || cards == null) return result;
        LAB lab = target.getLab();
        ColorSpaceHelper helper = ColorSpaceHelper.getInstance();
        for (ColorCard card : cards) {
            if (card == null) continue;
            // Deltas are written onto every card, including cards later filtered out, so the
            // objects in the input list change too.
            card.setDeltaE(helper.DeltaE2000(card.getLab(), lab));
            card.setDeltaCMC(helper.DeltaCMC21(card.getLab(), lab));
            // The comparison is inclusive, so a card exactly at the tolerance is kept.
            if (card.getDeltaE() <= tolerance) result.add(card);
        }
        // Sorting happens after filtering, so only the kept cards are ordered.
        result.sort(Comparator.comparingDouble(ColorCard::getDeltaE));
        return result;
    }

    public boolean PtInPolygon(Point point, List<Point> polygon) {
        // Fewer than three points cannot enclose an area, so the answer is false.
        if (point == null || polygon == null || polygon.size() < 3) return false;
        boolean inside = false;
        // Ray casting: j trails i by one vertex and starts at the last vertex, so every edge is
        // tested once. Each edge crossing to the right of the point flips inside.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Point a = polygon.get(i);
            Point b = polygon.get(j);
            // The y tests differ only when the edge spans the point's row, which also keeps b.y -
            // a.y nonzero in the division. For the square (0,0),(10,0),(10,10),(0,10) and the
            // point (5,5), only the edge at x 10 lies to the right, so one flip gives true.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (double) (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    //----------------------图片----------------
    public void imageFromUrl(ImageView imageView, String url) {
        if (imageView == null || Utility.isObjectNull(url)) return;
        Glide.with(imageView).load(ApiUtils.mapUrl(url)).into(imageView);
    }

    public Bitmap createQRCodeWithLogo(String content, int size, Bitmap logo) {
        if (Utility.isObjectNull(content) || size <= 0) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            // A margin of 1 module keeps the quiet zone thin, and the matrix is produced at the
            // requested size by size pixels.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix is indexed (x, y) while pixels is row-major, so the index is y *
                    // size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            if (logo != null) {
                // 纠错级别 H 可容忍中心 1/5 的遮挡
                int side = size / 5;
                // For example, size 500 gives a 100-pixel logo from 200 to 300, on a white square
                // that reaches 2 pixels further on each side.
                int left = (size - side) / 2;
                Canvas canvas = new Canvas(bitmap);
                Paint white = new Paint();
                white.setColor(Color.WHITE);
                canvas.drawRect(left - 2, left - 2, left + side + 2, left + side + 2, white);
                // The logo is scaled into the square whatever its own size, because the source
                // rect is null.
                canvas.drawBitmap(logo, null, new Rect(left, left, left + side, left + side), null);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TRACE_TAG, "createQRCodeWithLogo: " + e);
            // Encoding errors are logged and return null instead of throwing.
            return null;
        }
    }

    // 读取图片文件，rotate 为 true 时按 EXIF 方向转正；读不到返回 null
    public Bitmap adjustBitmapOritation(String path, boolean rotate) {
        if (Utility.isObjectNull(path)) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A failed decode returns null, and with rotate false the bitmap comes back unchanged.
        if (bitmap == null || !rotate) return bitmap;
        int degree;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                // Normal and every other orientation value, including mirrored ones, return the
                // image as decoded.
                default:
                    return bitmap;
            }
        } catch (Exception e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Creates a new, filtered, rotated bitmap and leaves the decoded one as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 100, then as Base64 without line breaks, so the result is one
        // line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public String getRandomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn independently from the 62 letters and digits.
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    //----------------------微信----------------
    private boolean wxReady() {
        // Both the API object and an installed client are required; otherwise the user gets a
        // toast and the share is skipped.
        if (MyApp.mWxApi != null && MyApp.mWxApi.isWXAppInstalled()) return true;
        ToastUtility.showShort("您还没有安装微信客户端");
        return false;
    }

    // 缩略图（JPEG），宽不超过 maxSide
    private byte[] wxThumb(Bitmap bitmap, int maxSide) {
        if (bitmap == null) return null;
        // Scales the longer side down to maxSide and never up: 1200x800 with maxSide 150 gives
        // scale 0.125 and a 150x100 thumbnail.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is kept at least 1 pixel, so very thin images still produce a bitmap.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    private void wxSend(WXMediaMessage message, String type, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type plus the current time gives each request its own transaction id.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        MyApp.mWxApi.sendReq(req);
    }

    // scene：0 好友，1 朋友圈，2 收藏
    public void WXsharePic(Context context, Bitmap bitmap, String description, int scene) {
        // A null bitmap is checked before wxReady, so no toast is shown in that case.
        if (bitmap == null || !wxReady()) return;
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        message.description = description;
        message.thumbData = wxThumb(bitmap, 150);
        wxSend(message, "img", scene);
    }

    public void WXshareWebUrl(Context context, String title, String description, String url, Bitmap bitmap, int scene) {
        if (!wxReady()) return;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        // The thumbnail is optional here; a null bitmap gives null thumbData.
        message.thumbData = wxThumb(bitmap, 150);
        wxSend(message, "webpage", scene);
    }

    public void WXshareToMiniProgram(Context context, String miniProgramId, String path, String webUrl,
                                     String title, String description, Bitmap bitmap) {
        if (!wxReady()) return;
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webUrl;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgram.userName = miniProgramId;
        miniProgram.path = path;
        WXMediaMessage message = new WXMediaMessage(miniProgram);
        message.title = title;
        message.description = description;
        // Mini program cards get a larger thumbnail and always go to the chat scene, rather than
        // to a scene argument as the other share methods do.
        message.thumbData = wxThumb(bitmap, 300);
        wxSend(message, "miniProgram", SendMessageToWX.Req.WXSceneSession);
    }

    public void LaunchWxMiniProgram(Context context, String path, String miniProgramId) {
        if (!wxReady()) return;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniProgramId;
        req.path = path;
        // Always opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        MyApp.mWxApi.sendReq(req);
    }
}
