package appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Stand-in for the app's own PHP server at ComMod.host, which can't be had. It listens on
 * 127.0.0.1:80 (stubs/hosts points app-server.example there), keeps the accounts and money
 * documents the app sends in memory and computes every list, balance and report from them.
 * Requests under /sub1/ go to a second store, as the second organisation's server.
 */
public final class AppServer {

    private static AppServer running;

    private final HttpServer http;
    private final Map<String, Store> stores = new HashMap<>();
    // As PHP's json_encode, a missing value goes out as null.
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on port 80 once per JVM and returns it. */
    public static synchronized AppServer start() throws IOException {
        if (running == null) running = new AppServer(80);
        return running;
    }

    /** The store of an organisation path: "" for the first server, "sub1" for the second. */
    public synchronized Store store(String org) {
        return stores.computeIfAbsent(org, k -> new Store());
    }

    /** Forgets everything both stores hold. */
    public synchronized void reset() {
        stores.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        // Taken as sent: URI would read "//Bitrix/..." as a host name.
        String[] target = ex.getRequestURI().toString().split("\\?", 2);
        String path = target[0].replaceAll("/+", "/").substring(1);
        String org = "";
        if (path.startsWith("sub1/")) {
            org = "sub1";
            path = path.substring(5);
        }
        Map<String, String> p = new HashMap<>();
        parseForm(target.length > 1 ? target[1] : null, p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String answer = store(org).answer(path, p, gson);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** An account: money goes out of it (id_klient_i of a document) or into it (id_klient_p). */
    public static final class Klient {
        public int id, typeKl, parentId, flagFolder, flagDel;
        public String name = "", prim = "", syncname = "";
    }

    /** A money document moving sum from account klientI to account klientP. */
    public static final class Money {
        public long id;
        public int klientI, klientP;
        public String docdate = "", prim = "", workCode = "";
        public double sum;
    }

    /** What one organisation's server holds. Ids of accounts and documents start at 2. */
    public static final class Store {
        public final Map<Integer, Klient> klients = new TreeMap<>();
        public final Map<Long, Money> money = new TreeMap<>();
        private int nextKlient = 2;
        private long nextMoney = 2;

        public synchronized Klient addKlient(String name, int typeKl, int flagFolder, int parentId) {
            Klient k = new Klient();
            k.id = nextKlient++;
            k.name = name;
            k.typeKl = typeKl;
            k.flagFolder = flagFolder;
            k.parentId = parentId;
            klients.put(k.id, k);
            return k;
        }

        public synchronized Money addMoney(String docdate, int klientI, int klientP, double sum, String prim) {
            Money m = new Money();
            m.id = nextMoney++;
            m.docdate = docdate;
            m.klientI = klientI;
            m.klientP = klientP;
            m.sum = sum;
            m.prim = prim;
            m.workCode = "1";
            money.put(m.id, m);
            return m;
        }

        private String nameOf(int id) {
            Klient k = klients.get(id);
            return k == null ? "" : k.name;
        }

        private static int i(Map<String, String> p, String key) {
            return Integer.parseInt(p.getOrDefault(key, "0").trim());
        }

        private static double d(Map<String, String> p, String key) {
            return Double.parseDouble(p.getOrDefault(key, "0").trim());
        }

        private static boolean in(String dat, String begin, String end) {
            return dat.compareTo(begin) >= 0 && dat.compareTo(end) <= 0;
        }

        /** Money out of (i) or into (p) an account, over the documents whose date passes dated. */
        private double total(int id, boolean out, Predicate<String> dated) {
            double s = 0;
            for (Money m : money.values()) {
                if ((out ? m.klientI : m.klientP) == id && dated.test(m.docdate)) s += m.sum;
            }
            return s;
        }

        private Map<String, Object> moneyRow(Money m) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", m.id);
            r.put("docdate", m.docdate);
            r.put("id_klient_i", m.klientI);
            r.put("id_klient_p", m.klientP);
            r.put("sum_m", m.sum);
            r.put("prim", m.prim);
            r.put("work_code", m.workCode);
            r.put("name_klient_i", nameOf(m.klientI));
            r.put("upname_klient_i", nameOf(m.klientI).toUpperCase());
            r.put("name_klient_p", nameOf(m.klientP));
            r.put("upname_klient_p", nameOf(m.klientP).toUpperCase());
            return r;
        }

        private Map<String, Object> klientRow(Klient k) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", k.id);
            r.put("flag_del", k.flagDel);
            r.put("name", k.name);
            r.put("upname", k.name.toUpperCase());
            r.put("prim", k.prim);
            r.put("type_kl", k.typeKl);
            r.put("parent_id", k.parentId);
            r.put("flag_folder", k.flagFolder);
            r.put("syncname", k.syncname);
            r.put("parentname", nameOf(k.parentId));
            return r;
        }

        /** Documents dated in the period, sorted by date; with undated, those with no date first. */
        private List<Money> moneyBetween(String begin, String end, boolean undated) {
            List<Money> list = new ArrayList<>();
            for (Money m : money.values()) if (m.docdate == null ? undated : in(m.docdate, begin, end)) list.add(m);
            list.sort(Comparator.comparing((Money m) -> m.docdate, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                    .thenComparing(m -> m.id));
            return list;
        }

        private List<Klient> liveKlients() {
            List<Klient> list = new ArrayList<>();
            for (Klient k : klients.values()) if (k.flagDel == 0) list.add(k);
            list.sort(Comparator.comparing((Klient k) -> k.name.toUpperCase()).thenComparing(k -> k.id));
            return list;
        }

        /** The answer to one request, or null for an unknown endpoint. */
        synchronized String answer(String endpoint, Map<String, String> p, Gson gson) {
            List<Map<String, Object>> rows = new ArrayList<>();
            switch (endpoint) {
                case "list-money-json.v2.php":
                    if (p.containsKey("id")) {
                        Money m = money.get(Long.parseLong(p.get("id").trim()));
                        if (m != null) rows.add(moneyRow(m));
                    } else {
                        String find = p.getOrDefault("find", "").toUpperCase();
                        // The document list shows documents saved without a date in every period.
                        for (Money m : moneyBetween(p.getOrDefault("dat_begin", ""), p.getOrDefault("dat_end", "9999"), true)) {
                            String text = (nameOf(m.klientI) + "\n" + nameOf(m.klientP) + "\n" + m.prim).toUpperCase();
                            if (text.contains(find)) rows.add(moneyRow(m));
                        }
                    }
                    return gson.toJson(rows);
                case "Bitrix/list-deal.php":
                    for (Money m : moneyBetween(p.getOrDefault("start", ""), "9999", false)) rows.add(moneyRow(m));
                    return gson.toJson(rows);
                case "insert-money.php":
                case "update-money.php": {
                    Money m;
                    if (endpoint.startsWith("insert")) {
                        m = addMoney("", 0, 0, 0, "");
                    } else {
                        m = money.get(Long.parseLong(p.getOrDefault("id", "0").trim()));
                        if (m == null) return "0";
                    }
                    m.docdate = p.getOrDefault("dat", "");
                    m.prim = p.getOrDefault("prim", "");
                    m.workCode = p.getOrDefault("work_code", "");
                    m.sum = d(p, "sum_m");
                    m.klientI = i(p, "klient_i");
                    m.klientP = i(p, "klient_p");
                    return String.valueOf(m.id);
                }
                case "delete-money.php":
                    return money.remove(Long.parseLong(p.getOrDefault("id", "0").trim())) == null ? "0" : "1";
                case "list-klients-dolg-json.v2.php": {
                    int type = i(p, "type_kl"), dopType = i(p, "dop_type_kl");
                    String upname = p.getOrDefault("upname", "").toUpperCase();
                    for (Klient k : liveKlients()) {
                        if ((k.typeKl == type || (dopType != 0 && k.typeKl == dopType))
                                && k.name.toUpperCase().contains(upname)) {
                            Map<String, Object> r = klientRow(k);
                            double minus = total(k.id, true, d -> true), plus = total(k.id, false, d -> true);
                            r.put("m1_sum", minus);
                            r.put("sum_minus", minus);
                            r.put("m2_sum", plus);
                            r.put("sum_plus", plus);
                            rows.add(r);
                        }
                    }
                    return gson.toJson(rows);
                }
                case "list-klients-json.v2.php": {
                    Klient k = klients.get(i(p, "id"));
                    if (k != null) rows.add(klientRow(k));
                    return gson.toJson(rows);
                }
                case "insert-klient.v2.php":
                case "update-klient.v2.php": {
                    Klient k;
                    if (endpoint.startsWith("insert")) {
                        k = addKlient("", i(p, "type_kl"), i(p, "flag_folder"), 0);
                    } else {
                        k = klients.get(i(p, "id"));
                        if (k == null) return "0";
                    }
                    k.name = p.getOrDefault("name", "");
                    k.prim = p.getOrDefault("prim", "");
                    k.syncname = p.getOrDefault("syncname", "");
                    k.parentId = i(p, "parent_id");
                    return String.valueOf(k.id);
                }
                case "update-klient.php": {
                    Klient k = klients.get(i(p, "id"));
                    if (k == null) return "0";
                    k.flagDel = i(p, "flag_del");
                    return "1";
                }
                case "rep-oborot-moneyi-json.php":
                case "rep-oborot-moneyp-json.php": {
                    boolean out = endpoint.contains("moneyi");
                    Map<Integer, Double> sums = new TreeMap<>();
                    for (Money m : moneyBetween(p.getOrDefault("dat_begin", ""), p.getOrDefault("dat_end", "9999"), false)) {
                        sums.merge(out ? m.klientI : m.klientP, m.sum, Double::sum);
                    }
                    for (Map.Entry<Integer, Double> e : sums.entrySet()) {
                        Klient k = klients.get(e.getKey());
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("id_klient", e.getKey());
                        r.put("name_klient", nameOf(e.getKey()));
                        r.put("group_kl", k == null ? 0 : k.typeKl);
                        r.put("doc_sum", e.getValue());
                        rows.add(r);
                    }
                    return gson.toJson(rows);
                }
                case "list-klients-oborot-json.php": {
                    String begin = p.getOrDefault("dat_begin", ""), end = p.getOrDefault("dat_end", "9999");
                    for (Klient k : liveKlients()) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("id", k.id);
                        r.put("name", k.name);
                        r.put("type_kl", k.typeKl);
                        r.put("sum_begin_minus", total(k.id, true, d -> d.compareTo(begin) < 0));
                        r.put("sum_begin_plus", total(k.id, false, d -> d.compareTo(begin) < 0));
                        r.put("sum_minus", total(k.id, true, d -> in(d, begin, end)));
                        r.put("sum_plus", total(k.id, false, d -> in(d, begin, end)));
                        rows.add(r);
                    }
                    return gson.toJson(rows);
                }
                case "rep-movekl-moneyi-json.php":
                case "rep-movekl-moneyp-json.php": {
                    boolean out = endpoint.contains("moneyi");
                    int code = i(p, "code_kl");
                    for (Money m : moneyBetween("", p.getOrDefault("dat", "9999"), false)) {
                        if ((out ? m.klientI : m.klientP) != code) continue;
                        int other = out ? m.klientP : m.klientI;
                        Map<String, Object> r = new LinkedHashMap<>();
                        r.put("id", m.id);
                        r.put("id_klient", other);
                        r.put("name_klient", nameOf(other));
                        r.put("sel_docdate", m.docdate);
                        r.put("sel_docsum", m.sum);
                        rows.add(r);
                    }
                    return gson.toJson(rows);
                }
                default:
                    return null;
            }
        }
    }
}
