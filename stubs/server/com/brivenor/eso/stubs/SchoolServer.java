package com.brivenor.eso.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working stand-in for the school's server, for the tests and the start command. It is an HTTPS
 * server on stubs.address (127.0.0.1 unless set), port 443, with the certificate of the trust store that
 * scripts/prepare-build.sh makes; the hosts file (jdk.net.hosts.file) points the app's host names at it. It
 * answers every methodcall of the app at /mobile.do whatever the host, from the request and the data in
 * stubs/server/data.json (sessions, speakers, topics, session types, pathways, evaluation questions, CME
 * quizzes, users), and zips a session's bundle from stubs/server/bundles/&lt;eventid&gt;/ on request. What
 * the requests change (users, favourite topics, evaluations, quiz answers and certificates, view traces) is
 * kept in memory until reset() reloads the data file.
 */
public final class SchoolServer {
    /** System property holding the running server's reset: tests in another class loader find it there. */
    private static final String RUNNING = "stubs.server.reset";
    /** System property holding the running server's view traces, as JSON text. */
    private static final String TRACES = "stubs.server.traces";
    /** System property that, while set, has every request dropped unanswered, as a network failure does. */
    private static final String DOWN = "stubs.server.down";
    /** System property naming the methodcall answered by an HTML page, and its status (see page). */
    private static final String PAGE = "stubs.server.page";
    /** System property: the milliseconds every answer waits, a slow network (0 unless set). */
    private static final String DELAY = "stubs.server.delay";
    private static final File DIR = new File("stubs/server");
    private static JsonObject data;

    /** An answer {"error": message} with this HTTP status. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) != null) return;
        try {
            load();
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                store.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/mobile.do", SchoolServer::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("the school server stand-in did not start", e);
        }
        System.getProperties().put(RUNNING, (Runnable) SchoolServer::load);
        System.getProperties().put(TRACES, (Supplier<String>) SchoolServer::trace);
    }

    /** The view traces sent since the last reset, by udid/session id: uniqueId, viewTime and the user's email. */
    public static String traces() {
        return ((Supplier<?>) System.getProperties().get(TRACES)).get().toString();
    }

    private static synchronized String trace() {
        return data.get("traces").toString();
    }

    /** Drops every request unanswered from now on (true), as a network failure does, or answers again (false, and at reset()). */
    public static void down(boolean down) {
        if (down) System.getProperties().put(DOWN, Boolean.TRUE);
        else System.getProperties().remove(DOWN);
    }

    /** Until the next reset, answers that methodcall with an HTML page and this status, as a proxy's error page. */
    public static void page(String methodcall, int status) {
        System.setProperty(PAGE, methodcall + " " + status);
    }

    /** Makes every answer wait that long, as over a slow network; 0 answers at once again. */
    public static void delay(long millis) {
        System.setProperty(DELAY, String.valueOf(millis));
    }

    /** Forgets every change the requests made: reloads the data file. */
    public static synchronized void reset() {
        ((Runnable) System.getProperties().getOrDefault(RUNNING, (Runnable) SchoolServer::load)).run();
    }

    private static synchronized void load() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data.add("traces", new JsonObject());
        down(false);
        System.clearProperty(PAGE);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        if (System.getProperties().get(DOWN) != null) {
            ex.close();
            return;
        }
        int status = 200;
        byte[] out;
        try {
            Thread.sleep(Long.getLong(DELAY, 0));
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("&"))));
            JsonObject user = null;
            for (JsonElement u : data.getAsJsonArray("users"))
                if (u.getAsJsonObject().get("token").getAsString().equals(p.get("token"))) user = u.getAsJsonObject();
            String[] page = System.getProperty(PAGE, "-").split(" ");
            if (page[0].equals(p.get("methodcall"))) {
                status = Integer.parseInt(page[1]);
                out = "<html><body><h1>Service unavailable</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                out = "bundle".equals(p.get("methodcall")) ? bundle(p, user) : answer(p, user).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            if (!(e instanceof Fail)) e.printStackTrace();
            status = e instanceof Fail ? ((Fail) e).status : 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static JsonElement answer(Map<String, String> p, JsonObject user) throws Exception {
        JsonObject out = new JsonObject();
        String method = String.valueOf(p.get("methodcall"));
        switch (method) {
            case "sessionlist": return sessionList(p, user);
            case "sessiondetail": {
                JsonObject e = event(p.get("id"));
                out.add("events", array(Collections.<JsonElement>singletonList(session(e, user))));
                out.add("speakers", speakers(speakerIds(e)));
                return out;
            }
            case "speakersList": {
                List<JsonElement> all = new ArrayList<>();
                data.getAsJsonArray("speakers").forEach(all::add);
                all.sort(Comparator.comparing(s -> s.getAsJsonObject().get("surname").getAsString()));
                return array(all);
            }
            case "keywordlist":
                out.add("keywords", keywords(need(user, 401)));
                return out;
            case "setuserkeywords": {
                JsonArray ids = new JsonArray();
                for (String id : ids(p.get("ids"))) {
                    if (find("keywords", "id", id) == null) throw new Fail(400, "Unknown topic " + id);
                    ids.add(id);
                }
                need(user, 401).add("keywords", ids);
                out.add("keywords", keywords(user));
                return out;
            }
            case "login": {
                JsonObject u = find("users", "email", p.get("email"));
                if (u == null || !u.get("password").getAsString().equals(p.get("password"))) throw new Fail(401, "Wrong e-mail or password");
                for (String key : new String[]{"name", "surname", "token"}) out.add(key, u.get(key));
                return out;
            }
            case "registration": {
                JsonObject u = new JsonObject();
                for (String key : new String[]{"email", "password", "name", "surname", "timezone", "promo"}) {
                    if (p.getOrDefault(key, "").isEmpty()) throw new Fail(200, "Missing " + key);
                    u.addProperty(key, p.get(key));
                }
                if (find("users", "email", p.get("email")) != null) throw new Fail(200, "The e-mail " + p.get("email") + " is already registered");
                u.addProperty("token", UUID.randomUUID().toString());
                data.getAsJsonArray("users").add(u);
                out.addProperty("message", "Welcome " + p.get("name") + ", your account is ready: you can log in now");
                return out;
            }
            case "recoverpassword":
                if (find("users", "email", p.get("email")) == null) throw new Fail(200, "No account has the e-mail " + p.get("email"));
                out.addProperty("message", "The instructions to set a new password were sent to " + p.get("email"));
                return out;
            case "evaluationQuestions":
                return data.get("evaluationQuestions");
            case "saveEvaluation": {
                JsonObject e = event(p.get("id"));
                JsonObject done = member(need(user, 401), "evaluations");
                if (!flag(e, "evaluationAvailable") || done.has(p.get("id"))) throw new Fail(409, "This session cannot be evaluated again");
                JsonObject ratings = new JsonObject();
                int rated = 0;
                for (String q : data.getAsJsonObject("evaluationQuestions").keySet()) {
                    int rating = Integer.parseInt(p.getOrDefault("question" + q, "0")); // 0: not rated
                    if (rating < 0 || rating > 5) throw new Fail(400, "A rating goes from 1 to 5");
                    if (rating > 0) rated++;
                    ratings.addProperty(q, rating);
                }
                if (rated == 0) throw new Fail(400, "Please rate the session");
                done.add(p.get("id"), ratings);
                out.addProperty("message", "Thank you: your evaluation was saved");
                return out;
            }
            case "ecmtest": {
                JsonObject answers = member(need(user, 401), "answers");
                JsonArray questions = quiz(p.get("id")).deepCopy();
                for (JsonElement q : questions) {
                    JsonElement mine = answers.get(q.getAsJsonObject().get("id").getAsString());
                    q.getAsJsonObject().addProperty("currentuser_answerid", mine == null ? 0 : mine.getAsInt());
                    q.getAsJsonObject().addProperty("currentuser_corretta", mine != null && correct(q, mine.getAsString()));
                }
                out.add("questions", questions);
                return out;
            }
            case "addecm": {
                JsonObject answers = member(need(user, 401), "answers");
                JsonArray questions = quiz(p.get("id"));
                for (int i = 0; p.containsKey("question" + i); i++) {
                    String[] qa = p.get("question" + i).split("_a");
                    answers.addProperty(qa[0].substring(1), Integer.parseInt(qa[1]));
                }
                boolean passed = true;
                for (JsonElement q : questions) {
                    JsonElement mine = answers.get(q.getAsJsonObject().get("id").getAsString());
                    passed &= mine != null && correct(q, mine.getAsString());
                }
                String url = "https://www.webinar-school.example/certificates/cme-" + p.get("id") + "-" + URLEncoder.encode(user.get("email").getAsString(), "UTF-8") + ".pdf";
                if (passed) member(user, "certificates").addProperty(p.get("id"), url);
                out.addProperty("ecm", passed ? "validated" : "notvalidated");
                out.addProperty("pdffileurl", passed ? url : "notcreated");
                return out;
            }
            case "pathwaysList": {
                List<JsonElement> page = new ArrayList<>();
                for (JsonElement w : data.getAsJsonArray("pathways")) page.add(pathway(w.getAsJsonObject()));
                out.add("pathways", array(page(page, p)));
                return out;
            }
            case "pathway": {
                JsonObject w = find("pathways", "id", p.get("id"));
                if (w == null) throw new Fail(404, "Unknown pathway " + p.get("id"));
                out = pathway(w);
                List<JsonElement> sessions = new ArrayList<>();
                for (JsonElement id : w.getAsJsonArray("sessions")) {
                    JsonObject s = session(event(id.getAsString()), user);
                    for (String role : new String[]{"experts", "presenters", "discussants"}) s.add(role, speakers(ids(s.getAsJsonArray(role))));
                    s.add("pathways", s.remove("lPathway"));
                    sessions.add(s);
                }
                out.add("sessions", array(sessions));
                return out;
            }
            case "traceconnection": {
                event(p.get("id"));
                String uniqueId = p.getOrDefault("uniqueId", "").isEmpty() ? UUID.randomUUID().toString() : p.get("uniqueId");
                JsonObject trace = new JsonObject();
                trace.addProperty("uniqueId", uniqueId);
                trace.addProperty("viewTime", p.get("viewTime"));
                if (user != null) trace.add("email", user.get("email"));
                data.getAsJsonObject("traces").add(p.get("udid") + "/" + p.get("id"), trace);
                out.addProperty("uniqueId", uniqueId);
                return out;
            }
            default:
                throw new Fail(400, "Unknown methodcall " + method);
        }
    }

    /** The past, future or favourite sessions that pass the filters, a page of them, with the lists they need. */
    private static JsonObject sessionList(Map<String, String> p, JsonObject user) {
        String list = p.getOrDefault("listtype", "past");
        Set<String> topics = list.equals("favourite") ? ids(need(user, 401).getAsJsonArray("keywords")) : Collections.emptySet();
        Set<String> keywords = ids(p.get("keywords")), speakers = ids(p.get("speakers")), materials = ids(p.get("materials")), types = new HashSet<>();
        for (String id : ids(p.get("types"))) types.add(find("sessionTypes", "id", id).get("name").getAsString());
        materials.remove("all");
        String search = p.getOrDefault("search", "").toLowerCase();
        long now = System.currentTimeMillis();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement el : data.getAsJsonArray("events")) {
            JsonObject e = el.getAsJsonObject();
            Set<String> own = ids(e.getAsJsonArray("s_keywords"));
            if ((when(e) > now) != list.equals("future")
                    || !topics.isEmpty() && Collections.disjoint(own, topics) || list.equals("favourite") && topics.isEmpty()
                    || !keywords.isEmpty() && Collections.disjoint(own, keywords)
                    || !types.isEmpty() && !types.contains(e.get("type").getAsString())
                    || !speakers.isEmpty() && Collections.disjoint(speakerIds(e), speakers)
                    || !materials.isEmpty() && (!e.has("materials") || Collections.disjoint(ids(e.getAsJsonArray("materials")), materials))
                    || !(e.get("name").getAsString() + " " + e.get("description").getAsString()).toLowerCase().contains(search)) continue;
            found.add(e);
        }
        found.sort(Comparator.comparingLong(SchoolServer::when));
        if (!list.equals("future")) Collections.reverse(found);
        List<JsonElement> events = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (JsonObject e : page(found, p)) {
            events.add(session(e, user));
            used.addAll(speakerIds(e));
        }
        JsonObject out = new JsonObject();
        out.addProperty("start", p.getOrDefault("start", "0"));
        out.add("sessionTypes", data.get("sessionTypes"));
        out.add("keywords", keywords(user));
        out.add("speakers", speakers(used));
        out.add("events", array(events));
        return out;
    }

    /** The zip of a session's bundle folder, for a logged-in user. */
    private static byte[] bundle(Map<String, String> p, JsonObject user) throws IOException {
        need(user, 403);
        File[] files = new File(DIR, "bundles/" + event(p.get("id")).get("eventid")).listFiles();
        if (files == null) throw new Fail(404, "This session has no bundle");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    /** A session as the app reads it, for this user: its pathways, the user's certificate, no evaluation once done. */
    private static JsonObject session(JsonObject e, JsonObject user) {
        JsonObject s = e.deepCopy();
        s.remove("materials");
        List<JsonElement> pathways = new ArrayList<>();
        for (JsonElement w : data.getAsJsonArray("pathways"))
            if (w.getAsJsonObject().getAsJsonArray("sessions").contains(e.get("eventid"))) pathways.add(pathway(w.getAsJsonObject()));
        s.add("lPathway", array(pathways));
        String id = e.get("eventid").getAsString();
        if (user != null && member(user, "certificates").has(id)) s.add("pdffileurl", member(user, "certificates").get(id));
        if (user != null && member(user, "evaluations").has(id)) s.remove("evaluationAvailable");
        return s;
    }

    private static JsonObject pathway(JsonObject w) {
        JsonObject out = w.deepCopy();
        out.remove("sessions");
        return out;
    }

    /** Every topic, flagged favourite when it is one of the user's. */
    private static JsonArray keywords(JsonObject user) {
        JsonArray out = data.getAsJsonArray("keywords").deepCopy();
        for (JsonElement k : out)
            k.getAsJsonObject().addProperty("favourite", user != null && ids(user.getAsJsonArray("keywords")).contains(k.getAsJsonObject().get("id").getAsString()));
        return out;
    }

    private static JsonArray speakers(Set<String> ids) {
        JsonArray out = new JsonArray();
        for (JsonElement s : data.getAsJsonArray("speakers"))
            if (ids.contains(s.getAsJsonObject().get("speakerid").getAsString())) out.add(s);
        return out;
    }

    private static Set<String> speakerIds(JsonObject e) {
        Set<String> out = ids(e.getAsJsonArray("experts"));
        out.addAll(ids(e.getAsJsonArray("presenters")));
        out.addAll(ids(e.getAsJsonArray("discussants")));
        return out;
    }

    private static JsonObject event(String id) {
        JsonObject e = find("events", "eventid", id);
        if (e == null) throw new Fail(404, "Unknown session " + id);
        return e;
    }

    private static JsonArray quiz(String id) {
        event(id);
        if (!data.getAsJsonObject("quizzes").has(id)) throw new Fail(404, "This session has no CME test");
        return data.getAsJsonObject("quizzes").getAsJsonArray(id);
    }

    private static boolean correct(JsonElement question, String answerId) {
        for (JsonElement a : question.getAsJsonObject().getAsJsonArray("answers"))
            if (a.getAsJsonObject().get("id").getAsString().equals(answerId)) return flag(a.getAsJsonObject(), "correct");
        return false;
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    private static JsonObject need(JsonObject user, int status) {
        if (user == null) throw new Fail(status, "Please log in");
        return user;
    }

    /** The user's object of this name, made empty the first time. */
    private static JsonObject member(JsonObject user, String name) {
        if (!user.has(name)) user.add(name, new JsonObject());
        return user.getAsJsonObject(name);
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement o : data.getAsJsonArray(list))
            if (o.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(String.valueOf(value))) return o.getAsJsonObject();
        return null;
    }

    private static long when(JsonObject e) {
        try {
            return new SimpleDateFormat("dd/MM/yy HH:mm").parse(e.get("eventdate").getAsString() + " " + e.get("startevent").getAsString()).getTime();
        } catch (ParseException x) {
            throw new IllegalArgumentException(x);
        }
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int start = Math.min(Integer.parseInt(p.getOrDefault("start", "0")), all.size());
        return all.subList(start, Math.min(all.size(), start + Integer.parseInt(p.getOrDefault("length", String.valueOf(all.size())))));
    }

    private static JsonArray array(List<JsonElement> items) {
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    private static Set<String> ids(String csv) {
        Set<String> out = new HashSet<>();
        for (String id : (csv == null ? "" : csv).split(",")) if (!id.trim().isEmpty()) out.add(id.trim());
        return out;
    }

    private static Set<String> ids(JsonArray list) {
        Set<String> out = new HashSet<>();
        if (list != null) list.forEach(id -> out.add(id.getAsString()));
        return out;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }
}
