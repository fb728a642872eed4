// Server stand-in for Aliyun OSS in path style (/{bucket}/{key}): put, copy, get, head, delete and list, with the SDK's XML replies.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class Oss {
    private record Blob(byte[] data, String type, long time, String etag) {
    }

    /** Objects by "bucket/key". */
    private static final Map<String, Blob> STORE = new TreeMap<>();
    private static byte[] grey;

    private Oss() {
    }

    static synchronized void put(String bucket, String key, byte[] data, String type) throws Exception {
        STORE.put(bucket + "/" + key, new Blob(data, type == null ? "application/octet-stream" : type, System.currentTimeMillis(),
                HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data))));
    }

    /** Removes the object a public URL (host/{key}) points at. */
    static synchronized void deleteUrl(String url) {
        if (url != null && url.startsWith("http")) STORE.keySet().removeIf(k -> k.endsWith("/" + URI.create(url).getPath().substring(1)));
    }

    static synchronized void handle(HttpExchange ex, String path, byte[] body) throws Exception {
        String name = path.substring(1), method = ex.getRequestMethod();
        int slash = name.indexOf('/');
        Headers h = ex.getResponseHeaders();
        if (slash < 0 && method.equals("GET")) {
            list(ex, name, query(ex, "prefix"));
            return;
        }
        if (slash < 0) {
            StubServer.send(ex, 200, "application/xml", new byte[0]);
            return;
        }
        String copy = ex.getRequestHeaders().getFirst("x-oss-copy-source");
        if (method.equals("PUT") && copy != null) {
            // The copy always keeps the source's content type, whatever x-oss-metadata-directive
            // says; real OSS takes the request's headers under REPLACE.
            Blob src = STORE.get(URLDecoder.decode(copy, StandardCharsets.UTF_8).replaceFirst("^/", ""));
            if (src == null) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            STORE.put(name, new Blob(src.data, src.type, System.currentTimeMillis(), src.etag));
            h.set("ETag", '"' + src.etag + '"');
            StubServer.send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult><LastModified>"
                    + iso(System.currentTimeMillis()) + "</LastModified><ETag>\"" + src.etag + "\"</ETag></CopyObjectResult>").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            // Only the Content-Type header is kept; real OSS also checks a Content-MD5 header when
            // one is sent and stores x-oss-meta-* headers, which this stub ignores.
            put(name.substring(0, slash), name.substring(slash + 1), body, ex.getRequestHeaders().getFirst("Content-Type"));
            h.set("ETag", '"' + STORE.get(name).etag + '"');
            StubServer.send(ex, 200, "application/xml", new byte[0]);
        } else if (method.equals("DELETE")) {
            STORE.remove(name);
            StubServer.send(ex, 204, "application/xml", new byte[0]);
        } else {
            Blob blob = find(name, ex.getRequestHeaders().containsKey("Authorization"));
            if (blob == null) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            h.set("ETag", '"' + blob.etag + '"');
            h.set("Last-Modified", rfc822(blob.time));
            h.set("x-oss-object-type", "Normal");
            if (method.equals("HEAD")) {
                h.set("Content-Type", blob.type);
                h.set("Content-Length", String.valueOf(blob.data.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                // Any Range header is ignored and the whole object is sent; real OSS answers a
                // Range with 206 and just that part.
                StubServer.send(ex, 200, blob.type, blob.data);
            }
        }
    }

    /** The object at "bucket/key". A plain request (an image URL the app mapped here, no OSS signature) also finds an object by its key alone. */
    private static Blob find(String name, boolean signed) {
        Blob blob = STORE.get(name);
        // No signature is ever checked, and an unsigned request matches a key in any bucket; real
        // OSS matches only the exact bucket and key and refuses unsigned requests to private
        // buckets.
        if (blob != null || signed) return blob;
        for (Map.Entry<String, Blob> e : STORE.entrySet()) if (e.getKey().endsWith("/" + name)) return e.getValue();
        return null;
    }

    /** Stores a plain picture at a URL's path, in bucket pa-images for the host img.pa.example, else in one named after the host. */
    static void putPicture(String url) throws Exception {
        URI uri = URI.create(url);
        String host = uri.getHost();
        put(host.equals("img.pa.example") ? "pa-images" : host.replace(".example", "").replace('.', '-'), uri.getPath().substring(1), picture(), "image/png");
    }

    /** A grey 640×400 PNG. */
    private static synchronized byte[] picture() throws Exception {
        if (grey == null) {
            BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xDDDDDD));
            g.fillRect(0, 0, 640, 400);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            grey = out.toByteArray();
        }
        return grey;
    }

    private static void list(HttpExchange ex, String bucket, String prefix) throws Exception {
        // Every matching key comes back in one reply with IsTruncated false; real OSS pages by
        // max-keys and marker and groups by delimiter, all of which this stub ignores.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>").append(bucket)
                .append("</Name><Prefix>").append(esc(prefix)).append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><Delimiter></Delimiter>"
                        + "<IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, Blob> e : STORE.entrySet()) {
            if (!e.getKey().startsWith(bucket + "/" + prefix)) continue;
            Blob b = e.getValue();
            x.append("<Contents><Key>").append(esc(e.getKey().substring(bucket.length() + 1))).append("</Key><LastModified>").append(iso(b.time))
                    .append("</LastModified><ETag>\"").append(b.etag).append("\"</ETag><Type>Normal</Type><Size>").append(b.data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
        }
        StubServer.send(ex, 200, "application/xml", x.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String error, String message) throws Exception {
        StubServer.send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>" + message
                + "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String p : q.split("&")) {
                if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String iso(long t) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", t);
    }

    private static String rfc822(long t) {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", t);
    }

    private static String format(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }
}
