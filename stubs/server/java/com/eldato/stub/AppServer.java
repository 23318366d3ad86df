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

    /** A signed-on user and the dialogs opened for it. */
    static class Session {
        String handle;
        String tenantId;
        String userId;
        final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
        final Map<String, JSONArray> listProperties = new HashMap<String, JSONArray>();
    }

    /** An open dialog: its definition, the record it shows and the binaries written to it. */
    static class Dialog {
        int handle;
        String name;
        JSONObject def;
        String objectId;
        String paneMode;
        final Map<String, ByteArrayOutputStream> binaries = new HashMap<String, ByteArrayOutputStream>();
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
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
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
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                out = post(path, body).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(files, path.replaceFirst("^/files/", ""));
                if (!path.startsWith("/files/") || path.contains("..") || !file.isFile()) {
                    status = 404;
                    out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    out = Files.readAllBytes(file.toPath());
                    type = contentType(file.getName());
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

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".xml")) return "text/xml";
        if (name.endsWith(".pdf")) return "application/pdf";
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
        if (asked != null && answers == null) {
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
                        reply.put("redirection", open(s, action.getString("dialog"), null));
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

    /** Opens the named dialog (and, for a form, its children) and returns its redirection. */
    private JSONObject open(Session s, String name, String objectId) throws JSONException, Fault {
        JSONObject dialogs = data.getJSONObject("dialogs");
        if (!dialogs.has(name)) {
            throw new Fault(DIALOG_ERROR, "Unknown dialog " + name);
        }
        Dialog d = new Dialog();
        d.handle = handles.getAndIncrement();
        d.name = name;
        d.def = dialogs.getJSONObject(name);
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
        r.put("formModel", formModel(s, d, new JSONObject(r.toString())));
        return r;
    }

    /** A dialog's form: its own pane, or for a form dialog one child per pane, each opened. */
    private JSONObject formModel(Session s, Dialog d, JSONObject self) throws JSONException, Fault {
        JSONObject fm = new JSONObject();
        JSONObject form = new JSONObject();
        form.put("redirection", self);
        form.put("paneId", d.def.getJSONObject("paneDef").getString("paneId"));
        form.put("title", d.def.getJSONObject("paneDef").getString("title"));
        form.put("label", d.def.getJSONObject("paneDef").getString("name"));
        fm.put("form", form);
        fm.put("placement", d.def.optString("placement", "TABS"));
        fm.put("sizeToWindow", true);
        JSONArray children = new JSONArray();
        JSONArray names = d.def.optJSONArray("children");
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject childDef = data.getJSONObject("dialogs").getJSONObject(names.getString(i));
            JSONObject pane = childDef.getJSONObject("paneDef");
            JSONObject child = new JSONObject();
            child.put("redirection", open(s, names.getString(i), null));
            child.put("paneId", pane.getString("paneId"));
            child.put("title", pane.getString("title"));
            child.put("label", pane.getString("name"));
            children.put(child);
        }
        if (names != null) {
            fm.put("children", list("WSFormModelComp", children));
        }
        return fm;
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
                    reply.put("queryRecordDef", d.def.getJSONObject("queryRecordDef"));
                } else {
                    reply.put("editorRecordDef", editorRecordDef(d));
                }
                return reply;
            case "getQueryRecordDef":
                reply.put("queryRecordDef", d.def.getJSONObject("queryRecordDef"));
                return reply;
            case "getPaneDef":
                reply.put("paneDef", d.def.getJSONObject("paneDef"));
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
            case "close":
                s.dialogs.remove(d.handle);
                return reply;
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
        Map<String, JSONObject> t = table(d);
        JSONObject row = d.objectId == null ? null : t.get(d.objectId);
        if (row == null) {
            throw new Fault(DIALOG_ERROR, "Record " + d.objectId + " was not found.");
        }
        return row;
    }

    /** Up to maxRows records after fromObjectId, in the order of the query record def. */
    private JSONObject query(Dialog d, int maxRows, String fromObjectId) throws JSONException, Fault {
        List<JSONObject> rows = new ArrayList<JSONObject>(table(d).values());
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
        reply.put("queryRecordDef", d.def.getJSONObject("queryRecordDef"));
        reply.put("queryRecords", list("WSQueryRecord", records));
        reply.put("hasMore", end < rows.size());
        return reply;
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
        effects.put("editorRecord", editorRecord(d, pending));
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
        JSONObject targets = p.optJSONObject("targets");
        if (targets != null && targets.getJSONArray("values").length() > 0) {
            target = targets.getJSONArray("values").getString(0);
        }
        JSONObject reply = new JSONObject();
        if (action.has("open")) {
            reply.put("redirection", open(s, action.getString("open"), target));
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
