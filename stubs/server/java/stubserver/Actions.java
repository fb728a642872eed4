// Server stand-in: the actions that are more than a paged list, and the colour sums they need (CIEDE2000, CMC).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.exec;
import static stubserver.StubServer.get;
import static stubserver.StubServer.insert;
import static stubserver.StubServer.one;
import static stubserver.StubServer.paged;
import static stubserver.StubServer.record;
import static stubserver.StubServer.rows;
import static stubserver.StubServer.update;

/**
 * Maps "{table}/{action}" keys to handlers that take a request body and return a JSON row, list or
 * object; the static initializer fills the map once. Handlers read and write through StubServer's
 * one, rows, insert, update, exec and paged. Failures are thrown as StubServer.ApiError, with
 * 50003 for a duplicate and 50004 for a missing row. Paged results have their recordList renamed
 * to the list name each action answers with. Colour lookups take L*a*b*, or hex converted to it,
 * and keep cards near in LCh hue and within the CIEDE2000 limit. They sort the cards nearest first
 * and add CMC 2:1. fillColours derives missing hex, Lrv and hue columns from L*a*b*.
 */
final class Actions {
    interface Action {
        Object run(JSONObject in) throws Exception;
    }

    /** Keyed "{table}/{action}"; the hosts reached by URL are "color/…", "palette/…" and "scheme/…". */
    static final Map<String, Action> ACTIONS = new HashMap<>();
    private static final int DUPLICATE = 50003;
    private static final String PAID = " AND order_status IN (201, 300, 301)";
    private static final String IN_MONTH = " WHERE ClientNum = ? AND add_time >= ? AND add_time < ?" + PAID;

    private Actions() {
    }

    static {
        ACTIONS.put("Color_Name/GetRemoteColorDeltaList", in -> {
            String[] lab = in.getString("lab").split(",");
            return match(Double.parseDouble(lab[0]), Double.parseDouble(lab[1]), Double.parseDouble(lab[2]), in);
        });
        ACTIONS.put("Color_Name/GetCardsByColorArray", in -> {
            JSONArray out = new JSONArray();
            for (Object o : in.getJSONArray("hexarray")) {
                JSONObject h = (JSONObject) o;
                double[] lab = hexToLab(h.getString("hex"));
                List<JSONObject> found = match(lab[0], lab[1], lab[2], in);
                if (found.isEmpty()) return new JSONArray();
                found.get(0).put("pos", h.get("pos"));
                out.add(found.get(0));
            }
            return out;
        });
        ACTIONS.put("Gy_Client/AddClient", in -> {
            JSONObject current = find("Gy_Client", in);
            Object mobile = get(in, "mobile");
            JSONObject other = mobile == null || "".equals(mobile) ? null : one("SELECT ID FROM Gy_Client WHERE Mobile = ?", mobile);
            if (other != null && (current == null || other.getIntValue("id") != current.getIntValue("id"))) {
                throw new StubServer.ApiError(DUPLICATE, "mobile already used");
            }
            if (current == null) return insert("Gy_Client", in);
            in.keySet().removeIf(k -> k.equalsIgnoreCase("id"));
            in.put("ID", current.get("id"));
            return update("Gy_Client", in, "ID");
        });
        ACTIONS.put("App_CustomerDevice/DisBindDevice", in -> {
            if (exec("UPDATE App_CustomerDevice SET RegistClientNum = '', RegistTime = NULL WHERE SerialNo = ?", in.getString("serialNo")) == 0) {
                throw new StubServer.ApiError(50004, "no device " + in.getString("serialNo"));
            }
            return new JSONObject();
        });
        ACTIONS.put("App_CustomerDevice/UpdateDeviceInfo", in -> update("App_CustomerDevice", in, "SerialNo"));
        ACTIONS.put("App_ColouredOrder/DeleteOrder", in -> {
            exec("DELETE FROM App_ColouredOrderDetail WHERE MainId = ?", in.getIntValue("id"));
            exec("DELETE FROM App_ColouredOrder WHERE ID = ?", in.getIntValue("id"));
            return new JSONObject();
        });
        ACTIONS.put("App_VRRoom/getVRRoomSamples", in -> {
            JSONObject r = new JSONObject();
            r.put("vrRoom", one("SELECT * FROM App_VRRoom_ListExtend WHERE Number = ?", in.getString("vrRoomNum")));
            r.put("vrItems", rows("SELECT * FROM App_VRRoomSample WHERE VRRoomNum = ? ORDER BY ID", in.getString("vrRoomNum")));
            return r;
        });
        palettes();
        shop();
        earnings();
        hosts();
    }

    /** Palettes: a main row with colour rows (App_PaletteMain/Sub), and the rooms of an owner's scheme copied from one. */
    private static void palettes() {
        ACTIONS.put("App_PaletteMain/AddPalette", in -> {
            JSONObject main = in.getJSONObject("main");
            JSONObject saved = find("App_PaletteMain", main);
            if (saved == null) saved = insert("App_PaletteMain", main);
            Object sub = in.get("sub");
            for (Object s : sub instanceof JSONArray ? (JSONArray) sub : List.of()) {
                ((JSONObject) s).put("MainId", saved.get("id"));
                insert("App_PaletteSub", (JSONObject) s);
            }
            return saved;
        });
        ACTIONS.put("App_PaletteMain/AddPaletteColor", in -> {
            JSONObject sub = in.getJSONObject("sub");
            long mainId = num(get(sub, "MainId")) > 0 ? num(get(sub, "MainId")) : num(get(in.getJSONObject("main"), "id"));
            sub.put("MainId", mainId);
            if (one("SELECT ID FROM App_PaletteSub WHERE MainId = ? AND SampleNum = ? AND SampleName = ?", mainId, get(sub, "SampleNum"), get(sub, "SampleName")) != null) {
                throw new StubServer.ApiError(DUPLICATE, "colour already in palette");
            }
            return insert("App_PaletteSub", sub);
        });
        ACTIONS.put("App_PaletteMain/DeletePalette", in -> {
            exec("DELETE FROM App_PaletteSub WHERE MainId = ?", in.getIntValue("id"));
            JSONObject r = new JSONObject();
            r.put("isDelete", exec("DELETE FROM App_PaletteMain WHERE ID = ?", in.getIntValue("id")) > 0);
            return r;
        });
        ACTIONS.put("App_PaletteMain/DeleteColorPalette", in -> {
            exec("DELETE FROM App_PaletteSub WHERE ID = ?", in.getIntValue("id"));
            return one("SELECT * FROM App_PaletteMain WHERE ID = ?", num(get(in.getJSONObject("main"), "id")));
        });
        ACTIONS.put("Shop_user_PaletteMain/AddPalette", in -> {
            JSONObject from = one("SELECT * FROM App_PaletteMain WHERE Number = ?", in.getString("number"));
            if (from == null) throw new StubServer.ApiError(50004, "no palette " + in.getString("number"));
            JSONObject room = new JSONObject();
            room.putAll(in);
            room.put("number", "");
            room.put("Name", from.get("name"));
            room.put("OldPaletteNum", from.get("number"));
            room.put("CreateTime", System.currentTimeMillis());
            room = insert("Shop_user_PaletteMain", room);
            exec("INSERT INTO Shop_user_PaletteSub(MainId, L, A, B, HexString, Remark, SampleNum, SampleName, CardTypeName, CardTypeNum, BrandName, CardId, FloorPrice) "
                    + "SELECT ?, L, A, B, HexString, Remark, SampleNum, SampleName, CardTypeName, CardTypeNum, BrandName, CardId, FloorPrice FROM App_PaletteSub WHERE MainId = ?",
                    room.get("id"), from.get("id"));
            return room;
        });
        ACTIONS.put("Shop_user_PaletteMain/DeletePalette", in -> {
            exec("DELETE FROM Shop_user_PaletteSub WHERE MainId = ?", num(get(in, "id")));
            exec("DELETE FROM Shop_user_PaletteMain WHERE ID = ?", num(get(in, "id")));
            return new JSONObject();
        });
    }

    /** The consultant's owners (Shop_user) and their shop data. */
    private static void shop() {
        ACTIONS.put("Shop_user/AddShopUser", in -> {
            JSONObject user = in.getJSONObject("shopUser");
            if (one("SELECT id FROM Shop_user WHERE mobile = ?", user.getString("mobile")) != null) {
                throw new StubServer.ApiError(DUPLICATE, "mobile already used");
            }
            return insert("Shop_user", user);
        });
        ACTIONS.put("Shop_user/DeleteShopUser", in -> {
            int id = in.getJSONObject("shopUser").getIntValue("id");
            exec("DELETE FROM Shop_user_PaletteSub WHERE MainId IN (SELECT ID FROM Shop_user_PaletteMain WHERE shopuser_id = ?)", id);
            exec("DELETE FROM Shop_user_PaletteMain WHERE shopuser_id = ?", id);
            exec("DELETE FROM Shop_user WHERE id = ?", id);
            return new JSONObject();
        });
        ACTIONS.put("Shop_user/ReplyWxMsgToClient", in -> {
            JSONObject user = in.getJSONObject("userInfo");
            JSONObject sent = record("ReplyWxMsgToClient", user.getString("weixin_openid"), in.getString("title"), in.getString("message"), in);
            exec("UPDATE Shop_user SET pushmessage = '', weixin_formid = '', feedbackId = 0 WHERE id = ?", user.getIntValue("id"));
            return sent;
        });
        ACTIONS.put("Shop_user/InquireList", in -> {
            String ids = in.getString("favories") == null ? "" : in.getString("favories").replaceAll("[^0-9,]", "");
            return ids.matches("\\d+(,\\d+)*") ? rows("SELECT question, option FROM Shop_inquire WHERE id IN (" + ids + ") ORDER BY id") : new JSONArray();
        });
        ACTIONS.put("Shop_user/OrderList", in -> {
            JSONObject r = new JSONObject();
            r.put("main", rows("SELECT * FROM Shop_order WHERE user_id = ? ORDER BY id DESC", in.getIntValue("user_id")));
            r.put("sub", rows("SELECT g.* FROM Shop_order_goods g JOIN Shop_order o ON o.id = g.order_id WHERE o.user_id = ? ORDER BY g.id", in.getIntValue("user_id")));
            return r;
        });
        ACTIONS.put("Shop_user/ModifyRoomArea", in -> {
            exec("UPDATE Shop_user_PaletteMain SET Area = ? WHERE ID = ?", in.getIntValue("area"), in.getIntValue("roomid"));
            return new JSONObject();
        });
        ACTIONS.put("Shop_user/CreateSpace", in -> {
            JSONArray sub = in.getJSONArray("sub");
            if (sub == null || sub.isEmpty()) throw new StubServer.ApiError(50001, "no room colours");
            exec("UPDATE Shop_user_PaletteMain SET SpaceNum = ? WHERE ID = ?", in.getString("spaceNum"), sub.getJSONObject(0).getIntValue("id"));
            return new JSONObject();
        });
        // The room's colours become the VR regions' colours; the price is the painted area times each card's floor price.
        ACTIONS.put("Shop_user/CreateVRRoom", in -> {
            JSONArray items = in.getJSONArray("vrItems");
            if (items == null || items.isEmpty()) throw new StubServer.ApiError(50001, "no VR items");
            int roomId = items.getJSONObject(0).getIntValue("mainId");
            JSONObject vr = one("SELECT * FROM App_VRRoom WHERE Number = ?", in.getString("vrRoomNum"));
            JSONObject room = one("SELECT * FROM Shop_user_PaletteMain WHERE ID = ?", roomId);
            if (vr == null || room == null) throw new StubServer.ApiError(50004, "no room or VR room");
            exec("DELETE FROM Shop_user_PaletteSub WHERE MainId = ?", roomId);
            double area = 0, price = 0;
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                item.put("MainId", roomId);
                Object region = item.get("subRemark");
                item.keySet().removeIf(k -> k.equalsIgnoreCase("remark"));
                item.put("Remark", region);
                insert("Shop_user_PaletteSub", item);
                area += item.getDoubleValue("sampleArea");
                price += item.getDoubleValue("sampleArea") * item.getDoubleValue("floorPrice");
            }
            int roomArea = room.getIntValue("area") > 0 ? room.getIntValue("area") : vr.getIntValue("roomArea");
            exec("UPDATE Shop_user_PaletteMain SET VRRoomNum = ?, Price = ?, DecoArea = ?, Area = ?, VRRoomArea = ? WHERE ID = ?",
                    in.getString("vrRoomNum"), price, Math.round(area), roomArea, vr.getIntValue("roomArea"), roomId);
            JSONObject r = new JSONObject();
            r.put("price", Math.round(price));
            r.put("roomArea", roomArea);
            r.put("vrRoomArea", vr.getIntValue("roomArea"));
            r.put("totalDecoArea", Math.round(area));
            return r;
        });
        // Paint per colour over all the owner's rooms: 2 coats of finish at 0.1 kg/m², 1 coat of primer at 0.12 kg/m².
        ACTIONS.put("Shop_user/GoodsConsumeCal", in -> {
            int user = in.getIntValue("shopuser_id");
            List<JSONObject> colours = rows("SELECT s.SampleName, MAX(s.SampleNum) AS SampleNum, MAX(s.HexString) AS HexString, MAX(s.L) AS L, MAX(s.A) AS A, "
                    + "MAX(s.B) AS B, MAX(s.CardTypeName) AS CardTypeName, MAX(s.BrandName) AS BrandName, SUM(s.SampleArea) AS Area, SUM(s.SampleArea) * 0.2 AS Weight "
                    + "FROM Shop_user_PaletteSub s JOIN Shop_user_PaletteMain m ON m.ID = s.MainId WHERE m.shopuser_id = ? GROUP BY s.SampleName ORDER BY s.SampleName", user);
            double painted = colours.stream().mapToDouble(c -> c.getDoubleValue("area")).sum();
            JSONObject room = new JSONObject();
            room.put("roomArea", one("SELECT COALESCE(SUM(Area), 0) AS n FROM Shop_user_PaletteMain WHERE shopuser_id = ?", user).getIntValue("n"));
            room.put("roomSampleArea", Math.round(painted));
            room.put("roomFace", painted * 0.2);
            room.put("roomBack", painted * 0.12);
            JSONObject r = new JSONObject();
            r.put("room", room);
            r.put("colorList", colours);
            return r;
        });
        ACTIONS.put("Shop_user/GoodsProposal", in -> rows("SELECT id, name, goods_brief, unit, retail_price, list_pic_url FROM Shop_goods WHERE paint_type = ? ORDER BY id", in.getIntValue("type")));
        ACTIONS.put("Shop_order/List", in -> {
            List<Object> ps = new ArrayList<>();
            StringBuilder where = new StringBuilder(" WHERE 1 = 1");
            if (in.containsKey("user_id")) {
                where.append(" AND promoter_id = ?");
                ps.add(in.getIntValue("user_id"));
            }
            if (in.containsKey("order_status") && in.getIntValue("order_status") != -1) {
                where.append(" AND order_status = ?");
                ps.add(in.getIntValue("order_status"));
            }
            if (in.getString("strWhere") != null && !in.getString("strWhere").isBlank()) {
                where.append(" AND (").append(StubServer.bind(in.getString("strWhere"), ps)).append(")");
            }
            JSONObject page = paged("V_Income", where.toString(), " ORDER BY id DESC", ps, in.getIntValue("page"), in.getIntValue("size"));
            for (Object o : page.getJSONArray("recordList")) {
                ((JSONObject) o).put("goodsList", rows("SELECT * FROM Shop_order_goods WHERE order_id = ? ORDER BY id", ((JSONObject) o).get("id")));
            }
            return rename(page, "data");
        });
        // One list per visit day, newest first; each goods once a day with how often the owner looked at it.
        ACTIONS.put("Shop_footprint/List", in -> {
            Map<String, Map<Object, JSONObject>> days = new LinkedHashMap<>();
            for (JSONObject f : rows("SELECT f.goods_id, f.add_time, g.name AS goods_name, g.goods_brief, g.retail_price, g.list_pic_url, "
                    + "(SELECT COUNT(*) FROM Shop_footprint x WHERE x.user_id = f.user_id AND x.goods_id = f.goods_id) AS clicked_count "
                    + "FROM Shop_footprint f JOIN Shop_goods g ON g.id = f.goods_id WHERE f.user_id = ? ORDER BY f.add_time DESC", in.getIntValue("userId"))) {
                String day = java.time.Instant.ofEpochMilli(f.getLongValue("add_time")).atZone(ZoneId.systemDefault()).toLocalDate().toString();
                f.put("surf_time", day);
                days.computeIfAbsent(day, d -> new LinkedHashMap<>()).putIfAbsent(f.get("goods_id"), f);
            }
            JSONObject r = new JSONObject();
            r.put("data", days.values().stream().map(m -> new ArrayList<>(m.values())).toList());
            return r;
        });
        ACTIONS.put("Shop_collect/List", in -> rename(paged("(SELECT c.*, g.name, g.goods_brief, g.retail_price, g.list_pic_url FROM Shop_collect c "
                + "JOIN Shop_goods g ON g.id = c.value_id) t", " WHERE user_id = ? AND type_id = ?", " ORDER BY id DESC",
                List.of(in.getIntValue("userId"), in.getIntValue("typeId")), in.getIntValue("page"), in.getIntValue("size")), "data"));
    }

    /** The consultant's earnings: a share (Gy_Client.PayDiscount) of the paid shop orders of the owners they brought. */
    private static void earnings() {
        ACTIONS.put("Gy_Customer/ClientMonthIncoming", in -> money(income(in.getString("clientNum"), 0)));
        ACTIONS.put("Gy_Customer/ClientTotal", in -> {
            JSONObject r = money(income(in.getString("clientNum"), null));
            r.put("month", income(in.getString("clientNum"), 0));
            r.put("lastMonth", income(in.getString("clientNum"), -1));
            return r;
        });
        ACTIONS.put("Gy_Customer/CustomerOrderIncoming", in -> {
            JSONObject r = rename(paged("V_Income", IN_MONTH, " ORDER BY add_time DESC", month(in.getString("clientNum"), 0),
                    in.getIntValue("page"), in.getIntValue("size")), "imcomingList");
            r.put("money", income(in.getString("clientNum"), 0));
            return r;
        });
        ACTIONS.put("Gy_Customer/CustomerSettlement", in -> rename(paged("V_Income", " WHERE ClientNum = ? AND SettlementId IS NULL" + PAID,
                " ORDER BY add_time DESC", List.of(in.getString("clientNum")), in.getIntValue("page"), in.getIntValue("size")), "orderList"));
        ACTIONS.put("Gy_Customer/CustomerPay", in -> {
            LocalDate first = in.getIntValue("year") > 0 ? LocalDate.of(in.getIntValue("year"), in.getIntValue("month"), 1) : LocalDate.now().withDayOfMonth(1);
            List<Object> ps = List.of(in.getString("clientNum"), millis(first), millis(first.plusMonths(1)));
            String where = " WHERE ClientNum = ? AND CreateTime >= ? AND CreateTime < ?";
            JSONObject r = rename(paged("(SELECT p.*, p.PayName AS Name FROM App_PayBill p) t", where, " ORDER BY CreateTime DESC", ps,
                    in.getIntValue("page"), in.getIntValue("size")), "payList");
            r.put("money", one("SELECT COALESCE(SUM(PayMoney), 0) AS n FROM App_PayBill" + where, ps.toArray()).get("n"));
            r.put("year", first.getYear());
            r.put("month", first.getMonthValue());
            return r;
        });
    }

    /** The hosts reached by URL: inspirations (/api/palette), popular colours and favourites (/api/color), owners' favourite palettes (/api/scheme). */
    private static void hosts() {
        ACTIONS.put("palette/PaletteList", in -> {
            List<Object> ps = new ArrayList<>();
            StringBuilder w = new StringBuilder(user(in, "App_userid", "UnionId", ps, true));
            if (!in.getBooleanValue("needStopFlag")) w.append(" AND StopFlag = FALSE");
            if (in.getString("keyword") != null && !in.getString("keyword").isBlank()) {
                w.append(" AND Name LIKE ?");
                ps.add("%" + in.getString("keyword") + "%");
            }
            return rename(paged("V_Palette", w.toString(), " ORDER BY ID DESC", ps, in.getIntValue("page"), in.getIntValue("size")), "data");
        });
        ACTIONS.put("palette/FavoriesPaletteList", in -> {
            List<Object> ps = new ArrayList<>();
            String w = user(in, "FavUser", "FavUnion", ps, false);
            return rename(paged("(SELECT p.*, f.App_userid AS FavUser, f.UnionId AS FavUnion, f.ID AS FavId FROM Pa_Favories f JOIN V_Palette p ON p.ID = f.PaletteId) t",
                    w, " ORDER BY FavId DESC", ps, in.getIntValue("page"), in.getIntValue("size")), "data");
        });
        ACTIONS.put("palette/DelFavories", in -> deleted(exec("DELETE FROM Pa_Favories WHERE PaletteId = ?", in.getIntValue("paletteId"))));
        ACTIONS.put("palette/DeletePalette", in -> {
            exec("DELETE FROM Pa_PaletteSub WHERE PaletteId = ?", in.getIntValue("id"));
            exec("DELETE FROM Pa_Favories WHERE PaletteId = ?", in.getIntValue("id"));
            Oss.deleteUrl(in.getString("fileUrl"));
            return deleted(exec("DELETE FROM Pa_Palette WHERE ID = ?", in.getIntValue("id")));
        });
        // Rows are the palette's colours; id is the palette's ID.
        ACTIONS.put("palette/PaletteDetailList", in -> rows("SELECT p.ID, p.UnionId, p.FileUrl, s.HexString, s.Spaceame FROM Pa_PaletteSub s "
                + "JOIN Pa_Palette p ON p.ID = s.PaletteId WHERE p.ID = ? ORDER BY s.ID", in.getIntValue("paletteId")));
        ACTIONS.put("palette/AddFavories", in -> {
            if (one("SELECT ID FROM Pa_Favories WHERE PaletteId = ? AND App_userid = ? AND UnionId = ?", in.getIntValue("paletteid"),
                    in.getIntValue("app_userid"), in.getString("unionId")) != null) {
                throw new StubServer.ApiError(DUPLICATE, "already a favourite");
            }
            in.put("PaletteId", in.get("paletteid"));
            return insert("Pa_Favories", stamped(in));
        });
        // The picture comes inline as base64 and is kept as an OSS object that its fileUrl reaches.
        ACTIONS.put("palette/AddPalette", in -> {
            JSONObject saved = insert("Pa_Palette", stamped(in.getJSONObject("main")));
            String files = in.getString("files");
            if (files != null && !files.isEmpty()) {
                String key = "Feeling/" + saved.get("id") + ".jpg";
                Oss.put("pa-images", key, Base64.getMimeDecoder().decode(files.substring(files.indexOf(',') + 1)), "image/jpeg");
                saved = update("Pa_Palette", new JSONObject(Map.of("ID", saved.get("id"), "FileUrl", "https://img.pa.example/" + key)), "ID");
            }
            for (Object s : in.getJSONArray("sub") == null ? new JSONArray() : in.getJSONArray("sub")) {
                ((JSONObject) s).put("PaletteId", saved.get("id"));
                insert("Pa_PaletteSub", (JSONObject) s);
            }
            return saved;
        });
        ACTIONS.put("color/ColorTypeList", in -> {
            JSONObject r = new JSONObject();
            r.put("recordList", rows("SELECT * FROM Co_ColorType WHERE Isshow = ? ORDER BY ID", in.getIntValue("isshow")));
            return r;
        });
        ACTIONS.put("color/ColorList", in -> rows("SELECT * FROM Co_Color WHERE TypeId = ? ORDER BY ID", in.getIntValue("typeid")));
        ACTIONS.put("color/ColorCaseList", in -> {
            JSONObject r = new JSONObject();
            r.put("colorList", rows("SELECT c.*, k.ID AS CaseId, k.Case_name, k.Hex1, k.Hex2, k.Hex3, k.Hex4, k.Hex5 FROM Co_Color c "
                    + "JOIN Co_ColorCase k ON k.Color_id = c.ID WHERE c.ID = ? ORDER BY k.ID", in.getIntValue("color_id")));
            return r;
        });
        ACTIONS.put("color/ColorCaseFavority", in -> insert("Co_CaseFav", stamped(in)));
        ACTIONS.put("color/ColorFavoriesList", in -> favourites("Co_CaseFav", in));
        ACTIONS.put("color/ColorFavorityDel", in -> deleted(exec("DELETE FROM Co_CaseFav WHERE ID = ?", in.getIntValue("favId"))));
        ACTIONS.put("color/AddColorFavority", in -> {
            in.put("HexString", in.get("color"));
            return insert("Co_ColorFav", stamped(in));
        });
        ACTIONS.put("color/GetColorFavority", in -> favourites("Co_ColorFav", in));
        ACTIONS.put("color/DelColorFavority", in -> deleted(exec("DELETE FROM Co_ColorFav WHERE ID = ?", in.getIntValue("colorId"))));
        ACTIONS.put("scheme/favlist", in -> rename(paged("(SELECT p.*, f.User_id, f.ID AS FavId FROM Sc_Favorite f JOIN App_PaletteMain_PaletteMainList p "
                + "ON p.ID = f.PaletteId) t", " WHERE User_id = ?", " ORDER BY FavId DESC", List.of(in.getIntValue("userId")), in.getIntValue("page"),
                in.getIntValue("size")), "data"));
    }

    private static Object favourites(String table, JSONObject in) throws Exception {
        List<Object> ps = new ArrayList<>();
        return rename(paged(table, user(in, "App_userid", "UnionId", ps, false), " ORDER BY ID DESC", ps, in.getIntValue("page"), in.getIntValue("size")), "data");
    }

    /** The caller's own rows: by app_userid when not 0, else by unionId when given, else everyone's (the public list, asked with an empty unionId) or none. */
    private static String user(JSONObject in, String userColumn, String unionColumn, List<Object> ps, boolean everyone) {
        if (in.getIntValue("app_userid") != 0) {
            ps.add(in.getIntValue("app_userid"));
            return " WHERE " + userColumn + " = ?";
        }
        if (in.getString("unionId") != null && !in.getString("unionId").isEmpty()) {
            ps.add(in.getString("unionId"));
            return " WHERE " + unionColumn + " = ?";
        }
        return everyone && in.containsKey("unionId") ? " WHERE 1 = 1" : " WHERE 1 = 0";
    }

    private static JSONObject stamped(JSONObject row) {
        row.put("Add_time", System.currentTimeMillis());
        return row;
    }

    private static JSONObject deleted(int count) {
        JSONObject r = new JSONObject();
        r.put("isDelete", count > 0);
        return r;
    }

    private static JSONObject rename(JSONObject page, String listName) {
        page.put(listName, page.remove("recordList"));
        return page;
    }

    private static JSONObject money(Object value) {
        JSONObject r = new JSONObject();
        r.put("money", value);
        return r;
    }

    /** The consultant's share of paid orders in a month (0 this one, -1 the last) or, for null, ever. */
    private static Object income(String clientNum, Integer month) throws Exception {
        return one("SELECT COALESCE(SUM(Income), 0) AS n FROM V_Income" + IN_MONTH, month(clientNum, month).toArray()).get("n");
    }

    /** The parameters of IN_MONTH: the consultant and the bounds of a month (0 this one, -1 the last) or, for null, of all time. */
    private static List<Object> month(String clientNum, Integer month) {
        LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(month == null ? 0 : month);
        return Arrays.asList(clientNum, month == null ? 0 : millis(first), month == null ? Long.MAX_VALUE : millis(first.plusMonths(1)));
    }

    private static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The row the body names by ID (when not 0) or Number, if there is one. */
    private static JSONObject find(String table, JSONObject body) throws Exception {
        if (num(get(body, "id")) > 0) return one("SELECT * FROM " + table + " WHERE ID = ?", num(get(body, "id")));
        Object number = get(body, "number");
        return number == null || "".equals(number) ? null : one("SELECT * FROM " + table + " WHERE Number = ?", number);
    }

    static long num(Object o) {
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- colour sums ----

    /**
     * Active cards of the org's card types within hueCout degrees of the colour's LCh hue and within delta CIEDE2000,
     * nearest first, each with deltaE and deltaCMC (2:1, the card as reference).
     */
    private static List<JSONObject> match(double l, double a, double b, JSONObject in) throws Exception {
        double hue = hue(a, b), delta = in.getDoubleValue("delta");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : rows("SELECT * FROM App_ColorCard_ListExtend WHERE StopFlag = FALSE AND BrandOrgNum = ?", in.getString("orgNum"))) {
            double dh = Math.abs(c.getDoubleValue("h") - hue);
            if (Math.min(dh, 360 - dh) > in.getIntValue("hueCout")) continue;
            double de = de2000(l, a, b, c.getDoubleValue("l"), c.getDoubleValue("a"), c.getDoubleValue("b"));
            if (de > delta) continue;
            c.put("deltaE", de);
            c.put("deltaCMC", cmc(c.getDoubleValue("l"), c.getDoubleValue("a"), c.getDoubleValue("b"), l, a, b, 2, 1));
            found.add(c);
        }
        found.sort(Comparator.comparingDouble(c -> c.getDoubleValue("deltaE")));
        return found;
    }

    /** Fills the colour columns a table has but a row lacks (HexString, Lrv, Hue, H, C, HueIndex) from its L*a*b*. */
    static void fillColours(String table, Map<String, Integer> cols) throws Exception {
        if (!cols.containsKey("l") || !cols.containsKey("hexstring")) return;
        String id = StubServer.key(table);
        for (JSONObject r : rows("SELECT * FROM " + table + " WHERE HexString IS NULL AND L IS NOT NULL")) {
            double l = r.getDoubleValue("l"), a = r.getDoubleValue("a"), b = r.getDoubleValue("b"), h = hue(a, b);
            JSONObject set = new JSONObject();
            set.put(id, r.get(id));
            set.put("HexString", hex(l, a, b));
            set.put("Lrv", Math.round(labToXyz(l, a, b)[1] * 100));
            set.put("Hue", h);
            set.put("H", h);
            set.put("C", Math.hypot(a, b));
            set.put("HueIndex", h < 20 || h >= 345 ? 0 : h < 65 ? 1 : h < 105 ? 2 : h < 170 ? 3 : h < 225 ? 4 : h < 290 ? 5 : 6);
            update(table, set, id);
        }
    }

    static double hue(double a, double b) {
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    /** L*a*b* (D65, 2°) to XYZ with Y on 0..1. */
    static double[] labToXyz(double l, double a, double b) {
        double fy = (l + 16) / 116, fx = fy + a / 500, fz = fy - b / 200;
        return new double[]{0.95047 * finv(fx), finv(fy), 1.08883 * finv(fz)};
    }

    private static double finv(double t) {
        return t > 6.0 / 29 ? t * t * t : 3 * (6.0 / 29) * (6.0 / 29) * (t - 4.0 / 29);
    }

    /** "#RRGGBB" of the colour in sRGB, clipped to the gamut. */
    static String hex(double l, double a, double b) {
        double[] x = labToXyz(l, a, b);
        double[] rgb = {3.2404542 * x[0] - 1.5371385 * x[1] - 0.4985314 * x[2], -0.9692660 * x[0] + 1.8760108 * x[1] + 0.0415560 * x[2],
                0.0556434 * x[0] - 0.2040259 * x[1] + 1.0572252 * x[2]};
        StringBuilder s = new StringBuilder("#");
        for (double c : rgb) {
            c = Math.max(0, Math.min(1, c));
            c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
            s.append(String.format("%02X", Math.round(c * 255)));
        }
        return s.toString();
    }

    static double[] hexToLab(String hex) {
        int v = Integer.parseInt(hex.replace("#", ""), 16);
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            double s = ((v >> (16 - 8 * i)) & 0xFF) / 255.0;
            c[i] = s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
        }
        double x = (0.4124564 * c[0] + 0.3575761 * c[1] + 0.1804375 * c[2]) / 0.95047;
        double y = 0.2126729 * c[0] + 0.7151522 * c[1] + 0.0721750 * c[2];
        double z = (0.0193339 * c[0] + 0.1191920 * c[1] + 0.9503041 * c[2]) / 1.08883;
        return new double[]{116 * f(y) - 16, 500 * (f(x) - f(y)), 200 * (f(y) - f(z))};
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    /** CIEDE2000 (kL = kC = kH = 1). */
    static double de2000(double l1, double a1, double b1, double l2, double a2, double b2) {
        double c1 = Math.hypot(a1, b1), c2 = Math.hypot(a2, b2), cm = (c1 + c2) / 2;
        double g = 0.5 * (1 - Math.sqrt(Math.pow(cm, 7) / (Math.pow(cm, 7) + Math.pow(25, 7))));
        double ap1 = (1 + g) * a1, ap2 = (1 + g) * a2, cp1 = Math.hypot(ap1, b1), cp2 = Math.hypot(ap2, b2);
        double hp1 = cp1 == 0 ? 0 : hue(ap1, b1), hp2 = cp2 == 0 ? 0 : hue(ap2, b2);
        double dl = l2 - l1, dc = cp2 - cp1, dh = 0;
        if (cp1 * cp2 != 0) dh = hp2 - hp1 > 180 ? hp2 - hp1 - 360 : hp2 - hp1 < -180 ? hp2 - hp1 + 360 : hp2 - hp1;
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));
        double lm = (l1 + l2) / 2, cpm = (cp1 + cp2) / 2, hm = hp1 + hp2;
        if (cp1 * cp2 != 0) hm = Math.abs(hp1 - hp2) <= 180 ? hm / 2 : hm < 360 ? (hm + 360) / 2 : (hm - 360) / 2;
        double t = 1 - 0.17 * Math.cos(Math.toRadians(hm - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hm))
                + 0.32 * Math.cos(Math.toRadians(3 * hm + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hm - 63));
        double sl = 1 + 0.015 * (lm - 50) * (lm - 50) / Math.sqrt(20 + (lm - 50) * (lm - 50)), sc = 1 + 0.045 * cpm, sh = 1 + 0.015 * cpm * t;
        double rt = -2 * Math.sqrt(Math.pow(cpm, 7) / (Math.pow(cpm, 7) + Math.pow(25, 7)))
                * Math.sin(Math.toRadians(60 * Math.exp(-Math.pow((hm - 275) / 25, 2))));
        return Math.sqrt(Math.pow(dl / sl, 2) + Math.pow(dc / sc, 2) + Math.pow(dH / sh, 2) + rt * (dc / sc) * (dH / sh));
    }

    /** CMC l:c of sample 2 against reference 1. */
    static double cmc(double l1, double a1, double b1, double l2, double a2, double b2, double kl, double kc) {
        double c1 = Math.hypot(a1, b1), c2 = Math.hypot(a2, b2), h1 = hue(a1, b1);
        double dl = l1 - l2, dc = c1 - c2, dh2 = Math.max(0, (a1 - a2) * (a1 - a2) + (b1 - b2) * (b1 - b2) - dc * dc);
        double sl = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1), sc = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double ff = Math.sqrt(Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900));
        double t = h1 >= 164 && h1 <= 345 ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168))) : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double sh = sc * (ff * t + 1 - ff);
        return Math.sqrt(Math.pow(dl / (kl * sl), 2) + Math.pow(dc / (kc * sc), 2) + dh2 / (sh * sh));
    }
}
