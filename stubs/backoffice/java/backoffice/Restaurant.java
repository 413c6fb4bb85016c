// Stands in for the hotel back-office web service's Restaurant/* calls: outlets, table plan, menu, and the
// bill work (open, post, cancel, split, transfer, discount, print, kitchen status) on the in-memory Hotel.
package backoffice;

import static backoffice.BackOffice.wrap;
import static backoffice.Bill.round2;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backoffice.BackOffice.Call;
import backoffice.BackOffice.Refusal;

final class Restaurant {
    private final Hotel h;

    Restaurant(Hotel h) {
        this.h = h;
    }

    private static JSONObject ok(boolean ok) throws JSONException {
        return new JSONObject().put("outputOkFlag", ok);
    }

    private static JSONArray one(Bill b) throws JSONException {
        return b == null ? new JSONArray() : new JSONArray().put(b.row());
    }

    private static String money(double x) {
        return String.format(Locale.US, "%,.2f", x);
    }

    private Bill billByNr(int rechnr) {
        Bill b = h.bill(x -> x.rechnr == rechnr);
        if (b == null) throw new Refusal("Bill " + rechnr + " not found.");
        return b;
    }

    JSONObject outletList(Call c) throws JSONException {
        JSONArray rows = new JSONArray(), allowed = c.user.getJSONArray("outlets");
        for (JSONObject o : Hotel.rows(h.outlets)) {
            boolean access = false;
            for (int i = 0; i < allowed.length(); i++) access |= allowed.getInt(i) == o.getInt("num");
            rows.put(new JSONObject().put("num", o.getInt("num")).put("depart", o.getString("depart"))
                    .put("access-flag", access));
        }
        return new JSONObject().put("tHoteldpt", wrap("t-hoteldpt", rows));
    }

    JSONObject prepareTablePlan(Call c) throws JSONException {
        int dept = c.i("dept");
        JSONObject outlet = h.outlet(dept);
        if (outlet == null) throw new Refusal("Outlet " + dept + " not found.");
        JSONArray tables = outlet.getJSONArray("tables"), bills = new JSONArray(), resLines = new JSONArray(),
                queasy = new JSONArray();
        for (JSONObject t : Hotel.rows(tables)) {
            Bill b = h.openBill(dept, t.getInt("tischnr"));
            JSONObject q = new JSONObject().put("key", 31).put("number2", t.getInt("tischnr"))
                    .put("deci1", t.getInt("deci1")).put("deci2", t.getInt("deci2")).put("number3", 0);
            if (b != null) {
                q.put("date1", b.date1).put("number3", b.number3);
                bills.put(b.row());
                for (JSONObject r : Hotel.rows(h.inHouse))
                    if (r.getInt("resnr") == b.resnr && r.getInt("reslinnr") == b.reslinnr) resLines.put(r);
            }
            queasy.put(q);
        }
        return new JSONObject()
                .put("cancelReasonList", wrap("cancel-reason-list", h.settings.getJSONArray("cancelReasons")))
                .put("tTisch", wrap("t-tisch", tables)).put("tResLine", wrap("t-res-line", resLines))
                .put("tQueasy33", wrap("t-queasy33", outlet.getJSONArray("reservations")))
                .put("tQueasy", wrap("t-queasy", queasy)).put("tHBill", wrap("t-h-bill", bills)).put("imageStr", "");
    }

    /** A check only: the table's open bill (rechnr 0 when free); it never opens one. */
    JSONObject openTable(Call c) throws JSONException {
        int dept = c.i("currDept"), tischnr = c.i("tischnr");
        Bill b = h.openBill(dept, tischnr);
        return ok(h.table(dept, tischnr) != null).put("rechnr", b == null ? 0 : b.rechnr)
                .put("tHBill", wrap("t-h-bill", one(b))).put("currRoom", b == null ? "" : b.zinr);
    }

    JSONObject restaurantArticles(Call c) throws JSONException {
        return new JSONObject().put("miscPassword", BackOffice.sha1(h.menu.getString("miscPassword")))
                .put("tWgrpdep", wrap("t-wgrpdep", h.menu.getJSONArray("groups")))
                .put("tHArtikel", wrap("t-h-artikel", h.menu.getJSONArray("articles")))
                .put("reqList", wrap("req-list", h.menu.getJSONArray("reqList")));
    }

    JSONObject getBill(Call c) throws JSONException {
        int rechnr = c.i("rechnr");
        Bill b = h.bill(x -> x.rechnr == rechnr);
        if (b == null) return ok(false);
        return ok(true).put("tHBillLine", wrap("t-h-bill-line", b.lineRows())).put("tHBill", wrap("t-h-bill", one(b)))
                .put("currRoom", b.zinr);
    }

    /** Opens a bill on the table (recId 0) or adds to open bill recId: one line per menu-list row. */
    JSONObject postItem(Call c) throws JSONException {
        int recId = c.i("recId"), dept = c.i("currDept"), tischnr = c.i("tischnr");
        List<Bill.Line> lines = new ArrayList<>();
        JSONArray rows = c.body.getJSONObject("request").getJSONObject("menuList").getJSONArray("menu-list");
        for (JSONObject r : Hotel.rows(rows)) {
            JSONObject a = h.article("rec-id", r.getInt("rec-id"));
            if (a == null) return ok(false);
            lines.add(new Bill.Line(h.nextLineId++, a.getInt("artnr"), r.getString("description"), r.getInt("qty"),
                    r.getDouble("price"), r.getString("special-request"), c.init(), true));
        }
        Bill b;
        if (recId == 0) {
            if (h.table(dept, tischnr) == null || h.openBill(dept, tischnr) != null) return ok(false);
            b = new Bill(h.nextRechnr++, h.nextBillId++, dept, tischnr, LocalDateTime.now());
            b.bilname = c.s("gname");
            b.zinr = c.s("currRoom").equals("0") ? "" : c.s("currRoom");
            b.resnr = c.i("resnr");
            b.reslinnr = c.i("reslinnr");
            b.waiter = c.user.getInt("kellner-nr");
            h.bills.add(b);
        } else {
            b = h.openBillById(recId);
            if (b == null) return ok(false);
        }
        b.lines.addAll(lines);
        return ok(true);
    }

    /** Takes itemQty off a line by posting a counter-line, which carries the cancel reason. */
    JSONObject cancelItem(Call c) throws JSONException {
        Bill b = h.openBillById(c.i("billRecId"));
        Bill.Line l = b == null ? null : b.line(c.i("billLineRecId"));
        int qty = c.i("itemQty");
        if (l == null || qty <= 0 || qty > l.anzahl - l.cancelled) return ok(false);
        l.cancelled += qty;
        Bill.Line x = new Bill.Line(h.nextLineId++, l.artnr, l.bezeich, -qty, l.epreis, c.s("cancelStr"), c.init(),
                false);
        x.waehrungsnr = l.waehrungsnr;
        b.lines.add(x);
        return ok(true);
    }

    /**
     * Replaces a line by splitQty lines sharing its quantity (as integers) and its amount; each piece's epreis is
     * its amount per unit (its whole amount when its quantity is 0).
     */
    JSONObject splitItem(Call c) throws JSONException {
        int id = c.i("recId"), n = c.i("splitQty");
        Bill b = h.openBillOfLine(id);
        if (b == null || n < 2) return ok(false);
        Bill.Line l = b.line(id);
        int qty = l.anzahl, at = b.lines.indexOf(l);
        double total = l.betrag, share = round2(total / n);
        for (int k = 0; k < n; k++) {
            Bill.Line p = k == 0 ? l : l.copy(h.nextLineId++);
            p.anzahl = qty / n + (k < Math.abs(qty % n) ? Integer.signum(qty) : 0);
            p.betrag = k < n - 1 ? share : round2(total - share * (n - 1));
            p.epreis = p.anzahl == 0 ? p.betrag : round2(p.betrag / p.anzahl);
            if (k > 0) b.lines.add(at + k, p);
        }
        return ok(true);
    }

    JSONObject prepareSplitBill(Call c) throws JSONException {
        Bill b = h.openBill(c.i("dept"), c.i("tischnr"));
        return b == null ? ok(false) : ok(true).put("tHBillLine", wrap("t-h-bill-line", b.lineRows()));
    }

    /** Moves each echoed line (by rec-id) to the sub-bill in its waehrungsnr. */
    JSONObject splitBill(Call c) throws JSONException {
        List<JSONObject> rows = Hotel.rows(c.body.getJSONObject("request").getJSONObject("splitBillList")
                .getJSONArray("split-bill-list"));
        List<Bill.Line> lines = new ArrayList<>();
        for (JSONObject r : rows) {
            int id = r.getInt("rec-id");
            Bill b = h.openBillOfLine(id);
            if (b == null) return ok(false);
            lines.add(b.line(id));
        }
        for (int i = 0; i < rows.size(); i++) lines.get(i).waehrungsnr = rows.get(i).getInt("waehrungsnr");
        return ok(true);
    }

    /** Moves bill recId to free table tischnr, or (bilrecid != 0) merges it into that table's bill. */
    JSONObject transferTable(Call c) throws JSONException {
        int dept = c.i("currDept"), tischnr = c.i("tischnr"), into = c.i("bilrecid");
        Bill b = h.openBillById(c.i("recId")), target = h.openBill(dept, tischnr);
        if (b == null || b.dept != dept || h.table(dept, tischnr) == null || target == b) return ok(false);
        if (into == 0) {
            if (target != null) return ok(false);
            b.tischnr = tischnr;
            b.waiter = c.i("newWaiter");
            target = b;
        } else {
            if (target == null || target.recId != into) return ok(false);
            target.lines.addAll(b.lines);
            b.lines.clear();
            b.open = false;
        }
        return ok(true).put("tHBill", wrap("t-h-bill", one(target)));
    }

    JSONObject prepareDiscount(Call c) throws JSONException {
        Bill b = h.openBill(c.i("dept"), c.i("tischnr"));
        if (b == null) return ok(false);
        JSONArray menu = new JSONArray(), arts = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (Bill.Line l : b.lines) {
            if (!seen.add(l.artnr)) continue;
            JSONObject a = h.article("artnr", l.artnr);
            menu.put(new JSONObject().put("artnr", l.artnr).put("bezeich", a.getString("bezeich")));
            arts.put(new JSONObject().put("artnr", l.artnr).put("umsatzart", a.getInt("umsatzart")));
        }
        JSONObject r = ok(true).put("MENU", wrap("MENU", menu)).put("tHBill", wrap("t-h-bill", one(b)))
                .put("tHArtikel", wrap("t-h-artikel", arts));
        JSONArray disc = h.menu.getJSONArray("discountArticles");
        for (int i = 0; i < 3; i++) r.put("discArt" + (i + 1), disc.getJSONObject(i).getInt("artnr"));
        return r;
    }

    /** {amount, discount}: the bill's lines of the articles in the body's MENU rows, and procent of it. */
    private double[] discount(Call c, Bill b) throws JSONException {
        Set<Integer> arts = new HashSet<>();
        for (JSONObject r : Hotel.rows(c.body.getJSONObject("request").getJSONObject("MENU").getJSONArray("MENU")))
            arts.add(r.getInt("artnr"));
        double amount = 0;
        for (Bill.Line l : b.lines) if (arts.contains(l.artnr)) amount += l.betrag;
        amount = round2(amount);
        return new double[] {amount, round2(amount * Double.parseDouble(c.s("procent").trim()) / 100)};
    }

    JSONObject calculateDiscount(Call c) throws JSONException {
        Bill b = h.openBill(c.i("dept"), c.i("tischnr"));
        if (b == null) return ok(false);
        double[] d = discount(c, b);
        return ok(true).put("outputAmount", d[0]).put("outputDiscount", d[1]).put("outputBalance", round2(d[0] - d[1]));
    }

    /** Books the discount on bill recId as one line of discount article discArt1. */
    JSONObject postDiscount(Call c) throws JSONException {
        Bill b = h.openBillById(c.i("recId"));
        if (b == null) return ok(false);
        double[] d = discount(c, b);
        JSONObject a = h.menu.getJSONArray("discountArticles").getJSONObject(0);
        b.lines.add(new Bill.Line(h.nextLineId++, a.getInt("artnr"), a.getString("bezeich"), 1, -d[1], "", c.init(),
                false));
        return ok(true);
    }

    /** The printable bill of rec-id hbrecid, as display strings. */
    JSONObject askForBill(Call c) throws JSONException {
        int id = c.i("hbrecid");
        Bill b = h.bill(x -> x.recId == id);
        if (b == null) throw new Refusal("Bill not found.");
        JSONArray detail = new JSONArray();
        for (Bill.Line l : b.lines)
            detail.put(new JSONObject().put("article-qty", String.valueOf(l.anzahl)).put("article-name", l.bezeich)
                    .put("article-price", money(l.betrag)));
        LocalDateTime now = LocalDateTime.now();
        JSONObject head = new JSONObject().put("bill-date", now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .put("bill-time", now.format(DateTimeFormatter.ofPattern("HH:mm")))
                .put("bill-no", String.valueOf(b.rechnr)).put("outlet-name", h.outlet(b.dept).getString("depart"))
                .put("table-no", String.valueOf(b.tischnr)).put("user-init", c.init()).put("guest-name", b.bilname)
                .put("guest-info", b.zinr.isEmpty() ? "" : "Room " + b.zinr).put("subtotal", money(b.saldo()))
                .put("service", money(0)).put("grandtotal", money(b.saldo()));
        return new JSONObject().put("headerBill", wrap("header-bill", new JSONArray().put(head)))
                .put("detailBill", wrap("detail-bill", detail));
    }

    /** The bill's kitchen lines not yet sent (all with reprintIt); closeIt marks them sent. */
    JSONObject printCaptainOrder(Call c) throws JSONException {
        Bill b = billByNr(c.i("hBillRechnr"));
        boolean reprint = Boolean.parseBoolean(c.s("reprintIt")), close = Boolean.parseBoolean(c.s("closeIt"));
        JSONArray rows = new JSONArray();
        for (Bill.Line l : b.lines) {
            if (!l.kitchen || (l.sent && !reprint)) continue;
            rows.put(l.row());
            if (close) l.sent = true;
        }
        return new JSONObject().put("coLineList", wrap("co-line-list", rows));
    }

    JSONObject checkKitchenPrinter(Call c) throws JSONException {
        Bill b = billByNr(c.i("billno"));
        JSONArray rows = new JSONArray();
        for (Bill.Line l : b.lines)
            if (l.kitchen)
                rows.put(new JSONObject().put("artqty", String.valueOf(l.anzahl)).put("artname", l.bezeich)
                        .put("usr-id", l.user).put("send-tprint", l.sent).put("printed", l.sent));
        return new JSONObject().put("tlist", wrap("tlist", rows));
    }
}
