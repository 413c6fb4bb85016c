// Stands in for the hotel back-office web service: a restaurant bill (t-h-bill) and its lines (t-h-bill-line)
// as the stand-in keeps them in memory.
package backoffice;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Bill {
    final int rechnr, recId, dept;
    int tischnr, belegung = 1, resnr, reslinnr, waiter;
    String bilname = "", zinr = "", date1;
    int number3;
    boolean open = true;
    final List<Line> lines = new ArrayList<>();

    Bill(int rechnr, int recId, int dept, int tischnr, LocalDateTime opened) {
        this.rechnr = rechnr;
        this.recId = recId;
        this.dept = dept;
        this.tischnr = tischnr;
        date1 = opened.toLocalDate().toString();
        number3 = opened.toLocalTime().toSecondOfDay();
    }

    double saldo() {
        double sum = 0;
        for (Line l : lines) sum += l.betrag;
        return round2(sum);
    }

    Line line(int id) {
        for (Line l : lines) if (l.recId == id) return l;
        return null;
    }

    JSONObject row() throws JSONException {
        return new JSONObject().put("rechnr", rechnr).put("rec-id", recId).put("tischnr", tischnr)
                .put("departement", dept).put("belegung", belegung).put("saldo", saldo()).put("bilname", bilname)
                .put("resnr", resnr).put("reslinnr", reslinnr).put("kellner-nr", waiter);
    }

    JSONArray lineRows() throws JSONException {
        JSONArray rows = new JSONArray();
        for (Line l : lines) rows.put(l.row());
        return rows;
    }

    static double round2(double x) {
        return Math.round(x * 100) / 100.0;
    }

    /** One bill line; {@code kitchen} lines (ordered articles) go to the kitchen printer, {@code sent} once printed. */
    static final class Line {
        final int recId, artnr;
        final String bezeich, requestStr, user;
        final boolean kitchen;
        int anzahl, waehrungsnr, cancelled;
        double epreis, betrag;
        boolean sent;

        Line(int recId, int artnr, String bezeich, int anzahl, double epreis, String requestStr, String user,
             boolean kitchen) {
            this.recId = recId;
            this.artnr = artnr;
            this.bezeich = bezeich;
            this.anzahl = anzahl;
            this.epreis = epreis;
            this.betrag = round2(anzahl * epreis);
            this.requestStr = requestStr;
            this.user = user;
            this.kitchen = kitchen;
        }

        Line copy(int id) {
            Line l = new Line(id, artnr, bezeich, anzahl, epreis, requestStr, user, kitchen);
            l.waehrungsnr = waehrungsnr;
            l.sent = sent;
            return l;
        }

        JSONObject row() throws JSONException {
            return new JSONObject().put("rec-id", recId).put("artnr", artnr).put("bezeich", bezeich)
                    .put("anzahl", anzahl).put("epreis", epreis).put("betrag", betrag)
                    .put("request-str", requestStr).put("waehrungsnr", waehrungsnr);
        }
    }
}
