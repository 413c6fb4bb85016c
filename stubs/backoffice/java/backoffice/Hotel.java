// Stands in for the hotel back-office web service: its data (users, outlets, tables, menu, guests, in-house
// reservations and bills), loaded fresh from the seed files in stubs/backoffice/data and kept in memory.
package backoffice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Hotel {
    final JSONObject settings, menu;
    final JSONArray outlets, guests, inHouse;
    final List<Bill> bills = new ArrayList<>();
    int nextRechnr, nextBillId, nextLineId = 1;

    Hotel() throws IOException, JSONException {
        settings = load("hotel.json");
        menu = load("menu.json");
        outlets = load("outlets.json").getJSONArray("outlets");
        JSONObject people = load("guests.json");
        guests = people.getJSONArray("guests");
        inHouse = people.getJSONArray("inHouse");
        LocalDate today = LocalDate.now();
        for (JSONObject r : rows(inHouse)) {
            r.put("ankunft", today.plusDays(r.getInt("ankunft")).toString());
            r.put("abreise", today.plusDays(r.getInt("abreise")).toString());
        }
        for (JSONObject s : rows(load("bills.json").getJSONArray("bills"))) {
            Bill b = new Bill(s.getInt("rechnr"), s.getInt("rec-id"), s.getInt("departement"), s.getInt("tischnr"),
                    LocalDateTime.now().minusMinutes(s.getInt("opened")));
            b.belegung = s.getInt("belegung");
            b.bilname = s.getString("bilname");
            b.zinr = s.getString("zinr");
            b.resnr = s.getInt("resnr");
            b.reslinnr = s.getInt("reslinnr");
            b.waiter = s.getInt("kellner-nr");
            for (JSONObject l : rows(s.getJSONArray("lines"))) {
                Bill.Line line = new Bill.Line(nextLineId++, l.getInt("artnr"), l.getString("bezeich"),
                        l.getInt("anzahl"), l.getDouble("epreis"), l.getString("request-str"),
                        s.getString("userinit"), true);
                line.sent = l.getBoolean("sent");
                b.lines.add(line);
            }
            bills.add(b);
            nextRechnr = Math.max(nextRechnr, b.rechnr + 1);
            nextBillId = Math.max(nextBillId, b.recId + 1);
        }
    }

    private static JSONObject load(String name) throws IOException, JSONException {
        try (InputStream in = Hotel.class.getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static List<JSONObject> rows(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    /** The first row of {@code a} whose int {@code key} is {@code value}, or null. */
    static JSONObject find(JSONArray a, String key, int value) throws JSONException {
        for (JSONObject r : rows(a)) if (r.getInt(key) == value) return r;
        return null;
    }

    JSONObject user(String name) throws JSONException {
        for (JSONObject u : rows(settings.getJSONArray("users")))
            if (u.getString("name").equalsIgnoreCase(name)) return u;
        return null;
    }

    JSONObject outlet(int dept) throws JSONException {
        return find(outlets, "num", dept);
    }

    JSONObject table(int dept, int tischnr) throws JSONException {
        JSONObject o = outlet(dept);
        return o == null ? null : find(o.getJSONArray("tables"), "tischnr", tischnr);
    }

    /** An article of the menu or a discount article, by {@code artnr} or {@code rec-id}. */
    JSONObject article(String key, int value) throws JSONException {
        JSONObject a = find(menu.getJSONArray("articles"), key, value);
        return a != null || !key.equals("artnr") ? a : find(menu.getJSONArray("discountArticles"), key, value);
    }

    Bill bill(Predicate<Bill> p) {
        for (Bill b : bills) if (p.test(b)) return b;
        return null;
    }

    Bill openBill(int dept, int tischnr) {
        return bill(b -> b.open && b.dept == dept && b.tischnr == tischnr);
    }

    Bill openBillById(int recId) {
        return bill(b -> b.open && b.recId == recId);
    }

    Bill openBillOfLine(int lineId) {
        return bill(b -> b.open && b.line(lineId) != null);
    }
}
