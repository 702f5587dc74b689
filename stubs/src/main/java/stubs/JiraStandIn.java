/*
 * A stand-in for Jira and for the test-management add-on's utility API, written only from what this
 * program sends and what it reads back (see the program's utils/Url*, RequestCreator, managers and
 * services). It is for local runs and tests only: it binds to 127.0.0.1, keeps everything in memory, starts from a small seed
 * (stubs/seed.json) and answers every call from what the program stored before, never with fixed
 * answers. It models neither real service beyond that; licence and API-key checks always refuse.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start with {@code java stubs.JiraStandIn <port> [seed.json]} or in-process with {@link #start(int)}.
 * Jira is served at {@link #baseUrl()}; the add-on at {@code /rest/qtm/latest/utilityapi/...} on the same
 * host (server mode) and under {@link #connectServerPath()} (cloud mode, {@code /api/...} and
 * {@code /config/...}). Everything it holds is one JSON tree shaped like the seed file; read it with
 * {@link #state()}.
 */
public final class JiraStandIn implements AutoCloseable {
    static final ObjectMapper M = new ObjectMapper();
    private static final String SERVER_Q = "/rest/qtm/latest/utilityapi/", CLOUD_Q = "/utilityapi/";
    private static final Set<String> TEST_TYPES = Set.of("test scenario", "test case", "action step", "test run");
    private static final List<String> PERMS = List.of("BROWSE_PROJECTS", "CREATE_ISSUES", "ADMINISTER", "ADMINISTER_PROJECTS");
    private static final Set<String> SERVER_OPS = Set.of("license", "verifyAPIKey", "bulkAssociateTsToStory",
            "bulkAssociateAsToTs", "addBulkStepUnits", "addBulkAutomationAttributes", "platform", "executionresult",
            "getExhaustiveIssueList", "getExhaustiveExecutionList", "removeMapping", "getFolderDetail",
            "getAbsoultePaths", "FolderSync", "getBlankStory");
    private static final Set<String> SERVER_PROJECT_OPS = Set.of("addBulkPlatformsToTestRuns", "addBulkTestExecutions");
    private static final Set<String> CLOUD_OPS = Set.of("api/verifyAPIKey.do", "api/bulkAssociateTsToStory.do",
            "api/bulkAssociateAsToTs.do", "api/addBulkStepUnits.do", "api/addBulkAutomationAttributes.do",
            "api/addBulkPlatformsToTestRuns.do", "config/addPlatform.do", "config/getPlatformListForUtility.do",
            "config/createResult.do", "config/getResultsForUtility.do", "api/addBulkTestExecutions.do",
            "api/getExhaustiveIssueList.do", "api/getExhaustiveExecutionList.do", "api/syncIssues.do",
            "api/removeMapping", "api/getFolderDetail", "api/getAbsoultePaths", "api/FolderSync", "api/getBlankStory");
    private static final Set<String> GET_OPS = Set.of("license", "verifyAPIKey", "getPlatformListForUtility",
            "getResultsForUtility", "getAbsoultePaths");
    private static final String REFUSED = "Licence check refused: this local stand-in never grants a licence or accepts an API key.";
    private static final int PAGE = 25;

    final ObjectNode st;
    private final HttpServer http;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean verbose;

    private record Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
        String q(String k) { return query.get(k); }
        String header(String k) { return headers.getFirst(k); }
        JsonNode json() {
            try { // JSON bodies are read as UTF-8
                return body.length == 0 ? NullNode.instance : M.readTree(new String(body, UTF_8));
            } catch (IOException e) {
                throw fail(400, jiraErr("Unexpected body: " + e.getMessage()));
            }
        }
    }

    private record Res(int status, JsonNode body) { }

    /** Thrown by any handler to answer with a status and body. */
    static final class Fail extends RuntimeException {
        final Res res;
        Fail(int status, JsonNode body) { super(null, null, false, false); res = new Res(status, body); }
    }

    // ---------------------------------------------------------------- public API

    private JiraStandIn(int port, JsonNode seed) throws IOException {
        st = seed.deepCopy();
        for (String k : List.of("issues", "automation", "platforms", "runPlatforms", "resultStatuses", "folders", "issueFolders", "options"))
            if (!st.has(k)) st.putObject(k);
        for (String k : List.of("users", "projects", "priorities", "fields", "boards", "defaultResultStatuses", "links", "stepUnits", "executions", "synced"))
            if (!st.has(k)) st.putArray(k);
        if (!st.has("nextId")) st.put("nextId", 10100);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the bundled seed. */
    public static JiraStandIn start(int port) { return start(port, defaultSeed()); }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given seed (same shape as seed.json). */
    public static JiraStandIn start(int port, JsonNode seed) {
        try {
            return new JiraStandIn(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bundled seed.json (from the jar, else from stubs/seed.json or ./seed.json). */
    public static JsonNode defaultSeed() {
        try (InputStream in = JiraStandIn.class.getResourceAsStream("/seed.json")) {
            if (in != null) return M.readTree(in);
            for (String p : List.of("stubs/seed.json", "seed.json", "../stubs/seed.json"))
                if (new File(p).isFile()) return M.readTree(new File(p));
            throw new IllegalStateException("seed.json not found on the classpath or in stubs/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }
    /** Jira's base URL: the program's source host. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    /** The add-on's cloud base: the value for the connectServerPath system property. */
    public String connectServerPath() { return baseUrl() + "/utilityapi"; }
    public void stop() { http.stop(0); }
    /** Same as {@link #stop()}, for try-with-resources. */
    @Override public void close() { stop(); }

    /** A copy of the whole state (seed-shaped): issues, links, stepUnits, automation, platforms, ... */
    public synchronized JsonNode state() { return st.deepCopy(); }

    /** A copy of one stored issue ({id, key, self, fields{...}}) by key or id, or null. */
    public synchronized JsonNode issue(String keyOrId) {
        JsonNode is = find(keyOrId);
        return is == null ? null : is.deepCopy();
    }

    /** The hierarchy the add-on would export for these issue ids (all issues when none are given). */
    public synchronized JsonNode tree(String... issueIds) {
        ArrayNode ids = M.createArrayNode();
        if (issueIds.length == 0) st.get("issues").fieldNames().forEachRemaining(ids::add);
        else Arrays.stream(issueIds).forEach(ids::add);
        ArrayNode out = tree(ids, false);
        out.addAll(tree(ids, true));
        return out;
    }

    /** "METHOD uri -> status" for every request so far. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: stubs.JiraStandIn <port> [seed.json]");
            System.exit(2);
        }
        JiraStandIn s = start(Integer.parseInt(args[0]), args.length > 1 ? M.readTree(new File(args[1])) : defaultSeed());
        s.verbose = true;
        System.out.println("Jira/add-on stand-in on " + s.baseUrl() + "  (cloud add-on path: -DconnectServerPath="
                + s.connectServerPath() + ")");
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        URI u = ex.getRequestURI();
        try (InputStream in = ex.getRequestBody()) {
            Req r = new Req(ex.getRequestMethod(), u.getPath(), query(u.getRawQuery()), ex.getRequestHeaders(), in.readAllBytes());
            synchronized (this) {
                try {
                    res = route(r);
                } catch (Fail f) {
                    res = f.res;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = new Res(500, jiraErr("Stand-in error: " + e));
                }
                requests.add(r.method + " " + u + " -> " + res.status);
            }
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + u + " -> " + res.status);
        byte[] out = res.body == null ? new byte[0] : M.writeValueAsBytes(res.body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(res.status, res.status == 204 || out.length == 0 ? -1 : out.length);
        if (res.status != 204 && out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static Fail fail(int status, JsonNode body) { return new Fail(status, body); }
    static ObjectNode jiraErr(String... messages) { return obj("errorMessages", List.of(messages), "errors", M.createObjectNode()); }
    private static Fail fieldErr(String field, String message) { return fail(400, obj("errorMessages", List.of(), "errors", obj(field, message))); }
    private static Fail qFail(boolean cloud, int status, String msg) {
        return fail(status, cloud ? obj("errorMessage", msg) : obj("error", obj("errorCode", status, "errorMessage", msg)));
    }
    private static Res ok(JsonNode body) { return new Res(200, body); }
    private static Res done(boolean cloud) { return ok(obj(cloud ? "data" : "result", "success")); }

    /** {k1: v1, k2: v2, ...}; values may be JsonNode, String, Number, Boolean, List or null. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1] instanceof JsonNode n ? n : M.valueToTree(kv[i + 1]));
        return o;
    }

    /** Text of a field, or null when missing or null. */
    static String s(JsonNode n, String f) { return n == null || !n.hasNonNull(f) ? null : n.get(f).asText(); }

    /** The element of an array whose name or id equals v, ignoring case. */
    static JsonNode find(JsonNode arr, String v) {
        if (v == null) return null;
        for (JsonNode e : arr) if (v.equalsIgnoreCase(s(e, "name")) || v.equalsIgnoreCase(s(e, "id"))) return e;
        return null;
    }

    private String nextId() {
        int n = st.get("nextId").asInt();
        st.put("nextId", n + 1);
        return String.valueOf(n);
    }

    private ObjectNode map(String k) { return (ObjectNode) st.get(k); }
    private ArrayNode list(String k) { return (ArrayNode) st.get(k); }

    // ---------------------------------------------------------------- lookups

    ObjectNode project(String keyOrId) {
        for (JsonNode p : st.get("projects"))
            if (keyOrId != null && (keyOrId.equalsIgnoreCase(s(p, "key")) || keyOrId.equals(s(p, "id")) || keyOrId.equalsIgnoreCase(s(p, "name"))))
                return (ObjectNode) p;
        return null;
    }

    private ObjectNode projectOr404(String keyOrId) {
        ObjectNode p = project(keyOrId);
        if (p == null) throw fail(404, jiraErr("No project could be found with key '" + keyOrId + "'."));
        return p;
    }

    boolean hasIssueType(String name) {
        for (JsonNode p : st.get("projects")) if (find(p.path("issueTypes"), name) != null) return true;
        return false;
    }

    /** The stored issue with this id or key (ignoring case), or null. */
    ObjectNode find(String keyOrId) {
        if (keyOrId == null) return null;
        JsonNode byId = st.get("issues").get(keyOrId);
        if (byId != null) return (ObjectNode) byId;
        for (JsonNode is : st.get("issues")) if (keyOrId.equalsIgnoreCase(s(is, "key"))) return (ObjectNode) is;
        return null;
    }

    private ObjectNode issueOr404(String keyOrId) {
        ObjectNode is = find(keyOrId);
        if (is == null) throw fail(404, jiraErr("Issue Does Not Exist"));
        return is;
    }

    private String type(String id) {
        JsonNode is = st.get("issues").get(id);
        return is == null ? "" : is.path("fields").path("issuetype").path("name").asText().toLowerCase(Locale.ROOT);
    }

    private ObjectNode userByRef(String ref) {
        for (JsonNode u : st.get("users"))
            for (String f : List.of("name", "key", "accountId", "email"))
                if (ref != null && ref.equalsIgnoreCase(s(u, f))) return (ObjectNode) u;
        return null;
    }

    private static boolean may(JsonNode user, String perm) {
        for (JsonNode p : user.path("permissions")) if (p.asText().equals(perm)) return true;
        return false;
    }

    /** The user of the request's Basic credentials: name:password (server), email:apiToken (cloud). */
    private ObjectNode login(Req r, Boolean cloud) {
        String h = r.header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String dec;
        try {
            dec = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int c = dec.indexOf(':');
        if (c < 0) return null;
        String name = dec.substring(0, c), pass = dec.substring(c + 1);
        for (JsonNode u : st.get("users")) {
            boolean server = name.equals(s(u, "name")) && pass.equals(s(u, "password"));
            boolean cl = name.equalsIgnoreCase(s(u, "email")) && pass.equals(s(u, "apiToken"));
            if (cloud == null ? server || cl : cloud ? cl : server) return (ObjectNode) u;
        }
        return null;
    }

    private ObjectNode user(Req r) {
        ObjectNode u = login(r, null);
        if (u == null) throw fail(401, jiraErr("You are not authenticated. Authentication required to perform this operation."));
        return u;
    }

    private ObjectNode userView(JsonNode u) {
        return obj("self", baseUrl() + "/rest/api/2/user?username=" + s(u, "name"), "key", s(u, "key"), "name", s(u, "name"),
                "accountId", s(u, "accountId"), "emailAddress", s(u, "email"), "displayName", s(u, "displayName"), "active", true);
    }

    // ---------------------------------------------------------------- routing

    private Res route(Req r) {
        if (r.path.startsWith(SERVER_Q)) {
            user(r);
            return addOn(r, r.path.substring(SERVER_Q.length()), false);
        }
        if (r.path.startsWith(CLOUD_Q)) return addOn(r, r.path.substring(CLOUD_Q.length()), true);
        return jira(r, r.path);
    }

    private Res jira(Req r, String p) {
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (p.equals("/") && get) { // cloud login
            if (login(r, true) == null) throw fail(401, jiraErr("Basic authentication with e-mail and API token failed."));
            return ok(obj("page", "stand-in home"));
        }
        if (p.equals("/rest/auth/1/session")) { // server login / logout
            // Credentials come only from the Basic header, and no session cookie is ever set. Jira
            // also opens a session on a POST carrying a JSON username and password; here such a
            // POST gets a 401 without the header, or the final 404 with it.
            ObjectNode u = login(r, false);
            if (u == null) throw fail(401, jiraErr("Login failed"));
            if (r.method.equals("DELETE")) return new Res(204, null);
            // loginInfo here holds only a fixed loginCount of 1, while Jira reports the user's
            // real login counts and times.
            if (get) return ok(obj("self", baseUrl() + "/rest/api/2/user?username=" + s(u, "name"), "name", s(u, "name"),
                    "loginInfo", obj("loginCount", 1)));
        }
        if (p.startsWith("/rest/atlassian-connect/1/addons/")) // the cloud add-on licence check: never 200
            throw fail(404, obj("message", REFUSED));
        ObjectNode u = user(r);
        String api = "/rest/api/2/";
        // This stub always reports version 9.12.0 and deploymentType Server, even in cloud mode;
        // Jira Cloud answers with deploymentType Cloud and its own version.
        if (get && (p.equals("/rest/api/latest/serverInfo") || p.equals(api + "serverInfo")))
            return ok(obj("baseUrl", baseUrl(), "version", "9.12.0", "deploymentType", "Server"));
        if (get && p.equals(api + "myself")) return ok(userView(u));
        if (get && (p.equals(api + "project") || p.equals(api + "project/"))) {
            ArrayNode a = M.createArrayNode();
            // Each project listed here carries only self, id, key and name, whereas Jira's project
            // list also includes fields such as projectTypeKey and avatarUrls.
            for (JsonNode pr : st.get("projects")) a.add(obj("self", baseUrl() + api + "project/" + s(pr, "id"), "id", s(pr, "id"), "key", s(pr, "key"), "name", s(pr, "name")));
            return ok(a);
        }
        if (get && p.startsWith(api + "project/"))
            return ok(projectOr404(p.substring((api + "project/").length())).deepCopy().put("self", baseUrl() + p));
        if (get && p.equals(api + "priority")) return ok(st.get("priorities").deepCopy());
        if (get && p.equals(api + "field")) return ok(st.get("fields").deepCopy());
        if (get && p.equals(api + "mypermissions")) return permissions(r, u);
        if (get && p.equals("/rest/agile/1.0/board")) {
            String k = r.q("projectKeyOrId");
            ObjectNode pr = k == null ? null : project(k);
            List<JsonNode> boards = new ArrayList<>();
            for (JsonNode b : st.get("boards"))
                if (k == null || (pr != null && s(pr, "id").equals(s(b, "projectId"))))
                    boards.add(obj("id", b.get("id"), "self", baseUrl() + p + "/" + s(b, "id"), "name", s(b, "name"), "type", s(b, "type"),
                            "location", obj("projectId", s(b, "projectId"), "projectKey", s(b, "projectKey"))));
            return ok(page(boards, r));
        }
        Matcher sprint = Pattern.compile("/rest/agile/1\\.0/board/([^/]+)/sprint").matcher(p);
        if (get && sprint.matches()) {
            JsonNode board = null;
            for (JsonNode b : st.get("boards")) if (sprint.group(1).equals(s(b, "id"))) board = b;
            if (board == null) throw fail(404, jiraErr("Board does not exist or you do not have permission to see it."));
            Set<String> states = r.q("state") == null ? null : Set.of(r.q("state").toLowerCase(Locale.ROOT).split(","));
            List<JsonNode> sprints = new ArrayList<>();
            for (JsonNode sp : board.path("sprints"))
                if (states == null || states.contains(s(sp, "state")))
                    sprints.add(((ObjectNode) sp.deepCopy()).put("originBoardId", board.get("id").asInt()));
            return ok(page(sprints, r));
        }
        if (post && (p.equals(api + "component") || p.equals(api + "version"))) return component(r, u, p.endsWith("component"));
        if (post && p.equals(api + "issue/bulk")) return bulk(r, u);
        if (p.equals(api + "search") && (get || post)) return search(r);
        if (p.startsWith(api + "issue/")) {
            String rest = p.substring((api + "issue/").length());
            if (post && rest.endsWith("/attachments")) return attach(r, rest.substring(0, rest.length() - "/attachments".length()));
            if (!rest.contains("/") && r.method.equals("PUT")) return edit(r, rest);
            if (!rest.contains("/") && get) return ok(issueOr404(rest).deepCopy());
        }
        throw fail(404, jiraErr("The stand-in has no resource for " + r.method + " " + p));
    }

    private ObjectNode page(List<JsonNode> all, Req r) {
        // Any maxResults in the query is ignored and every page holds up to 50 values, while the
        // Jira agile API takes maxResults from the request. Example: 120 boards with startAt=100
        // give the 20 values from 100 to 119, total 120 and isLast true, since 150 >= 120.
        int start = Math.max(0, parse(r.q("startAt"), 0)), max = 50;
        ArrayNode v = M.createArrayNode();
        for (int i = start; i < Math.min(all.size(), start + max); i++) v.add(all.get(i));
        return obj("maxResults", max, "startAt", start, "total", all.size(), "isLast", start + max >= all.size(), "values", v);
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- Jira handlers

    private Res permissions(Req r, ObjectNode u) {
        if (r.q("projectKey") != null) projectOr404(r.q("projectKey"));
        List<String> want = r.q("permissions") == null ? PERMS : List.of(r.q("permissions").split(","));
        ObjectNode perms = M.createObjectNode();
        // Every permission is typed PROJECT and read from the user's single global list in the
        // seed. So projectKey only has to exist and never changes the answer, unlike Jira, which
        // evaluates permissions in that project's context.
        for (String k : want) perms.set(k.trim(), obj("id", k.trim(), "key", k.trim(), "name", k.trim(), "type", "PROJECT", "havePermission", may(u, k.trim())));
        return ok(obj("permissions", perms));
    }

    private Res component(Req r, ObjectNode u, boolean isComponent) {
        JsonNode b = r.json();
        ObjectNode p = project(s(b, "project") != null ? s(b, "project") : s(b, "projectId"));
        if (p == null) throw fieldErr("project", "The project is not valid.");
        if (!may(u, "ADMINISTER_PROJECTS") && !may(u, "ADMINISTER"))
            throw fail(403, jiraErr("The user " + s(u, "name") + " does not have permission to complete this operation."));
        String name = s(b, "name");
        if (name == null || name.isBlank()) throw fieldErr("name", "You must specify a valid " + (isComponent ? "component" : "version") + " name.");
        ArrayNode pool = (ArrayNode) p.get(isComponent ? "components" : "versions");
        if (find(pool, name.trim()) != null)
            throw fieldErr("name", isComponent ? "A component with the name " + name + " already exists in this project." : "A version with this name already exists in this project.");
        ObjectNode c = obj("id", nextId(), "name", name.trim(), "description", s(b, "description"));
        pool.add(c);
        ObjectNode out = c.deepCopy().put("self", baseUrl() + "/rest/api/2/" + (isComponent ? "component/" : "version/") + s(c, "id"))
                .put("projectId", Integer.parseInt(s(p, "id")));
        // archived and released are always false whatever the request sends, while Jira stores the
        // released and archived flags given when a version is created.
        if (isComponent) out.put("project", s(p, "key")); else out.put("archived", false).put("released", false);
        return new Res(201, out);
    }

    private Res bulk(Req r, ObjectNode u) {
        JsonNode ups = r.json().path("issueUpdates");
        if (!ups.isArray()) throw fail(400, jiraErr("issueUpdates must be an array."));
        ArrayNode issues = M.createArrayNode(), errors = M.createArrayNode();
        int n = 0;
        for (JsonNode up : ups) {
            ObjectNode errs = M.createObjectNode();
            ObjectNode fields = fields(up.path("fields"), u, errs);
            if (errs.size() > 0) {
                errors.add(obj("status", 400, "elementErrors", obj("errorMessages", List.of(), "errors", errs), "failedElementNumber", n));
            } else {
                ObjectNode p = project(fields.path("project").path("id").asText());
                int number = p.path("nextIssueNumber").asInt(1);
                p.put("nextIssueNumber", number + 1);
                String id = nextId(), key = s(p, "key") + "-" + number, self = baseUrl() + "/rest/api/2/issue/" + id;
                map("issues").set(id, obj("id", id, "key", key, "self", self, "fields", fields));
                issues.add(obj("id", id, "key", key, "self", self));
            }
            n++;
        }
        return new Res(errors.isEmpty() ? 201 : 400, obj("issues", issues, "errors", errors));
    }

    /** Checks one issue's "fields" as Jira would and returns what is stored; problems go to errs. */
    private ObjectNode fields(JsonNode f, ObjectNode user, ObjectNode errs) {
        ObjectNode out = M.createObjectNode();
        ObjectNode p = project(s(f.path("project"), "key") != null ? s(f.path("project"), "key") : s(f.path("project"), "id"));
        if (p == null) {
            errs.put("project", "valid project is required");
            return out;
        }
        JsonNode type = find(p.path("issueTypes"), s(f.path("issuetype"), "name") != null ? s(f.path("issuetype"), "name") : s(f.path("issuetype"), "id"));
        if (type == null) errs.put("issuetype", "valid issue type is required");
        String summary = s(f, "summary");
        if (summary == null || summary.isBlank()) errs.put("summary", "You must specify a summary of the issue.");
        else if (summary.length() > 255) errs.put("summary", "Summary must be less than 255 characters.");
        out.put("summary", summary);
        out.set("description", f.hasNonNull("description") ? f.get("description") : NullNode.instance);
        out.set("issuetype", type == null ? NullNode.instance : obj("id", s(type, "id"), "name", s(type, "name"), "subtask", false));
        out.set("project", obj("id", s(p, "id"), "key", s(p, "key"), "name", s(p, "name")));
        JsonNode prio = f.has("priority") ? find(st.get("priorities"), s(f.path("priority"), "id") != null ? s(f.path("priority"), "id") : s(f.path("priority"), "name"))
                : find(st.get("priorities"), s(st, "defaultPriority"));
        if (prio == null && f.has("priority")) errs.put("priority", "The priority selected is invalid.");
        out.set("priority", prio == null ? NullNode.instance : prio.deepCopy());
        out.set("components", named(f.path("components"), p.path("components"), "components", "Component name '%s' is not valid", errs));
        out.set("fixVersions", named(f.path("fixVersions"), p.path("versions"), "fixVersions", "Version name '%s' is not valid", errs));
        out.set("versions", named(f.path("versions"), p.path("versions"), "versions", "Version name '%s' is not valid", errs));
        ArrayNode labels = out.putArray("labels");
        for (JsonNode l : f.path("labels")) {
            if (!l.isTextual() || l.asText().isBlank()) errs.put("labels", "Labels must be non-empty strings.");
            else if (l.asText().matches(".*\\s.*")) errs.put("labels", "The label '" + l.asText() + "' contains spaces which is invalid.");
            else labels.add(l.asText());
        }
        // Every new issue starts in a fixed To Do status with id 1, whereas Jira takes the initial
        // status from the project's workflow.
        out.set("status", obj("id", "1", "name", "To Do"));
        out.put("created", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")));
        out.set("reporter", userView(user));
        out.putArray("attachment");
        for (String who : List.of("assignee", "reporter")) if (f.hasNonNull(who)) {
            ObjectNode x = userByRef(s(f.get(who), "name") != null ? s(f.get(who), "name") : s(f.get(who), "accountId"));
            if (x == null) errs.put(who, "User '" + s(f.get(who), "name") + "' does not exist.");
            else out.set(who, userView(x));
        }
        Set<String> done = Set.of("project", "issuetype", "summary", "description", "priority", "components", "fixVersions",
                "versions", "labels", "assignee", "reporter");
        f.fieldNames().forEachRemaining(id -> { if (!done.contains(id)) custom(id, f.get(id), p, out, errs); });
        return out;
    }

    private static ArrayNode named(JsonNode vals, JsonNode pool, String field, String msg, ObjectNode errs) {
        ArrayNode out = M.createArrayNode();
        if (vals.isMissingNode() || vals.isNull()) return out;
        if (!vals.isArray()) {
            errs.put(field, "data was not an array");
            return out;
        }
        for (JsonNode v : vals) {
            String n = s(v, "name") != null ? s(v, "name") : s(v, "id");
            JsonNode hit = find(pool, n);
            if (hit == null) errs.put(field, String.format(msg, n));
            else out.add(obj("id", s(hit, "id"), "name", s(hit, "name")));
        }
        return out;
    }

    /** A custom field value, checked against its schema in the seed's field list (and "options"). */
    private void custom(String id, JsonNode v, ObjectNode p, ObjectNode out, ObjectNode errs) {
        JsonNode fd = find(st.get("fields"), id);
        JsonNode sc = fd == null ? null : fd.get("schema");
        String unknown = "Field '" + id + "' cannot be set. It is not on the appropriate screen, or unknown.";
        if (sc == null || !fd.path("custom").asBoolean()) {
            errs.put(id, unknown);
            return;
        }
        if (v.isNull()) return; // clearing a field: nothing to store
        List<String> opts = new ArrayList<>();
        st.path("options").path(id).forEach(o -> opts.add(o.asText()));
        String items = sc.path("items").asText(), bad = switch (sc.path("type").asText()) {
            case "string", "any" -> v.isTextual() ? null : "Operation value must be a string";
            case "number" -> v.isNumber() ? null : "Operation value must be a number";
            case "date" -> v.asText().matches("\\d{4}-\\d{2}-\\d{2}") ? null : "Error parsing date string: " + v.asText();
            case "datetime" -> v.asText().matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*") ? null : "Error parsing datetime string: " + v.asText();
            case "option" -> option(v, opts);
            case "user" -> userByRef(s(v, "name")) != null ? null : "User '" + s(v, "name") + "' does not exist.";
            case "array" -> sc.path("custom").asText().contains("gh-sprint") ? sprint(v) : array(v, items, opts, p);
            default -> unknown;
        };
        if (bad != null) errs.put(id, bad);
        else out.set(id, v);
    }

    private static String option(JsonNode v, List<String> opts) {
        String val = s(v, "value");
        if (val == null) return "Could not find valid 'id' or 'value' in the option object.";
        // When the seed lists no options for a field, any value passes here, while Jira rejects a
        // value that is not among the field's configured options.
        return opts.isEmpty() || opts.stream().anyMatch(val::equalsIgnoreCase) ? null : "Option value '" + val + "' is not valid";
    }

    private String sprint(JsonNode v) {
        for (JsonNode b : st.get("boards"))
            for (JsonNode sp : b.path("sprints"))
                if (v.asText().equals(s(sp, "id")))
                    return "closed".equals(s(sp, "state")) ? "Sprint '" + s(sp, "name") + "' is closed." : null;
        return "Sprint with id '" + v.asText() + "' does not exist.";
    }

    private static String array(JsonNode v, String items, List<String> opts, ObjectNode p) {
        if (!v.isArray()) return "data was not an array";
        for (JsonNode e : v) {
            String bad = switch (items) {
                case "string" -> !e.isTextual() ? "Values must be strings" : e.asText().matches(".*\\s.*") ? "The label '" + e.asText() + "' contains spaces which is invalid." : null;
                case "option" -> option(e, opts);
                case "version" -> find(p.path("versions"), s(e, "name")) == null ? "Version name '" + s(e, "name") + "' is not valid" : null;
                default -> null;
            };
            if (bad != null) return bad;
        }
        return null;
    }

    private Res edit(Req r, String keyOrId) {
        ObjectNode is = issueOr404(keyOrId), f = (ObjectNode) is.get("fields");
        JsonNode b = r.json();
        Map<String, JsonNode> set = new LinkedHashMap<>();
        b.path("fields").fields().forEachRemaining(e -> set.put(e.getKey(), e.getValue()));
        // For summary or description, only the set of each update entry's first operation is read.
        // An add or remove there leaves a missing node and gets the 400 below, while Jira applies
        // add, remove and set operations.
        b.path("update").fields().forEachRemaining(e -> set.put(e.getKey(), e.getValue().path(0).path("set")));
        for (Map.Entry<String, JsonNode> e : set.entrySet()) {
            // Only summary and description can be changed; any other field gets a 400 here, while
            // Jira edits every field on the issue's edit screen.
            if (!Set.of("summary", "description").contains(e.getKey()))
                throw fieldErr(e.getKey(), "Field '" + e.getKey() + "' cannot be set. It is not on the appropriate screen, or unknown.");
            if (e.getValue().isMissingNode()) throw fail(400, jiraErr("Expected [{\"set\": value}] for " + e.getKey() + "."));
            if (e.getKey().equals("summary") && e.getValue().asText().isBlank()) throw fieldErr("summary", "You must specify a summary of the issue.");
            f.set(e.getKey(), e.getValue());
        }
        return new Res(204, null);
    }

    private Res attach(Req r, String keyOrId) {
        if (!"no-check".equalsIgnoreCase(r.header("X-Atlassian-Token"))) throw fail(403, jiraErr("XSRF check failed"));
        ObjectNode is = issueOr404(keyOrId);
        String ct = r.header("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw fail(400, jiraErr("Expected a multipart/form-data body."));
        String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        ArrayNode out = M.createArrayNode();
        for (String part : new String(r.body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"file\"[^\r\n]*?filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            // Only the file name and a size counted from the multipart part are kept, and the file
            // content is dropped, unlike Jira, which saves the uploaded file.
            ObjectNode a = obj("id", nextId(), "filename", m.group(1), "size", Math.max(0, part.length() - h - 6));
            a.put("self", baseUrl() + "/rest/api/2/attachment/" + s(a, "id"));
            ((ObjectNode) is.get("fields")).withArrayProperty("attachment").add(a);
            out.add(a);
        }
        if (out.isEmpty()) throw fail(400, jiraErr("No file part named 'file' in the request."));
        return ok(out);
    }

    private Res search(Req r) {
        String jql;
        int start, max;
        if (r.method.equals("POST")) {
            JsonNode b = r.json();
            jql = b.path("jql").asText("");
            start = b.path("startAt").asInt(0);
            max = b.path("maxResults").asInt(50);
        } else {
            jql = r.q("jql") == null ? "" : r.q("jql");
            start = parse(r.q("startAt"), 0);
            max = parse(r.q("maxResults"), 50);
        }
        start = Math.max(0, start);
        max = Math.max(0, Math.min(max, 100));
        Jql q = Jql.parse(jql, this);
        List<JsonNode> hits = new ArrayList<>();
        st.get("issues").forEach(is -> { if (q.where.test(is)) hits.add(is); });
        hits.sort(q.order);
        ArrayNode page = M.createArrayNode();
        // Each hit is returned whole whatever fields the request names, while Jira limits each
        // issue to the fields the search asks for.
        for (int i = start; i < Math.min(hits.size(), start + max); i++) page.add(hits.get(i).deepCopy());
        return ok(obj("expand", "schema,names", "startAt", start, "maxResults", max, "total", hits.size(), "issues", page));
    }

    // ---------------------------------------------------------------- add-on (Q)

    private Res addOn(Req r, String rest, boolean cloud) {
        String pathProject = null, op;
        if (cloud) {
            if (!CLOUD_OPS.contains(rest)) throw qFail(true, 404, "No such add-on resource: " + r.path);
            op = rest.substring(rest.indexOf('/') + 1).replace(".do", "");
        } else {
            int slash = rest.indexOf('/');
            if (slash > 0) {
                pathProject = rest.substring(0, slash);
                rest = rest.substring(slash + 1);
            }
            if (!(pathProject == null ? SERVER_OPS : SERVER_PROJECT_OPS).contains(rest)) throw qFail(false, 404, "No such add-on resource: " + r.path);
            op = rest;
        }
        if (op.equals("license") || op.equals("verifyAPIKey")) { // always refused, whatever key or setting
            if (cloud) return ok(obj("errorMessage", REFUSED, "data", null));
            throw qFail(false, 403, REFUSED);
        }
        String key = r.header("apiKey");
        if (key == null || key.isBlank()) throw qFail(cloud, 401, "The apiKey header is required.");
        boolean get = r.method.equals("GET"), either = op.equals("platform") || op.equals("executionresult");
        if (either ? !get && !r.method.equals("POST") : get != GET_OPS.contains(op)) throw qFail(cloud, 405, r.method + " is not allowed here.");
        JsonNode b = get ? NullNode.instance : r.json();
        switch (op) {
            case "bulkAssociateTsToStory", "bulkAssociateAsToTs" -> { return link(cloud, b, op.endsWith("Story") ? "story" : "scenario"); }
            case "addBulkStepUnits" -> { return stepUnits(cloud, b); }
            case "addBulkAutomationAttributes" -> {
                for (JsonNode a : b) if (find(s(a, "issueId")) == null) throw qFail(cloud, 400, "Issue " + s(a, "issueId") + " does not exist.");
                for (JsonNode a : b) map("automation").set(s(a, "issueId"), obj("automationId1", a.get("automationId1"), "automationId2", a.get("automationId2")));
                return done(cloud);
            }
            case "platform", "getPlatformListForUtility", "addPlatform" -> {
                if (get) return listing(cloud, platforms(cloud, r.q("projectId")), "platformType", "platforms", r);
                return create(cloud, platforms(cloud, s(b, "projectId")), cloud ? s(b, "platformType") : s(b, "name"), "Platform", null);
            }
            case "addBulkPlatformsToTestRuns" -> {
                String pid = cloud ? s(b, "projectId") : pathProject;
                ArrayNode pool = platforms(cloud, pid);
                JsonNode rows = cloud ? b.path("platforms") : b;
                for (JsonNode x : rows) {
                    if (!type(s(x, "testRunIssueId")).equals("test run")) throw qFail(cloud, 400, "Test run " + s(x, "testRunIssueId") + " does not exist.");
                    if (find(pool, s(x, "platform")) == null) throw qFail(cloud, 400, "Platform '" + s(x, "platform") + "' does not exist in project " + pid + ".");
                }
                for (JsonNode x : rows) map("runPlatforms").put(s(x, "testRunIssueId"), s(find(pool, s(x, "platform")), "name"));
                return done(cloud);
            }
            case "executionresult", "getResultsForUtility", "createResult" -> {
                if (get) return listing(cloud, statuses(cloud, r.q("projectId")), "resultType", "executionResults", r);
                ArrayNode pool = statuses(cloud, s(b, "projectId"));
                return create(cloud, pool, cloud ? s(b, "resultType") : s(b, "name"), "Result status",
                        obj("foreColor", s(b, cloud ? "textColor" : "foreColor"), "backColor", s(b, cloud ? "color" : "backColor"), "custom", true));
            }
            case "addBulkTestExecutions" -> { return executions(cloud, cloud ? s(b, "projectId") : pathProject, cloud ? b.path("executions") : b); }
            case "getExhaustiveIssueList", "getBlankStory" -> { return ok(obj(cloud ? "data" : "result", tree(b, op.equals("getBlankStory")))); }
            case "getExhaustiveExecutionList" -> { return ok(obj("result", executionList(b))); }
            case "syncIssues" -> {
                list("synced").addAll((ArrayNode) (b.isArray() ? b : M.createArrayNode()));
                return done(true);
            }
            case "removeMapping" -> { return removeMapping(cloud, r.q("issueType"), b); }
            case "FolderSync" -> { return folderSync(cloud, r.q("projectId"), b); }
            case "getFolderDetail" -> {
                ArrayNode out = M.createArrayNode();
                for (JsonNode id : b) {
                    JsonNode fs = st.get("issueFolders").path(id.asText());
                    if (fs.isEmpty()) continue;
                    List<String> ids = new ArrayList<>();
                    fs.forEach(x -> ids.add(x.asText()));
                    out.add(obj("testCaseKey", id.asText(), "folderIds", String.join(",", ids),
                            "project_id", st.get("issues").path(id.asText()).path("fields").path("project").path("id").asText()));
                }
                return ok(obj("result", out));
            }
            case "getAbsoultePaths" -> {
                projectQ(cloud, r.q("projectId"));
                return ok(obj("result", st.get("folders").path(r.q("projectId")).isMissingNode() ? M.createArrayNode() : st.get("folders").get(r.q("projectId")).deepCopy()));
            }
            default -> throw qFail(cloud, 404, "No such add-on resource: " + r.path);
        }
    }

    private ObjectNode projectQ(boolean cloud, String id) {
        ObjectNode p = null;
        for (JsonNode x : st.get("projects")) if (id != null && id.equals(s(x, "id"))) p = (ObjectNode) x;
        if (p == null) throw qFail(cloud, 400, "Project id '" + id + "' is not valid.");
        return p;
    }

    private ArrayNode platforms(boolean cloud, String pid) {
        projectQ(cloud, pid);
        return map("platforms").withArrayProperty(pid);
    }

    private ArrayNode statuses(boolean cloud, String pid) {
        projectQ(cloud, pid);
        ObjectNode all = map("resultStatuses");
        if (!all.has(pid)) {
            ArrayNode a = all.putArray(pid);
            for (JsonNode d : st.get("defaultResultStatuses")) a.add(((ObjectNode) d.deepCopy()).put("id", nextId()).put("custom", false));
        }
        return (ArrayNode) all.get(pid);
    }

    /** A platform or result-status list: cloud {"data":[...]}, server paged by offset under result.{serverKey}. */
    private Res listing(boolean cloud, ArrayNode pool, String nameKey, String serverKey, Req r) {
        List<JsonNode> all = new ArrayList<>();
        for (JsonNode x : pool) {
            ObjectNode o = obj("id", s(x, "id"), nameKey, s(x, "name"));
            if (nameKey.equals("resultType")) {
                if (cloud) {
                    o.put("color", s(x, "backColor")).put("textColor", s(x, "foreColor"));
                    if (!x.path("custom").asBoolean()) o.put("defaultYn", "Y");
                } else o.put("custom", x.path("custom").asBoolean()).put("backColor", s(x, "backColor")).put("foreColor", s(x, "foreColor"));
            }
            all.add(o);
        }
        if (cloud) return ok(obj("data", all));
        int off = Math.max(0, parse(r.q("offset"), 0));
        List<JsonNode> pageList = all.subList(Math.min(off, all.size()), Math.min(all.size(), off + PAGE));
        return ok(obj("result", obj(serverKey, pageList, "total", all.size(), "maxResults", PAGE, "offset", off)));
    }

    private Res create(boolean cloud, ArrayNode pool, String name, String what, ObjectNode extra) {
        if (name == null || name.isBlank()) throw qFail(cloud, 400, what + " name is required.");
        if (find(pool, name.trim()) != null) throw qFail(cloud, 400, what + " '" + name + "' already exists.");
        ObjectNode x = obj("id", nextId(), "name", name.trim());
        if (extra != null) x.setAll(extra);
        pool.add(x);
        return ok(obj(cloud ? "data" : "result", x.deepCopy()));
    }

    private Res link(boolean cloud, JsonNode b, String kind) {
        if (!b.isArray()) throw qFail(cloud, 400, "Expected an array of links.");
        for (JsonNode l : b) {
            String parent = type(s(l, "parentId")), child = type(s(l, "childId"));
            boolean fits = kind.equals("scenario") ? parent.equals("test scenario") && Set.of("test case", "action step").contains(child)
                    : !parent.isEmpty() && !TEST_TYPES.contains(parent) && Set.of("test scenario", "test case", "action step").contains(child);
            if (!fits) throw qFail(cloud, 400, "Cannot link " + s(l, "childId") + " (" + child + ") under " + s(l, "parentId") + " (" + parent + ").");
        }
        for (JsonNode l : b) {
            boolean dup = false;
            for (JsonNode x : list("links"))
                dup |= kind.equals(s(x, "kind")) && s(l, "parentId").equals(s(x, "parentId")) && s(l, "childId").equals(s(x, "childId"));
            if (!dup) list("links").add(obj("id", nextId(), "kind", kind, "parentId", s(l, "parentId"), "childId", s(l, "childId"),
                    "parentScenarioId", s(l, "parentScenarioId")));
        }
        return done(cloud);
    }

    private Res stepUnits(boolean cloud, JsonNode b) {
        ArrayNode result = M.createArrayNode();
        for (JsonNode x : b) {
            String parent = s(x, "actionStepId");
            if (!Set.of("test case", "action step").contains(type(parent))) {
                result.add(obj("id", x.get("id"), "errorMessage", "Test case " + parent + " does not exist."));
                continue;
            }
            String id = nextId();
            list("stepUnits").add(obj("id", id, "actionStepId", parent, "stepDetails", s(x, "stepDetails"), "testData", s(x, "testData"),
                    "expectedResult", s(x, "expectedResult"), "userKey", s(x, "userKey")));
            result.add(obj("id", x.get("id"), "stepUnitId", id));
        }
        return ok(obj("result", result));
    }

    private Res executions(boolean cloud, String pid, JsonNode rows) {
        ArrayNode pool = statuses(cloud, pid), add = M.createArrayNode();
        if (!rows.isArray()) throw qFail(cloud, 400, "Expected an array of executions.");
        for (JsonNode row : rows) {
            ObjectNode e = row.deepCopy();
            if (!type(s(e, "testRunId")).equals("test run")) throw qFail(cloud, 400, "Test run " + s(e, "testRunId") + " does not exist.");
            if (e.hasNonNull("result")) {
                JsonNode status = find(pool, s(e, "result"));
                if (status == null) throw qFail(cloud, 400, "Result status '" + s(e, "result") + "' does not exist in project " + pid + ".");
                e.put("result", s(status, "name"));
            }
            add.add(e.put("id", nextId()).put("projectId", pid));
        }
        list("executions").addAll(add);
        return done(cloud);
    }

    private ArrayNode executionList(JsonNode runIds) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode run : runIds)
            for (JsonNode e : list("executions"))
                if (run.asText().equals(s(e, "testRunId")))
                    out.add(obj("testRunIssueId", s(e, "testRunId"), "storyIssueId", s(e, "storyId"), "testScenarioIssueId", s(e, "testScenarioId"),
                            "actionStepIssueId", s(e, "actionStepId"), "stepUnitId", s(e, "stepUnitId"), "resultStatus", s(e, "result"),
                            "comment", s(e, "comments"), "duration", s(e, "duration"), "errorName", s(e, "errorName"), "message", s(e, "message"),
                            "stackTrace", s(e, "stacktrace"), "metadata", e.get("errorMetaData"), "errorMessage", s(e, "errorMessage"),
                            "actualResult", s(e, "actualResult"), "defects", defects(e.get("defects"))));
        return out;
    }

    /** Server sends defects as [ids], cloud as {"defectList":[{"defectIssueId",...}]}; both read back as "id,id". */
    private static String defects(JsonNode d) {
        if (d == null) return null;
        List<String> ids = new ArrayList<>();
        for (JsonNode x : d.isArray() ? d : d.path("defectList")) ids.add(x.isObject() ? s(x, "defectIssueId") : x.asText());
        return ids.isEmpty() ? null : String.join(",", ids);
    }

    private Res removeMapping(boolean cloud, String issueType, JsonNode ids) {
        Set<String> drop = new HashSet<>();
        ids.forEach(x -> drop.add(x.asText()));
        String field, kind = null, from;
        switch (issueType == null ? "" : issueType) {
            case "Test Run" -> { from = "executions"; field = "testRunId"; }
            case "Test Case" -> { from = "stepUnits"; field = "actionStepId"; }
            case "Test Scenario" -> { from = "links"; field = "parentId"; kind = "scenario"; }
            case "Story" -> { from = "links"; field = "parentId"; kind = "story"; }
            default -> throw qFail(cloud, 400, "issueType must be Test Run, Test Case, Test Scenario or Story.");
        }
        ArrayNode a = list(from);
        for (int i = a.size() - 1; i >= 0; i--)
            if (drop.contains(s(a.get(i), field)) && (kind == null || kind.equals(s(a.get(i), "kind")))) a.remove(i);
        return done(cloud);
    }

    private Res folderSync(boolean cloud, String pid, JsonNode rows) {
        projectQ(cloud, pid);
        for (JsonNode x : rows) if (x.hasNonNull("issueId") && find(s(x, "issueId")) == null) throw qFail(cloud, 400, "Issue " + s(x, "issueId") + " does not exist.");
        ArrayNode folders = map("folders").withArrayProperty(pid);
        for (JsonNode x : rows) {
            if (!x.hasNonNull("issueId")) continue;
            ArrayNode mine = map("issueFolders").withArrayProperty(s(x, "issueId"));
            for (JsonNode fp : x.path("folderPath")) {
                String path = "", id = null;
                for (String part : fp.asText().split("/")) {
                    if (part.isBlank()) continue;
                    path += "/" + part.trim();
                    id = null;
                    for (JsonNode f : folders) if (path.equals(s(f, "text"))) id = s(f, "id");
                    if (id == null) folders.add(obj("id", id = nextId(), "text", path));
                }
                String leaf = id;
                if (leaf != null && !mine.toString().contains("\"" + leaf + "\"")) mine.add(leaf);
            }
        }
        return done(cloud);
    }

    // ---------------------------------------------------------------- hierarchy

    /**
     * The export roots among the sent ids: those with no ancestor among them, by id. The blank-story
     * list holds the roots that are scenarios or test cases under no story at all; the exhaustive
     * list holds the others (stories, runs, and test issues under a story outside the selection).
     */
    private ArrayNode tree(JsonNode ids, boolean blank) {
        Set<String> sent = new LinkedHashSet<>();
        for (JsonNode i : ids) sent.add(i.asText());
        List<String> roots = sent.stream().filter(id -> st.get("issues").has(id))
                .filter(id -> Collections.disjoint(ancestors(id), sent))
                .filter(id -> blank == (Set.of("test scenario", "test case", "action step").contains(type(id))
                        && ancestors(id).stream().allMatch(a -> TEST_TYPES.contains(type(a)))))
                .sorted(Comparator.comparingLong(Long::parseLong)).collect(Collectors.toList());
        ArrayNode out = M.createArrayNode();
        for (String id : roots) out.add(node(id, null, new HashSet<>()));
        return out;
    }

    private Set<String> ancestors(String id) {
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>(List.of(id));
        while (!todo.isEmpty()) {
            String c = todo.remove(0);
            for (JsonNode l : list("links")) if (c.equals(s(l, "childId")) && seen.add(s(l, "parentId"))) todo.add(s(l, "parentId"));
        }
        return seen;
    }

    private ObjectNode node(String id, String mapId, Set<String> path) {
        String t = type(id);
        ObjectNode n = obj("type", st.get("issues").get(id).path("fields").path("issuetype").path("name").asText(), "id", id);
        if (mapId != null) n.put("mapId", mapId);
        JsonNode a = st.get("automation").path(id);
        for (String k : List.of("automationId1", "automationId2")) if (a.hasNonNull(k)) n.put(k, a.get(k).asText());
        if (st.get("runPlatforms").hasNonNull(id)) n.put("platform", st.get("runPlatforms").get(id).asText());
        ArrayNode kids = n.putArray("children");
        if (!path.add(id)) return n;
        if (t.equals("test case") || t.equals("action step")) {
            for (JsonNode su : list("stepUnits"))
                if (id.equals(s(su, "actionStepId")))
                    kids.add(obj("type", "Step Unit", "id", s(su, "id"), "stepDetails", s(su, "stepDetails"), "testData", s(su, "testData"),
                            "expectedResult", s(su, "expectedResult")));
        } else if (!t.equals("test run")) {
            String kind = t.equals("test scenario") ? "scenario" : "story";
            for (JsonNode l : list("links"))
                if (id.equals(s(l, "parentId")) && kind.equals(s(l, "kind")) && !l.hasNonNull("parentScenarioId") && st.get("issues").has(s(l, "childId")))
                    kids.add(node(s(l, "childId"), s(l, "id"), path));
        }
        path.remove(id);
        return n;
    }
}
