package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ServerTest {
    @BeforeClass
    public static void start() {
        StubServer.start();
    }

    private static byte[] call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("smartcolor.server") + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    private static JSONObject api(String path, String json) throws Exception {
        JSONObject r = JSON.parseObject(new String(call("POST", "/api/" + path, json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertEquals(r.getString("Errmsg"), 0, r.getIntValue("Errno"));
        return r.getJSONObject("Data");
    }

    @Test
    public void listExtendPagesTheSeededRowsThatMatchTheQuotedValues() throws Exception {
        JSONObject page = api("App_ColorCard/ListExtend", "{\"strWhere\":\"BrandOrgNum=#01# and CardTypeNum=#01#\",\"sortField\":\"ID\","
                + "\"sortDirection\":1,\"pageSize\":3,\"pageIndex\":2}");
        assertEquals(7, page.getIntValue("total"));
        List<JSONObject> rows = page.getJSONArray("recordList").toJavaList(JSONObject.class);
        assertEquals(List.of("FL-1004", "FL-1003", "FL-1002"), rows.stream().map(r -> r.getString("number")).toList());
        assertEquals("经典系列", rows.get(0).getString("cardTypeName"));
        assertEquals("#F8DC62", rows.get(0).getString("hexString"));
        assertEquals(72, rows.get(0).getIntValue("lrv"));
    }

    @Test
    public void addPaletteThenPaletteMainListGivesTheNewPalette() throws Exception {
        String number = api("App_PaletteMain/AddPalette", "{\"main\":{\"ID\":0,\"Number\":\"\",\"Name\":\"新调色板\",\"OrgNum\":\"01\","
                + "\"ClientNum\":\"CL0002\",\"StopFlag\":false},\"sub\":[{\"L\":58.3,\"A\":45.6,\"B\":30.2,\"SampleNum\":\"FL-1003\",\"SampleName\":\"珊瑚红\"}]}")
                .getString("number");
        JSONObject page = api("App_PaletteMain/PaletteMainList", "{\"strWhere\":\"OrgNum=#01# and StopFlag=0 and ClientNum=#CL0002# and isDemo=0\","
                + "\"sortField\":\"ID\",\"sortDirection\":1,\"pageSize\":15,\"pageIndex\":1}");
        JSONObject first = page.getJSONArray("recordList").getJSONObject(0);
        assertEquals(number, first.getString("number"));
        assertEquals("新调色板", first.getString("name"));
        assertEquals(1, first.getIntValue("subItemCount"));
    }

    @Test
    public void ossPutThenGetRoundTrips() throws Exception {
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        call("PUT", "/tutue/SmartColor/01/paletten/CL0001/a.jpg", picture);
        assertArrayEquals(picture, call("GET", "/tutue/SmartColor/01/paletten/CL0001/a.jpg", null));
    }
}
