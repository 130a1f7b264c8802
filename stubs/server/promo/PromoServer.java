// Stand-in for the app maker's promotion server (the real one cannot be had here).
// Run: see README.md (org.json comes from the android-all jar, as it does for the app).
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PromoServer {
    private final HttpServer server;
    private final JSONObject data;
    private final List<String> reports = new ArrayList<>();

    private PromoServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static PromoServer start(int port, Path dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PromoServer promo;
        try {
            promo = new PromoServer(http, new JSONObject(Files.readString(dataFile)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/mobile/apps4you.php", promo::handle);
        http.createContext("/mobile/action_report.php", promo::handle);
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
        System.out.println(start(Integer.parseInt(args[0]), Path.of(args[1])).port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = exchange.getHttpContext().getPath().equals("/mobile/apps4you.php")
                    ? apps4you(form).toString() : actionReport(form);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject apps4you(Map<String, String> form) throws JSONException, IOException {
        String caller = form.getOrDefault("package", "");
        String locale = form.getOrDefault("locale", "EN").toUpperCase();
        JSONArray apps = data.getJSONArray("apps");
        JSONArray appsOut = new JSONArray();
        boolean known = false;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            int id = app.getInt("AppId");
            JSONObject translations = app.getJSONObject("translations");
            known |= translations.has(locale);
            JSONArray trOut = new JSONArray();
            for (Iterator<String> langs = translations.keys(); langs.hasNext(); ) {
                String lang = langs.next();
                JSONObject text = translations.getJSONObject(lang);
                trOut.put(new JSONObject().put("AppId", id).put("Lang", lang).put("Title", text.get("Title"))
                        .put("Description", text.get("Description")).put("AppList", appList(lang, caller)));
            }
            appsOut.put(new JSONObject().put("AppId", id).put("Package", app.get("Package"))
                    .put("Version", app.get("Version")).put("Icon", icon(id)).put("translations", trOut));
        }
        return new JSONObject().put("version", data.get("version")).put("Feat", data.get("Feat"))
                .put("APPSFORYOUMETHOD", data.get("APPSFORYOUMETHOD")).put("apps", appsOut)
                .put("AppList", appList(known ? locale : "EN", caller));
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
    private String appList(String lang, String caller) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getJSONObject("translations").has(lang) && !caller.equals(app.getString("Package"))) {
                String hex = Integer.toHexString(app.getInt("AppId"));
                sb.append("000".substring(Math.min(3, hex.length()))).append(hex);
            }
        }
        return sb.toString();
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
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
