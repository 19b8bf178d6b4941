// Stand-in for the web service behind http://service.example/*.php, which can't be had here.
// A small working server on the JDK's HttpServer: it keeps users and links in memory while it
// runs and answers the app's form POSTs (URL-decoded) in JSON. The app reaches it through the
// JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); it routes by path.
// Start it alone with: WebService PORT
package webstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebService {

    public static class User {
        public String uid, name, pp;
        public transient String password;
    }

    public static class Link {
        public String tvid, name, url, img;
        public transient String uid;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Link> links = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private int nextId = 1;

    public WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        Object answer;
        synchronized (this) {
            switch (ex.getRequestURI().getPath()) {
                case "/addusr.php":
                    answer = null;
                    for (User u : users.values()) if (u.name.equals(f.get("n"))) status = 409;
                    if (status == 200) {
                        User u = new User();
                        u.uid = String.valueOf(nextId++);
                        u.name = f.get("n");
                        u.password = f.get("p");
                        users.put(u.uid, u);
                        answer = u;
                    }
                    break;
                case "/login.php":
                    answer = new HashMap<String, String>();
                    for (User u : users.values())
                        if (u.name.equals(f.get("n")) && u.password.equals(f.get("p"))) answer = u;
                    break;
                case "/getothers.php":
                    answer = users.values();
                    break;
                case "/gettvbyuser.php":
                    List<Link> own = new ArrayList<>();
                    for (Link l : links.values()) if (l.uid.equals(f.get("uid"))) own.add(l);
                    answer = own;
                    break;
                case "/addlink.php":
                    Link l = new Link();
                    l.tvid = String.valueOf(nextId++);
                    l.name = f.get("n");
                    l.url = f.get("l");
                    l.uid = f.get("u");
                    links.put(l.tvid, l);
                    answer = l;
                    break;
                case "/updatelink.php":
                    answer = links.get(f.get("i"));
                    if (answer != null) {
                        ((Link) answer).name = f.get("n");
                        ((Link) answer).url = f.get("l");
                    }
                    break;
                case "/deletelink.php":
                    answer = links.remove(f.get("i"));
                    break;
                default:
                    answer = null;
            }
        }
        if (answer == null && status == 200) status = 404;
        byte[] body = (answer == null ? "" : gson.toJson(answer)).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        WebService ws = new WebService(Integer.parseInt(args[0]));
        System.out.println("web-service stand-in on 127.0.0.1:" + ws.port());
    }
}
