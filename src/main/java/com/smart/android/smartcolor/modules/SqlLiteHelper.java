/*
 * Keeps a local SQLite copy of color cards, card types and a reading history, and refills the
 * color table from the server page by page. One lazily built instance wraps the database file;
 * onCreate builds the three tables and onUpgrade adds the floorPrice columns. Color rows enter
 * through insertData, which both the server sync and other callers use, and leave as ColorCard
 * objects through the hue-window and filter queries. Card types and history entries are passed
 * around as JSONObject maps, and each added history entry is also posted to the server. The sync
 * keeps its paging position in static fields, so those counters describe one download run at a
 * time.
 */
package com.smart.android.smartcolor.modules;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.smart.android.smartcolor.MyApp;
import com.smart.android.smartcolor.api.ApiResult;
import com.smart.android.smartcolor.api.ApiUtils;
import com.smart.android.smartcolor.api.IMapCallBack;
import com.smart.android.smartcolor.api.PagerFilter;
import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlLiteHelper extends SQLiteOpenHelper {
    /**
     * Single shared helper, built on the first getInstance call.
     */
    private static SqlLiteHelper instance;
    /**
     * Database file name and schema version handed to SQLiteOpenHelper; raising version makes the
     * framework call onUpgrade on devices that hold an older file.
     */
    private static String name = "sample.db";
    private static int version = 2;
    /**
     * Paging state for syncColorCard: TotalRecord is the server's total for the card type being
     * downloaded, pageIndex is the next 1-based page to request, and pageSize is the number of
     * rows per page. TotalRecord starts at 1 so the first stop test, 1 <= 100 * 0, is false and
     * page 1 is always requested.
     */
    private static int TotalRecord = 1;
    private static int pageIndex = 1;
    private static int pageSize = 100;

    /**
     * Double-checked locking builds the helper once. The context of the first caller is the one
     * passed to SQLiteOpenHelper, and contexts passed on later calls are ignored.
     */
    public static SqlLiteHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SqlLiteHelper.class) {
                if (instance == null) {
                    instance = new SqlLiteHelper(context, name, null);
                }
            }
        }
        return instance;
    }


    /**
     * Passes the fixed version to the framework, which compares it with the version stored in the
     * file to choose between onCreate and onUpgrade.
     */
    private SqlLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, version);
    }

    private SqlLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Runs only when the database file does not exist yet. It already includes floorPrice in
     * colors and cardtypes, so a fresh install at version 2 ends up with the same columns as an
     * upgraded one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // colors is keyed on the server's ID, which is why insertData can REPLACE a card by ID.
        // Column H is the value that queryData compares against a 0 to 360 window.
        db.execSQL("create table colors(ID integer primary key " +
                ", Number varchar(20)" +
                ",Name varchar(50)" +
                ",KeyWord varchar(100)" +
                ",Remark varchar(100)" +
                ",CardTypeNum varchar(20)" +
                ",CardTypeName varchar(20)" +
                ",StopFlag integer" +
                ",Hue float" +
                ",H float" +
                ",C float" +
                ",L float" +
                ",A float" +
                ",B float" +
                ",Lrv integer" +
                ",HexString varchar(10)" +
                ",Orderby integer" +
                ",HueIndex integer" +
                ", CanTrial integer" +
                ", Source varchar(10)" +
                ", BrandName varchar(50)" +
                ", floorPrice float)");
        // cardtypes is keyed on the text number, so updateCardType overwrites any entry with the
        // same number.
        db.execSQL("create table cardtypes(number varchar(20) primary key " +
                ", logo varchar(50)" +
                ",name varchar(200)" +
                ",brandNum varchar(20)" +
                ",brandName varchar(50)" +
                ",brandLogo varchar(50)" +
                ",count integer" +
                ",orderby integer" +
                ",version integer" +
                ", floorPrice float)");
        // No ID is supplied on insert into history, so SQLite assigns the integer primary key as a
        // rowid one above the current largest. getHistoryList relies on this for newest-first
        // order.
        db.execSQL("create table history(ID integer primary key " +
                ", Name varchar(20)" +
                ",H float" +
                ",C float" +
                ",L float" +
                ",A float" +
                ",B float" +
                ",Lrv integer" +
                ",OrgNum varchar(10)" +
                ",CusNum varchar(20)" +
                ",ClientNum varchar(20)" +
                ",Source varchar(50)" +
                ",CreateTime integer" +
                ",CreateIp varchar(20)" +
                ",MobileType varchar(10)" +
                ",MobileVersionName varchar(50)" +
                ",MobileModel varchar(50)" +
                ",MobileManufacturer varchar(50)" +
                ",AppVersion varchar(10)" +
                ",Latitude float" +
                ",Longitude float" +
                ",SerialNo varchar(20)" +
                ")");
    }

    /**
     * Every upgrade path runs the same two column additions; with only versions 1 and 2 in use,
     * this takes a version 1 file to the version 2 shape.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            db.execSQL("ALTER TABLE 'cardtypes' ADD  'floorPrice' float");
            db.execSQL("ALTER TABLE 'colors' ADD  'floorPrice' float");
            LogUtils.eTag("hhhh",oldVersion+" ALTER TABLE: "+newVersion);
        }
    }

    /**
     * Returns the distinct HueIndex values of the rows matching wheresql, in ascending order.
     * wheresql is spliced in as raw SQL after "where", so it must be a complete condition; an
     * empty string would leave "where order by" and the query would fail.
     */
    public List<Integer> getHueIndex(String wheresql) {
        List<Integer> list = new ArrayList<>();

        SQLiteDatabase cursor = this.getReadableDatabase();
        String sql = "Select distinct HueIndex from colors where " + wheresql + " order by HueIndex";
        Cursor myCur = cursor.rawQuery(sql, null);
        // getCount is checked first, but moveToNext on an empty cursor returns false, so the loop
        // alone would also produce an empty list.
        if (myCur.getCount() > 0) {
            while (myCur.moveToNext()) {
                list.add(myCur.getInt(0));
            }
        }
        return list;
    }

    /**
     * REPLACE deletes any existing row with the same ID and inserts the new one, so re-syncing a
     * card overwrites it instead of duplicating it. The argument order must match the column list
     * one for one: 22 values for 22 placeholders.
     */
    public void insertData(ColorCard colorCard) {
        SQLiteDatabase cursor = this.getWritableDatabase();
        String sql = "REPLACE into colors(ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice) " +
                "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        cursor.execSQL(sql, new Object[]{
                colorCard.getID(),
                colorCard.getNumber(),
                colorCard.getName(),
                colorCard.getKeyWord(),
                colorCard.getRemark(),
                colorCard.getCardTypeNum(),
                colorCard.getCardTypeName(),
                colorCard.getStopFlag(),
                colorCard.getHue(),
                colorCard.getH(),
                colorCard.getC(),
                colorCard.getL(),
                colorCard.getA(),
                colorCard.getB(),
                colorCard.getLrv(),
                colorCard.getHexString(),
                colorCard.getOrderby(),
                colorCard.getHueIndex(),
                colorCard.getCanTrial(),
                colorCard.getSource(),
                colorCard.getBrandName(),
                colorCard.getFloorPrice()});
        // Closing here ends this write; the helper reopens the database on the next
        // getWritableDatabase or getReadableDatabase call.
        cursor.close();
    }

    /**
     * Finds cards whose column H lies within range of hue on a 0 to 360 circle. Results are sorted
     * with CanTrial cards first, then by the computed tolerance. wheresql is raw SQL placed after
     * "where" in every branch and must be a full condition. The three branches differ only in how
     * the window wraps past 0 or 360.
     */
    public List<ColorCard> queryData(String wheresql, double hue, int range) {
        List<ColorCard> list = new ArrayList<>();

        SQLiteDatabase cursor = this.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        // The window crosses 0. For example, hue 10 and range 20 take H from 0 to 30 with
        // tolerance |H-10|, plus H from 350 upward with tolerance |10+360-H|. So H 355 scores 15
        // and sorts after H 20, which scores 10.
        if (hue < range) {
            sql.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice,");
            // String.format with %s writes the double in Java's default form, for example 10.0,
            // which SQLite reads as a number.
            sql.append(String.format("ABS(H-%s) AS tolerance", hue)).append(" from colors where ").append(wheresql);
            sql.append(String.format(" AND (H<=%s+%s) AND (H>=0)", hue, range));
            // UNION merges both halves into one result, and the single order by that follows then
            // applies to all of it.
            sql.append(" UNION ");
            sql.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice,");
            sql.append(String.format("ABS(%s+360-H) AS tolerance", hue)).append(" from colors where ").append(wheresql);
            sql.append(String.format(" AND (H>=360+%s-%s)", hue, range));
            sql.append(" order by CanTrial desc, tolerance");
        } else if (hue + range > 360) {
            // The window crosses 360. For example, hue 350 and range 20 give 370 > 360, so it
            // takes H from 330 to 360 with tolerance |350-H|, plus H up to 10 with tolerance
            // |H-350+360|. So H 5 scores 15.
            sql.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice,");
            sql.append(String.format("ABS(%s-H) AS tolerance", hue)).append(" from colors where ").append(wheresql);
            sql.append(String.format(" AND (H<=360) AND (H>=%s-%s)", hue, range));
            sql.append(" UNION ");
            sql.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice,");
            sql.append(String.format("ABS(H-%s+360) AS tolerance", hue)).append(" from colors where ").append(wheresql);
            sql.append(String.format(" AND (H<=%s+%s-360)", hue, range));
            sql.append(" order by CanTrial desc, tolerance");
        } else {
            // The window lies inside the circle. For example, hue 100 and range 20 take H from 80
            // to 120 and score by |100-H|. A hue equal to range, such as 20 and 20, also lands
            // here, with a window of 0 to 40.
            sql.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice,");
            sql.append(String.format("ABS(%s-H) AS tolerance", hue)).append(" from colors where ").append(wheresql);
            sql.append(String.format(" AND H>=%s-%s AND H<=%s+%s", hue, range, hue, range));
            sql.append(" order by CanTrial desc, tolerance");
        }

        // Column positions 0 to 21 below follow the select list. The extra tolerance column at
        // position 22 is used only for ordering and is never read.
        Cursor myCur = cursor.rawQuery(sql.toString(), null);
        if (myCur.getCount() > 0) {
            while (myCur.moveToNext()) {
                ColorCard colorCard = new ColorCard();
                colorCard.setID(myCur.getInt(0));
                colorCard.setNumber(myCur.getString(1));
                colorCard.setName(myCur.getString(2));
                colorCard.setKeyWord(myCur.getString(3));
                colorCard.setRemark(myCur.getString(4));
                colorCard.setCardTypeNum(myCur.getString(5));
                colorCard.setCardTypeName(myCur.getString(6));
                colorCard.setStopFlag(myCur.getInt(7));
                colorCard.setHue(myCur.getDouble(8));
                colorCard.setH(myCur.getDouble(9));
                colorCard.setC(myCur.getDouble(10));
                colorCard.setL(myCur.getDouble(11));
                colorCard.setA(myCur.getDouble(12));
                colorCard.setB(myCur.getDouble(13));
                colorCard.setLrv(myCur.getInt(14));
                colorCard.setHexString(myCur.getString(15));
                colorCard.setOrderby(myCur.getInt(16));
                colorCard.setHueIndex(myCur.getInt(17));
                colorCard.setCanTrial(myCur.getInt(18));
                colorCard.setSource(myCur.getString(19));
                colorCard.setBrandName(myCur.getString(20));
                colorCard.setFloorPrice(myCur.getDouble(21));

                list.add(colorCard);
            }
        }
        return list;
    }

    /**
     * Returns cards matching a card-type filter and a tail clause, both raw SQL. With no filter,
     * wheresql1 directly follows "from colors", so it must start with "where" or "order by", or be
     * empty. With a filter, it follows "where 1=1 and <filter>", so it must start with "and" or
     * "order by", or be empty.
     */
    public List<ColorCard> queryData(String filterCardTypeSql, String wheresql1) {
        List<ColorCard> list = new ArrayList<>();

        SQLiteDatabase cursor = this.getReadableDatabase();
        String sql0 = "Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice from colors " + wheresql1;
        String sql1 = "Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice from colors where 1=1 and " + filterCardTypeSql + " " + wheresql1;
        // Utility.isObjectNull decides which form is used, so a filter it reports as empty never
        // reaches the "and" clause.
        String sql = Utility.isObjectNull(filterCardTypeSql) ? sql0 : sql1;

        Cursor myCur = cursor.rawQuery(sql, null);
        if (myCur.getCount() > 0) {
            while (myCur.moveToNext()) {
                ColorCard colorCard = new ColorCard();
                colorCard.setID(myCur.getInt(0));
                colorCard.setNumber(myCur.getString(1));
                colorCard.setName(myCur.getString(2));
                colorCard.setKeyWord(myCur.getString(3));
                colorCard.setRemark(myCur.getString(4));
                colorCard.setCardTypeNum(myCur.getString(5));
                colorCard.setCardTypeName(myCur.getString(6));
                colorCard.setStopFlag(myCur.getInt(7));
                colorCard.setHue(myCur.getDouble(8));
                colorCard.setH(myCur.getDouble(9));
                colorCard.setC(myCur.getDouble(10));
                colorCard.setL(myCur.getDouble(11));
                colorCard.setA(myCur.getDouble(12));
                colorCard.setB(myCur.getDouble(13));
                colorCard.setLrv(myCur.getInt(14));
                colorCard.setHexString(myCur.getString(15));
                colorCard.setOrderby(myCur.getInt(16));
                colorCard.setHueIndex(myCur.getInt(17));
                colorCard.setCanTrial(myCur.getInt(18));
                colorCard.setSource(myCur.getString(19));
                colorCard.setBrandName(myCur.getString(20));
                colorCard.setFloorPrice(myCur.getDouble(21));

                list.add(colorCard);
            }
        }
        return list;
    }

    /**
     * Counts all colors when Utility.isObjectNull reports cardTypeNum as empty; otherwise it
     * counts only that card type, bound as a parameter. count(ID) over no rows still yields one
     * row holding 0, so the fallback 0 is reached only if the cursor has no row at all.
     */
    public int getCounts(String cardTypeNum) {
        SQLiteDatabase cursor = this.getReadableDatabase();
        String sql = "Select count(ID) as count from colors";
        String[] args = null;
        if (!Utility.isObjectNull(cardTypeNum)) {
            sql += " where cardTypeNum =?";
            args = new String[]{cardTypeNum};
        }
        Cursor myCur = cursor.rawQuery(sql, args);
        if (myCur.moveToFirst()) {
            int count = myCur.getInt(myCur.getColumnIndex("count"));
            return count;
        }
        return 0;
    }

    /**
     * ID is an int, so the concatenated statement always holds a plain number; an ID with no
     * matching row deletes nothing.
     */
    public void deleteColorCardData(int ID) {
        SQLiteDatabase cursor = this.getWritableDatabase();
        String sql = "delete from colors where ID=" + ID;
        cursor.execSQL(sql);
        cursor.close();
    }

    /**
     * An empty card type returns before the database is touched, so this never clears the whole
     * colors table. Any exception from the delete is caught and dropped, and the caller gets no
     * signal.
     */
    public void deleteAllColorCardData(String cardTypeNum) {
        if (Utility.isObjectNull(cardTypeNum))
            return;
        try {
            String sql = "delete from colors where cardTypeNum =?";
            SQLiteDatabase cursor = this.getWritableDatabase();
            cursor.execSQL(sql, new Object[]{cardTypeNum});
            cursor.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the card with this ID only if its StopFlag is 0; a stopped or absent card gives
     * null. Only the first row is read, which is the only possible row since ID is the primary
     * key.
     */
    public ColorCard getColorCard(int ID) {
        String sql = "select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice from colors where ID=" + ID + " and StopFlag=0";
        Cursor myCur = this.getWritableDatabase().rawQuery(sql, null);
        if (myCur.moveToFirst()) {
            ColorCard colorCard = new ColorCard();
            colorCard.setID(myCur.getInt(0));
            colorCard.setNumber(myCur.getString(1));
            colorCard.setName(myCur.getString(2));
            colorCard.setKeyWord(myCur.getString(3));
            colorCard.setRemark(myCur.getString(4));
            colorCard.setCardTypeNum(myCur.getString(5));
            colorCard.setCardTypeName(myCur.getString(6));
            colorCard.setStopFlag(myCur.getInt(7));
            colorCard.setHue(myCur.getDouble(8));
            colorCard.setH(myCur.getDouble(9));
            colorCard.setC(myCur.getDouble(10));
            colorCard.setL(myCur.getDouble(11));
            colorCard.setA(myCur.getDouble(12));
            colorCard.setB(myCur.getDouble(13));
            colorCard.setLrv(myCur.getInt(14));
            colorCard.setHexString(myCur.getString(15));
            colorCard.setOrderby(myCur.getInt(16));
            colorCard.setHueIndex(myCur.getInt(17));
            colorCard.setCanTrial(myCur.getInt(18));
            colorCard.setSource(myCur.getString(19));
            colorCard.setBrandName(myCur.getString(20));
            colorCard.setFloorPrice(myCur.getDouble(21));

            return colorCard;
        } else {
            return null;
        }
    }

    /**
     * Matches Name exactly and returns the first non-stopped row SQLite yields. Names are not
     * unique in the schema and there is no order clause, so with duplicates the row returned is
     * not fixed. String.valueOf turns a null name into the text "null".
     */
    public ColorCard getColorCard(String colorName) {
        String sql = "select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B, Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, floorPrice from colors where Name=? and StopFlag=0";
        Cursor myCur = this.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(colorName)});
        if (myCur.moveToFirst()) {
            ColorCard colorCard = new ColorCard();
            colorCard.setID(myCur.getInt(0));
            colorCard.setNumber(myCur.getString(1));
            colorCard.setName(myCur.getString(2));
            colorCard.setKeyWord(myCur.getString(3));
            colorCard.setRemark(myCur.getString(4));
            colorCard.setCardTypeNum(myCur.getString(5));
            colorCard.setCardTypeName(myCur.getString(6));
            colorCard.setStopFlag(myCur.getInt(7));
            colorCard.setHue(myCur.getDouble(8));
            colorCard.setH(myCur.getDouble(9));
            colorCard.setC(myCur.getDouble(10));
            colorCard.setL(myCur.getDouble(11));
            colorCard.setA(myCur.getDouble(12));
            colorCard.setB(myCur.getDouble(13));
            colorCard.setLrv(myCur.getInt(14));
            colorCard.setHexString(myCur.getString(15));
            colorCard.setOrderby(myCur.getInt(16));
            colorCard.setHueIndex(myCur.getInt(17));
            colorCard.setCanTrial(myCur.getInt(18));
            colorCard.setSource(myCur.getString(19));
            colorCard.setBrandName(myCur.getString(20));
            colorCard.setFloorPrice(myCur.getDouble(21));

            return colorCard;
        } else {
            return null;
        }
    }

    /**
     * Clears the local rows of this card type, resets the paging state and starts the page-by-page
     * download. The caller's success is called once per stored page with pageIndex, then once at
     * the end with totalRecord; a failure ends the run. The old rows are removed before any page
     * arrives, so after a failure the card type holds only the pages stored so far. A null
     * callBack is allowed.
     */
    public void updateDatabase(final String cardTypeNum, final IMapCallBack callBack) {
        this.deleteAllColorCardData(cardTypeNum);
        // The reset must come before syncColorCard, because its stop test reads these counters;
        // values left over from an earlier run would end the new one early.
        pageIndex=1;
        TotalRecord=1;
        this.syncColorCard(cardTypeNum, new IMapCallBack() {
            @Override
            public void success(Map result) {
                if (callBack != null)
                    callBack.success(result);
            }

            @Override
            public void failure(String Errmsg) {
                if (callBack != null)
                    callBack.failure(Errmsg);
            }
        });
    }

    /**
     * Each call fetches page pageIndex, stores its rows, reports that page and calls itself again
     * from inside the response, so pages arrive strictly one after another. It stops when
     * TotalRecord <= pageSize * (pageIndex - 1). With 250 records and pages of 100, pages 1, 2 and
     * 3 are fetched; then pageIndex 4 gives 250 <= 300, and the final success carries totalRecord
     * 250.
     */
    private void syncColorCard(final String cardTypeNum, final IMapCallBack result) {
        if (TotalRecord <= pageSize * (pageIndex - 1)) {
            // An anonymous JSONObject subclass with an initializer block builds the one-key result
            // map.
            result.success(new JSONObject() {{
                put("totalRecord", SqlLiteHelper.TotalRecord);
            }});
            return;
        }

        // The card type number is placed between # marks inside the server-side filter string
        // rather than being sent as a separate value.
        final String strWhere = "BrandOrgNum=#01# and CardTypeNum = #" + cardTypeNum + "#";
        PagerFilter pagerFilter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(SqlLiteHelper.pageSize);
            setPageIndex(SqlLiteHelper.pageIndex);
        }};
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult api) {
                JSONObject record = JSONObject.parseObject(api.Data);
                // The server total replaces TotalRecord on every page, so the stop test always
                // uses the latest count. If the total is 0 and the page is a non-null empty list,
                // the next call stops, since 0 <= 100.
                TotalRecord = record.getIntValue("total");
                // A missing recordList becomes null and goes to the failure branch; a present but
                // empty list takes the success path and stores nothing.
                List<JSONObject> recordList = record.getJSONArray("recordList") == null ? null : record.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (recordList != null) {
                    for (int i = 0; i < recordList.size(); i++) {
                        ColorCard colorCard = new ColorCard();
                        colorCard.setID(recordList.get(i).getIntValue("id"));
                        colorCard.setNumber(recordList.get(i).getString("number"));
                        colorCard.setName(recordList.get(i).getString("name"));
                        colorCard.setKeyWord(recordList.get(i).getString("keyword"));
                        colorCard.setRemark(recordList.get(i).getString("remark"));
                        colorCard.setCardTypeNum(recordList.get(i).getString("cardTypeNum"));
                        colorCard.setCardTypeName(recordList.get(i).getString("cardTypeName"));
                        // The server booleans stopFlag and canTrial become 1 or 0 to fit the
                        // integer columns that getColorCard filters on and queryData sorts on.
                        colorCard.setStopFlag(recordList.get(i).getBooleanValue("stopFlag") ? 1 : 0);
                        colorCard.setHue(recordList.get(i).getDouble("hue"));
                        // Only l, a and b are read from the record for the coordinates; h and c
                        // are not read, so the card gets only this LAB value and its LCHab
                        // conversion.
                        LAB lab = new LAB(ColorSpaceHelper.illuminant, recordList.get(i).getDouble("l"), recordList.get(i).getDouble("a"), recordList.get(i).getDouble("b"));
                        colorCard.setLab(lab);
                        //存储极坐标
                        LCHab lch = LCHab.fromLAB(lab);
                        colorCard.setLCH(lch);
                        colorCard.setLrv(recordList.get(i).getIntValue("lrv"));
                        colorCard.setHexString(recordList.get(i).getString("hexString"));
                        colorCard.setOrderby(recordList.get(i).getIntValue("orderby"));
                        colorCard.setHueIndex(recordList.get(i).getIntValue("hueIndex"));
                        colorCard.setCanTrial(recordList.get(i).getBooleanValue("canTrial") ? 1 : 0);
                        colorCard.setSource(recordList.get(i).getString("source"));
                        colorCard.setBrandName(recordList.get(i).getString("brandName"));
                        colorCard.setFloorPrice(recordList.get(i).getDoubleValue("floorPrice"));
                        // Each card is written as soon as it is built, so rows from a page stay
                        // stored even if a later page fails.
                        insertData(colorCard);
                    }

                    result.success(new JSONObject() {{
                        put("pageIndex", SqlLiteHelper.pageIndex);
                    }});
                    // pageIndex is advanced after reporting, so the pageIndex handed to the caller
                    // is the page just stored.
                    pageIndex++;
                    syncColorCard(cardTypeNum, result);
                } else {
                    //连接成功了，但是站点没有色卡
                    result.failure("没有需要更新的色卡！");
                }

            }

            @Override
            public void failure(ApiResult api) {
                // Transport or server errors end the run at the current page, and pageIndex stays
                // where it was.
                result.failure("查询色卡发生错误！" + api.Errmsg);
            }
        });

    }

    /**
     * Returns every card type as a map, ordered by the orderby column, which is not itself
     * included in the maps.
     */
    public List<JSONObject> getCardTypeList() {
        List<JSONObject> list = new ArrayList<>();

        SQLiteDatabase cursor = this.getReadableDatabase();
        String sql = "Select number, logo, name, brandNum, brandName, brandLogo, count, version, floorPrice from cardtypes order by orderby";
        Cursor myCur = cursor.rawQuery(sql, null);
        if (myCur.getCount() > 0) {
            while (myCur.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("number", myCur.getString(0));
                item.put("logo", myCur.getString(1));
                item.put("name", myCur.getString(2));
                item.put("brandNum", myCur.getString(3));
                item.put("brandName", myCur.getString(4));
                item.put("brandLogo", myCur.getString(5));
                item.put("count", myCur.getInt(6));
                item.put("version", myCur.getInt(7));
                item.put("floorPrice", myCur.getDouble(8));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Inserts or overwrites the card type with the same number. count, orderby and version use
     * getIntValue, so missing keys store 0, while floorPrice uses getDouble and can store NULL.
     * Any exception is swallowed.
     */
    public void updateCardType(JSONObject cardType) {
        try {
            SQLiteDatabase cursor = this.getWritableDatabase();
            String sql = "REPLACE into cardtypes(number, logo, name, brandNum, brandName, brandLogo, count, orderby, version, floorPrice) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            cursor.execSQL(sql, new Object[]{
                    cardType.getString("number"),
                    cardType.getString("logo"),
                    cardType.getString("name"),
                    cardType.getString("brandNum"),
                    cardType.getString("brandName"),
                    cardType.getString("brandLogo"),
                    cardType.getIntValue("count"),
                    cardType.getIntValue("orderby"),
                    cardType.getIntValue("version"),
                    cardType.getDouble("floorPrice")});
            cursor.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the card type row, then asks ClassFun to delete the shared-preference entry
     * cardTypeFilterList; if the delete throws, the preference is left in place. Colors of that
     * card type are not deleted here.
     */
    public void deleteCardType(String number) {
        if (Utility.isObjectNull(number))
            return;
        try {
            String sql = "delete from cardtypes where number =?";
            SQLiteDatabase cursor = this.getWritableDatabase();
            cursor.execSQL(sql, new Object[]{number});
            cursor.close();
            ClassFun.getInstance().deleteSharedPre(MyApp.getInstance().getApplicationContext(), "cardTypeFilterList");
        } catch (Exception ex) {
        }
    }

    /**
     * page is used as a row offset, not a page number: SQLite reads "limit page, rows" as skip
     * page rows, then return rows. So page 20 and rows 10 return the 21st to 30th newest entries,
     * since the order is by ID descending.
     */
    public List<JSONObject> getHistoryList(int page, int rows) {
        List<JSONObject> list = new ArrayList<>();
        try {
            SQLiteDatabase cursor = this.getReadableDatabase();
            String sql = "Select ID, Name, H, C, L, A, B, Lrv, OrgNum, CusNum, ClientNum, Source, CreateTime, CreateIp, MobileType, MobileVersionName, MobileModel, MobileManufacturer, AppVersion, Latitude, Longitude, SerialNo from history order by ID desc limit " + page + "," + rows;
            Cursor myCur = cursor.rawQuery(sql, null);
            if (myCur.getCount() > 0) {
                while (myCur.moveToNext()) {
                    JSONObject item = new JSONObject();
                    item.put("ID", myCur.getInt(0));
                    item.put("Name", myCur.getString(1));
                    item.put("H", myCur.getDouble(2));
                    item.put("C", myCur.getDouble(3));
                    item.put("L", myCur.getDouble(4));
                    item.put("A", myCur.getDouble(5));
                    item.put("B", myCur.getDouble(6));
                    // Lrv is stored as an integer but read back as text, so callers find it as a
                    // string in the map.
                    item.put("Lrv", myCur.getString(7));
                    item.put("OrgNum", myCur.getString(8));
                    item.put("CusNum", myCur.getString(9));
                    item.put("ClientNum", myCur.getString(10));
                    item.put("Source", myCur.getString(11));
                    item.put("CreateTime", myCur.getLong(12));
                    item.put("CreateIp", myCur.getString(13));
                    item.put("MobileType", myCur.getString(14));
                    item.put("MobileVersionName", myCur.getString(15));
                    item.put("MobileModel", myCur.getString(16));
                    item.put("MobileManufacturer", myCur.getString(17));
                    item.put("AppVersion", myCur.getString(18));
                    item.put("Latitude", myCur.getDouble(19));
                    item.put("Longitude", myCur.getDouble(20));
                    item.put("SerialNo", myCur.getString(21));
                    list.add(item);
                }
            }
        } catch (Exception ex) {
        }
        // Errors are swallowed, so a failing read returns whatever rows were added before it,
        // possibly none.
        return list;
    }

    /**
     * Uses the same counting approach as getCounts, over the whole history table without a filter.
     */
    public int getHistoryCounts() {
        SQLiteDatabase cursor = this.getReadableDatabase();
        String sql = "Select count(ID) as count from history";
        Cursor myCur = cursor.rawQuery(sql, null);
        if (myCur.moveToFirst()) {
            int count = myCur.getInt(myCur.getColumnIndex("count"));
            return count;
        }
        return 0;
    }

    /**
     * Stores one reading locally, then posts the same map to the server with no callback, so the
     * outcome of the upload is not observed. Numeric fields use the *Value getters, so missing
     * keys store 0; missing text fields store NULL. If the local insert throws, the post is
     * skipped, because both sit in the same try.
     */
    public void addHistory(JSONObject history) {
        try {
            SQLiteDatabase cursor = this.getWritableDatabase();
            String sql = "insert into history(Name, H, C, L, A, B, Lrv, OrgNum, CusNum, ClientNum, Source, CreateTime, CreateIp, MobileType, MobileVersionName, MobileModel, MobileManufacturer, AppVersion, Latitude, Longitude, SerialNo) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            cursor.execSQL(sql, new Object[]{
                    history.getString("Name"),
                    history.getDoubleValue("H"),
                    history.getDoubleValue("C"),
                    history.getDoubleValue("L"),
                    history.getDoubleValue("A"),
                    history.getDoubleValue("B"),
                    history.getIntValue("Lrv"),
                    history.getString("OrgNum"),
                    history.getString("CusNum"),
                    history.getString("ClientNum"),
                    history.getString("Source"),
                    history.getLongValue("CreateTime"),
                    history.getString("CreateIp"),
                    history.getString("MobileType"),
                    history.getString("MobileVersionName"),
                    history.getString("MobileModel"),
                    history.getString("MobileManufacturer"),
                    history.getString("AppVersion"),
                    history.getDoubleValue("Latitude"),
                    history.getDoubleValue("Longitude"),
                    history.getString("SerialNo")});
            cursor.close();

            ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColorReaderHistory", history, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes one history row by its local ID; an unknown ID deletes nothing, and errors are
     * dropped.
     */
    public void deleteHistory(int ID) {
        try {
            SQLiteDatabase cursor = this.getWritableDatabase();
            String sql = "delete from history where ID=" + ID;
            cursor.execSQL(sql);
            cursor.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Empties the history table locally only; nothing is sent to the server.
     */
    public void deleteAllHistory() {
        try {
            SQLiteDatabase cursor = this.getWritableDatabase();
            String sql = "delete from history";
            cursor.execSQL(sql);
            cursor.close();
        } catch (Exception ex) {
        }
    }
}
