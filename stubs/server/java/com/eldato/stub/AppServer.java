/*
 * Stand-in for the application server the app talks to (it can't be had): JSON over HTTP POST as
 * the app's com.eldato.model services send it ({"method","params","id"} in, a result object with
 * an optional "exception" or "redirection" out). Sessions, passwords, challenges, open dialogs and
 * records are kept in memory and computed from the requests; the tenant, users, workbenches,
 * dialog definitions and records come from stubs/server/data.json, and static files (documents,
 * images, GML, native form XML, branding) from stubs/server/files.
 *
 * Start it for a person: see README.md. Tests start it in-process with new AppServer().start(0).
 */
package com.eldato.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {

    static final String SESSION_NOT_FOUND = "com.selnero.core.dialog.SessionNotFoundException";
    static final String PASSWORD_EXPIRED = "com.selnero.core.security.PasswordExpiredException";
    static final String CHALLENGE = "com.selnero.core.security.AuthenticationChallengeException";
    static final String AUTHENTICATION = "com.selnero.core.security.AuthenticationException";
    static final String DIALOG_ERROR = "com.selnero.core.dialog.DialogException";

    private final JSONObject data;
    private final File files;
    private HttpServer http;
    private String base;

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, String> profiles = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();
    private final AtomicInteger handles = new AtomicInteger(1);
    /** Binaries saved with records (uploaded images), served at {base}/binaries/{id}. */
    private final Map<String, byte[]> savedBinaries = new ConcurrentHashMap<String, byte[]>();
    private volatile CountDownLatch held;

    /** A signed-on user and the dialogs opened for it. */
    static class Session {
        String handle;
        String tenantId;
        String userId;
        final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
        final Map<String, JSONArray> listProperties = new HashMap<String, JSONArray>();
        final long created = System.nanoTime();
    }

    /** An open dialog: its definition, the record it shows and the binaries written to it. */
    static class Dialog {
        int handle;
        String name;
        JSONObject def;
        String objectId;
        String paneMode;
        final Map<String, ByteArrayOutputStream> binaries = new HashMap<String, ByteArrayOutputStream>();
        /** A list's find/sort record (keyword, NAME_SORT_SEQUENCE, NAME_SORT_DIRECTION), or null. */
        JSONObject criteria;
        /** For a find/sort dialog: the list whose criteria it edits. */
        Dialog list;
    }

    /** An error the server answers with, as the app reads it (ServerException). */
    static class Fault extends Exception {
        final String name;

        Fault(String name, String message) {
            super(message);
            this.name = name;
        }
    }

    public AppServer() throws IOException, JSONException {
        this(new File(stubsDir(), "data.json"), new File(stubsDir(), "files"));
    }

    public AppServer(File dataFile, File files) throws IOException, JSONException {
        // Dates of the data file may name {year} and {nextYear}: the calendar shows the current year.
        int year = java.time.LocalDate.now().getYear();
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("{year}", String.valueOf(year)).replace("{nextYear}", String.valueOf(year + 1)));
        this.files = files;
        JSONObject t = data.getJSONObject("tables");
        for (Iterator<String> it = t.keys(); it.hasNext();) {
            String name = it.next();
            Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
            JSONArray list = t.getJSONArray(name);
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                rows.put(row.getString("objectId"), row);
            }
            tables.put(name, rows);
        }
    }

    static File stubsDir() {
        File dir = new File("stubs/server");
        return dir.isDirectory() ? dir : new File(System.getProperty("user.dir"), "stubs/server");
    }

    /** Starts on the given port (0: a free one) of 127.0.0.1 and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    /** A table's record as the server keeps it (a change shows in later answers), or null. */
    public JSONObject getRecord(String table, String objectId) {
        Map<String, JSONObject> rows = tables.get(table);
        return rows == null ? null : rows.get(objectId);
    }

    /** The dialogs open in the user's newest session, by the names of their definitions. */
    public List<String> getOpenDialogs(String userId) {
        Session newest = null;
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && (newest == null || s.created > newest.created)) {
                newest = s;
            }
        }
        List<String> names = new ArrayList<String>();
        for (Dialog d : newest == null ? new ArrayList<Dialog>() : new ArrayList<Dialog>(newest.dialogs.values())) {
            names.add(d.name);
        }
        return names;
    }

    /** The binary saved with a record's property (an uploaded image), or null. */
    public byte[] getRecordBinary(String table, String objectId, String propertyName) {
        JSONObject row = tables.get(table).get(objectId);
        JSONObject value = row == null ? null : row.optJSONObject(propertyName);
        String url = value == null || value.optJSONObject("properties") == null ? null : value.optJSONObject("properties").optString("webURL", "");
        return url == null || !url.startsWith("{base}/binaries/") ? null : savedBinaries.get(url.substring("{base}/binaries/".length()));
    }

    /** The list property (e.g. the device properties) the user's newest session was sent, or null. */
    public JSONArray getListProperty(String userId, String propertyName) {
        Session newest = null;
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && (newest == null || s.created > newest.created)) {
                newest = s;
            }
        }
        return newest == null ? null : newest.listProperties.get(propertyName);
    }

    /** How many sessions the user has open. */
    public long getSessionCount(String userId) {
        return sessions.values().stream().filter(s -> s.userId.equals(userId)).count();
    }

    /** Holds the answers to the calls made from now on until release(), as a slow network would. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch wait = held;
        held = null;
        if (wait != null) {
            wait.countDown();
        }
    }

    /** Ends the user's sessions, as a server restart would: later calls with their handles are not found. */
    public void endSessions(String userId) {
        sessions.values().removeIf(s -> s.userId.equals(userId));
    }

    /** Closes the windows of the user's sessions, as a server timing out idle windows would. */
    public void closeDialogs(String userId) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId)) {
                s.dialogs.clear();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AppServer server = new AppServer();
        server.start(port);
        System.out.println("Stand-in application server on " + server.getBaseUrl()
                + " (set the logon settings' host path to it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/SAMLResponse/")) {
                out = samlResponse(path.substring("/SAMLResponse/".length()),
                        query(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                type = "text/html; charset=utf-8";
            } else if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                CountDownLatch wait = held;
                if (wait != null) {
                    wait.await();
                }
                out = post(path, body).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/binaries/") && savedBinaries.containsKey(path.substring("/binaries/".length()))) {
                out = savedBinaries.get(path.substring("/binaries/".length()));
                type = out.length > 1 && (out[0] & 0xff) == 0xff && (out[1] & 0xff) == 0xd8 ? "image/jpeg" : "application/octet-stream";
            } else if (path.startsWith("/imageservice")) {
                String src = query(exchange.getRequestURI().getRawQuery()).get("src");
                out = resizeImage(exchange.getRequestURI().getRawQuery());
                type = contentType(src.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
            } else if (path.startsWith("/directions/")) {
                out = directions(path.substring("/directions/".length()), query(exchange.getRequestURI().getRawQuery()))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(files, path.replaceFirst("^/files/", ""));
                if (!path.startsWith("/files/") || path.contains("..") || !file.isFile()) {
                    status = 404;
                    out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    out = Files.readAllBytes(file.toPath());
                    type = contentType(file.getName());
                    if (file.getName().endsWith(".xml")) {
                        // Native forms name the server's own images as {base}/files/...
                        out = new String(out, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** The decoded parameters of a query string. */
    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The image service ({imageServiceURL}/?w=W&h=H&src=<urlencoded>): the source image scaled to
     * fit within W x H, keeping its aspect ratio and never enlarged, in the source's format (PNG
     * for a .png source, JPEG otherwise). Sources under {base}/files/ are read from the files.
     */
    byte[] resizeImage(String rawQuery) throws IOException {
        Map<String, String> params = query(rawQuery);
        String src = params.get("src");
        byte[] bytes;
        if (src.startsWith(base + "/files/") && !src.contains("..")) {
            bytes = Files.readAllBytes(new File(files, src.substring((base + "/files/").length())).toPath());
        } else if (src.startsWith(base + "/binaries/")) {
            bytes = savedBinaries.get(src.substring((base + "/binaries/").length()));
        } else {
            try (InputStream in = new java.net.URL(src).openStream()) {
                bytes = readAll(in);
            }
        }
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not an image: " + src);
        }
        double scale = Math.min(1.0, Math.min(Integer.parseInt(params.get("w")) / (double) image.getWidth(),
                Integer.parseInt(params.get("h")) / (double) image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        boolean png = src.toLowerCase().endsWith(".png");
        java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h,
                png ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(scaled, png ? "png" : "jpg", buffer);
        return buffer.toByteArray();
    }

    // ---- Routing service (the directions host the map pane reaches: preference directionsServiceURLPref)

    /** The average speed the drive times are computed at, in km/h. */
    static final double DRIVE_KMH = 60.0;

    /**
     * GET /directions/route?origin=LAT,LNG&destination=LAT,LNG: one route, the straight line
     * between the two points, with its great-circle distance and the drive time at DRIVE_KMH.
     * GET /directions/matrix?origin=LAT,LNG&destinations=LAT,LNG|LAT,LNG|...: one leg per
     * destination, in order. Bad input is answered with {"error": "..."}.
     */
    static JSONObject directions(String call, Map<String, String> params) throws JSONException {
        JSONObject reply = new JSONObject();
        try {
            double[] origin = point(params.get("origin"));
            if ("route".equals(call)) {
                double[] to = point(params.get("destination"));
                JSONObject route = leg(origin, to);
                JSONArray points = new JSONArray();
                points.put(new JSONArray().put(origin[0]).put(origin[1]));
                points.put(new JSONArray().put(to[0]).put(to[1]));
                route.put("points", points);
                reply.put("routes", new JSONArray().put(route));
            } else if ("matrix".equals(call)) {
                JSONArray legs = new JSONArray();
                for (String to : String.valueOf(params.get("destinations")).split("\\|")) {
                    legs.put(leg(origin, point(to)));
                }
                reply.put("legs", legs);
            } else {
                reply.put("error", "Unknown directions call " + call);
            }
        } catch (IllegalArgumentException e) {
            reply.put("error", e.getMessage());
        }
        return reply;
    }

    /** A "LAT,LNG" text as {lat, lng} in degrees. */
    static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a point: " + text);
        }
        double[] point = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        if (Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
            throw new IllegalArgumentException("Not a point: " + text);
        }
        return point;
    }

    /** The great-circle distance in km (haversine on the mean earth radius). */
    static double distanceKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Distance ("12.4 km") and drive time ("17 mins", "1 hour 5 mins") from one point to another. */
    static JSONObject leg(double[] from, double[] to) throws JSONException {
        double km = distanceKm(from, to);
        long minutes = Math.round(km / DRIVE_KMH * 60);
        String duration = (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins");
        if (minutes >= 60) {
            duration = (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + duration;
        }
        JSONObject leg = new JSONObject();
        leg.put("distance", String.format(java.util.Locale.US, "%.1f km", km));
        leg.put("duration", duration);
        return leg;
    }

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".xml")) return "text/xml";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    JSONObject post(String path, String body) throws JSONException {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        // U0: {host}/{tenantId}/soi-json with an empty body names the tenant back.
        if ("soi-json".equals(last)) {
            String tenantId = parts[parts.length - 2];
            JSONObject reply = new JSONObject();
            if (data.getJSONObject("tenants").has(tenantId)) {
                reply.put("tenantId", tenantId);
            } else {
                reply.put("exception", fault(new Fault(DIALOG_ERROR, "Unknown tenant " + tenantId)));
            }
            return reply;
        }
        JSONObject request = new JSONObject(body);
        String method = request.getString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        try {
            switch (last) {
                case "LoginService":
                    return login(method, params);
                case "SessionService":
                    return session(method, params);
                case "WorkbenchService":
                    return workbench(method, params);
                case "QueryService":
                case "EditorService":
                    return dialog(last, method, params);
                default:
                    throw new Fault(DIALOG_ERROR, "Unknown service " + last);
            }
        } catch (Fault f) {
            JSONObject reply = new JSONObject();
            reply.put("exception", fault(f));
            return reply;
        }
    }

    static JSONObject fault(Fault f) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("name", f.name);
        e.put("message", f.getMessage());
        e.put("title", "Server");
        // The server's own trace of the fault, as the app console shows it.
        StringBuilder trace = new StringBuilder(f.name + ": " + f.getMessage());
        for (StackTraceElement at : f.getStackTrace()) {
            trace.append("\n\tat ").append(at);
        }
        e.put("stackTrace", trace.toString());
        return e;
    }

    // ---- LoginService

    private JSONObject login(String method, JSONObject p) throws JSONException, Fault {
        JSONObject reply = new JSONObject();
        if ("resolveTenantAssignment".equals(method)) {
            tenant(p.getString("tenantId"));
            reply.put("TenantAssignment", base);
        } else if ("login".equals(method)) {
            String tenantId = p.getString("tenantId");
            tenant(tenantId);
            String userId = p.getString("userId");
            checkPassword(userId, p.optString("password"));
            String token = UUID.randomUUID().toString();
            profiles.put(token, tenantId + "/" + userId);
            JSONObject redirection = new JSONObject();
            redirection.put("profileToken", token);
            redirection.put("serverPath", base + "/html/" + tenantId);
            reply.put("serverRedirection", redirection);
        } else {
            throw new Fault(DIALOG_ERROR, "Unknown method " + method);
        }
        return reply;
    }

    private JSONObject tenant(String tenantId) throws JSONException, Fault {
        JSONObject tenants = data.getJSONObject("tenants");
        if (tenantId == null || !tenants.has(tenantId)) {
            throw new Fault(AUTHENTICATION, "Unknown tenant " + tenantId);
        }
        return tenants.getJSONObject(tenantId);
    }

    private JSONObject user(String userId) throws JSONException, Fault {
        JSONObject users = data.getJSONObject("users");
        if (userId == null || !users.has(userId)) {
            throw new Fault(AUTHENTICATION, "Invalid user ID or password.");
        }
        return users.getJSONObject(userId);
    }

    private JSONObject checkPassword(String userId, String password) throws JSONException, Fault {
        JSONObject user = user(userId);
        if (!user.getString("password").equals(password)) {
            throw new Fault(AUTHENTICATION, "Invalid user ID or password.");
        }
        return user;
    }

    // ---- Web logon (LogonActivityWeb)

    /**
     * POST /SAMLResponse/{tenantId} with the form fields userId and password: the page a web logon
     * ends on. The stand-in plays the identity provider too: it checks the password, creates the
     * session and puts what createSession answers (or the fault) as JSON into the page, where the
     * app reads it from the HTML.
     */
    private byte[] samlResponse(String tenantId, Map<String, String> form) throws JSONException {
        JSONObject reply;
        try {
            tenant(tenantId);
            checkPassword(form.get("userId"), form.get("password"));
            reply = newSession(tenantId, form.get("userId"));
        } catch (Fault f) {
            reply = new JSONObject();
            reply.put("exception", fault(f));
        }
        String json = reply.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return ("<html><head><title>Signed on</title></head><body>" + json + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- SessionService

    private JSONObject session(String method, JSONObject p) throws JSONException, Fault {
        JSONObject reply = new JSONObject();
        switch (method) {
            case "createSession": {
                String profile = profiles.remove(p.getString("profileToken"));
                if (profile == null) {
                    throw new Fault(AUTHENTICATION, "The logon is no longer valid.");
                }
                String[] tu = profile.split("/", 2);
                JSONObject user = user(tu[1]);
                if (user.optBoolean("passwordExpired")) {
                    throw new Fault(PASSWORD_EXPIRED, "Your password has expired.");
                }
                if (user.has("challenge")) {
                    throw new Fault(CHALLENGE, user.getJSONObject("challenge").getString("prompt"));
                }
                return newSession(tu[0], tu[1]);
            }
            case "createSessionWithChallengeDirectly": {
                tenant(p.getString("tenantId"));
                JSONObject user = checkPassword(p.getString("userId"), p.optString("password"));
                JSONObject challenge = user.optJSONObject("challenge");
                if (challenge != null && !challenge.getString("answer").equalsIgnoreCase(p.optString("challengeAnswer").trim())) {
                    throw new Fault(AUTHENTICATION, "The answer is not correct.");
                }
                return newSession(p.getString("tenantId"), p.getString("userId"));
            }
            case "changePasswordAndCreateSessionDirectly": {
                tenant(p.getString("tenantId"));
                JSONObject user = checkPassword(p.getString("userId"), p.optString("existingPassword"));
                changePassword(user, p.optString("newPassword"));
                return newSession(p.getString("tenantId"), p.getString("userId"));
            }
            case "forgotPassword": {
                tenant(p.getString("tenantId"));
                JSONObject user = user(p.getString("userId"));
                return challenged(user, p.optJSONObject("challenges"), null);
            }
            case "changePasswordWithChallenge": {
                Session s = session(p);
                JSONObject user = checkPassword(s.userId, p.optString("oldPassword"));
                return challenged(user, p.optJSONObject("challenges"), p.optString("newPassword"));
            }
            case "deleteSession":
                sessions.remove(session(p).handle);
                return reply;
            case "setSessionListProperty":
                session(p).listProperties.put(p.getString("propertyName"), p.getJSONArray("listProperty"));
                return reply;
            case "getSessionListProperty": {
                Session s = session(p);
                JSONArray values = new JSONArray();
                if ("com.eldato.session.property.TenantProperties".equals(p.getString("propertyName"))) {
                    JSONObject props = tenant(s.tenantId).getJSONObject("properties");
                    for (Iterator<String> it = props.keys(); it.hasNext();) {
                        String key = it.next();
                        values.put(key + ":" + props.getString(key).replace("{base}", base));
                    }
                }
                reply.put("list", list("String", values));
                return reply;
            }
            default:
                throw new Fault(DIALOG_ERROR, "Unknown method " + method);
        }
    }

    private JSONObject newSession(String tenantId, String userId) throws JSONException, Fault {
        Session s = new Session();
        s.handle = UUID.randomUUID().toString();
        s.tenantId = tenantId;
        s.userId = userId;
        sessions.put(s.handle, s);
        JSONObject reply = new JSONObject();
        reply.put("sessionHandle", s.handle);
        reply.put("currentDivision", tenant(tenantId).optString("division", tenantId));
        reply.put("userName", user(userId).optString("name", userId));
        reply.put("serverVersion", data.optString("serverVersion", "1.3.150"));
        if (user(userId).has("passwordExpiresInDays")) {
            reply.put("changePasswordMessage", "Your password expires in " + user(userId).getInt("passwordExpiresInDays")
                    + " days. Do you want to change it now?");
        }
        return reply;
    }

    private void changePassword(JSONObject user, String newPassword) throws JSONException, Fault {
        if (newPassword == null || newPassword.trim().length() == 0) {
            throw new Fault(AUTHENTICATION, "The new password may not be blank.");
        }
        if (newPassword.equals(user.getString("password"))) {
            throw new Fault(AUTHENTICATION, "The new password must differ from the old one.");
        }
        user.put("password", newPassword);
        user.put("passwordExpired", false);
        user.remove("passwordExpiresInDays");
    }

    /**
     * Without answers, the user's challenges are asked; with every answer right, the password is
     * changed (or a reset is sent) and a user message says so; a wrong answer is a user message
     * of type ERROR with the challenges asked again.
     */
    private JSONObject challenged(JSONObject user, JSONObject answers, String newPassword) throws JSONException, Fault {
        JSONArray asked = user.optJSONArray("challenges");
        JSONObject reply = new JSONObject();
        JSONArray messages = new JSONArray();
        // The app sends an empty list before anything is answered.
        if (asked != null && (answers == null || answers.optJSONArray("values") == null || answers.getJSONArray("values").length() == 0)) {
            reply.put("challenges", list("WSChallenge", questions(asked)));
            return reply;
        }
        if (asked != null) {
            JSONArray given = answers.getJSONArray("values");
            for (int i = 0; i < asked.length(); i++) {
                JSONObject q = asked.getJSONObject(i);
                String answer = null;
                for (int j = 0; j < given.length(); j++) {
                    if (q.getString("challengeId").equals(given.getJSONObject(j).optString("challengeId"))) {
                        answer = given.getJSONObject(j).optString("challengeResponse", null);
                    }
                }
                if (answer == null || !q.getString("answer").equalsIgnoreCase(answer.trim())) {
                    messages.put(message("The answer to \"" + q.getString("challengeDescription") + "\" is not correct.", "ERROR"));
                    reply.put("challenges", list("WSChallenge", questions(asked)));
                    reply.put("userMessages", list("WSUserMessage", messages));
                    return reply;
                }
            }
        }
        if (newPassword != null) {
            changePassword(user, newPassword);
            messages.put(message("Your password has been changed.", "INFO"));
        } else {
            messages.put(message("A new password has been sent to " + user.optString("email", "your e-mail address") + ".", "INFO"));
        }
        reply.put("userMessages", list("WSUserMessage", messages));
        return reply;
    }

    static JSONArray questions(JSONArray asked) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject q = new JSONObject(asked.getJSONObject(i).toString());
            q.remove("answer");
            out.put(q);
        }
        return out;
    }

    static JSONObject message(String text, String type) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("message", text);
        m.put("messageType", type);
        m.put("explanation", "");
        return m;
    }

    static JSONObject list(String type, JSONArray values) throws JSONException {
        JSONObject l = new JSONObject();
        l.put("WS_LTYPE", type);
        l.put("values", values);
        return l;
    }

    private Session session(JSONObject p) throws JSONException, Fault {
        Object handle = p.opt("sessionHandle");
        if (handle == null && p.has("dialogHandle")) {
            handle = p.getJSONObject("dialogHandle").opt("sessionHandle");
        }
        Session s = handle == null ? null : sessions.get(String.valueOf(handle));
        if (s == null) {
            throw new Fault(SESSION_NOT_FOUND, "The session was not found; please log on again.");
        }
        return s;
    }

    // ---- WorkbenchService

    private JSONObject workbench(String method, JSONObject p) throws JSONException, Fault {
        Session s = session(p);
        JSONArray workbenches = data.getJSONArray("workbenches");
        JSONObject reply = new JSONObject();
        if ("getApplicationWindowDef".equals(method)) {
            JSONArray wbs = new JSONArray();
            for (int i = 0; i < workbenches.length(); i++) {
                wbs.put(wireWorkbench(workbenches.getJSONObject(i)));
            }
            JSONObject def = new JSONObject();
            // An action marked "notifications" is the notifications page (the bell), not a tile.
            for (int i = 0; i < wbs.length(); i++) {
                JSONArray wired = wbs.getJSONObject(i).getJSONObject("actions").getJSONArray("values");
                for (int j = wired.length() - 1; j >= 0; j--) {
                    if (workbenches.getJSONObject(i).getJSONArray("actions").getJSONObject(j).optBoolean("notifications")) {
                        def.put("notificationsAction", wired.remove(j));
                    }
                }
            }
            def.put("workbenches", list("WSWorkbench", wbs));
            def.put("windowTitle", tenant(s.tenantId).optString("division", s.tenantId));
            reply.put("applicationWindowDef", def);
        } else if ("getLimitedAccessWorkbench".equals(method)) {
            reply.put("workbench", wireWorkbench(workbenches.getJSONObject(0)));
        } else if ("performLaunchAction".equals(method)) {
            for (int i = 0; i < workbenches.length(); i++) {
                JSONObject wb = workbenches.getJSONObject(i);
                JSONArray actions = wb.getJSONArray("actions");
                for (int j = 0; wb.getString("id").equals(p.getString("workbenchId")) && j < actions.length(); j++) {
                    JSONObject action = actions.getJSONObject(j);
                    if (action.getString("id").equals(p.getString("actionId"))) {
                        reply.put("redirection", openWindow(s, action.getString("dialog"), null));
                        return reply;
                    }
                }
            }
            throw new Fault(DIALOG_ERROR, "Unknown launch action " + p.getString("actionId"));
        } else {
            throw new Fault(DIALOG_ERROR, "Unknown method " + method);
        }
        return reply;
    }

    private JSONObject wireWorkbench(JSONObject wb) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("id", wb.getString("id"));
        out.put("name", wb.getString("name"));
        JSONArray actions = new JSONArray();
        JSONArray defs = wb.getJSONArray("actions");
        for (int i = 0; i < defs.length(); i++) {
            JSONObject a = defs.getJSONObject(i);
            JSONObject action = new JSONObject();
            action.put("id", a.getString("id"));
            action.put("name", a.getString("name"));
            action.put("iconBase", a.optString("iconBase", "eldato").replace("{base}", base));
            action.put("workbenchId", wb.getString("id"));
            actions.put(action);
        }
        out.put("actions", list("WSWorkbenchLaunchAction", actions));
        return out;
    }

    // ---- Dialogs (QueryService and EditorService)

    /**
     * Opens a window and returns its redirection: the named form dialog (a definition naming
     * "children"), or a form of the one named pane, with its form model. Every pane is opened; a
     * child form is followed by its own panes, so the children hold every pane of every form.
     */
    private JSONObject openWindow(Session s, String name, String objectId) throws JSONException, Fault {
        JSONObject def = dialogDef(name);
        if (!def.has("children")) {
            JSONObject pane = def.getJSONObject("paneDef");
            // The window has the mode of the one pane it shows (a list window is not read-only).
            String mode = def.optString("dialogMode", "READ");
            def = new JSONObject();
            def.put("dialogType", "EDITOR");
            def.put("dialogMode", mode);
            def.put("title", pane.getString("title"));
            def.put("children", new JSONArray().put(name));
        }
        JSONObject r = open(s, name, def, objectId);
        JSONObject fm = new JSONObject();
        fm.put("form", component(new JSONObject(r.toString()), paneDef(name, def)));
        JSONArray children = new JSONArray();
        addChildren(s, def.getJSONArray("children"), r.optString("objectId", null), children);
        fm.put("children", list("WSFormModelComp", children));
        fm.put("placement", def.optString("placement", "TABS"));
        fm.put("sizeToWindow", true);
        r.put("formModel", fm);
        s.dialogs.get(r.getJSONObject("dialogHandle").getInt("handleValue")).def.put("formModel", fm);
        return r;
    }

    private void addChildren(Session s, JSONArray names, String objectId, JSONArray children) throws JSONException, Fault {
        for (int i = 0; i < names.length(); i++) {
            JSONObject def = dialogDef(names.getString(i));
            children.put(component(open(s, names.getString(i), def, objectId), paneDef(names.getString(i), def)));
            if (def.has("children")) {
                addChildren(s, def.getJSONArray("children"), objectId, children);
            }
        }
    }

    /** A form model component: the redirection of a pane and the pane's id, title and label. */
    static JSONObject component(JSONObject redirection, JSONObject pane) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("redirection", redirection);
        c.put("paneId", pane.getString("paneId"));
        c.put("title", pane.getString("title"));
        c.put("label", pane.getString("name"));
        return c;
    }

    private JSONObject dialogDef(String name) throws JSONException, Fault {
        JSONObject dialogs = data.getJSONObject("dialogs");
        if (!dialogs.has(name)) {
            throw new Fault(DIALOG_ERROR, "Unknown dialog " + name);
        }
        return dialogs.getJSONObject(name);
    }

    /**
     * The pane of that id: one of the dialog's children's (a form's panes; the form of a single pane
     * shares its id), else the dialog's own; null when none.
     */
    private JSONObject paneDef(JSONObject def, String paneId) throws JSONException, Fault {
        JSONObject own = def.getJSONObject("paneDef");
        JSONArray names = def.optJSONArray("children");
        for (int i = 0; paneId != null && names != null && i < names.length(); i++) {
            JSONObject child = new JSONObject(dialogDef(names.getString(i)).toString());
            child.put("paneDef", paneDef(names.getString(i), child));
            JSONObject found = paneDef(child, paneId);
            if (found != null) {
                return found;
            }
        }
        return paneId == null || paneId.equals(own.getString("paneId")) ? own : null;
    }

    /** A dialog's pane; a form's is computed: a formDef whose pane refs are its children's panes. */
    private JSONObject paneDef(String name, JSONObject def) throws JSONException, Fault {
        if (!def.has("children")) {
            return def.getJSONObject("paneDef");
        }
        JSONArray refs = new JSONArray();
        JSONArray names = def.getJSONArray("children");
        for (int i = 0; i < names.length(); i++) {
            JSONObject pane = paneDef(names.getString(i), dialogDef(names.getString(i)));
            JSONObject ref = new JSONObject();
            for (String key : new String[] {"paneId", "name", "title", "type"}) {
                ref.put(key, pane.getString(key));
            }
            refs.put(ref);
        }
        JSONObject formDef = new JSONObject();
        formDef.put("paneId", name);
        formDef.put("name", def.optString("name", def.getString("title")));
        formDef.put("title", def.getString("title"));
        formDef.put("borderStyle", def.optString("borderStyle", "NONE"));
        formDef.put("formLayout", def.optString("formLayout", "FLOWING"));
        formDef.put("formStyle", def.optString("formStyle", "DEFAULT"));
        formDef.put("paneDefRefs", list("WSPaneDefRef", refs));
        JSONObject pane = new JSONObject();
        for (String key : new String[] {"paneId", "name", "title"}) {
            pane.put(key, formDef.getString(key));
        }
        pane.put("type", "FORM");
        pane.put("formDef", formDef);
        return pane;
    }

    /** Opens the named pane dialog alone and returns its redirection. */
    private JSONObject open(Session s, String name, String objectId) throws JSONException, Fault {
        return open(s, name, dialogDef(name), objectId);
    }

    /**
     * Opens a dialog of the given definition and returns its redirection with the model details
     * of its pane: the pane def, its menu and, for a list, its columns.
     */
    private JSONObject open(Session s, String name, JSONObject def, String objectId) throws JSONException, Fault {
        Dialog d = new Dialog();
        d.handle = handles.getAndIncrement();
        d.name = name;
        d.def = new JSONObject(def.toString());
        d.def.put("paneDef", paneDef(name, def));
        d.objectId = objectId != null ? objectId : d.def.optString("objectId", null);
        d.paneMode = d.def.optString("paneMode", "READ");
        s.dialogs.put(d.handle, d);

        JSONObject r = new JSONObject();
        r.put("dialogType", d.def.getString("dialogType"));
        r.put("dialogMode", d.def.optString("dialogMode", "READ"));
        r.put("paneMode", d.paneMode);
        r.put("open", true);
        JSONObject handle = new JSONObject();
        handle.put("WS_OTYPE", "WSDialogHandle");
        handle.put("handleValue", d.handle);
        handle.put("sessionHandle", s.handle);
        r.put("dialogHandle", handle);
        if (d.objectId != null) {
            r.put("objectId", d.objectId);
        }
        JSONObject props = new JSONObject();
        JSONObject given = d.def.optJSONObject("dialogProperties");
        for (Iterator<String> it = given == null ? new ArrayList<String>().iterator() : given.keys(); it.hasNext();) {
            String key = it.next();
            props.put(key, given.getString(key).replace("{base}", base));
        }
        r.put("dialogProperties", props);
        JSONObject details = new JSONObject();
        details.put("getPaneDefResult", new JSONObject().put("paneDef", d.def.getJSONObject("paneDef")));
        details.put("getMenuDefsResult", new JSONObject().put("menuDefs", list("WSMenuDef", new JSONArray().put(menu(d.def)))));
        if (d.def.has("columns")) {
            details.put("getActiveColumnDefsResult", columns(d.def));
        }
        if ("QUERY".equals(d.def.getString("dialogType"))) {
            details.put("openQueryModelResult", new JSONObject().put("queryRecordDef", queryRecordDef(d)));
        } else {
            // A form has no record of its own unless it names one (a form on one record).
            details.put("openEditorModelResult", new JSONObject().put("editorRecordDef", d.def.has("children") && !d.def.has("editorRecordDef")
                    ? new JSONObject().put("propertyDefs", list("WSPropertyDef", new JSONArray())) : editorRecordDef(d)));
        }
        r.put("QUERY".equals(d.def.getString("dialogType")) ? "openQueryModelDetails" : "openEditorModelDetails", details);
        return r;
    }

    /** The dialog's menu: one root entry holding the entries its "menu" names. */
    static JSONObject menu(JSONObject def) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("name", "root");
        root.put("mode", "R");
        root.put("menuDefs", list("WSMenuDef", def.has("menu") ? def.getJSONArray("menu") : new JSONArray()));
        return root;
    }

    /** The list's columns as its "columns" name them, each with its query property's definition. */
    static JSONObject columns(JSONObject def) throws JSONException {
        JSONArray props = def.getJSONObject("queryRecordDef").getJSONObject("propertyDefs").getJSONArray("values");
        JSONArray given = def.getJSONArray("columns");
        JSONArray columns = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject column = new JSONObject(given.getJSONObject(i).toString());
            for (int j = 0; j < props.length(); j++) {
                if (props.getJSONObject(j).getString("name").equals(column.getString("name"))) {
                    column.put("propertyDef", props.getJSONObject(j));
                }
            }
            columns.put(column);
        }
        JSONObject reply = new JSONObject();
        reply.put("columns", list("WSColumnDef", columns));
        reply.put("columnsStyle", def.optString("columnsStyle", "DEFAULT"));
        return reply;
    }

    private JSONObject dialog(String service, String method, JSONObject p) throws JSONException, Fault {
        Session s = session(p);
        Dialog d = s.dialogs.get(p.getJSONObject("dialogHandle").getInt("handleValue"));
        if (d == null) {
            throw new Fault("com.eldato.soi.v02.DialogModelNotFoundException", "The window was closed.");
        }
        JSONObject reply = new JSONObject();
        switch (method) {
            case "open":
            case "open4":
                if ("QueryService".equals(service)) {
                    reply.put("queryRecordDef", queryRecordDef(d));
                } else if (d.def.has("formModel")) {
                    // A form (re)opened: no record of its own, the panes it was opened with.
                    reply.put("editorRecordDef", d.def.has("editorRecordDef") ? editorRecordDef(d)
                            : new JSONObject().put("propertyDefs", list("WSPropertyDef", new JSONArray())));
                    reply.put("formModel", d.def.getJSONObject("formModel"));
                } else {
                    reply.put("editorRecordDef", editorRecordDef(d));
                }
                return reply;
            case "getQueryRecordDef":
                reply.put("queryRecordDef", queryRecordDef(d));
                return reply;
            case "getPaneDef":
                reply.put("paneDef", paneDef(d.def, p.optString("paneId", null)));
                return reply;
            case "query":
                return query(d, p.getInt("maxRows"), p.optString("fromObjectId", null));
            case "read":
                reply.put("editorRecord", editorRecord(d, row(d)));
                reply.put("editorRecordDef", editorRecordDef(d));
                return reply;
            case "changePaneMode":
                d.paneMode = p.getString("paneMode");
                reply.put("editorRecordDef", editorRecordDef(d));
                return reply;
            case "write":
            case "write2": {
                JSONObject row = row(d);
                apply(row, p.getJSONObject("editorRecord"));
                // The binaries written to the dialog (in chunks) are saved with the record.
                for (Map.Entry<String, ByteArrayOutputStream> written : d.binaries.entrySet()) {
                    String id = UUID.randomUUID().toString();
                    savedBinaries.put(id, written.getValue().toByteArray());
                    row.put(written.getKey(), written.getValue().size() == 0 ? JSONObject.NULL : new JSONObject().put("WS_PTYPE", "BinaryRef")
                            .put("value", "").put("properties", new JSONObject().put("webURL", "{base}/binaries/" + id)));
                }
                d.binaries.clear();
                sideEffects(d, row);
                d.paneMode = "READ";
                reply.put("editorRecord", editorRecord(d, row));
                reply.put("editorRecordDef", editorRecordDef(d));
                return reply;
            }
            case "handlePropertyChange":
                return propertyChange(d, p);
            case "getAvailableValues": {
                JSONObject values = d.def.optJSONObject("availableValues");
                JSONArray list = values == null ? null : values.optJSONArray(p.getString("propertyName"));
                if (list != null) {
                    reply.put("list", list("Object", list));
                }
                return reply;
            }
            case "performAction":
                return performAction(s, d, p);
            case "writeProperty": {
                ByteArrayOutputStream stored = d.binaries.get(p.getString("propertyName"));
                if (stored == null || !p.optBoolean("append")) {
                    stored = new ByteArrayOutputStream();
                    d.binaries.put(p.getString("propertyName"), stored);
                }
                byte[] chunk = Base64.getMimeDecoder().decode(p.getString("data"));
                stored.write(chunk, 0, chunk.length);
                return reply;
            }
            case "readProperty": {
                ByteArrayOutputStream stored = d.binaries.get(p.getString("propertyName"));
                byte[] all = stored == null ? new byte[0] : stored.toByteArray();
                int from = Math.min(p.optInt("readSeq") * p.getInt("readLength"), all.length);
                int to = Math.min(from + p.getInt("readLength"), all.length);
                byte[] chunk = java.util.Arrays.copyOfRange(all, from, to);
                reply.put("data", Base64.getEncoder().encodeToString(chunk));
                reply.put("dataLength", chunk.length);
                reply.put("hasMore", to < all.length);
                return reply;
            }
            case "close": {
                s.dialogs.remove(d.handle);
                // Closing a window closes the panes it was opened with.
                JSONObject fm = d.def.optJSONObject("formModel");
                JSONArray panes = fm == null ? new JSONArray() : fm.getJSONObject("children").getJSONArray("values");
                for (int i = 0; i < panes.length(); i++) {
                    s.dialogs.remove(panes.getJSONObject(i).getJSONObject("redirection").getJSONObject("dialogHandle").getInt("handleValue"));
                }
                return reply;
            }
            default:
                throw new Fault(DIALOG_ERROR, "Unknown method " + method);
        }
    }

    private Map<String, JSONObject> table(Dialog d) throws Fault {
        Map<String, JSONObject> t = tables.get(d.def.optString("table"));
        if (t == null) {
            throw new Fault(DIALOG_ERROR, "Dialog " + d.name + " has no records.");
        }
        return t;
    }

    private JSONObject row(Dialog d) throws Fault {
        if (d.list != null) {
            return d.list.criteria;
        }
        Map<String, JSONObject> t = table(d);
        JSONObject row = d.objectId == null ? null : t.get(d.objectId);
        if (row == null) {
            throw new Fault(DIALOG_ERROR, "Record " + d.objectId + " was not found.");
        }
        return row;
    }

    /** Up to maxRows records after fromObjectId, in the order of the query record def. */
    private JSONObject query(Dialog d, int maxRows, String fromObjectId) throws JSONException, Fault {
        List<JSONObject> rows = found(d, chosen(d, new ArrayList<JSONObject>(table(d).values())));
        if (fromObjectId != null && fromObjectId.startsWith("CALENDAR:")) {
            rows = calendarRange(d, rows, fromObjectId);
            fromObjectId = null;
        }
        int start = 0;
        for (int i = 0; fromObjectId != null && i < rows.size(); i++) {
            if (rows.get(i).getString("objectId").equals(fromObjectId)) {
                start = i + 1;
            }
        }
        JSONArray names = propertyNames(d.def.getJSONObject("queryRecordDef"));
        JSONArray records = new JSONArray();
        int end = Math.min(rows.size(), start + Math.max(maxRows, 1));
        for (int i = start; i < end; i++) {
            JSONObject record = new JSONObject();
            record.put("objectId", rows.get(i).getString("objectId"));
            record.put("properties", list("Object", values(rows.get(i), names)));
            records.put(record);
        }
        JSONObject reply = new JSONObject();
        reply.put("queryRecordDef", queryRecordDef(d));
        reply.put("queryRecords", list("WSQueryRecord", records));
        reply.put("hasMore", end < rows.size());
        return reply;
    }

    /**
     * The rows the query's options leave: a query whose "optionsRecord" names a record (the one an
     * options form edits) keeps the rows with the record's value for each property the query and
     * the record share; a null value or the "anyValue" keeps every row.
     */
    private List<JSONObject> chosen(Dialog d, List<JSONObject> rows) throws JSONException {
        JSONObject options = d.def.optJSONObject("optionsRecord");
        if (options == null) {
            return rows;
        }
        JSONObject record = tables.get(options.getString("table")).get(options.getString("objectId"));
        JSONArray names = propertyNames(d.def.getJSONObject("queryRecordDef"));
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (JSONObject row : rows) {
            boolean match = true;
            for (int i = 0; match && i < names.length(); i++) {
                Object v = record.opt(names.getString(i));
                match = v == null || v == JSONObject.NULL || v.equals(options.opt("anyValue"))
                        || compare(sortKey(v), sortKey(row.opt(names.getString(i)))) == 0;
            }
            if (match) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * The rows a list's find/sort criteria leave: those with the keyword (any case) in one of the
     * query's values, ordered by the properties that have a sort sequence, lowest sequence first.
     */
    private List<JSONObject> found(Dialog d, List<JSONObject> rows) throws JSONException {
        if (d.criteria == null) {
            return rows;
        }
        Object keyword = d.criteria.opt("keyword");
        String word = keyword instanceof String ? ((String) keyword).trim().toLowerCase() : "";
        JSONArray names = propertyNames(d.def.getJSONObject("queryRecordDef"));
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (JSONObject row : rows) {
            boolean match = word.isEmpty();
            for (int i = 0; !match && i < names.length(); i++) {
                match = String.valueOf(sortKey(row.opt(names.getString(i)))).toLowerCase().contains(word);
            }
            if (match) {
                kept.add(row);
            }
        }
        final List<String> sorts = sortNames(d.criteria);
        final JSONObject c = d.criteria;
        kept.sort((a, b) -> {
            for (String name : sorts) {
                int order = compare(sortKey(a.opt(name)), sortKey(b.opt(name)));
                if (order != 0) {
                    return String.valueOf(c.opt(name + "_SORT_DIRECTION")).startsWith("DE") ? -order : order;
                }
            }
            return 0;
        });
        return kept;
    }

    /** The names with a sort sequence in the criteria, lowest sequence first. */
    static List<String> sortNames(JSONObject criteria) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> it = criteria.keys(); it.hasNext();) {
            String key = it.next();
            if (key.endsWith("_SORT_SEQUENCE") && !criteria.isNull(key)) {
                names.add(key.substring(0, key.length() - "_SORT_SEQUENCE".length()));
            }
        }
        names.sort((a, b) -> Double.compare(criteria.optDouble(a + "_SORT_SEQUENCE"), criteria.optDouble(b + "_SORT_SEQUENCE")));
        return names;
    }

    /** A value as it sorts: a number for numbers and decimals, the text (a code's description) otherwise. */
    static Object sortKey(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            v = o.has("description") ? o.opt("description") : "Decimal".equals(o.optString("WS_PTYPE")) ? new java.math.BigDecimal(o.optString("value")) : o.opt("value");
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static int compare(Object a, Object b) {
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** The query record def, with the sort the list's criteria set as its sort property defs. */
    private JSONObject queryRecordDef(Dialog d) throws JSONException {
        JSONObject def = new JSONObject(d.def.getJSONObject("queryRecordDef").toString());
        JSONArray defs = def.getJSONObject("propertyDefs").getJSONArray("values");
        JSONArray sorted = new JSONArray();
        for (String name : d.criteria == null ? new ArrayList<String>() : sortNames(d.criteria)) {
            JSONObject sort = null;
            for (int i = 0; i < defs.length(); i++) {
                if (defs.getJSONObject(i).getString("name").equals(name)) {
                    sort = new JSONObject(defs.getJSONObject(i).toString());
                }
            }
            if (sort != null) {
                sort.put("direction", String.valueOf(d.criteria.opt(name + "_SORT_DIRECTION")).startsWith("DE") ? "DESCENDING" : "ASCENDING");
                sorted.put(sort);
            }
        }
        def.put("sortPropertyDefs", list("WSSortPropertyDef", sorted));
        return def;
    }

    /**
     * A calendar pane seeks to "CALENDAR:Y-M-D:Y-M-D" (days not zero-padded): the rows whose days,
     * from the start (or occur) date to the end date named by the pane's calendarDef, meet that
     * range.
     */
    static List<JSONObject> calendarRange(Dialog d, List<JSONObject> rows, String seek) throws JSONException, Fault {
        JSONObject cal = d.def.getJSONObject("paneDef").optJSONObject("calendarDef");
        String[] parts = seek.split(":");
        if (cal == null || parts.length != 3) {
            throw new Fault(DIALOG_ERROR, "Dialog " + d.name + " can't seek to " + seek);
        }
        java.time.LocalDate from = day(parts[1]);
        java.time.LocalDate to = day(parts[2]);
        List<JSONObject> inRange = new ArrayList<JSONObject>();
        for (JSONObject row : rows) {
            java.time.LocalDate first = day(row.opt(cal.optString("startDateProperty")));
            if (first == null) {
                first = day(row.opt(cal.optString("occurDateProperty")));
            }
            java.time.LocalDate last = day(row.opt(cal.optString("endDateProperty")));
            if (last == null) {
                last = first;
            }
            if (first != null && !first.isAfter(to) && !last.isBefore(from)) {
                inRange.add(row);
            }
        }
        return inRange;
    }

    /** The day of "Y-M-D" text or of a Date/DateTime value ("2024-03-14", "2024-03-14T09:30"); else null. */
    static java.time.LocalDate day(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).getString("value");
        }
        if (!(v instanceof String)) {
            return null;
        }
        String[] ymd = ((String) v).split("T")[0].split("-");
        return java.time.LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
    }

    static JSONArray propertyNames(JSONObject recordDef) throws JSONException {
        JSONArray defs = recordDef.getJSONObject("propertyDefs").getJSONArray("values");
        JSONArray names = new JSONArray();
        for (int i = 0; i < defs.length(); i++) {
            names.put(defs.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private JSONArray values(JSONObject row, JSONArray names) throws JSONException {
        JSONArray values = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            Object v = row.opt(names.getString(i));
            v = v instanceof JSONObject ? new JSONObject(v.toString().replace("{base}", base)) : v;
            values.put(v instanceof String ? ((String) v).replace("{base}", base) : v == null ? JSONObject.NULL : v);
        }
        return values;
    }

    /** The editor record def; in READ mode nothing is maintainable. */
    private JSONObject editorRecordDef(Dialog d) throws JSONException {
        JSONObject def = new JSONObject(d.def.getJSONObject("editorRecordDef").toString());
        if (!"READ".equals(d.paneMode)) {
            return def;
        }
        JSONArray defs = def.getJSONObject("propertyDefs").getJSONArray("values");
        for (int i = 0; i < defs.length(); i++) {
            defs.getJSONObject(i).put("writeEnabled", false);
        }
        return def;
    }

    private JSONObject editorRecord(Dialog d, JSONObject row) throws JSONException {
        JSONArray names = propertyNames(d.def.getJSONObject("editorRecordDef"));
        JSONObject record = new JSONObject();
        record.put("WS_OTYPE", "WSEditorRecord");
        record.put("objectId", row.getString("objectId"));
        record.put("names", list("String", names));
        record.put("properties", list("Object", values(row, names)));
        return record;
    }

    /** Sets each side effect's target from the row's values, as a change of its property does. */
    private void sideEffects(Dialog d, JSONObject row) throws JSONException {
        JSONObject rules = d.def.optJSONObject("sideEffects");
        for (Iterator<String> it = rules == null ? new ArrayList<String>().iterator() : rules.keys(); it.hasNext();) {
            String name = it.next();
            JSONObject rule = rules.getJSONObject(name);
            JSONObject value = new JSONObject();
            value.put("WS_PTYPE", "Decimal");
            value.put("value", decimal(row.opt(name)).multiply(decimal(row.opt(rule.getString("times")))).toPlainString());
            row.put(rule.getString("target"), value);
        }
    }

    /** Writes the record's names/properties lists into the row. */
    static void apply(JSONObject row, JSONObject record) throws JSONException {
        JSONArray names = record.getJSONObject("names").getJSONArray("values");
        JSONArray values = record.getJSONObject("properties").getJSONArray("values");
        for (int i = 0; i < names.length(); i++) {
            row.put(names.getString(i), values.isNull(i) ? JSONObject.NULL : values.get(i));
        }
    }

    /**
     * The data file names, per property, a target property and a factor property: the side
     * effect sets target = value x factor (decimals), computed from the edited value.
     */
    private JSONObject propertyChange(Dialog d, JSONObject p) throws JSONException, Fault {
        String name = p.getString("propertyName");
        JSONObject reply = new JSONObject();
        JSONObject requester = new JSONObject();
        requester.put("handleValue", d.handle);
        reply.put("requester", requester);
        reply.put("propertyName", name);
        JSONObject rule = d.def.optJSONObject("sideEffects") == null ? null : d.def.getJSONObject("sideEffects").optJSONObject(name);
        if (rule == null) {
            return reply;
        }
        JSONObject pending = new JSONObject(row(d).toString());
        if (p.has("pendingWrites")) {
            apply(pending, p.getJSONObject("pendingWrites"));
        }
        pending.put(name, p.opt("propertyValue"));
        java.math.BigDecimal product = decimal(pending.opt(name)).multiply(decimal(pending.opt(rule.getString("times"))));
        JSONObject value = new JSONObject();
        value.put("WS_PTYPE", "Decimal");
        value.put("value", product.toPlainString());
        pending.put(rule.getString("target"), value);
        JSONObject effects = new JSONObject();
        // The side effects name only the properties they changed; the user's edits stay pending.
        JSONObject changed = new JSONObject();
        changed.put("WS_OTYPE", "WSEditorRecord");
        changed.put("objectId", pending.getString("objectId"));
        changed.put("names", list("String", new JSONArray().put(rule.getString("target"))));
        changed.put("properties", list("Object", new JSONArray().put(value)));
        effects.put("editorRecord", changed);
        effects.put("editorRecordDef", editorRecordDef(d));
        reply.put("sideEffects", effects);
        return reply;
    }

    static java.math.BigDecimal decimal(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).getString("value");
        }
        return v == null || v == JSONObject.NULL || "".equals(String.valueOf(v)) ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(v));
    }

    /** Runs a menu action named in the dialog's "actions": open a dialog, delete or no-op. */
    private JSONObject performAction(Session s, Dialog d, JSONObject p) throws JSONException, Fault {
        String actionId = p.getString("actionId");
        JSONObject actions = d.def.optJSONObject("actions");
        JSONObject action = actions == null ? null : actions.optJSONObject(actionId);
        if (action == null) {
            throw new Fault(DIALOG_ERROR, "Action " + actionId + " is not available.");
        }
        String target = d.objectId;
        // The query service sends the targets as a plain array, the editor service as a list.
        Object given = p.opt("targets");
        JSONArray targets = given instanceof JSONObject ? ((JSONObject) given).getJSONArray("values") : given instanceof JSONArray ? (JSONArray) given : null;
        if (targets != null && targets.length() > 0) {
            target = targets.getString(0);
        }
        JSONObject reply = new JSONObject();
        if (action.has("open")) {
            reply.put("redirection", openWindow(s, action.getString("open"), target));
        } else if (action.has("find")) {
            // A list's find/sort dialog: its record is the list's criteria, which its writes change.
            if (d.criteria == null) {
                d.criteria = new JSONObject(data.getJSONObject("dialogs").getJSONObject(action.getString("find")).getJSONObject("criteria").toString());
                d.criteria.put("objectId", "criteria");
            }
            JSONObject redirection = open(s, action.getString("find"), "criteria");
            Dialog find = s.dialogs.get(redirection.getJSONObject("dialogHandle").getInt("handleValue"));
            find.list = d;
            // Its form is its own one pane: the app reads and writes the record through the form.
            JSONObject self = component(new JSONObject(redirection.toString()), find.def.getJSONObject("paneDef"));
            JSONObject fm = new JSONObject();
            fm.put("form", self);
            fm.put("children", list("WSFormModelComp", new JSONArray().put(self)));
            fm.put("placement", "TABS");
            fm.put("sizeToWindow", true);
            redirection.put("formModel", fm);
            reply.put("redirection", redirection);
        } else if (action.has("set") && target != null) {
            // Writes the action's values into the target record, e.g. "ship" marks an order done.
            JSONObject values = action.getJSONObject("set");
            for (Iterator<String> it = values.keys(); it.hasNext();) {
                String name = it.next();
                table(d).get(target).put(name, values.get(name));
            }
            JSONObject noop = new JSONObject();
            noop.put("noopRedirection", true);
            reply.put("redirection", noop);
        } else if (action.optBoolean("delete") && target != null) {
            table(d).remove(target);
            JSONObject props = new JSONObject();
            props.put("globalRefresh", "true");
            reply.put("dialogProperties", props);
            JSONObject noop = new JSONObject();
            noop.put("noopRedirection", true);
            reply.put("redirection", noop);
        } else {
            JSONObject noop = new JSONObject();
            noop.put("noopRedirection", true);
            reply.put("redirection", noop);
        }
        return reply;
    }
}
