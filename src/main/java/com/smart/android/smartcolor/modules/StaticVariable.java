/*
 * Holds app-wide settings and session data in static fields, read and written through paired
 * static getters and setters, so every class shares one copy for the life of the process. Most
 * accessors just read or replace a field. The local card-type list is the exception: setting a
 * non-empty list also writes it out as a JSON string, and reading it never yields null. Fields
 * without an initializer stay null, zero or false until some caller sets them.
 */
package com.smart.android.smartcolor.modules;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcolor.MyApp;

import java.util.ArrayList;
import java.util.List;

public class StaticVariable {
    private static String mAppVersion;
    //一些设置参数
    private static boolean mNeedsCalibration = true; //是否需要校准

    //记录上次登录方法
    private static int mLastLoginMethord = 0;
    /**
     * Starts false and changes only through setIsColorCardReady.
     */
    private static boolean mIsColorCardReady = false; //是否下载了色卡
    /**
     * Starts at -1 until setSearchaction stores another value.
     */
    private static int mSearchaction = -1; //搜索动作
    private static String mLocalIp;  //本地IP
    /**
     * May be null, so read it through getLocalCardTypeList, which substitutes an empty list.
     */
    private static List<JSONObject> mLocalCardTypeList; //本地保存的色卡列表
    /**
     * Unlike the local list, getServerCardTypeList returns this field as is, so callers see null
     * until it is set.
     */
    private static List<JSONObject> mServerCardTypeList; //从服务器端获取的色卡列表

    //城市信息
    private static String mCityName;
    private static String mCityNum;

    //用户信息
    private static JSONObject mUserInfo;
    private static String mUserNum;
    /**
     * Primitive int, so it reads 0 until set rather than null like the string user fields.
     */
    private static int mUserId;
    private static String mUserName;
    private static String mUserUnionId;
    private static String mCusName;
    private static String mCusNum;
    /**
     * Starts false. Only setLoginState changes it; nothing here ties it to the user fields.
     */
    private static boolean mLoginState = false;

    //设备定位信息
    private static String mDeviceId;
    /**
     * Both coordinates read 0.0 until their setters run, and the setters store any value without a
     * range check.
     */
    private static double mlongitude;
    private static double mlatitude;

    /**
     * Zero until setStartTimeInMillis is called, and stored as the raw millisecond count passed
     * in.
     */
    private static long mStartTimeInMillis;  //开始时间戳（毫秒）

    /**
     * All three switches start true, and their accessors do nothing beyond reading or replacing
     * the flag.
     */
    private static boolean mSwitch1 = true;
    private static boolean mSwitch2 = true;
    private static boolean mSwitch3 = true;

    //颜色相关
    private static double mDeltaTolerance = 3;
    /**
     * The default tolerances are delta 3 and hue 11 as doubles, and white 23 as an int. The
     * setters accept any value without bounds checks.
     */
    private static double mHueTolerance = 11;
    private static int mWhiteTolrance = 23;

   /**
    * Defaults are 20 colors and a deltaE of 2. The setters replace them wholesale.
    */
   private static int mAnalysisColorsNum = 20;
   private static double mTestOkDeltaE = 2;

   //颜色是否有更新
   private static boolean mColorHasUpdate = false;

    public static String getAppVersion() {
        return mAppVersion;
    }

    public static void setAppVersion(String mAppVersion) {
        StaticVariable.mAppVersion = mAppVersion;
    }


    public static boolean getNeedsCalibration() {
        return mNeedsCalibration;
    }

    public static void setNeedsCalibration(boolean value) {
        mNeedsCalibration = value;
    }

    public static int getLastLoginMethord() {
        return mLastLoginMethord;
    }

    public static void setLastLoginMethord(int mLastLoginMethord) {
        StaticVariable.mLastLoginMethord = mLastLoginMethord;
    }

    public static boolean getIsColorCardReady() {
        return mIsColorCardReady;
    }

    public static void setIsColorCardReady(boolean mIsColorCardReady) {
        StaticVariable.mIsColorCardReady = mIsColorCardReady;
    }

    public static int getSearchaction() {
        return mSearchaction;
    }

    public static void setSearchaction(int mSearchaction) {
        StaticVariable.mSearchaction = mSearchaction;
    }

    public static String getLocalIp() {
        return mLocalIp;
    }

    public static void setLocalIp(String mLocalIp) {
        StaticVariable.mLocalIp = mLocalIp;
    }

    /**
     * When the field is null this returns a new empty ArrayList that is not stored, so items added
     * to it are lost and the next call still finds null underneath. A non-null field is returned
     * directly, so changes made to it alter the shared list.
     */
    public static List<JSONObject> getLocalCardTypeList() {
        if (mLocalCardTypeList == null)
            return new ArrayList<>();
        else
            return mLocalCardTypeList;
    }

    public static void setLocalCardTypeList(List<JSONObject> localCardTypeList) {

        // Only a non-null, non-empty list is persisted. fastjson turns it into a JSON string,
        // which goes to ClassFun.saveSharedPre under the key cardTypeFilterList with the
        // application context. A null or empty list skips that write, so whatever was saved
        // earlier stays in place.
        if (localCardTypeList != null && localCardTypeList.size() > 0) {
            ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext()
                    , "cardTypeFilterList"
                    , JSON.toJSONString(localCardTypeList));
        }
        // The field is replaced in every case. For example, passing an empty list skips the save
        // but still stores that empty list here, and passing null makes later reads return a fresh
        // empty list.
        mLocalCardTypeList = localCardTypeList;
    }

    public static List<JSONObject> getServerCardTypeList() {
        return mServerCardTypeList;
    }

    public static void setServerCardTypeList(List<JSONObject> mServerCardTypeList) {
        StaticVariable.mServerCardTypeList = mServerCardTypeList;
    }

    public static String getCityName() {
        return mCityName;
    }

    public static void setCityName(String mCityName) {
        StaticVariable.mCityName = mCityName;
    }

    public static String getCityNum() {
        return mCityNum;
    }

    public static void setCityNum(String mCityNum) {
        StaticVariable.mCityNum = mCityNum;
    }

    /**
     * Returns the stored JSONObject itself, not a copy, so a caller's edits change the shared user
     * info.
     */
    public static JSONObject getUserInfo() {
        return mUserInfo;
    }

    public static void setUserInfo(JSONObject mUserInfo) {
        StaticVariable.mUserInfo = mUserInfo;
    }

    public static String getUserNum() {
        return mUserNum;
    }

    public static void setUserNum(String mUserNum) {
        StaticVariable.mUserNum = mUserNum;
    }

    public static int getUserId() {
        return mUserId;
    }

    public static void setUserId(int mUserId) {
        StaticVariable.mUserId = mUserId;
    }

    public static String getUserName() {
        return mUserName;
    }

    public static void setUserName(String mUserName) {
        StaticVariable.mUserName = mUserName;
    }

    public static String getUserUnionId() {
        return mUserUnionId;
    }

    public static void setUserUnionId(String mUserUnionId) {
        StaticVariable.mUserUnionId = mUserUnionId;
    }

    public static String getCusName() {
        return mCusName;
    }

    public static void setCusName(String mCusName) {
        StaticVariable.mCusName = mCusName;
    }

    public static String getCusNum() {
        return mCusNum;
    }

    public static void setCusNum(String mCusNum) {
        StaticVariable.mCusNum = mCusNum;
    }

    public static boolean getLoginState() {
        return mLoginState;
    }

    public static void setLoginState(boolean mLoginState) {
        StaticVariable.mLoginState = mLoginState;
    }

    public static String getDeviceId() {
        return mDeviceId;
    }

    public static void setDeviceId(String mDeviceId) {
        StaticVariable.mDeviceId = mDeviceId;
    }

    public static double getLongitude() {
        return mlongitude;
    }

    public static void setLongitude(double mlongitude) {
        StaticVariable.mlongitude = mlongitude;
    }

    public static double getLatitude() {
        return mlatitude;
    }

    public static void setLatitude(double mlatitude) {
        StaticVariable.mlatitude = mlatitude;
    }

    public static long getStartTimeInMillis() {
        return mStartTimeInMillis;
    }

    public static void setStartTimeInMillis(long mStartTimeInMillis) {
        StaticVariable.mStartTimeInMillis = mStartTimeInMillis;
    }

    public static double getDeltaTolerance() {
        return mDeltaTolerance;
    }

    public static void setDeltaTolerance(double mDeltaTolerance) {
        StaticVariable.mDeltaTolerance = mDeltaTolerance;
    }

    public static double getHueTolerance() {
        return mHueTolerance;
    }

    public static void setHueTolerance(double mHueTolerance) {
        StaticVariable.mHueTolerance = mHueTolerance;
    }

    /**
     * An int, unlike the two double tolerances, so a fractional value cannot be stored here.
     */
    public static int getWhiteTolrance() {
        return mWhiteTolrance;
    }

    public static void setWhiteTolrance(int mWhiteTolrance) {
        StaticVariable.mWhiteTolrance = mWhiteTolrance;
    }

    //分析颜色组件的数量
    public static int getAnalysisColorsNum() {
        return mAnalysisColorsNum;
    }

    public static void setAnalysisColorsNum(int mAnalysisColorsNum) {
        StaticVariable.mAnalysisColorsNum = mAnalysisColorsNum;
    }

    //判断是否OK的deltaE
    public static double getTestOkDeltaE() {
        return mTestOkDeltaE;
    }

    public static void setTestOkDeltaE(double mTestOkDeltaE) {
        StaticVariable.mTestOkDeltaE = mTestOkDeltaE;
    }

    public static boolean getColorHasUpdate() {
        return mColorHasUpdate;
    }

    public static void setColorHasUpdate(boolean mColorHasUpdate) {
        StaticVariable.mColorHasUpdate = mColorHasUpdate;
    }

    public static boolean getSwitch1() {
        return mSwitch1;
    }

    public static void setSwitch1(boolean mSwitch1) {
        StaticVariable.mSwitch1 = mSwitch1;
    }

    public static boolean getSwitch2() {
        return mSwitch2;
    }

    public static void setSwitch2(boolean mSwitch2) {
        StaticVariable.mSwitch2 = mSwitch2;
    }

    public static boolean getSwitch3() {
        return mSwitch3;
    }

    public static void setSwitch3(boolean mSwitch3) {
        StaticVariable.mSwitch3 = mSwitch3;
    }
}
