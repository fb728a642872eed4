/*
 * Exercises the ApiUtils singleton against StubServer, which is started before each test. One
 * shared callback parks each result in one of two atomic slots. await polls until either slot is
 * filled, fails the test on a reported failure and empties the success slot, so requests within
 * one test must run one after another, each followed by its own wait. The tests cover a paged card
 * query, an insert whose new palette must then lead the palette list, and failures from an unknown
 * table and from an unreachable server.
 */
package com.smart.android.smartcolor.api;

import static com.smart.android.smartcolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The API client against the server stand-in: paged lists, actions, failures. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiUtilsTest {
    /**
     * One slot per callback outcome; atomic so that a result set from another thread is seen by
     * the polling loop in waitFor.
     */
    private final AtomicReference<ApiResult> ok = new AtomicReference<>(), failed = new AtomicReference<>();
    private final ApiUtils.ApiCallBack callBack = new ApiUtils.ApiCallBack() {
        @Override
        public void success(ApiResult result) {
            ok.set(result);
        }

        @Override
        public void failure(ApiResult result) {
            failed.set(result);
        }
    };

    @Before
    public void start() {
        StubServer.start();
    }

    /**
     * Parses the Data string of the success result as one JSON object; getAndSet(null) clears the
     * slot so the next await waits for a fresh reply rather than returning this one again.
     */
    private JSONObject await() {
        waitFor("reply", () -> ok.get() != null || failed.get() != null);
        assertEquals(null, failed.get());
        return JSONObject.parseObject(ok.getAndSet(null).Data);
    }

    @Test
    public void pagedListExtendReturnsTheRowsOfTheQuotedValues() {
        // Page 2 of size 3 covers the fourth to sixth of the seven matching rows; the expected
        // numbers run downwards, so sort direction 1 is taken here as descending ID order.
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", new PagerFilter() {{
            setStrWhere("BrandOrgNum=#01# and CardTypeNum=#01#");
            setSortField("ID");
            setSortDirection(1);
            setPageSize(3);
            setPageIndex(2);
        }}, callBack);
        JSONObject page = await();
        // total counts every matching row, not only the three on this page.
        assertEquals(7, page.getIntValue("total"));
        List<String> numbers = page.getJSONArray("recordList").stream().map(r -> ((JSONObject) r).getString("number")).toList();
        assertEquals(List.of("FL-1004", "FL-1003", "FL-1002"), numbers);
    }

    @Test
    public void addPaletteThenPaletteMainListGivesTheNewPalette() {
        JSONObject main = new JSONObject();
        main.put("ID", 0);
        main.put("Name", "新调色板");
        main.put("OrgNum", "01");
        main.put("ClientNum", "CL0002");
        main.put("StopFlag", false);
        JSONObject sub = new JSONObject();
        sub.put("SampleNum", "FL-1003");
        sub.put("SampleName", "珊瑚红");
        JSONObject body = new JSONObject();
        body.put("main", main);
        body.put("sub", new JSONArray(List.of(sub)));
        // The main record carries ID 0 and the sub array carries one sample row; the reply's
        // number is the key that the list below must show first.
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_PaletteMain", "AddPalette", body, callBack);
        String number = await().getString("number");
        // Same organisation, client and stop flag as the new palette, sorted by ID descending as
        // above, so the palette just added is expected as the first row of page 1.
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", new PagerFilter() {{
            setStrWhere("OrgNum=#01# and StopFlag=0 and ClientNum=#CL0002# and isDemo=0");
            setSortField("ID");
            setSortDirection(1);
            setPageSize(15);
            setPageIndex(1);
        }}, callBack);
        JSONObject first = await().getJSONArray("recordList").getJSONObject(0);
        assertEquals(number, first.getString("number"));
        // One sub row was sent with the palette, so the list row's count of sub items must be 1.
        assertEquals(1, first.getIntValue("subItemCount"));
    }

    @Test
    public void failuresReachFailureWithAMessage() {
        ApiUtils.getInstance().request("No_Such_Table", new PagerFilter(), callBack);
        // Only a failure can end this wait; getAndSet(null) empties the slot so the next wait does
        // not see this failure.
        waitFor("server error", () -> failed.get() != null);
        assertEquals(true, failed.getAndSet(null).Errmsg.length() > 0);
        String server = System.getProperty(ApiUtils.SERVER_PROPERTY);
        // Port 1 on the loopback address is not expected to answer, so the request should fail on
        // connection; the test relies on ApiUtils reading this property when the request is made,
        // and it restores the property in finally so that later tests reach the stub server again.
        System.setProperty(ApiUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            ApiUtils.getInstance().request("Gy_CardType", new PagerFilter(), callBack);
            waitFor("no server", () -> failed.get() != null);
            assertEquals(true, failed.get().Errmsg.length() > 0);
        } finally {
            System.setProperty(ApiUtils.SERVER_PROPERTY, server);
        }
    }
}
