/*
 * A stand-in for the policy server's validation service, not the server itself. It keeps its
 * validations in memory, runs each for about a second and makes one assertion up for each policy.
 * Result codes: 100 cancelled, 101 deleted, 102 nothing to cancel or not all there to delete.
 * Start it with: java stubs/policymgr/PolicyManagerServer.java PORT [USER:PASSWORD]
 */
package policymgr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PolicyManagerServer implements HttpHandler {

    private static final String NS = " xmlns=\"http://www.ixretia.org/policymgr/rest\"";
    private static final String REST = "/policymgr/rest/";
    private static final String VALIDATIONS = REST + "validations/";
    private static final int RUNNING = 1, FINISHED = 2, CANCELLED = 3;

    private final HttpServer server;
    private final String authorization;
    private final Map<String, Validation> validations = new HashMap<String, Validation>();
    private long lastId;

    /**
     * Listens on loopback, port 0 taking a free one. Credentials "USER:PASSWORD" or null for none.
     */
    public PolicyManagerServer(int port, String credentials) throws IOException {
        authorization = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(REST, this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PolicyManagerServer server = new PolicyManagerServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Policy server stand-in at http://localhost:" + server.getPort() + "/policymgr");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"policymgr\"");
                sendError(exchange, 401, "Credentials required");
            } else if (path.equals(REST + "validate") && exchange.getRequestMethod().equals("POST")) {
                String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
                post(exchange, params(exchange.getRequestURI().getRawQuery(), body));
            } else if (path.startsWith(VALIDATIONS) && exchange.getRequestMethod().equals("GET")) {
                get(exchange, path.substring(VALIDATIONS.length()).split("/"));
            } else {
                sendError(exchange, 404, "No resource at " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void post(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        List<String> ids = params.getOrDefault("executionid", new ArrayList<String>());
        Validation validation = ids.isEmpty() ? null : validations.get(ids.get(0));
        if (params.containsKey("status")) {
            if (validation == null) {
                sendError(exchange, 404, "No validation " + ids);
            } else {
                send(exchange, 201, "<validationStatus" + NS + " Status=\"" + validation.status() + "\"/>");
            }
        } else if (params.containsKey("cancel")) {
            boolean running = validation != null && validation.status() == RUNNING;
            if (running) {
                validation.cancelled = true;
            }
            sendResultCode(exchange, running ? 100 : 102);
        } else if (params.containsKey("delete")) {
            boolean all = true;
            for (String id : ids) {
                all &= validations.remove(id) != null;
            }
            sendResultCode(exchange, all ? 101 : 102);
        } else if (!params.containsKey("source") || params.get("source").get(0).isEmpty()) {
            sendError(exchange, 400, "No source given");
        } else {
            String id = String.valueOf(++lastId);
            validation = new Validation(params.get("source").get(0), params.getOrDefault("policy", new ArrayList<String>()));
            validations.put(id, validation);
            String href = "http://" + exchange.getRequestHeaders().getFirst("Host") + VALIDATIONS + id;
            send(exchange, 201, entry(id, "<pm:uuid>" + validation.uuid + "</pm:uuid><link href=\"" + escape(href)
                    + "\"/><published>" + Instant.ofEpochMilli(validation.start) + "</published>"));
        }
    }

    /**
     * A validation, its result links relative, or one of its results: path N or N/results/K.
     */
    private void get(HttpExchange exchange, String[] path) throws IOException {
        Validation validation = validations.get(path[0]);
        if (validation != null && path.length == 1) {
            StringBuilder links = new StringBuilder();
            for (int k = 0; validation.status() == FINISHED && k < validation.policies.size(); k++) {
                links.append("<link href=\"").append(path[0]).append("/results/").append(k).append("\"/>");
            }
            send(exchange, 200, entry(path[0], links.toString()));
        } else if (validation != null && path.length == 3 && path[1].equals("results") && path[2].matches("\\d{1,9}")
                && Integer.parseInt(path[2]) < validation.policies.size()) {
            String assertion = validation.source + " conforms to " + validation.policies.get(Integer.parseInt(path[2]));
            send(exchange, 200, entry(path[0] + "/results/" + path[2], "<pm:assertion>" + escape(assertion) + "</pm:assertion>"));
        } else {
            sendError(exchange, 404, "No validation resource " + String.join("/", path));
        }
    }

    private static Map<String, List<String>> params(String... parts) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (String part : parts) {
            for (String pair : part == null ? new String[0] : part.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (!params.containsKey(nameValue[0])) {
                    params.put(nameValue[0], new ArrayList<String>());
                }
                params.get(nameValue[0]).add(URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
            }
        }
        return params;
    }

    private static String entry(String id, String content) {
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pm" + NS.substring(6) + "><id>" + id + "</id>" + content + "</entry>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void sendResultCode(HttpExchange exchange, int code) throws IOException {
        send(exchange, 201, "<resultCode" + NS + " ID=\"" + code + "\"/>");
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "<error" + NS + ">" + escape(message) + "</error>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
        String type = xml.startsWith("<entry") ? "application/atom+xml" : "application/xml";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static class Validation {

        final String uuid = UUID.randomUUID().toString();
        final long start = System.currentTimeMillis();
        final String source;
        final List<String> policies;
        boolean cancelled;

        Validation(String source, List<String> policies) {
            this.source = source;
            this.policies = policies;
        }

        int status() {
            return cancelled ? CANCELLED : System.currentTimeMillis() - start < 1000 ? RUNNING : FINISHED;
        }
    }
}
