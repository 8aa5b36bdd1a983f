// Stand-in for the DAM server, so that AssetMigrationBatch can run on this machine: it serves only
// the OAuth client-credentials sign-in and the record update that the batch calls, and keeps the
// records in memory. Started with the batch's jar, which brings Jackson:
//   java -cp target/asset-migration-batch.jar stubs/DamServer.java PORT CLIENT_ID CLIENT_SECRET RECORD_ID...
// PORT 0 takes a free port; the first line printed names the one in use.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DamServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final int TOKEN_LIFETIME_SECONDS = 3600;
    private static final String RECORD_PATH = "/api/core/record/";
    /** Each token issued, with the time in milliseconds at which it expires. */
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Each record that the server knows, with its fields' localized values by field id. */
    private static final Map<String, Map<String, JsonNode>> records = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: DamServer PORT CLIENT_ID CLIENT_SECRET RECORD_ID...");
            System.exit(2);
        }
        String clientId = args[1];
        String clientSecret = args[2];
        for (int i = 3; i < args.length; i++) records.put(args[i], new ConcurrentHashMap<>());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/login/connect/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            if (!exchange.getRequestMethod().equals("POST") || !"client_credentials".equals(form.get("grant_type"))
                    || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                send(exchange, 401, "{\"error\": \"invalid_client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
            send(exchange, 200, mapper.writeValueAsString(Map.of(
                    "access_token", token, "token_type", "Bearer", "expires_in", TOKEN_LIFETIME_SECONDS)));
        });
        server.createContext(RECORD_PATH, exchange -> {
            String recordId = exchange.getRequestURI().getPath().substring(RECORD_PATH.length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = authorization != null && authorization.startsWith("Bearer ")
                    ? tokens.get(authorization.substring("Bearer ".length())) : null;
            Map<String, JsonNode> fields = records.get(recordId);
            if (!exchange.getRequestMethod().equals("PUT")) {
                send(exchange, 405, "{\"message\": \"Only PUT is served\"}");
            } else if (expiry == null || expiry < System.currentTimeMillis()) {
                send(exchange, 401, "{\"message\": \"Missing, unknown or expired bearer token\"}");
            } else if (fields == null) {
                send(exchange, 404, mapper.writeValueAsString(Map.of("message", "Record " + recordId + " not found")));
            } else {
                JsonNode updates;
                try {
                    updates = mapper.readTree(exchange.getRequestBody()).path("fields").path("addOrUpdate");
                } catch (IOException e) {
                    updates = null;
                }
                boolean valid = updates != null && updates.isArray();
                if (valid) {
                    for (JsonNode field : updates) {
                        valid &= field.path("id").isTextual() && field.path("localizedValues").isArray();
                    }
                }
                if (!valid) {
                    send(exchange, 400, "{\"message\": \"Expected JSON with fields.addOrUpdate, each an id and localizedValues\"}");
                    return;
                }
                StringBuilder line = new StringBuilder("Updated record " + recordId + ":");
                for (JsonNode field : updates) {
                    fields.put(field.get("id").asText(), field.get("localizedValues"));
                    for (JsonNode localized : field.get("localizedValues")) {
                        List<String> links = new ArrayList<>();
                        localized.path("links").forEach(link -> links.add(link.path("recordId").asText()));
                        line.append(' ').append(field.get("id").asText()).append('=')
                                .append(localized.has("value") ? localized.get("value").asText() : "links " + links);
                    }
                }
                System.out.println(line);
                send(exchange, 204, null);
            }
        });
        server.start();
        System.out.println("DAM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
