package ru.dradarix.archiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in and billing service, not part of the app: an in-memory HTTP server on
 * 127.0.0.1. It answers unpaid: no account gets access from it, and its payment page takes no
 * payment.
 */
public final class AccountServer implements AutoCloseable {
    static final class Account {
        final String password;
        long until;
        Account(String password) { this.password = password; }
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer http;

    AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::api);
        http.createContext("/pay", exchange -> answer(exchange, 200, "text/html", "<p>No payment is taken here.</p>"));
        http.start();
    }

    String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    @Override public void close() { http.stop(0); }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(5), error = null;
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String email = in.optString("email"), password = in.optString("password");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            String user = tokens.get(token);
            Account account = user == null ? accounts.get(email) : accounts.get(user);
            switch (path) {
                case "register":
                    if (accounts.containsKey(email)) error = "email_exists";
                    else if (password.length() < 8) error = "weak_password";
                    else accounts.put(email, new Account(password));
                    break;
                case "login":
                    if (account == null || !account.password.equals(password)) error = "invalid_credentials";
                    else {
                        token = UUID.randomUUID().toString();
                        tokens.put(token, email);
                        out.put("token", token).put("email", email).put("until", account.until);
                    }
                    break;
                case "recover": case "resend":
                    break;
                default:
                    if (user == null || account == null) error = "unauthorized";
                    else if (path.equals("account")) out.put("email", user).put("until", account.until);
                    else if (path.equals("logout")) tokens.remove(token);
                    else if (path.equals("pay")) out.put("url", address() + "/pay");
                    else if (path.equals("delete")) { accounts.remove(user); tokens.values().removeIf(user::equals); }
                    else error = "not_found";
            }
        } catch (JSONException e) {
            error = "bad_request";
        }
        if (error != null) answer(exchange, error.equals("unauthorized") ? 401 : 400, "application/json", "{\"error\":\"" + error + "\"}");
        else answer(exchange, 200, "application/json", out.toString());
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
