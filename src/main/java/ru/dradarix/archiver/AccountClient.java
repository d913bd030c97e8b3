/*
 * Talks to the account server by sending every action through call(), which POSTs a JSON body to
 * server + "/api/" + the action name and returns the parsed JSON answer or throws ApiError. The
 * session lives in the "account" preferences. login() writes the token, then store() writes the
 * e-mail and access end. refresh() rewrites only those two, and logout() and deleteAccount() clear
 * everything. call() reads the token on each request, so once login() has stored it, every later
 * request carries it.
 */
package ru.dradarix.archiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The account server's client, over HTTP with JSON. The server's address is the manifest's
 * account_server setting; the session (token, e-mail, access until) stays in SharedPreferences.
 */
final class AccountClient {
    /** An error answer of the server, by its code. */
    static final class ApiError extends IOException {
        /**
         * Holds the server's "error" field, or "http_" plus the status when the server sends none,
         * or "bad_answer" when the body is not JSON.
         */
        final String code;
        ApiError(String code) { super(code); this.code = code; }
    }

    /**
     * The largest answer body that is read, 1,048,576 bytes.
     */
    private static final int LIMIT = 1 << 20;
    private final SharedPreferences session;
    private final String server;

    /**
     * The address stays empty when the manifest has no meta-data or the package lookup fails, and
     * configured() then reports false.
     */
    AccountClient(Context context) {
        session = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String address = "";
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) address = meta.getString("account_server", "");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        server = address;
    }

    boolean configured() { return !server.isEmpty(); }
    boolean loggedIn() { return !session.getString("token", "").isEmpty(); }
    String email() { return session.getString("email", ""); }
    /** The end of access, in epoch milliseconds. */
    String until() { return session.getString("until", "0"); }

    /**
     * Needs both a token and a stored end later than now. With the default "0" the comparison is
     * always false, and a stored value that is not a number also gives false.
     */
    boolean hasAccess() {
        try { return loggedIn() && Long.parseLong(until()) > System.currentTimeMillis(); } catch (NumberFormatException e) { return false; }
    }

    void register(String email, String password) throws IOException { call("register", object("email", email, "password", password)); }

    /**
     * If the answer has no token, optString stores "", so loggedIn() stays false.
     */
    void login(String email, String password) throws IOException {
        JSONObject answer = call("login", object("email", email, "password", password));
        session.edit().putString("token", answer.optString("token")).apply();
        store(answer);
    }

    void refresh() throws IOException { store(call("account", new JSONObject())); }

    /** Ends the session here even when the server cannot be told. */
    void logout() throws IOException {
        try { call("logout", new JSONObject()); } finally { session.edit().clear().apply(); }
    }

    /** The address of the payment page. */
    String pay() throws IOException { return call("pay", new JSONObject()).optString("url"); }

    /**
     * The session is cleared only after the server accepted the deletion, because a failed call
     * throws before that step.
     */
    void deleteAccount() throws IOException {
        call("delete", new JSONObject());
        session.edit().clear().apply();
    }

    void recover(String email) throws IOException { call("recover", object("email", email)); }
    void resend(String email) throws IOException { call("resend", object("email", email)); }

    /**
     * Checks the running total after each chunk of up to 8192 bytes and throws once it exceeds
     * limit; an input of exactly limit bytes passes.
     */
    static byte[] readBytes(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > limit) throw new IOException("longer than " + limit + " bytes");
        }
        return out.toByteArray();
    }

    private void store(JSONObject account) {
        // optLong gives 0 for a missing "until", so the stored end is then "0" and hasAccess() is
        // false.
        session.edit().putString("email", account.optString("email")).putString("until", String.valueOf(account.optLong("until"))).apply();
    }

    /**
     * Takes alternating keys and values, so ("email", e, "password", p) gives
     * {"email":e,"password":p}; the argument count must be even.
     */
    private static JSONObject object(String... pairs) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    private JSONObject call(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/" + path).openConnection();
        try {
            connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The header is sent only with a non-empty token, so register, recover and resend
            // before a login go without it.
            if (loggedIn()) connection.setRequestProperty("Authorization", "Bearer " + session.getString("token", ""));
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            JSONObject answer;
            // Statuses of 400 and up carry their body on the error stream, which may be null. An
            // absent body parses as {}, so the code falls back to a value such as "http_503".
            try (InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = new JSONObject(stream == null ? "{}" : new String(readBytes(stream, LIMIT), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError("bad_answer");
            }
            if (status >= 400) throw new ApiError(answer.optString("error", "http_" + status));
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
