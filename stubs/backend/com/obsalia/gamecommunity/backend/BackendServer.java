/*
 * Replacement for the app's backend (the server behind UrlHelper, which can't be had here).
 * A small HTTP server on the JDK's com.sun.net.httpserver, loaded from a seed data file
 * (stubs/backend/seed.json), keeping its state in memory. Every answer is computed from the data and
 * the request: the API the app posts to, the web pages its WebViews load, the images (solid
 * placeholder PNGs), the APKs, the Lua script files, and the chat server's group membership.
 *
 * In-process (tests, start command): BackendServer.start() -> "http://127.0.0.1:<port>/v3", also set
 * as the system property gamecommunity.host. On its own: java ... BackendServer <seed file> <port>.
 */
package com.obsalia.gamecommunity.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.obsalia.gamecommunity.pcsync.PcSyncServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    public static final String HOST_PROPERTY = "gamecommunity.host";
    static final Charset UTF8 = Charset.forName("UTF-8");
    /** Where start() keeps its server, seen by every class loader: System.getProperties(). */
    private static final String INSTANCE_KEY = "gamecommunity.backend";

    private final HttpServer server;
    private final Store store;
    private final Pages pages;
    private final String base;

    /**
     * Serves the seed's data on 127.0.0.1:port (0 = a free port). A daemon server (in-process) is
     * started from a daemon thread, so the JDK's dispatcher thread is a daemon too and lets the JVM end.
     */
    public BackendServer(File seed, int port, boolean daemon) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v3";
        store = new Store(base, new String(PcSyncServer.readAll(new java.io.FileInputStream(seed)), UTF8));
        pages = new Pages(store);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "backend");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.createContext("/v3/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        if (daemon) {
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } else {
            server.start();
        }
    }

    public String getBase() {
        return base;
    }

    /**
     * Starts one server per JVM on a free loopback port and sets gamecommunity.host; when the
     * property is already set (a server of another class loader, or one given from outside), that
     * address is returned and nothing is started.
     */
    public static String start() {
        synchronized (System.getProperties()) {
            String host = System.getProperty(HOST_PROPERTY);
            if (host != null && !host.isEmpty()) {
                return host;
            }
            String seed = System.getProperty("gamecommunity.seed", "stubs/backend/seed.json");
            try {
                BackendServer backend = new BackendServer(new File(seed), 0, true);
                System.setProperty(HOST_PROPERTY, backend.getBase());
                System.getProperties().put(INSTANCE_KEY, backend);
                return backend.getBase();
            } catch (Exception e) {
                throw new RuntimeException("backend replacement did not start", e);
            }
        }
    }

    /**
     * Serves another version of the app's own package from the server start() started. That server
     * may belong to another class loader (another Robolectric sandbox), so it is reached by reflection.
     */
    public static void setAppVersion(int version) throws Exception {
        Object backend = System.getProperties().get(INSTANCE_KEY);
        backend.getClass().getMethod("putAppVersion", int.class).invoke(backend, version);
    }

    public void putAppVersion(int version) throws Exception {
        store.setAppVersion(version);
    }

    /**
     * Withdraws the strategy tabs (infoconf then refuses) or offers them again, on the server start()
     * started (reached by reflection, as above).
     */
    public static void withdrawTabs(boolean withdrawn) throws Exception {
        Object backend = System.getProperties().get(INSTANCE_KEY);
        backend.getClass().getMethod("putTabsWithdrawn", boolean.class).invoke(backend, withdrawn);
    }

    public void putTabsWithdrawn(boolean withdrawn) {
        store.withdrawTabs(withdrawn);
    }

    /** Adds games (name1..nameN) to the server start() started (reached by reflection, as above). */
    public static void addGames(String name, int count) throws Exception {
        Object backend = System.getProperties().get(INSTANCE_KEY);
        backend.getClass().getMethod("putGames", String.class, int.class).invoke(backend, name, count);
    }

    public void putGames(String name, int count) throws Exception {
        store.addGames(name, count);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(new File(args[0]), Integer.parseInt(args[1]), false);
        System.out.println("backend replacement: " + backend.getBase());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Object[] answer = route(request, exchange.getRequestURI().getPath().substring("/v3".length()));
            if (answer == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "没有这个地址".getBytes(UTF8));
            } else {
                send(exchange, 200, (String) answer[0], (byte[]) answer[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
        }
    }

    /** Answers {content type, body}, or null when nothing lives at that path. */
    private Object[] route(Request r, String path) throws Exception {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return new Object[]{"image/png", Files.png(path.substring(5, path.length() - 4))};
        }
        if (path.startsWith("/files/apk/") && path.endsWith(".apk")) {
            String pkg = path.substring(11, path.length() - 4);
            return store.apkVersion(pkg) < 0 ? null
                    : new Object[]{"application/vnd.android.package-archive", Files.apk(pkg, store.apkVersion(pkg))};
        }
        if (path.startsWith("/files/script/")) {
            String lua = store.scriptFile(path.substring(14));
            return lua == null ? null : new Object[]{"text/plain; charset=utf-8", lua.getBytes(UTF8)};
        }
        if (path.startsWith("/files/video/")) {
            return store.hasVideo(path.substring(13)) ? new Object[]{"video/mp4", Files.mp4(30)} : null;
        }
        if (path.startsWith("/files/upload/")) {
            return store.upload(path.substring(14));
        }
        String html = page(r, path);
        if (html != null) {
            return new Object[]{"text/html; charset=utf-8", html.getBytes(UTF8)};
        }
        JSONObject json = api(r, path);
        return json == null ? null : new Object[]{"application/json; charset=utf-8", json.toString().getBytes(UTF8)};
    }

    private String page(Request r, String path) throws Exception {
        boolean post = r.method.equals("POST");
        if (path.equals("/user/login")) {
            return post ? pages.loginDone(r, false) : pages.loginForm(false, "", "");
        } else if (path.equals("/user/register")) {
            return post ? pages.loginDone(r, true) : pages.loginForm(true, "", "");
        } else if (path.equals("/thread/creat") && !post) {
            return pages.writePost(r);
        } else if (path.equals("/thread/view")) {
            return pages.post(r);
        } else if (path.equals("/gift/view")) {
            return pages.gift(r);
        } else if (path.equals("/sociaty/index")) {
            return pages.guild(r);
        } else if (path.equals("/obsalia/feedback")) {
            return pages.feedback(r, post);
        } else if (path.equals("/user/points")) {
            return pages.points(r);
        } else if (path.equals("/page/gamedown")) {
            return pages.gameDown(r);
        }
        return null;
    }

    private JSONObject api(Request r, String path) throws Exception {
        if (path.equals("/obsalia/infoconf")) {
            return store.tabs();
        } else if (path.equals("/obsalia/inforecommends")) {
            return store.postList(r, Store.RECOMMENDS, false, null);
        } else if (path.equals("/obsalia/inforecommendsdefault")) {
            return store.postList(r, Store.RECOMMENDS, true, null);
        } else if (path.equals("/obsalia/inforecommendsresult")) {
            return store.postList(r, Store.RECOMMENDS, false, r.get("keyword"));
        } else if (path.equals("/obsalia/infostrategys")) {
            return store.postList(r, Store.GUIDES, false, null);
        } else if (path.equals("/obsalia/infostrategysdefault")) {
            return store.postList(r, Store.GUIDES, true, null);
        } else if (path.equals("/obsalia/infostrategysresult")) {
            return store.postList(r, Store.GUIDES, false, r.get("keyword"));
        } else if (path.equals("/obsalia/infovideos")) {
            return store.postList(r, Store.VIDEOS, false, null);
        } else if (path.equals("/obsalia/infovideosdefault")) {
            return store.postList(r, Store.VIDEOS, true, null);
        } else if (path.equals("/obsalia/infovideosresult")) {
            return store.postList(r, Store.VIDEOS, false, r.get("keyword"));
        } else if (path.equals("/obsalia/infoscripts")) {
            return store.scripts(r, null);
        } else if (path.equals("/obsalia/gamescript")) {
            return store.scripts(r, r.get("pkg"));
        } else if (path.equals("/obsalia/folsdefault")) {
            return store.gameList(r, null);
        } else if (path.equals("/obsalia/folsresult")) {
            return store.gameList(r, r.get("keyword"));
        } else if (path.equals("/obsalia/random2fol")) {
            return store.gameList(r, null);
        } else if (path.equals("/obsalia/infogift")) {
            return store.gifts(r, null);
        } else if (path.equals("/obsalia/gamegift")) {
            return store.gifts(r, r.get("pkg"));
        } else if (path.equals("/obsalia/infomygift")) {
            return store.myGifts(r);
        } else if (path.equals("/obsalia/giftget")) {
            return store.claimGift(r);
        } else if (path.equals("/game/checkfolgame")) {
            return store.followState(r);
        } else if (path.equals("/obsalia/folgame")) {
            return store.follow(r);
        } else if (path.equals("/game/getgamebygid")) {
            return store.gamesByGroup(r);
        } else if (path.equals("/obsalia/delgroupmember")) {
            return store.leaveGroup(r.uid(), r.get("gid"));
        } else if (path.equals("/im/groups")) {
            return store.groups(r);
        } else if (path.equals("/game/threads")) {
            return store.gamePosts(r);
        } else if (path.equals("/obsalia/collectpost")) {
            return store.collect(r);
        } else if (path.equals("/thread/creat")) {
            return store.createPost(r);
        } else if (path.equals("/thread/reply")) {
            return store.reply(r);
        } else if (path.equals("/upload/file")) {
            return store.storeUpload(r);
        } else if (path.equals("/user/info")) {
            return store.userInfo(r);
        } else if (path.equals("/user/upuinfo")) {
            return store.editNickname(r);
        } else if (path.equals("/user/collects")) {
            return store.favourites(r);
        } else if (path.equals("/user/threads")) {
            return store.ownPosts(r);
        } else if (path.equals("/user/replies")) {
            return store.repliesToMe(r);
        } else if (path.equals("/obsalia/splashscreen")) {
            return store.splash(r);
        } else if (path.equals("/obsalia/splashtag")) {
            return store.tags(r);
        } else if (path.equals("/obsalia/splashtagsave")) {
            return store.saveTags(r);
        } else if (path.equals("/obsalia/checkupdate")) {
            return store.checkUpdate(r);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** One request: query and body parameters (url-encoded or multipart), uploaded files, headers. */
    static class Request {
        final String method;
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        final Map<String, String> fileNames = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = PcSyncServer.readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                parseForm(new String(body, UTF8));
            }
        }

        /** The last non-empty value given for the name ("uid" may come twice, the first one empty), else "". */
        String get(String name) {
            List<String> values = params.get(name);
            if (values != null) {
                for (int i = values.size() - 1; i >= 0; i--) {
                    if (!values.get(i).isEmpty()) {
                        return values.get(i);
                    }
                }
            }
            return "";
        }

        int getInt(String name, int def) {
            String value = get(name);
            return value.isEmpty() ? def : Integer.parseInt(value.trim());
        }

        /** The user: body/query "uid" for API calls, the "xid" header the WebViews send for pages. */
        String uid() {
            String uid = get("uid");
            return uid.isEmpty() ? header("xid") : uid;
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        private void add(String name, String value) {
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    add(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    add(URLDecoder.decode(pair, "UTF-8"), "");
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(UTF8);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int end = indexOf(body, delimiter, partStart);
                if (end < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), partStart);
                String headers = new String(body, partStart, headerEnd - partStart, UTF8);
                byte[] data = new byte[end - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    fileNames.put(name, fileName);
                    files.put(name, data);
                } else if (name != null) {
                    add(name, new String(data, UTF8));
                }
                start = end;
            }
        }

        private static String attribute(String headers, String key) {
            int at = headers.indexOf("; " + key + "=\"");
            if (at < 0) {
                return null;
            }
            int from = at + key.length() + 4;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            for (int i = from; i <= data.length - pattern.length; i++) {
                int j = 0;
                while (j < pattern.length && data[i + j] == pattern[j]) {
                    j++;
                }
                if (j == pattern.length) {
                    return i;
                }
            }
            return -1;
        }
    }
}
