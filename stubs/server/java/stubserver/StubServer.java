// Stand-in for the app's REST server, Aliyun OSS and the update file, on a free 127.0.0.1 port (see README "Server stand-in").
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/{table} inserts, PUT /api/{table} updates by ID or Number, POST /api/{table}/{action} runs an action:
 * a special one from {@link Actions}, else a paged list from the view {table}_{action} (List and ListExtend fall
 * back to {table}_List, then the table). Rows go out with camelCased column names. Replies are
 * {"Errno","Errmsg","Data"}; other paths are OSS objects ({@link Oss}) or the update file.
 */
public final class StubServer {
    static final Path DIR = Path.of("stubs/server");
    private static final Pattern QUOTED = Pattern.compile("#([^#]*)#");
    private static final Pattern PICTURE = Pattern.compile("https?://[\\w.-]+\\.example/[^?#]+\\.(png|jpe?g)", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<>();
    private static Connection db;
    /** The update file's text while a test serves another one. */
    private static volatile byte[] updateFile;
    /** The JVM's one server (its class may come from another class loader, e.g. a Robolectric sandbox): port and query. */
    private static Object[] running;

    private StubServer() {
    }

    /** Starts the server once per JVM, sets smartcolor.server and returns the port. */
    @SuppressWarnings("unchecked")
    public static int start() {
        synchronized (System.getProperties()) {
            running = (Object[]) System.getProperties().get("stubserver.running");
            if (running == null) {
                running = new Object[]{create(), (BiFunction<String, Object[], List<Map<String, Object>>>) StubServer::run,
                        (Consumer<String>) xml -> updateFile = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8)};
                System.getProperties().put("stubserver.running", running);
            }
            System.setProperty("smartcolor.server", "http://127.0.0.1:" + running[0]);
            return (Integer) running[0];
        }
    }

    private static int create() {
        try {
            db = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
            try (Statement st = db.createStatement()) {
                for (String file : new String[]{"schema.sql", "seed.sql"}) {
                    for (String sql : Files.readString(DIR.resolve(file)).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                        if (!sql.isBlank()) st.execute(sql);
                    }
                }
            }
            for (JSONObject t : rows("SELECT TABLE_NAME AS t FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'")) {
                String table = t.getString("t"), id = key(table);
                exec("ALTER TABLE " + table + " ALTER COLUMN " + id + " RESTART WITH "
                        + (one("SELECT COALESCE(MAX(" + id + "), 0) + 1 AS n FROM " + table).getIntValue("n")));
                Actions.fillColours(table, columns(table));
                // The pictures the seeded rows name by URL (covers, goods, templates, inspirations, colour types) are objects.
                for (JSONObject r : rows("SELECT * FROM " + table)) {
                    for (Object v : r.values()) if (v instanceof String && PICTURE.matcher((String) v).matches()) Oss.putPicture((String) v);
                }
            }
            // The VR rooms' and scenes' pictures, where the app builds their URLs from the rows' numbers and file names.
            for (JSONObject r : rows("SELECT Number, FileUrl FROM App_VRRoom")) {
                String room = "VRRoom/02/" + r.getString("number") + "/";
                Oss.putPicture("https://images.example/" + room + r.getString("fileUrl"));
                Oss.putPicture("https://images.example/" + room + "Light/" + r.getString("fileUrl"));
                Oss.putPicture("https://vr.paintdemo.example/" + room + "LOGO.PNG");
            }
            for (JSONObject r : rows("SELECT FileUrl FROM Gy_Space")) {
                Oss.putPicture("https://image.colorapp.example/ImagesStore/02/Space/" + r.getString("fileUrl"));
                Oss.putPicture("https://image.colorapp.example/ImagesStore/02/Space/Light/" + r.getString("fileUrl"));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("smartcolor.server=" + System.getProperty("smartcolor.server"));
        Thread.currentThread().join();
    }

    /** For the seed file: the time in milliseconds so many days ago. */
    public static long ago(double days) {
        return System.currentTimeMillis() - Math.round(days * 86400000);
    }

    /** Runs SQL on the stand-in's tables; a query gives its rows as maps keyed as the API sends them. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> query(String sql, Object... params) {
        start();
        return ((BiFunction<String, Object[], List<Map<String, Object>>>) running[1]).apply(sql, params);
    }

    /** Test-only: serves this text as the update file; null serves smartcolor.xml again. */
    @SuppressWarnings("unchecked")
    public static void serveUpdateFile(String xml) {
        start();
        ((Consumer<String>) running[2]).accept(xml);
    }

    private static synchronized List<Map<String, Object>> run(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute() ? new ArrayList<>(read(ps.getResultSet())) : new ArrayList<>();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/")) {
                send(ex, 200, "application/json; charset=utf-8", api(ex.getRequestMethod(), path.substring(5), body));
            } else if (path.equals("/smartcolor.xml")) {
                byte[] file = updateFile;
                send(ex, 200, "text/xml; charset=utf-8", file != null ? file : Files.readAllBytes(DIR.resolve("smartcolor.xml")));
            } else {
                // Every path other than the API and the update file is taken as an OSS object, so
                // objects share the API's host and port, unlike real OSS, which serves buckets
                // from its own endpoints.
                Oss.handle(ex, path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] api(String method, String path, byte[] body) {
        JSONObject out = new JSONObject(true);
        try {
            String[] seg = path.split("/", 2);
            JSONObject in = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            Object data;
            synchronized (StubServer.class) {
                data = route(method, seg[0], seg.length > 1 ? seg[1] : null, in);
            }
            out.put("Errno", 0);
            out.put("Errmsg", "");
            out.put("Data", data);
        } catch (ApiError e) {
            out.put("Errno", e.errno);
            out.put("Errmsg", e.getMessage());
            out.put("Data", new JSONObject());
        } catch (Exception e) {
            out.put("Errno", e instanceof java.sql.SQLException && "23505".equals(((java.sql.SQLException) e).getSQLState()) ? 50003 : 50000);
            out.put("Errmsg", String.valueOf(e));
            out.put("Data", new JSONObject());
        }
        return out.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static Object route(String method, String table, String action, JSONObject in) throws Exception {
        if (action == null && exists(table)) return "PUT".equals(method) ? update(table, in, null) : insert(table, in);
        if (action != null) {
            Actions.Action special = Actions.ACTIONS.get(table + "/" + action);
            if (special != null) return special.run(in);
            if (exists(table + "_" + action) || (exists(table) && action.matches("List|ListExtend"))) return list(table, action, in);
        }
        String name = action == null ? table : table + "/" + action;
        if (name.matches("(?i).*(sms|push|msg).*")) return record(action == null ? table : action, table, in.getString("title"), null, in);
        throw new ApiError(40400, "unknown table or action " + name);
    }

    /** A paged list: strWhere with #…# bound as parameters, sortField/sortDirection, pageSize/pageIndex (1-based). */
    private static JSONObject list(String table, String action, JSONObject in) throws Exception {
        String source = exists(table + "_" + action) ? table + "_" + action : exists(table + "_List") ? table + "_List" : table;
        List<Object> ps = new ArrayList<>();
        String where = in.getString("strWhere");
        where = where == null || where.isBlank() ? "" : " WHERE " + bind(where, ps);
        String sort = in.getString("sortField");
        String order = sort != null && sort.matches("\\w+") ? " ORDER BY " + sort + (in.getIntValue("sortDirection") == 1 ? " DESC" : "") : "";
        return paged(source, where, order, ps, in.getIntValue("pageIndex"), in.getIntValue("pageSize"));
    }

    static String bind(String where, List<Object> ps) {
        Matcher m = QUOTED.matcher(where);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            ps.add(m.group(1));
            m.appendReplacement(sb, "?");
        }
        return m.appendTail(sb).toString();
    }

    /** {"total","recordList"} of the rows of {@code from} (a table, view or "(SELECT …) t"); size 0 means all. */
    static JSONObject paged(String from, String where, String order, List<Object> ps, int page, int size) throws Exception {
        JSONObject r = new JSONObject(true);
        r.put("total", one("SELECT COUNT(*) AS n FROM " + from + where, ps.toArray()).getIntValue("n"));
        if (size > 0) {
            ps = new ArrayList<>(ps);
            ps.add((long) (Math.max(page, 1) - 1) * size);
            ps.add(size);
            order += " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        }
        r.put("recordList", rows("SELECT * FROM " + from + where + order, ps.toArray()));
        return r;
    }

    /** Inserts the row's known columns (keys in any letter case); a blank Number is made from the new ID. */
    static JSONObject insert(String table, JSONObject row) throws Exception {
        Map<String, Integer> cols = columns(table);
        String id = key(table);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        collect(cols, row, names, values, id);
        String sql = "INSERT INTO " + table + "(" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(names.size()).replaceAll(", $", "") + ")";
        if (names.isEmpty()) sql = "INSERT INTO " + table + " DEFAULT VALUES";
        int newId;
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            newId = keys.getInt(1);
        }
        if (cols.containsKey("number")) {
            exec("UPDATE " + table + " SET Number = ? WHERE " + id + " = ? AND COALESCE(Number, '') = ''",
                    table.replaceAll("[^A-Z]", "") + (100000 + newId), newId);
        }
        return one("SELECT * FROM " + table + " WHERE " + id + " = ?", newId);
    }

    /** Updates the row's known columns where keyColumn matches, or by ID (when not 0) or Number; returns the saved row. */
    static JSONObject update(String table, JSONObject row, String keyColumn) throws Exception {
        Map<String, Integer> cols = columns(table);
        String id = key(table);
        if (keyColumn == null) keyColumn = Actions.num(get(row, id)) > 0 || !cols.containsKey("number") ? id : "number";
        keyColumn = keyColumn.toLowerCase();
        Object keyValue = get(row, keyColumn);
        if (keyValue == null || keyValue.toString().isEmpty()) throw new ApiError(50001, "no " + keyColumn + " for " + table);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        collect(cols, row, names, values, keyColumn, id);
        values.add(keyValue);
        if (!names.isEmpty()) exec("UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE " + keyColumn + " = ?", values.toArray());
        JSONObject saved = one("SELECT * FROM " + table + " WHERE " + keyColumn + " = ?", keyValue);
        if (saved == null) throw new ApiError(50004, table + " has no row " + keyValue);
        return saved;
    }

    private static void collect(Map<String, Integer> cols, JSONObject row, List<String> names, List<Object> values, String... skip) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey().toLowerCase();
            Integer type = cols.get(name);
            if (type == null || names.contains(name) || List.of(skip).contains(name)) continue;
            Object v = e.getValue();
            if (v instanceof JSONObject || v instanceof JSONArray) v = JSON.toJSONString(v);
            if ("".equals(v) && type != Types.VARCHAR && type != Types.CHAR) v = null;
            names.add(name);
            values.add(v);
        }
    }

    static JSONObject record(String kind, String target, String title, String content, JSONObject body) throws Exception {
        JSONObject m = new JSONObject();
        m.put("Kind", kind);
        m.put("Target", target);
        m.put("Title", title);
        m.put("Content", content);
        m.put("Body", body.toJSONString());
        m.put("CreateTime", System.currentTimeMillis());
        return insert("Stub_Message", m);
    }

    static Object get(JSONObject o, String key) {
        for (Map.Entry<String, Object> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        return null;
    }

    static Map<String, Integer> columns(String table) throws Exception {
        Map<String, Integer> cols = COLUMNS.get(table.toLowerCase());
        if (cols == null) {
            if (!exists(table)) throw new ApiError(40400, "unknown table " + table);
            cols = new LinkedHashMap<>();
            try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) cols.put(md.getColumnLabel(i).toLowerCase(), md.getColumnType(i));
            }
            COLUMNS.put(table.toLowerCase(), cols);
        }
        return cols;
    }

    /** The identity column, lower-cased like every column name here. */
    static String key(String table) throws Exception {
        return columns(table).keySet().iterator().next();
    }

    static boolean exists(String name) throws Exception {
        return name.matches("\\w+") && one("SELECT COUNT(*) AS n FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?)", name).getIntValue("n") > 0;
    }

    static List<JSONObject> rows(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params)) {
            return read(ps.executeQuery());
        }
    }

    static JSONObject one(String sql, Object... params) throws Exception {
        List<JSONObject> r = rows(sql, params);
        return r.isEmpty() ? null : r.get(0);
    }

    static int exec(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    private static List<JSONObject> read(ResultSet rs) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            JSONObject row = new JSONObject(true);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v != null) row.put(camel(md.getColumnLabel(i)), v);
            }
            list.add(row);
        }
        rs.close();
        return list;
    }

    /** Camel case as the app reads it: leading capitals are lowered up to the last one before a small letter (ID→id, VRRoomNum→vrRoomNum). */
    static String camel(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            if (i > 0 && i + 1 < c.length && !Character.isUpperCase(c[i + 1])) break;
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    static final class ApiError extends Exception {
        final int errno;

        ApiError(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }
}
