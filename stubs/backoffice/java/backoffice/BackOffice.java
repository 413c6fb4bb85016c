// Stands in for the hotel back-office web service (http://<host>:8080/VHPMobile<N>/rest/...) that the order
// taker calls in live mode: a small HTTP server on the JDK's com.sun.net.httpserver that keeps the hotel in
// memory and does the work of every call, per shared/api.md. Start: BackOffice.start(port), or main [port].
package backoffice;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackOffice {
    /** The one web service path served; other VHPMobile<N> answer 404. */
    public static final String PATH = "/VHPMobile1/rest/";

    interface Api {
        JSONObject run(Call c) throws Exception;
    }

    /** A failed call, answered in the refusal form {"_retVal": message}. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /** One request: its headers (names are case-insensitive), JSON body and the user its key checked out for. */
    static final class Call {
        final HttpExchange ex;
        final JSONObject body, user;

        Call(HttpExchange ex, Hotel h) throws IOException, JSONException {
            this.ex = ex;
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            JSONObject u = h.user(s("inputUsername").trim());
            user = u != null && userKey(h.settings.getString("licenseNr"), u.getString("name"),
                    u.getString("password")).equalsIgnoreCase(s("inputUserkey")) ? u : null;
        }

        /** A header's text: the client sends UTF-8 bytes, which the JDK server reads as ISO-8859-1. */
        String s(String header) {
            String v = ex.getRequestHeaders().getFirst(header);
            return v == null ? "" : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        int i(String header) {
            return Integer.parseInt(s(header).trim());
        }

        String init() throws JSONException {
            return user.getString("userinit");
        }
    }

    private final Hotel hotel;
    private final HttpServer server;
    private final Map<String, Api> calls = new HashMap<>();

    private BackOffice(int port) throws IOException, JSONException {
        hotel = new Hotel();
        Restaurant r = new Restaurant(hotel);
        calls.put("Validation/getUserListParameter", this::userListParameter);
        calls.put("Common/getGuestList", this::guestList);
        calls.put("FrontOffice/getReservationList",
                c -> new JSONObject().put("tResLine", wrap("t-res-line", hotel.inHouse)));
        calls.put("Restaurant/getOutletList", r::outletList);
        calls.put("Restaurant/prepareTablePlan", r::prepareTablePlan);
        calls.put("Restaurant/openTable", r::openTable);
        calls.put("Restaurant/getRestaurantArticles", r::restaurantArticles);
        calls.put("Restaurant/getBill", r::getBill);
        calls.put("Restaurant/postItem", r::postItem);
        calls.put("Restaurant/cancelItem", r::cancelItem);
        calls.put("Restaurant/splitItem", r::splitItem);
        calls.put("Restaurant/prepareSplitBill", r::prepareSplitBill);
        calls.put("Restaurant/splitBill", r::splitBill);
        calls.put("Restaurant/transferTable", r::transferTable);
        calls.put("Restaurant/prepareDiscount", r::prepareDiscount);
        calls.put("Restaurant/calculateDiscount", r::calculateDiscount);
        calls.put("Restaurant/postDiscount", r::postDiscount);
        calls.put("Restaurant/askForBill", r::askForBill);
        calls.put("Restaurant/printCaptainOrder", r::printCaptainOrder);
        calls.put("Restaurant/checkKitchenPrinter", r::checkKitchenPrinter);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on {@code port} with fresh state from the seed files. */
    public static BackOffice start(int port) {
        try {
            return new BackOffice(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Back-office stand-in on http://localhost:" + port + PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        Api api = calls.get(name);
        if (api == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String answer;
        try {
            Call c = new Call(ex, hotel);
            if (c.user == null && !name.startsWith("Validation/"))
                throw new Refusal("Invalid user name or user key.");
            answer = new JSONObject().put("response", api.run(c)).toString();
        } catch (Refusal e) {
            answer = "{\"_retVal\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            answer = "{\"_retVal\":\"Some input parameter has wrong values.\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject userListParameter(Call c) throws JSONException {
        if (c.user == null) return new JSONObject().put("outputOkFlag", false);
        JSONArray licences = new JSONArray();
        for (JSONObject p : Hotel.rows(hotel.settings.getJSONArray("htparam")))
            if (p.getInt("nr") != 1074) licences.put(p);   // licence 1074 is never granted: the check stays in force
        JSONObject r = new JSONObject().put("outputOkFlag", true)
                .put("tBediener", wrap("t-bediener", new JSONArray().put(new JSONObject()
                        .put("userinit", c.init()).put("permissions", c.user.getString("permissions")))))
                .put("tHtparam", wrap("t-htparam", licences))
                .put("parameters", wrap("parameters", hotel.settings.getJSONArray("parameters")));
        JSONArray vip = hotel.settings.getJSONArray("vipnr");
        for (int i = 0; i < 9; i++) r.put("vipnr" + (i + 1), vip.getInt(i));
        return r;
    }

    private JSONObject guestList(Call c) throws JSONException {
        String q = c.s("inputStr").toLowerCase();
        JSONArray rows = new JSONArray();
        for (JSONObject g : Hotel.rows(hotel.guests))
            if (g.getString("gname").toLowerCase().contains(q)) rows.put(g);
        return new JSONObject().put("tGuest", wrap("t-guest", rows)).put("currCounter", 0).put("endFlag", true);
    }

    /** The table wrapping of the answers: {@code {"t-h-bill":[...]}}. */
    static JSONObject wrap(String table, JSONArray rows) throws JSONException {
        return new JSONObject().put(table, rows);
    }

    /** LoginActivity's user key: sha1 of "#"-separated characters of licence + NAME + PASSWORD, as %040X. */
    static String userKey(String licenseNr, String name, String password) {
        String s = licenseNr + name.toUpperCase() + password.toUpperCase();
        StringBuilder key = new StringBuilder("#");
        for (char ch : s.toCharArray()) key.append(ch).append('#');
        return sha1(key.toString());
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%040X", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
