package net.jalraro.eorder2.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stands in for the app's server, which can't be had: a small in-memory HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver + Jackson) for the tests and the start command. It keeps
 * accounts, users, settings and every synced list per account, stores what the app posts and
 * serves it back through the list and single-document GETs with the filters the app sends
 * (updatedinc, showDeleted, salespointid, pricelistid ...), answers 401 without a valid token and
 * 402 when an account's trial is over (nothing here makes an account paid), keeps the Amazon S3 client's uploads (path style /BUCKET/KEY) and serves the
 * history-sales database file a test gives it. The app reaches it through its server URL setting:
 * baseUrl(), "http://127.0.0.1:PORT/v1/".
 */
@SuppressWarnings("unchecked")
public class StandInServer {

    /** The token header the app's clients send (EorderREST, BaseEorderApiOnlineDao). */
    public static final String TOKEN_HEADER = "X-Sanitex-Token";
    /** Format of the dates this server makes itself (History.updated ...), in UTC. */
    public static String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /** Calls ("METHOD path" without /v1/ and .json) still answered while billing blocks the rest. */
    private static final Set<String> BILLING_FREE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "POST users/login", "POST account", "GET account", "GET settings")));

    /** The key fields of each list, as the app's entity classes name them. */
    static final Map<String, String[]> KEYS = new HashMap<>();
    /** Lists whose items are documents that show in the history: list -> history kind. */
    static final Map<String, String> KINDS = new LinkedHashMap<>();
    /** Lists where posting an id that is already stored answers 409 (already sent). */
    static final Set<String> CONFLICT_ON_REPOST = new HashSet<>(Arrays.asList("cashreceipts",
            "formfillings", "formlistitems", "oosdocuments", "pricecheckdocuments", "photos", "tasks",
            "taskresults", "visits", "sharedpricelisttemplates", "returns", "clients", "salespoints"));
    /** Lists where a PUT of an unknown id answers 404 instead of creating it. */
    static final Set<String> PUT_NEEDS_ITEM = new HashSet<>(Arrays.asList("visits", "photos",
            "taskresults", "revaluations", "promotions", "users"));

    static {
        String[][] keys = {
                {"clients", "clientid"}, {"salespoints", "salespointid"},
                {"divisionclients", "clientid", "divisionid"}, {"pricelists", "pricelistid"},
                {"divisions", "divisionid"}, {"categories", "categoryid"}, {"products", "productid"},
                {"pricelistproducts", "productid", "pricelistid"},
                {"prices", "productid", "pricelistid", "sellqnty"}, {"stock", "productid", "warehouseid"},
                {"promotions", "promoid"}, {"catalogs", "catalogid"},
                {"productsuperpositions", "productsuperpositionid"},
                {"sharedpricelisttemplates", "sharedpricelisttemplateid"},
                {"agentpricelists", "agentcode", "pricelistid"}, {"tags", "tagid"}, {"teams", "teamid"},
                {"users", "id"}, {"poslists", "poslistid"}, {"formlistitems", "formlistitemid"},
                {"customkpiheads", "kpitype"}, {"forms", "formid"},
                {"customkpis", "divisionid", "kpitype", "periodstart", "periodtype", "salespointid"},
                {"userturnover", "divisionid", "channelid", "date", "agentcode"}, {"tasks", "taskid"},
                {"history", "kind", "objectid"}, {"historyphotos", "objectid", "historyphotourl"},
                {"oosreasons", "oosreasonid"}, {"oosproblems", "oosproblemid"},
                {"orders", "orderid"}, {"returns", "returnid"}, {"revaluations", "revaluationid"},
                {"cashreceipts", "cashreceiptid"}, {"oosdocuments", "oosdocumentid"},
                {"pricecheckdocuments", "pricecheckdocumentid"}, {"formfillings", "formfillingid"},
                {"photos", "photoid"}, {"taskresults", "taskresultid"}, {"visits", "visitid"},
                {"productimages", "productid"}, {"locations"}, {"sharedpricelists"},
                {"invoices", "posid", "DOCUMENTNUM"}};
        for (String[] entry : keys) {
            KEYS.put(entry[0], Arrays.copyOfRange(entry, 1, entry.length));
        }
        String[] kinds = {"orders", "order", "returns", "return", "revaluations", "revaluation",
                "formfillings", "formfilling", "photos", "photo", "taskresults", "taskresult",
                "cashreceipts", "cashreceipt", "oosdocuments", "oosdocument",
                "pricecheckdocuments", "pricecheckdocument"};
        for (int i = 0; i < kinds.length; i += 2) {
            KINDS.put(kinds[i], kinds[i + 1]);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();
    private final Set<String> idempotencyKeys = new HashSet<>();
    private byte[] historySalesDb;
    private int historySalesDbInc;
    private int nextAccountId = 1;
    private int nextUserId = 1;
    private int nextGeneratedId = 1;
    /** Largest page a list GET answers; the app pages on by updatedinc until it gets []. */
    public int pageSize = 1000;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a stand-in on 127.0.0.1 at the port (0 = a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server URL to give the app's Settings: "http://127.0.0.1:PORT/v1/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The start command: runs the stand-in on the given port (default 8080) until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer standIn = start(port);
        System.out.println("Server stand-in listening at " + standIn.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            standIn.stop();
        }
    }

    // ---------------------------------------------------------------- the tests' way in

    /** The account whose owner or user has this email, or null; a test may change its fields. */
    public synchronized Account accountOf(String email) {
        Object[] found = userByEmail(email);
        return found == null ? null : (Account) found[0];
    }

    /** The stored user (with password and token) of this email, or null. */
    public synchronized Map<String, Object> userOf(String email) {
        Object[] found = userByEmail(email);
        return found == null ? null : (Map<String, Object>) found[1];
    }

    /** Makes an account with its admin user as registration does; returns the user (with token). */
    public synchronized Map<String, Object> createAccount(String email, String password, String accountName) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("fullname", accountName);
        body.put("accountname", accountName);
        return register(body);
    }

    /** Creates the sample data for this account, as the welcome dialog's first choice does. */
    public synchronized void createSampleData(String accountEmail) {
        SampleData.create(accountOf(accountEmail));
    }

    /** Stores an item in an account's list ("clients", "products" ...) as a server-side change. */
    public synchronized Map<String, Object> put(String accountEmail, String list, Map<String, Object> item) {
        return accountOf(accountEmail).write(list, item, false);
    }

    /**
     * Stores a document as if an agent had sent it ("taskresults", "orders" ...): the item and its
     * history entry, which the app's history and task results lists read.
     */
    public synchronized Map<String, Object> putSent(String accountEmail, String list, Map<String, Object> item) {
        Account account = accountOf(accountEmail);
        Map<String, Object> stored = account.write(list, item, false);
        afterWrite(account, list, stored, userOf(accountEmail));
        return stored;
    }

    /**
     * While true the server is as if down: every call to the API (/v1/) has its connection
     * dropped without an answer. The S3 store and the customer invoices call still answer.
     */
    public volatile boolean down;
    /** How many calls were dropped while down. */
    public volatile int dropped;

    /** Every body the app sent to a list ("orders", "revaluations", "locations" ...), oldest first. */
    public synchronized List<Object> received(String list) {
        List<Object> bodies = received.get(list);
        return bodies == null ? new ArrayList<Object>() : new ArrayList<>(bodies);
    }

    /** The bytes uploaded through the S3 client at this path ("/BUCKET/KEY"), or null. */
    public synchronized byte[] uploaded(String path) {
        return files.get(path);
    }

    /** Every S3 path uploaded so far. */
    public synchronized Set<String> uploadedPaths() {
        return new HashSet<>(files.keySet());
    }

    /** Gives the history-sales database file that /historysalesdb.json points to (a new version). */
    public synchronized void setHistorySalesDb(byte[] sqliteFile) {
        historySalesDb = sqliteFile;
        historySalesDbInc++;
    }

    // ---------------------------------------------------------------- HTTP

    /** One answer: status, body bytes, content type and extra headers. */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private Reply json(int status, Object value) throws IOException {
        return new Reply(status, mapper.writeValueAsBytes(value), "application/json; charset=utf-8");
    }

    private static Reply html(String body) {
        return new Reply(200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
    }

    private Reply error(int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("Code", status);
        error.put("Message", message);
        return json(status, Collections.singletonMap("error", error));
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (down && exchange.getRequestURI().getRawPath().startsWith("/v1/")) {
            dropped++;
            exchange.close();
            return;
        }
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private Reply route(HttpExchange exchange, byte[] rawBody) throws Exception {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/v1/files/historysales/")) {
            return historySalesDb == null ? error(404, "No history sales database")
                    : new Reply(200, historySalesDb, "application/octet-stream");
        }
        if (path.equals("/") && "GetClientBalance".equals(query.get("req"))) {
            return invoices(exchange, query);
        }
        if (!path.startsWith("/v1/")) {
            return s3(exchange, method, path, rawBody);
        }
        String rest = path.substring(4);
        if (rest.endsWith(".json")) {
            rest = rest.substring(0, rest.length() - 5);
        }
        String[] segments = rest.split("/");
        String call = method + " " + rest;
        Object body = rawBody.length == 0 ? null : mapper.readValue(rawBody, Object.class);
        Map<String, Object> bodyMap = body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<String, Object>();

        if (call.equals("POST users/login")) {
            return login(bodyMap);
        }
        if (call.equals("POST account")) {
            Object[] existing = userByEmail((String) bodyMap.get("email"));
            if (existing != null) {
                return error(409, "An account with this email already exists");
            }
            if (isEmpty(bodyMap.get("email")) || isEmpty(bodyMap.get("password"))) {
                return error(412, "Email and password are required");
            }
            Map<String, Object> user = register(bodyMap);
            if ("true".equals(query.get("generatesampledata"))) {
                SampleData.create(accountOf((String) bodyMap.get("email")));
            }
            return json(200, publicUser(user, true));
        }
        Object[] auth = userByToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (auth == null) {
            return error(401, "Unauthorized");
        }
        Account account = (Account) auth[0];
        Map<String, Object> user = (Map<String, Object>) auth[1];
        if (account.billingBlocked() && !BILLING_FREE.contains(call)) {
            return error(402, "Your trial period has expired");
        }
        String list = segments[0].equals("revaluationsv2") ? "revaluations" : segments[0];
        if (!method.equals("GET")) {
            List<Object> bodies = received.get(list);
            if (bodies == null) {
                bodies = new ArrayList<>();
                received.put(list, bodies);
            }
            bodies.add(body != null ? body : Collections.singletonMap("path", rest));
        }
        return dispatch(method, list, segments, query, body, bodyMap, account, user,
                exchange.getRequestHeaders().getFirst("Idempotency-Key"));
    }

    private Reply dispatch(String method, String list, String[] segments, Map<String, String> query,
            Object body, Map<String, Object> bodyMap, Account account, Map<String, Object> user,
            String idempotencyKey) throws Exception {
        String id = segments.length > 1 ? segments[1] : null;
        switch (list) {
            case "account":
                if (method.equals("GET") && id == null) {
                    return json(200, account.toJson());
                }
                if (method.equals("POST") && "sampledata".equals(id)) {
                    SampleData.create(account);
                    return json(200, Collections.emptyMap());
                }
                if (method.equals("DELETE") && "deletealldata".equals(id)) {
                    if (!md5((String) user.get("password")).equalsIgnoreCase(String.valueOf(query.get("passwordencoded")))) {
                        return error(412, "Wrong password");
                    }
                    account.clearData();
                    return json(200, Collections.emptyMap());
                }
                break;
            case "settings":
                // The web pages' URLs point at this stand-in unless a test set others; the app adds the id.
                Map<String, Object> settings = new LinkedHashMap<>();
                settings.put("agentcreditwebpreviewurl", baseUrl() + "agentcredit");
                settings.put("salespointwebpreviewurl", baseUrl() + "salespointpage/");
                settings.put("productwebpreviewurl", baseUrl() + "productpage/");
                settings.putAll(account.settings);
                return json(200, settings);
            case "agentcredit":
                return html("Agent credit of " + user.get("email"));
            case "salespointpage":
            case "productpage":
                boolean product = list.equals("productpage");
                Map<String, Object> shown = account.list(product ? "products" : "salespoints").find(product ? "productid" : "salespointid", id);
                if (shown == null || truthy(shown.get("deleted"))) {
                    return error(404, "Not found");
                }
                return html("<h1>" + shown.get("name") + "</h1><p>" + (product ? shown.get("brand") + ", " + shown.get("barcode")
                        : shown.get("address") + ", " + shown.get("city")) + "</p>");
            case "historysalesdb":
                Map<String, Object> db = new LinkedHashMap<>();
                if (historySalesDb != null) {
                    db.put("url", baseUrl() + "files/historysales/" + historySalesDbInc + ".db");
                    db.put("updatedinc", historySalesDbInc);
                    db.put("deleted", 0);
                }
                return json(200, db);
            case "keyperformanceindicators":
                return json(200, kpis(account, query));
            case "orders":
            case "returns":
            case "revaluations":
                if (!method.equals("GET")) {
                    return sendDocument(method, list, id, query, bodyMap, account, user, idempotencyKey);
                }
                if (list.equals("revaluations") && id != null) {
                    Map<String, Object> stored = account.list(list).find("revaluationid", id);
                    return stored == null || truthy(stored.get("deleted")) ? error(404, "Not found")
                            : json(200, revaluationModel(stored));
                }
                break;
            case "formfillings":
                if (method.equals("GET") && segments.length == 3) {
                    Map<String, Object> last = null;
                    for (Map<String, Object> item : account.list(list).live()) {
                        if (segments[1].equals(str(item.get("salespointid"))) && segments[2].equals(str(item.get("formid")))) {
                            last = item;
                        }
                    }
                    return last == null ? error(404, "No form filling") : json(200, clean(last, false));
                }
                break;
            case "locations":
            case "sharedpricelists":
                for (Object item : body instanceof List ? (List<Object>) body : Collections.singletonList(body)) {
                    if (item instanceof Map) {
                        account.write(list, (Map<String, Object>) item, false);
                    }
                }
                return json(200, Collections.emptyMap());
            default:
                if (list.startsWith("users.")) {
                    return putUser(account, list.substring(6), bodyMap);
                }
                if (list.equals("users") && method.equals("PUT")) {
                    return putUser(account, id, bodyMap);
                }
        }
        if (!KEYS.containsKey(list)) {
            return error(404, "Unknown call " + method + " " + String.join("/", segments));
        }
        if (method.equals("GET") && id == null) {
            List<Object> page = new ArrayList<>();
            for (Map<String, Object> item : query(account, list, query)) {
                page.add(clean(item, false));
            }
            return json(200, page);
        }
        if (method.equals("GET")) {
            Map<String, Object> item = account.list(list).find(KEYS.get(list)[0], id);
            if (item == null || truthy(item.get("deleted"))) {
                return error(404, "Not found");
            }
            return json(200, clean(item, list.equals("users") && id.equals(str(user.get("id")))));
        }
        if (method.equals("DELETE")) {
            Map<String, Object> item = account.list(list).find(KEYS.get(list)[0], id);
            if (item == null || truthy(item.get("deleted"))) {
                return error(404, "Not found");
            }
            account.delete(list, item);
            afterWrite(account, list, item, user);
            if (list.equals("productimages")) {
                updateProductImage(account, id, "");
            }
            return json(200, Collections.emptyMap());
        }
        Map<String, Object> item = new LinkedHashMap<>(bodyMap);
        String[] keys = KEYS.get(list);
        boolean merge = method.equals("PUT");
        if (merge) {
            for (int i = 1; i < segments.length && i - 1 < keys.length; i++) {
                item.put(keys[i - 1], segments[i]);
            }
            Map<String, Object> existing = account.list(list).find(keys[0], item.get(keys[0]));
            if (existing == null && PUT_NEEDS_ITEM.contains(list)) {
                return error(404, "Not found");
            }
            if (existing != null) {
                for (String key : keys) {
                    if (!item.containsKey(key)) {
                        item.put(key, existing.get(key));
                    }
                }
            }
        } else if (keys.length > 0 && isEmpty(item.get(keys[0]))) {
            item.put(keys[0], "S" + (nextGeneratedId++));
        } else if (keys.length > 0 && CONFLICT_ON_REPOST.contains(list)) {
            Map<String, Object> existing = account.list(list).get(keyValues(item, keys).toArray());
            if (existing != null && !truthy(existing.get("deleted"))) {
                return error(409, "Already exists");
            }
        }
        if (KINDS.containsKey(list) && isEmpty(item.get("userid")) && !merge) {
            item.put("userid", str(user.get("id")));
        }
        item.put("_ts", System.currentTimeMillis());
        Map<String, Object> stored = account.write(list, item, merge);
        afterWrite(account, list, stored, user);
        if (list.equals("productimages")) {
            updateProductImage(account, str(stored.get("productid")), str(stored.get("sourceurl")));
        }
        return json(200, clean(stored, false));
    }

    /** Orders, returns and revaluations: stored, put in the history, answered by DocumentResponse. */
    private Reply sendDocument(String method, String list, String id, Map<String, String> query,
            Map<String, Object> body, Account account, Map<String, Object> user, String idempotencyKey)
            throws IOException {
        String idField = KEYS.get(list)[0];
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        if (method.equals("DELETE")) {
            Map<String, Object> item = account.list(list).find(idField, id);
            if (item == null || truthy(item.get("deleted"))) {
                return error(404, "Not found");
            }
            account.delete(list, item);
            afterWrite(account, list, item, user);
            return json(200, Collections.emptyMap());
        }
        if (idempotencyKey != null && idempotencyKeys.contains(idempotencyKey)) {
            return json(200, response);
        }
        Map<String, Object> refusal = list.equals("orders") ? orderRefusal(account, body) : null;
        if (refusal != null) {
            return json(200, refusal);
        }
        Map<String, Object> item = new LinkedHashMap<>(body);
        if (id != null) {
            item.put(idField, id);
        } else if (isEmpty(item.get(idField))) {
            item.put(idField, "S" + (nextGeneratedId++));
        }
        Map<String, Object> existing = account.list(list).find(idField, item.get(idField));
        if (method.equals("PUT") && existing == null) {
            return error(404, "Not found");
        }
        if (list.equals("returns") && existing != null) {
            return error(409, "Already sent");
        }
        if (existing == null) {
            item.put("userid", str(user.get("id")));
        }
        if (list.equals("revaluations")) {
            String status = "true".equals(query.get("reject")) ? "REJECTED"
                    : "true".equals(query.get("sendforapproval")) ? "WAITING_FOR_APPROVAL" : "SENT";
            item.put("documentstatus", status);
            if (existing == null || !existing.containsKey("supervisors")) {
                item.put("supervisors", user.get("supervisors"));
            }
        }
        item.put("_ts", System.currentTimeMillis());
        Map<String, Object> stored = account.write(list, item, existing != null);
        if (idempotencyKey != null) {
            idempotencyKeys.add(idempotencyKey);
        }
        afterWrite(account, list, stored, user);
        return json(200, response);
    }

    /**
     * The DocumentResponse refusing an order, or null: its client's division client is blocked or
     * has less available credit than the total (unless the order goes to the credit department),
     * or the total is below the account's minimum (unless it goes to the call center).
     */
    private static Map<String, Object> orderRefusal(Account account, Map<String, Object> order) {
        BigDecimal total = new BigDecimal(String.valueOf(number(order.get("total"))));
        Map<String, Object> salesPoint = account.list("salespoints").find("salespointid", order.get("salespointid"));
        Map<String, Object> divisionClient = salesPoint == null ? null
                : account.list("divisionclients").get(salesPoint.get("clientid"), order.get("divisionid"));
        Map<String, Object> refusal = new LinkedHashMap<>();
        refusal.put("status", "error");
        if (divisionClient != null && !truthy(divisionClient.get("deleted")) && !truthy(order.get("sendtocreditdepartment"))) {
            BigDecimal availableCredit = new BigDecimal(String.valueOf(number(divisionClient.get("availablecredit"))));
            if (truthy(divisionClient.get("blocked"))) {
                refusal.put("errorcode", "client_is_blocked");
                return refusal;
            }
            if (total.compareTo(availableCredit) > 0) {
                refusal.put("errorcode", "credit_limit_exceeded");
                refusal.put("availablecredit", availableCredit);
                return refusal;
            }
        }
        if (total.compareTo(account.minOrderAmount) < 0 && !truthy(order.get("sendtocallcenter"))) {
            refusal.put("errorcode", "small_order_amount");
            refusal.put("orderleftsum", account.minOrderAmount.subtract(total));
            return refusal;
        }
        return null;
    }

    /** RevaluationModel: a stored revaluation with what it was sent for (price list, client ...) in "origin". */
    private static Map<String, Object> revaluationModel(Map<String, Object> stored) {
        Map<String, Object> model = new LinkedHashMap<>();
        copy(stored, model, "revaluationid", "userid", "salespointid", "comment", "documentstatus", "rejectreason",
                "supervisors", "lines");
        model.put("updated", formatUtc(dateTimeFormat, stored.get("_ts") instanceof Number
                ? ((Number) stored.get("_ts")).longValue() : System.currentTimeMillis()));
        Map<String, Object> origin = new LinkedHashMap<>();
        copy(stored, origin, "divisionid", "signatureurl", "revaluationreason", "revaluationreasoncode", "salespoint",
                "client", "pricelistid");
        model.put("origin", origin);
        return model;
    }

    private Reply login(Map<String, Object> body) throws IOException {
        Object[] found = userByEmail((String) body.get("email"));
        if (found == null || !String.valueOf(body.get("password")).equals(((Map<String, Object>) found[1]).get("password"))) {
            return error(401, "Wrong email or password");
        }
        return json(200, publicUser((Map<String, Object>) found[1], true));
    }

    private Map<String, Object> register(Map<String, Object> body) {
        Account account = new Account(nextAccountId++);
        account.email = (String) body.get("email");
        account.name = body.get("accountname") != null ? (String) body.get("accountname") : account.email;
        account.phone = (String) body.get("phone");
        account.trialEnds = LocalDate.now().plusDays(30);
        accounts.put(account.id, account);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", nextUserId++);
        user.put("email", body.get("email"));
        user.put("password", body.get("password"));
        user.put("token", UUID.randomUUID().toString());
        user.put("fullname", body.get("fullname"));
        user.put("phone", body.get("phone"));
        user.put("agentcode", "A" + user.get("id"));
        user.put("language", "en");
        user.put("locationtrackingfrequency", 0);
        user.put("supervisors", new ArrayList<String>());
        for (String flag : new String[] {"isadmin", "accountowner", "allowcreateclient", "allowcreateproduct",
                "allowupdateclient", "allowpublicpricelistsharing"}) {
            user.put(flag, 1);
        }
        user.put("sendrevaluationforapproval", 0);
        user.put("specialtaskcreator", 0);
        return account.write("users", user, false);
    }

    private Reply putUser(Account account, String id, Map<String, Object> body) throws IOException {
        Map<String, Object> user = account.list("users").find("id", id);
        if (user == null) {
            return error(404, "Not found");
        }
        Map<String, Object> change = new LinkedHashMap<>(body);
        change.keySet().removeAll(Arrays.asList("id", "token", "password", "email"));
        change.put("id", user.get("id"));
        account.write("users", change, true);
        return json(200, Collections.emptyMap());
    }

    private Object[] userByEmail(String email) {
        for (Account account : accounts.values()) {
            for (Map<String, Object> user : account.list("users").live()) {
                if (email != null && email.equalsIgnoreCase(str(user.get("email")))) {
                    return new Object[] {account, user};
                }
            }
        }
        return null;
    }

    private Object[] userByToken(String token) {
        if (isEmpty(token)) {
            return null;
        }
        for (Account account : accounts.values()) {
            Map<String, Object> user = account.list("users").find("token", token);
            if (user != null && !truthy(user.get("deleted"))) {
                return new Object[] {account, user};
            }
        }
        return null;
    }

    private static Map<String, Object> publicUser(Map<String, Object> user, boolean withToken) {
        Map<String, Object> copy = new LinkedHashMap<>(user);
        copy.remove("password");
        if (!withToken) {
            copy.remove("token");
        }
        return copy;
    }

    /** An item as answered: without this server's own "_" keys (and a user's password/token). */
    private static Map<String, Object> clean(Map<String, Object> item, boolean withToken) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return item.containsKey("token") ? publicUser(copy, withToken) : copy;
    }

    // ---------------------------------------------------------------- history and side effects

    /** Puts a stored document into the history (and a photo's pictures into the history photos). */
    private void afterWrite(Account account, String list, Map<String, Object> doc, Map<String, Object> user) {
        String kind = KINDS.get(list);
        if (kind == null) {
            return;
        }
        String objectId = str(doc.get(KEYS.get(list)[0]));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        entry.put("objectid", objectId);
        entry.put("source", "android");
        entry.put("salespointid", doc.get("salespointid"));
        entry.put("userid", doc.get("userid") != null ? str(doc.get("userid")) : str(user.get("id")));
        entry.put("divisionid", doc.get("divisionid"));
        entry.put("updated", now());
        entry.put("deleted", truthy(doc.get("deleted")) ? 1 : 0);
        Map<String, Object> header = new LinkedHashMap<>();
        Object client = doc.get("client");
        if (client instanceof Map) {
            header.put("client", client);
            header.put("clientname", ((Map<String, Object>) client).get("name"));
        }
        Object total = doc.get("total") != null ? doc.get("total") : doc.get("sum");
        if (total != null) {
            header.put("totalsum", total);
        }
        copy(doc, header, "comment", "tags", "value", "documentstatus", "supervisors", "rejectreason");
        if (doc.get("notes") != null) {
            header.put("comment", doc.get("notes"));
        }
        if (doc.containsKey("closed")) {
            header.put("closed", truthy(doc.get("closed")) ? 1 : 0);
        }
        if (doc.containsKey("pinned")) {
            header.put("pinned", truthy(doc.get("pinned")) ? 1 : 0);
        }
        String deliveryDate = str(doc.get("deliverydate"));
        if (deliveryDate != null && deliveryDate.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            header.put("deliverydate", deliveryDate.substring(0, 10));
        }
        List<String> urls = strings(doc.get("url") != null ? doc.get("url") : doc.get("imgurls"));
        if (!urls.isEmpty()) {
            header.put("photourl", urls);
        }
        Map<String, Object> task = list.equals("taskresults") ? account.list("tasks").find("taskid", doc.get("taskid")) : null;
        Map<String, Object> form = list.equals("formfillings") ? account.list("forms").find("formid", doc.get("formid")) : null;
        if (task != null) {
            header.put("title", task.get("title"));
        } else if (form != null) {
            header.put("title", form.get("name"));
            header.put("listed", truthy(form.get("list")) ? 1 : 0);
        }
        entry.put("header", header);
        account.write("history", entry, false);
        if (list.equals("photos")) {
            for (String url : urls) {
                Map<String, Object> photo = new LinkedHashMap<>();
                copy(entry, photo, "objectid", "kind", "salespointid", "userid", "divisionid", "updated", "deleted");
                photo.put("historyphotourl", url);
                account.write("historyphotos", photo, false);
            }
        }
    }

    private void updateProductImage(Account account, String productId, String url) {
        Map<String, Object> product = account.list("products").find("productid", productId);
        if (product != null) {
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("productid", productId);
            change.put("imageurl", url);
            account.write("products", change, true);
        }
    }

    /** KpiModel: revaluation sums and counts of a division (and of the user) this and last month. */
    private Map<String, Object> kpis(Account account, Map<String, String> query) {
        String date = query.get("date");
        LocalDate day = date != null && date.length() >= 10 ? LocalDate.parse(date.substring(0, 10)) : LocalDate.now();
        String[] months = {day.toString().substring(0, 7), day.minusMonths(1).toString().substring(0, 7)};
        String[] monthNames = {"month", "previousmonth"};
        Map<String, Object> kpi = new LinkedHashMap<>();
        for (int m = 0; m < 2; m++) {
            for (String scope : new String[] {"division", "divisionuser"}) {
                double sum = 0;
                double sumWithVat = 0;
                int count = 0;
                for (Map<String, Object> doc : account.list("revaluations").live()) {
                    long time = doc.get("_ts") instanceof Number ? ((Number) doc.get("_ts")).longValue() : System.currentTimeMillis();
                    String month = formatUtc("yyyy-MM", time);
                    boolean divisionMatches = query.get("divisionid") == null || query.get("divisionid").equals(str(doc.get("divisionid")));
                    boolean userMatches = !scope.equals("divisionuser") || query.get("userid") == null
                            || query.get("userid").equals(str(doc.get("userid")));
                    if (month.equals(months[m]) && divisionMatches && userMatches) {
                        sum += number(doc.get("subtotal"));
                        sumWithVat += number(doc.get("total"));
                        count++;
                    }
                }
                kpi.put("revaluationsum" + scope + monthNames[m], sum);
                kpi.put("revaluationsum" + scope + monthNames[m] + "withvat", sumWithVat);
                kpi.put("revaluationcount" + scope + monthNames[m], count);
            }
        }
        return kpi;
    }

    // ---------------------------------------------------------------- list GET filters

    /** The items of a list GET: updatedinc above the one asked, filtered as the query says. */
    private List<Map<String, Object>> query(Account account, String list, Map<String, String> q) {
        int updatedInc = q.containsKey("updatedinc") ? Integer.parseInt(q.get("updatedinc")) : 0;
        boolean withDeleted;
        if (q.containsKey("showDeleted")) {
            withDeleted = "true".equals(q.get("showDeleted"));
        } else if (q.containsKey("deleted")) {
            withDeleted = !"false".equals(q.get("deleted"));
        } else {
            withDeleted = updatedInc > 0;
        }
        String dateField = list.equals("customkpis") ? "periodstart" : list.equals("userturnover") ? "date" : "updated";
        String from = q.containsKey("from") ? q.get("from") : q.get("fromdate");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : account.list(list).all()) {
            int inc = item.get("updatedinc") instanceof Number ? ((Number) item.get("updatedinc")).intValue() : 0;
            String date = str(item.get(dateField));
            if (inc <= updatedInc
                    || (!withDeleted && truthy(item.get("deleted")))
                    || (q.containsKey("salespointid") && !matchesSalesPoints(account, item, list(q.get("salespointid"))))
                    || (q.containsKey("pricelistid") && !matchesPriceLists(account, list, item, list(q.get("pricelistid"))))
                    || !matches(item.get("divisionid"), q.get("divisionid"))
                    || !matches(item.get("agentcode"), q.get("agentcode"))
                    || !matches(item.get("userid"), q.get("userid"))
                    || ("true".equals(q.get("published")) && !truthy(item.get("published")))
                    || (q.containsKey("closed") && truthy(item.get("closed")) != "true".equals(q.get("closed")))
                    || (from != null && date != null && date.length() >= 10 && date.substring(0, 10).compareTo(from.substring(0, Math.min(10, from.length()))) < 0)
                    || (q.containsKey("to") && date != null && date.length() >= 10 && date.substring(0, 10).compareTo(q.get("to")) > 0)) {
                continue;
            }
            result.add(item);
        }
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Integer.compare(((Number) a.get("updatedinc")).intValue(), ((Number) b.get("updatedinc")).intValue());
            }
        });
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") && Integer.parseInt(q.get("limit")) > 0 ? Integer.parseInt(q.get("limit")) : pageSize;
        int end = Math.min(result.size(), offset + Math.min(limit, pageSize));
        return offset >= end ? new ArrayList<Map<String, Object>>() : result.subList(offset, end);
    }

    /** True when the item has no such field or its value (or one of its values) is in the list. */
    private static boolean matches(Object value, String wanted) {
        if (wanted == null || isEmpty(value)) {
            return true;
        }
        List<String> values = strings(value);
        values.retainAll(list(wanted));
        return !values.isEmpty();
    }

    private boolean matchesSalesPoints(Account account, Map<String, Object> item, List<String> ids) {
        for (String field : new String[] {"salespointid", "salespointids", "salespoint"}) {
            if (!isEmpty(item.get(field)) && !strings(item.get(field)).isEmpty()) {
                return !Collections.disjoint(strings(item.get(field)), ids);
            }
        }
        if (item.get("confsalespoint") instanceof List && !((List<?>) item.get("confsalespoint")).isEmpty()) {
            for (Object conf : (List<?>) item.get("confsalespoint")) {
                if (conf instanceof Map && ids.contains(str(((Map<?, ?>) conf).get("salespointid")))) {
                    return true;
                }
            }
            return false;
        }
        if (!isEmpty(item.get("clientid"))) {
            Set<String> clientIds = new HashSet<>();
            for (String id : ids) {
                Map<String, Object> salesPoint = account.list("salespoints").find("salespointid", id);
                if (salesPoint != null) {
                    clientIds.add(str(salesPoint.get("clientid")));
                }
            }
            return clientIds.contains(str(item.get("clientid")));
        }
        return true;
    }

    private boolean matchesPriceLists(Account account, String list, Map<String, Object> item, List<String> ids) {
        if (!isEmpty(item.get("pricelistid"))) {
            return ids.contains(str(item.get("pricelistid")));
        }
        if (list.equals("products") || list.equals("stock")) {
            Set<String> productIds = new HashSet<>();
            boolean anyRows = false;
            for (String source : new String[] {"pricelistproducts", "prices"}) {
                for (Map<String, Object> row : account.list(source).live()) {
                    anyRows = true;
                    if (ids.contains(str(row.get("pricelistid")))) {
                        productIds.add(str(row.get("productid")));
                    }
                }
            }
            return !anyRows || productIds.contains(str(item.get("productid")));
        }
        Set<String> divisionIds = new HashSet<>();
        Set<String> groupIds = new HashSet<>();
        for (String id : ids) {
            Map<String, Object> priceList = account.list("pricelists").find("pricelistid", id);
            if (priceList != null) {
                divisionIds.add(str(priceList.get("divisionid")));
                if (!isEmpty(priceList.get("categorygroupid"))) {
                    groupIds.add(str(priceList.get("categorygroupid")));
                }
            }
        }
        if (list.equals("divisions")) {
            return divisionIds.contains(str(item.get("divisionid")));
        }
        if (list.equals("categories") && !groupIds.isEmpty() && !isEmpty(item.get("groupid"))) {
            return groupIds.contains(str(item.get("groupid")));
        }
        return true;
    }

    // ---------------------------------------------------------------- customer invoices

    /**
     * The customer invoices call (GET /?req=GetClientBalance&speccode=serv&posid=..., answered
     * in XML), reached through the app's invoices URL setting: the token's account's "invoices"
     * items of that posid.
     */
    private Reply invoices(HttpExchange exchange, Map<String, String> query) throws IOException {
        Object[] auth = userByToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (auth == null) {
            return error(401, "Unauthorized");
        }
        return new Reply(200, invoicesXml((Account) auth[0], query.get("posid")).getBytes(StandardCharsets.UTF_8),
                "text/xml; charset=utf-8");
    }

    /** Fields INVOICEDATE, PAYDATE (yyyy.MM.dd), DOCUMENTNUM, LEFTTOPAY, SPECCODE per Balance. */
    private String invoicesXml(Account account, String posId) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ClientBalance>");
        for (Map<String, Object> item : account.list("invoices").live()) {
            if (!String.valueOf(posId).equals(str(item.get("posid")))) {
                continue;
            }
            xml.append("<Balance>");
            for (String field : new String[]{"INVOICEDATE", "PAYDATE", "DOCUMENTNUM", "LEFTTOPAY", "SPECCODE"}) {
                if (item.get(field) != null) {
                    xml.append('<').append(field).append('>').append(item.get(field)).append("</").append(field).append('>');
                }
            }
            xml.append("</Balance>");
        }
        return xml.append("</ClientBalance>").toString();
    }

    // ---------------------------------------------------------------- Amazon S3 (path style)

    private Reply s3(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if (method.equals("PUT")) {
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = decodeAwsChunked(body);
            }
            files.put(path, body);
            List<Object> paths = received.get("s3");
            if (paths == null) {
                paths = new ArrayList<>();
                received.put("s3", paths);
            }
            paths.add(path);
            Reply reply = new Reply(200, new byte[0], "application/xml");
            reply.headers.put("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
            return reply;
        }
        byte[] file = files.get(path);
        if (file == null) {
            return new Reply(404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8), "application/xml");
        }
        if (method.equals("DELETE")) {
            files.remove(path);
            return new Reply(204, new byte[0], "application/xml");
        }
        Reply reply = new Reply(200, file, "application/octet-stream");
        reply.headers.put("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(file)) + "\"");
        return reply;
    }

    /** The payload of an "aws-chunked" body: "size;chunk-signature=...\r\n" data "\r\n" ... "0;...". */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String line = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(line.split(";")[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** JSON truth as the app writes it: true, 1, "1", "true". */
    static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && (value.equals("1") || value.toString().equalsIgnoreCase("true"));
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static double number(Object value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> list(String commaJoined) {
        return new ArrayList<>(Arrays.asList(commaJoined.split(",")));
    }

    /** A value or a list of values as strings. */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element != null) {
                    result.add(String.valueOf(element));
                }
            }
        } else if (!isEmpty(value)) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    private static List<Object> keyValues(Map<String, Object> item, String[] keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(item.get(key));
        }
        return values;
    }

    private static void copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String key : keys) {
            if (from.get(key) != null) {
                to.put(key, from.get(key));
            }
        }
    }

    private static String now() {
        return formatUtc(dateTimeFormat, System.currentTimeMillis());
    }

    private static String formatUtc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
