// Stand-in for the Bioregister server: one program on the JDK's HTTP server, bound to 127.0.0.1,
// answering the REST calls and browser pages the plug-in uses. State is kept in memory.
// Usage: BioregisterServer [--projects-required] PORT NAME:PASSWORD...
package com.nordedex.bip.server;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BioregisterServer implements HttpHandler {

    private static final String COOKIE = "JSESSIONID";
    private static final String LOGIN_PAGE = "/browser/login.jsp";
    private static final String SUCCESS_PAGE = "/browser/custom/authenticationSuccess.jsp";
    private static final Pattern PAGE = Pattern.compile("/bioregister/(clone|vector)/(uploadSequences|create|list|show/(\\d+))");
    private static final String DUPLICATE = "sequence already registered";
    private static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER).build();

    private final Map<String, String> users;
    private final Store store;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Session {
        final String user;
        String message;

        Session(String user) {
            this.user = user;
        }
    }

    private record Part(String fileName, byte[] content) {}

    /** An answer with a status other than 200, raised anywhere in a handler. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its path, query (and form) parameters, body and session. */
    private final class Req {
        final HttpExchange ex;
        final String path;
        final boolean post;
        final Map<String, String> params;
        final byte[] body;
        Session session;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            post = "POST".equals(ex.getRequestMethod());
            body = ex.getRequestBody().readAllBytes();
            params = parseParams(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !path.startsWith("/bioregister/api/")) {
                params.putAll(parseParams(new String(body, UTF_8)));
            }
            for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : cookies.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                        session = sessions.get(kv[1]);
                    }
                }
            }
        }
    }

    BioregisterServer(Map<String, String> users, Store store) {
        this.users = users;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        boolean projectsRequired = false;
        Integer port = null;
        Map<String, String> users = new LinkedHashMap<>();
        for (String arg : args) {
            if (arg.equals("--projects-required")) {
                projectsRequired = true;
            } else if (port == null && arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else if (arg.indexOf(':') > 0) {
                users.put(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));
            } else {
                port = null;
                break;
            }
        }
        if (port == null || users.isEmpty()) {
            System.err.println("Usage: BioregisterServer [--projects-required] PORT NAME:PASSWORD...");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BioregisterServer(users, new Store(projectsRequired)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Bioregister server stand-in on http://127.0.0.1:" + port + (projectsRequired ? " (projects required)" : ""));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        boolean api = ex.getRequestURI().getPath().startsWith("/bioregister/api/");
        try {
            route(new Req(ex));
        } catch (Fail e) {
            if (api && e.status != 401) {
                json(ex, e.status, Map.of("errors", List.of(e.getMessage())));
            } else {
                send(ex, e.status, "text/html; charset=utf-8", page("Error", "<div class=\"body\"><p>" + esc(e.getMessage())
                        + "</p><p>Error " + e.status + "</p></div>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/html; charset=utf-8", page("Error", "<div class=\"body\"><p>" + esc(String.valueOf(e)) + "</p></div>"));
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        if (r.path.equals(LOGIN_PAGE)) {
            String url = r.params.getOrDefault("url", SUCCESS_PAGE);
            if (!r.post) {
                loginPage(r, url, null);
            } else if (r.params.get("password") != null && r.params.get("password").equals(users.get(r.params.get("username")))) {
                startSession(r, r.params.get("username"));
                redirect(r, url.startsWith("/") && !url.startsWith("//") ? url : SUCCESS_PAGE);
            } else {
                loginPage(r, url, "Wrong user name or password");
            }
            return;
        }
        if (r.path.startsWith("/bioregister/api/")) {
            List<String> segments = Arrays.stream(r.ex.getRequestURI().getRawPath().substring(17).split("/"))
                    .map(s -> URLDecoder.decode(s, UTF_8)).toList();
            api(r, segments);
            return;
        }
        Matcher page = PAGE.matcher(r.path);
        boolean success = r.path.equals(SUCCESS_PAGE);
        if (!success && !page.matches()) {
            throw new Fail(404, "No page " + r.path);
        }
        String user = pageUser(r);
        if (user == null) {
            String query = r.ex.getRequestURI().getRawQuery();
            redirect(r, LOGIN_PAGE + "?url=" + URLEncoder.encode(r.path + (query == null ? "" : "?" + query), UTF_8));
            return;
        }
        if (success) {
            String token = HexFormat.of().formatHex(randomBytes());
            tokens.put(token, user);
            html(r, page("Authenticated", "<p>Logged in as " + esc(user) + "</p><input type=\"hidden\" id=\"token\" value=\"" + token
                    + "\"><input type=\"hidden\" id=\"isid\" value=\"" + esc(user) + "\">"));
            return;
        }
        boolean vector = page.group(1).equals("vector");
        String what = page.group(2);
        if (page.group(3) != null) {
            showPage(r, vector, Long.parseLong(page.group(3)));
        } else if (what.equals("list")) {
            listPage(r, vector);
        } else if (what.equals(vector ? "create" : "uploadSequences")) {
            registration(r, user, vector);
        } else {
            throw new Fail(404, "No page " + r.path);
        }
    }

    // ---- sessions and tokens

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private void startSession(Req r, String user) {
        String id = HexFormat.of().formatHex(randomBytes());
        r.session = new Session(user);
        sessions.put(id, r.session);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
    }

    /** The user of a page: by its token parameter (which starts a session), else by the session cookie. */
    private String pageUser(Req r) {
        String user = tokens.get(r.params.get("token"));
        if (user != null && (r.session == null || !r.session.user.equals(user))) {
            startSession(r, user);
        }
        return r.session == null ? null : r.session.user;
    }

    // ---- pages

    private void loginPage(Req r, String url, String error) throws IOException {
        html(r, page("Login", "<h1>Bioregister</h1>" + (error == null ? "" : "<p class=\"errors\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + LOGIN_PAGE + "\"><input type=\"hidden\" name=\"url\" value=\"" + esc(url) + "\">"
                + "<table><tr><td>User name</td><td><input type=\"text\" name=\"username\"></td></tr>"
                + "<tr><td>Password</td><td><input type=\"password\" name=\"password\"></td></tr></table>"
                + "<input type=\"submit\" value=\"Log in\"></form>"));
    }

    private void registration(Req r, String user, boolean vector) throws IOException {
        Store.Upload upload = null;
        try {
            upload = store.uploads.get(Long.parseLong(r.params.getOrDefault("uploadId", "")));
        } catch (NumberFormatException e) {
            // no such upload
        }
        if (upload == null || !upload.user().equals(user)) {
            throw new Fail(404, "No upload with id " + r.params.get("uploadId"));
        }
        Store.SubType subType = null;
        String typeParam = r.params.get("type");
        if (r.params.get("subType.id") != null) {
            subType = store.subType(vector, r.params.get("subType.id"));
            if (subType == null) {
                throw new Fail(404, "No " + Store.typeName(vector) + " subtype " + r.params.get("subType.id"));
            }
        } else if (!vector && (typeParam == null || !Store.UPLOAD_TYPES.containsValue(parseInt(typeParam)))) {
            throw new Fail(400, "No sequence type or subtype given");
        }
        Store.Seq seq = upload.records().get(0);
        int type = vector ? 2 : subType == null ? parseInt(typeParam) : seq.protein() ? 1 : 3;
        List<String> errors = new ArrayList<>();
        if (r.post) {
            Store.Project project = store.project(r.params.getOrDefault("project", ""));
            Store.Seq named = new Store.Seq(r.params.getOrDefault("name", seq.name()), r.params.get("description"), seq.residues(),
                    seq.protein(), seq.circular(), seq.features());
            Store.Result result = store.register(user, named, vector, type, subType, project, f -> r.params.get(f.code()), errors);
            if (result.entity() != null) {
                String show = "/bioregister/" + (vector ? "vector" : "clone") + "/show/" + result.entity().id;
                if (!result.created()) {
                    r.session.message = "Not saved, " + DUPLICATE + ": <a href=\"" + show + "\">" + result.entity().bioregId + "</a><br>";
                }
                redirect(r, result.created() || !vector ? show : "/bioregister/vector/list");
                return;
            }
        }
        Function<String, String> value = k -> esc(r.post ? r.params.getOrDefault(k, "") : "");
        StringBuilder b = new StringBuilder("<h1>Register " + Store.typeName(vector) + ": "
                + esc(subType != null ? subType.name() : Store.TYPE_NAMES.get(type)) + "</h1>");
        errors.forEach(e -> b.append("<p class=\"errors\">").append(esc(e)).append("</p>"));
        b.append("<form method=\"post\" action=\"").append(r.path).append("\">")
                .append(hidden("token", r.params.getOrDefault("token", ""))).append(hidden("uploadId", String.valueOf(upload.id())))
                .append(subType != null ? hidden("subType.id", String.valueOf(subType.id())) : vector ? "" : hidden("type", typeParam))
                .append("<table>")
                .append(row("Name *", "<input type=\"text\" name=\"name\" value=\"" + esc(r.post ? r.params.get("name") : seq.name()) + "\">"))
                .append(row("Description", "<input type=\"text\" name=\"description\" value=\""
                        + esc(r.post ? r.params.get("description") : seq.description()) + "\">"))
                .append(row("Sequence", "<pre>" + esc(seq.residues()) + "</pre>" + seq.residues().length()
                        + (seq.protein() ? " aa" : " bp") + (seq.circular() ? ", circular" : ", linear")))
                .append(row("Features", features(seq)));
        if (store.projectsRequired) {
            StringBuilder select = new StringBuilder("<select name=\"project\"><option value=\"\">Select a project</option>");
            store.projects.forEach(p -> select.append("<option value=\"").append(p.id()).append("\"")
                    .append(String.valueOf(p.id()).equals(r.params.get("project")) ? " selected" : "").append(">")
                    .append(esc(p.name())).append("</option>"));
            b.append(row("Project *", select + "</select>"));
        }
        for (Store.Field f : store.fields(subType)) {
            if (!f.code().equals("project")) {
                b.append(row(f.name() + (f.required() ? " *" : ""), "<input type=\"text\" name=\"" + f.code() + "\" value=\""
                        + value.apply(f.code()) + "\">"));
            }
        }
        html(r, page("Register", b.append("</table><input type=\"submit\" value=\"Register\"></form>").toString()));
    }

    private void showPage(Req r, boolean vector, long id) throws IOException {
        Store.Entity e = store.entity(vector, id);
        if (e == null) {
            throw new Fail(404, "No " + Store.typeName(vector) + " with id " + id);
        }
        StringBuilder b = new StringBuilder(flash(r) + "<h1>" + Store.typeName(vector) + " " + e.bioregId + "</h1><table class=\"props\">")
                .append(prop("Bioregister Id", e.bioregId))
                .append(prop("Name", esc(e.name)))
                .append(prop("Description", esc(e.description)))
                .append(prop("Type", Store.TYPE_NAMES.get(e.type)))
                .append(prop("Subtype", e.subType == null ? "" : esc(e.subType.name())));
        if (e.project != null) {
            b.append(prop("Project", "<a href=\"/bioregister/" + (vector ? "vector" : "clone") + "/list\">" + esc(e.project.name()) + "</a>"));
        }
        for (Store.Field f : store.fields(e.subType)) {
            if (!f.code().equals("project")) {
                b.append(prop(f.name(), e.props.get(f.code()) == null ? "" : esc(e.props.get(f.code()).toString())));
            }
        }
        b.append(prop("Sequence", e.seq.residues().length() + (e.seq.protein() ? " aa" : " bp") + (e.seq.circular() ? ", circular" : ", linear")))
                .append(prop("Features", features(e.seq)))
                .append(prop("Registered", Store.DATE.format(e.created) + " by " + esc(e.owner)));
        html(r, page(e.bioregId, b.append("</table>").toString()));
    }

    private void listPage(Req r, boolean vector) throws IOException {
        StringBuilder b = new StringBuilder(flash(r) + "<h1>" + Store.typeName(vector) + "s</h1><table class=\"list\">");
        for (Store.Entity e : store.entities) {
            if (e.vector == vector) {
                b.append("<tr><td><a href=\"/bioregister/").append(vector ? "vector" : "clone").append("/show/").append(e.id).append("\">")
                        .append(e.bioregId).append("</a></td><td>").append(esc(e.name)).append("</td></tr>");
            }
        }
        html(r, page(Store.typeName(vector) + "s", b.append("</table>").toString()));
    }

    private String flash(Req r) {
        String message = r.session.message;
        r.session.message = null;
        return message == null ? "" : "<div class=\"message\">" + message + "</div>";
    }

    private static String features(Store.Seq seq) {
        return seq.features().stream().map(f -> esc(f.type() + " " + f.start() + ".." + f.end() + " " + f.description()
                + (f.notes() == null ? "" : " (" + f.notes() + ")"))).collect(Collectors.joining("<br>"));
    }

    private static String row(String name, String value) {
        return "<tr><td>" + esc(name) + "</td><td>" + value + "</td></tr>";
    }

    private static String prop(String name, String value) {
        return "<tr class=\"prop\"><td class=\"name\">" + esc(name) + "</td><td class=\"value\">" + value + "</td></tr>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    // ---- REST: /bioregister/api/..., each with ?token=

    private void api(Req r, List<String> s) throws Exception {
        String user = tokens.get(r.params.get("token"));
        if (user == null) {
            throw new Fail(401, "Invalid or expired token");
        }
        int n = s.size();
        String first = s.get(0);
        if (n == 1 && !r.post && first.equals("version")) {
            json(r.ex, 200, Map.of("version", "6.1"));
            return;
        }
        if (n == 1 && !r.post && first.equals("resourceType")) {
            List<Object> types = new ArrayList<>();
            types.add(Store.obj("id", 0, "name", "Clone", "dbName", "CLONE", "owningClass", null, "canView", true, "canCreate", true));
            types.add(Store.obj("id", 2, "name", "Vector", "dbName", "VECTOR", "owningClass", null, "canView", true, "canCreate", true));
            store.subTypes.forEach(t -> types.add(Store.obj("id", t.id(), "name", t.name(), "dbName", t.dbName(),
                    "owningClass", t.owningClass(), "canView", t.canView(), "canCreate", t.canCreate())));
            json(r.ex, 200, types);
            return;
        }
        if (n == 1 && !r.post && first.equals("project")) {
            json(r.ex, 200, store.projects.stream().map(Store::json).toList());
            return;
        }
        Boolean vector = Store.isVector(first);
        String second = n > 1 ? s.get(1) : "";
        if (vector == null || n < 2) {
            throw new Fail(404, "No resource " + String.join("/", s));
        } else if (!r.post && (n == 2 && second.equals("info") || n == 3 && s.get(2).equals("info"))) {
            info(r, n == 2 ? null : subType(vector, second));
        } else if (r.post && vector && n == 2 && second.equals("fileUpload")) {
            Part part = filePart(r, "file");
            List<Store.Seq> records;
            try {
                records = GenBank.read(part.content());
            } catch (Exception e) {
                throw new Fail(400, "Could not read the GenBank file: " + e.getMessage());
            }
            json(r.ex, 200, Map.of("uploadId", store.addUpload(user, part.fileName(), records).id()));
        } else if (r.post && (vector && n == 2 && second.equals("genbank")
                || !vector && n == 3 && s.get(2).equals("genbank") && Store.UPLOAD_TYPES.containsKey(second))) {
            bulkRegistration(r, user, vector, vector ? 2 : Store.UPLOAD_TYPES.get(second));
        } else if (r.post && n == 2 && second.equals("find")) {
            try {
                json(r.ex, 200, store.find(vector, JSON.readTree(r.body)).stream().map(Store::json).toList());
            } catch (IllegalArgumentException | IOException e) {
                throw new Fail(400, "Bad search request: " + e.getMessage());
            }
        } else if (!r.post && n >= 4 && n <= 5 && s.get(n - 3).equals("template") && s.get(n - 2).equals("download")) {
            templateDownload(r, vector, n == 5 ? subType(vector, second) : null, s.get(n - 1));
        } else if (r.post && n == 3 && second.equals("template") && s.get(2).equals("upload")) {
            templateUpload(r, vector);
        } else if (!r.post && vector && n == 2 && second.matches("\\d+")) {
            Store.Entity e = store.entity(true, Long.parseLong(second));
            if (e == null) {
                throw new Fail(404, "No vector with id " + second);
            }
            json(r.ex, 200, Store.json(e));
        } else {
            throw new Fail(404, "No resource " + String.join("/", s));
        }
    }

    private Store.SubType subType(boolean vector, String key) {
        Store.SubType subType = store.subType(vector, key);
        if (subType == null) {
            throw new Fail(404, "No " + Store.typeName(vector) + " subtype " + key);
        }
        return subType;
    }

    private void info(Req r, Store.SubType subType) throws IOException {
        List<Store.Field> fields = store.fields(subType);
        Map<String, Object> info = Store.obj("_canView", subType == null || subType.canView(), "_canCreate", subType == null || subType.canCreate(),
                "_customFieldsOrder", fields.stream().map(Store.Field::code).toList());
        fields.forEach(f -> info.put(f.code(), Store.obj("name", f.name(), "code", f.code(), "type", f.type(), "required", f.required(), "many", false)));
        json(r.ex, 200, info);
    }

    private void bulkRegistration(Req r, String user, boolean vector, int type) throws IOException {
        JsonNode body = JSON.readTree(r.body);
        List<String> errors = new ArrayList<>();
        Store.Upload upload = store.uploads.get(body.path("uploadId").asLong());
        if (upload == null || !upload.user().equals(user)) {
            errors.add("No upload with id " + body.path("uploadId").asText());
        }
        Store.SubType subType = null;
        if (body.path("subType").has("id")) {
            subType = store.subType(vector, body.path("subType").path("id").asText());
            if (subType == null) {
                errors.add("No " + Store.typeName(vector) + " subtype " + body.path("subType").path("id").asText());
            }
        }
        Store.Project project = null;
        if (body.hasNonNull("project")) {
            project = store.project(body.path("project").asText());
            if (project == null) {
                errors.add("No project with id " + body.path("project").asText());
            }
        }
        Store.Result result = errors.isEmpty()
                ? store.register(user, upload.records().get(0), vector, type, subType, project,
                        f -> Stream.of(f.code(), f.name()).filter(k -> body.path(k).isValueNode() && !body.path(k).isNull())
                                .map(k -> body.get(k).asText()).findFirst().orElse(null), errors)
                : new Store.Result(null, false, errors);
        Map<String, Object> answer = result.entity() == null
                ? Store.obj("created", false, "errors", errors)
                : Store.obj("id", result.entity().id, "bioregId", result.entity().bioregId, "created", result.created());
        if (vector && result.entity() == null) {
            answer.put("sequence", List.of(errors));
        }
        json(r.ex, 200, List.of(answer));
    }

    private void templateDownload(Req r, boolean vector, Store.SubType subType, String ids) throws IOException {
        List<Store.Entity> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                Store.Entity e = store.entity(vector, id.trim());
                if (e == null) {
                    throw new Fail(404, "No " + Store.typeName(vector) + " with Bioregister Id " + id.trim());
                }
                list.add(e);
            }
        }
        if (list.isEmpty()) {
            throw new Fail(400, "No Bioregister Id given");
        }
        String name = subType == null ? Store.typeName(vector) : subType.dbName();
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "_template.xlsx\"");
        send(r.ex, 200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                Templates.write(name, list, store.fields(list, subType)));
    }

    private void templateUpload(Req r, boolean vector) throws IOException {
        List<Map<String, String>> rows;
        try {
            rows = Templates.read(filePart(r, "upfile").content());
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(400, "Not an XLS template: " + e.getMessage());
        }
        List<String> errors = new ArrayList<>();
        List<Runnable> updates = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> row = rows.get(i);
            String where = "Row " + (i + 2) + ": ";
            Store.Entity e = store.entity(vector, row.getOrDefault(Templates.ID, ""));
            if (e == null) {
                errors.add(where + "no " + Store.typeName(vector) + " with Bioregister Id " + row.get(Templates.ID));
                continue;
            }
            Store.Project project = e.project;
            String projectName = row.get(store.projectField.name());
            if (projectName != null) {
                project = projectName.isEmpty() ? null : store.project(projectName);
                if (!projectName.isEmpty() && project == null) {
                    errors.add(where + "no project " + projectName);
                } else if (project == null && store.projectsRequired) {
                    errors.add(where + "Project is required");
                }
            }
            List<String> rowErrors = new ArrayList<>();
            Map<String, Object> props = store.readProps(store.fields(e.subType),
                    f -> row.containsKey(f.name()) ? row.get(f.name()) : e.props.containsKey(f.code()) ? e.props.get(f.code()).toString() : null,
                    rowErrors);
            rowErrors.forEach(m -> errors.add(where + m));
            String name = row.get(Templates.NAME);
            if (name != null && name.isEmpty()) {
                errors.add(where + "Name is required");
            }
            Store.Project newProject = project;
            updates.add(() -> {
                e.name = name == null ? e.name : name;
                e.description = row.getOrDefault(Templates.DESCRIPTION, e.description);
                e.project = newProject;
                e.props = props;
            });
        }
        if (!errors.isEmpty()) {
            throw new Fail(400, String.join("; ", errors));
        }
        updates.forEach(Runnable::run);
        json(r.ex, 200, Map.of("message", "Updated " + updates.size() + " " + Store.typeName(vector) + " entities"));
    }

    // ---- HTTP helpers

    /** The named part of a multipart/form-data body, or else its first file. */
    private static Part filePart(Req r, String name) {
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            throw new Fail(400, "Expected a multipart/form-data body");
        }
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String chunk : new String(r.body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int end = chunk.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = chunk.substring(0, end);
            String content = chunk.substring(end + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            Matcher partName = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            parts.put(partName.find() ? partName.group(1) : "", new Part(fileName.find() ? fileName.group(1) : null, content.getBytes(ISO_8859_1)));
        }
        Part part = parts.containsKey(name) ? parts.get(name)
                : parts.values().stream().filter(p -> p.fileName() != null).findFirst().orElse(null);
        if (part == null) {
            throw new Fail(400, "No file in the request");
        }
        return part;
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return params;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(Req r, String location) throws IOException {
        r.ex.getResponseHeaders().set("Location", location);
        r.ex.sendResponseHeaders(303, -1);
    }

    private static void html(Req r, String html) throws IOException {
        send(r.ex, 200, "text/html; charset=utf-8", html);
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
