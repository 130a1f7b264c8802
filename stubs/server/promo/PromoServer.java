// Stand-in for the app maker's promotion server (the real one cannot be had here).
// Run: java stubs/server/promo/PromoServer.java PORT DATAFILE   (PORT 0 = any free port)
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PromoServer {
    private final HttpServer server;
    private final Map<String, Object> data;
    private final Map<Integer, String> icons = new HashMap<>();
    private final List<String> reports = new ArrayList<>();

    private PromoServer(HttpServer server, Map<String, Object> data) throws IOException {
        this.server = server;
        this.data = data;
        for (Map<String, Object> app : apps()) {
            int id = appId(app);
            icons.put(id, icon(id));
        }
    }

    @SuppressWarnings("unchecked")
    public static PromoServer start(int port, Path dataFile) throws IOException {
        Object parsed;
        try {
            parsed = new JsonParser(Files.readString(dataFile)).parse();
        } catch (IllegalArgumentException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
        if (!(parsed instanceof Map)) {
            throw new IOException("data file is not a JSON object: " + dataFile);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PromoServer promo = new PromoServer(http, (Map<String, Object>) parsed);
        http.createContext("/", promo::handle);
        http.start();
        return promo;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PromoServer.java PORT DATAFILE");
            System.exit(2);
        }
        PromoServer promo = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println(promo.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/mobile/apps4you.php") && !path.equals("/mobile/action_report.php")) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            Map<String, String> form;
            try {
                form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "{\"error\":\"bad form body\"}");
                return;
            }
            if (path.equals("/mobile/apps4you.php")) {
                send(exchange, 200, Json.write(apps4you(form)));
            } else {
                send(exchange, 200, actionReport(form));
            }
        }
    }

    private Map<String, Object> apps4you(Map<String, String> form) {
        String caller = form.getOrDefault("package", "");
        String locale = form.getOrDefault("locale", "EN").toUpperCase();
        boolean known = false;
        for (Map<String, Object> app : apps()) {
            known |= translations(app).containsKey(locale);
        }
        List<Object> appsOut = new ArrayList<>();
        for (Map<String, Object> app : apps()) {
            int id = appId(app);
            List<Object> trOut = new ArrayList<>();
            for (Map.Entry<String, Object> tr : translations(app).entrySet()) {
                Map<String, Object> text = asMap(tr.getValue());
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("AppId", id);
                t.put("Lang", tr.getKey());
                t.put("Title", text.get("Title"));
                t.put("Description", text.get("Description"));
                t.put("AppList", appList(tr.getKey(), caller));
                trOut.add(t);
            }
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("AppId", id);
            a.put("Package", app.get("Package"));
            a.put("Version", app.get("Version"));
            a.put("Icon", icons.get(id));
            a.put("translations", trOut);
            appsOut.add(a);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", data.get("version"));
        out.put("Feat", data.get("Feat"));
        out.put("APPSFORYOUMETHOD", data.get("APPSFORYOUMETHOD"));
        out.put("apps", appsOut);
        out.put("AppList", appList(known ? locale : "EN", caller));
        return out;
    }

    private String actionReport(Map<String, String> form) {
        String report = form.get("report");
        if (report == null) {
            return "{\"result\":0}";
        }
        synchronized (reports) {
            reports.add(report);
        }
        System.out.println("report: " + report);
        return "{\"result\":1}";
    }

    // Concatenated 3-digit hex ids of the apps translated into lang, leaving out the caller's app.
    private String appList(String lang, String caller) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> app : apps()) {
            if (translations(app).containsKey(lang) && !caller.equals(app.get("Package"))) {
                String hex = Integer.toHexString(appId(app));
                sb.append("000".substring(Math.min(3, hex.length()))).append(hex);
            }
        }
        return sb.toString();
    }

    private List<Map<String, Object>> apps() {
        List<Map<String, Object>> list = new ArrayList<>();
        Object apps = data.get("apps");
        if (apps instanceof List) {
            for (Object app : (List<?>) apps) {
                list.add(asMap(app));
            }
        }
        return list;
    }

    private static Map<String, Object> translations(Map<String, Object> app) {
        return asMap(app.get("translations"));
    }

    private static int appId(Map<String, Object> app) {
        return ((Number) app.get("AppId")).intValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    // Base64 of a solid 48x48 PNG whose colour comes from the app id.
    private static String icon(int appId) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((appId * 0.618034f) % 1f, 0.6f, 0.9f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Minimal JSON writer: maps, lists, strings, numbers, booleans, null.
    static final class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                writeString((String) value, sb);
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    writeString(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(item, sb);
                }
                sb.append(']');
            } else {
                writeString(value.toString(), sb);
            }
        }

        private static void writeString(String s, StringBuilder sb) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    // Minimal recursive-descent JSON parser: objects, arrays, strings, numbers, true/false/null.
    static final class JsonParser {
        private final String s;
        private int pos;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != s.length()) {
                throw error("trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (c == '{') {
                return object();
            } else if (c == '[') {
                return array();
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                return number();
            }
            throw error("unexpected character '" + c + "'");
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("expected string key");
                }
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) {
                    throw error("unterminated string");
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("bad escape '\\" + e + "'");
                }
            }
        }

        private Number number() {
            int start = pos;
            if (peek() == '-') {
                pos++;
            }
            while (pos < s.length() && "0123456789.eE+-".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String text = s.substring(start, pos);
            try {
                if (text.matches("-?\\d+")) {
                    return Long.parseLong(text);
                }
                return Double.parseDouble(text);
            } catch (NumberFormatException ex) {
                throw error("bad number '" + text + "'");
            }
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON: " + message + " at " + pos);
        }
    }
}
