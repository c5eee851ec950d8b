/*
 * Stand-in for the web hosts the app reaches: the Tidal API (api.tidalhifi.com, api.tidal.com), its
 * images (resources.tidal.com) and sign-in (login.tidal.com, auth.tidal.com), the Qobuz API
 * (www.qobuz.com), the root-list config hosts, and the HTTP side of the devices of the native
 * stand-in (device files, album art, library rescan). One loopback server answers them all; a
 * URLStreamHandlerFactory sends the code's fixed hosts to it with the same path and query.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.nativelib.Renderer;

public final class WebStandIn {
    /** The fixed hosts of the code; every other URL keeps the JDK's own handlers. */
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList("api.tidalhifi.com", "api.tidal.com",
            "resources.tidal.com", "login.tidal.com", "auth.tidal.com", "www.qobuz.com", "config.example",
            "www.config-host.example", "www.musicconfig.example"));

    static final Set<String> codes = new HashSet<>();
    static byte[] png;

    /**
     * Starts the loopback server once per JVM and routes the fixed hosts to it. The port is kept in
     * the system property stub.http.port, as each Robolectric sandbox has its own statics.
     */
    public static synchronized void start() {
        if (System.getProperty("stub.http.port") != null) return;
        try {
            // One plain teal square serves every image URL.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BufferedImage art = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = art.getGraphics();
            paint.setColor(new java.awt.Color(0x2a9d8f));
            paint.fillRect(0, 0, 64, 64);
            ImageIO.write(art, "png", bytes);
            png = bytes.toByteArray();
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", WebStandIn::handle);
            // The dispatcher takes the daemon flag of the thread that starts it, so it never keeps
            // the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOSTS.contains(u.getHost())) return new URL(protocol.equals("http") ? http : https, u.toString()).openConnection();
                    return new URL(http, "http://127.0.0.1:" + System.getProperty("stub.http.port") + u.getFile()).openConnection();
                }
            });
            System.setProperty("stub.http.port", String.valueOf(server.getAddress().getPort()));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String base() {
        return "http://127.0.0.1:" + System.getProperty("stub.http.port");
    }

    /** Query and form parameters of a request, decoded. */
    static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = x.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    static void json(HttpExchange x, int status, Object body) throws IOException {
        send(x, status, "application/json", String.valueOf(body).getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject obj(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> params = params(x);
            List<String> parts = Catalogue.split(path);
            if (path.startsWith("/v1/oauth2/token")) token(x, params);
            else if (path.startsWith("/v1/")) TidalApi.handle(x, parts.subList(1, parts.size()), params);
            else if (path.startsWith("/api.json/0.2/")) QobuzApi.handle(x, String.join("/", parts.subList(2, parts.size())), params);
            else if (path.equals("/authorize")) authorize(x, params);
            else if (path.equals("/cfg/TidalRootList.cfg")) json(x, 200, "[[\"What's New\",\"featured/\"],[\"Rising\",\"rising/\"],[\"Playlists\",\"moods/\"],[\"Genres\",\"genres/\"],[\"Masters\",\"master/recommended/\"]]");
            else if (path.equals("/cfg/QobuzRootList.cfg")) json(x, 200, "[[\"Discover\",\"album/getFeatured\"],[\"Featured Playlists\",\"playlist/getFeatured?type=editor-picks\"],[\"Playlists\",\"playlist/getUserPlaylists\"],[\"Favorites\",\"favorite/getUserFavorites\"],[\"Purchases\",\"purchase/getUserPurchases\"]]");
            else if (path.endsWith(".png") || path.endsWith(".jpg")) send(x, 200, "image/png", png);
            else if (path.endsWith("description.xml")) send(x, 200, "text/xml", "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"/>".getBytes(StandardCharsets.UTF_8));
            // The device's audio and radio URLs; the player stand-in plays nothing, so no bytes.
            else if (path.startsWith("/music/") || path.startsWith("/radio/")) send(x, 200, "audio/flac", new byte[0]);
            // The media server's library rescan (sub=Rescan posted to its root).
            else if (path.equals("/") && "Rescan".equals(params.get("sub"))) send(x, 200, "text/plain", new byte[0]);
            else json(x, 404, "{\"status\":404,\"userMessage\":\"Not found\"}");
        } catch (Exception e) {
            e.printStackTrace();
            json(x, 500, "{\"status\":500}");
        } finally {
            x.close();
        }
    }

    /** The sign-in page: no form, it hands the app's redirect URI a code and the request's state. */
    static void authorize(HttpExchange x, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || !"code".equals(params.get("response_type"))) {
            json(x, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = "code-" + codes.size();
        codes.add(code);
        String state = params.get("state");
        x.getResponseHeaders().set("Location", redirect + "?code=" + code + (state == null ? "" : "&state=" + java.net.URLEncoder.encode(state, "UTF-8")));
        send(x, 302, "text/plain", new byte[0]);
    }

    /** The token endpoint: an issued code or a refresh token gives the token the API accepts. */
    static void token(HttpExchange x, Map<String, String> params) throws IOException {
        if (!codes.contains(params.get("code")) && !"loopback-refresh-token".equals(params.get("refresh_token"))) {
            json(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        json(x, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + Renderer.tidalToken()
                + "\",\"refresh_token\":\"loopback-refresh-token\",\"expires_in\":86400,\"scope\":\"r_usr w_usr\",\"user\":{\"userId\":"
                + Catalogue.TIDAL_USER + ",\"username\":\"listener@example.com\",\"countryCode\":\"US\"}}");
    }
}
