/*
 * Stand-in for the game's web service, which is not in this repo and is not rebuilt. It serves the
 * endpoints the app posts to, on 127.0.0.1, keeping in memory what
 * the app sends and answering from it. Each section of endpoints is installed by its own class.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandIn {

    /** One endpoint: the form parameters in, the JSON reply out. */
    public interface Endpoint {
        JSONObject answer(Map<String, String> p) throws JSONException;
    }

    static final String BASE = "/tremarella/webservice/";

    final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    /** The registered users; a user's id is its index + 1, as text. */
    final List<JSONObject> users = new ArrayList<JSONObject>();
    /** Notifications for the users, each with its "user_id"; written where a game server would. */
    final List<JSONObject> notifiche = new ArrayList<JSONObject>();
    /** The challenges, each with the fields carica_sfida returns (see Sfide); a challenge's id is its index + 1. */
    final List<JSONObject> sfide = new ArrayList<JSONObject>();
    /** Every request received, as "endpoint" -> its parameters, in order. */
    public final List<Map.Entry<String, Map<String, String>>> received = new ArrayList<Map.Entry<String, Map<String, String>>>();
    private final HttpServer server;

    private StandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, this::handle);
        server.createContext("/img/", this::image);
        Account.install(this);
        Sfide.install(this);
        Push.install(this);
        Classifiche.install(this);
        Profilo.install(this);
        SfideGiochi.install(this);
        Partita.install(this);
        server.start();
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static StandIn start() throws IOException {
        return new StandIn();
    }

    /** The base URL to put in Params.SERVER_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** Calls an endpoint directly, as the app would post to it. */
    public synchronized JSONObject call(String endpoint, Map<String, String> p) throws JSONException {
        received.add(new java.util.AbstractMap.SimpleEntry<String, Map<String, String>>(endpoint, p));
        Endpoint e = endpoints.get(endpoint);
        return e == null ? null : e.answer(p);
    }

    /** The user with this id, or null. */
    public JSONObject user(String id) {
        return byId(users, id);
    }

    /** The record with this id in a list where an id is its position + 1, or null. */
    static JSONObject byId(List<JSONObject> list, String id) {
        try {
            int i = Integer.parseInt(id.trim());
            return i >= 1 && i <= list.size() ? list.get(i - 1) : null;
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** Now, as the app shows dates and times. */
    static String adesso() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    /** Today, for the once-a-day rules. */
    static String oggi() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The URL of a plain placeholder image: a square of one colour, given as RRGGBB. */
    String image(String rgb) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + rgb + ".png";
    }

    /** Writes a notification for a user, newest last. */
    synchronized void notifica(String userId, String titolo, String descrizione) throws JSONException {
        notifiche.add(new JSONObject().put("id", String.valueOf(notifiche.size() + 1)).put("user_id", userId)
                .put("quando", adesso())
                .put("titolo", titolo).put("descrizione", descrizione));
    }

    static JSONObject esito(boolean esito) throws JSONException {
        return new JSONObject().put("esito", esito);
    }

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : read(ex.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            reply = call(endpoint, p);
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "" : reply.toString()).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(name.substring(0, 6), 16)));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        OutputStream out = ex.getResponseBody();
        png.writeTo(out);
        out.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toString("UTF-8");
    }
}
