/*
 * Stand-in for the maker's web portal: the login and logout services that
 * LorriRoWebAccountService posts JSON to (string resources address_web_portal_login and
 * address_web_portal_logout) and the portal page that the web screen's WebView opens
 * (address_web_portal). It keeps its accounts (user -> password and gateway MAC) and the open
 * sessions in memory.
 *
 * POST /login  {"username":U,"password":P} -> 200 {"username":U,"gateway":{"mac":MAC}} and a
 *              "Set-Cookie: SESSIONID=..." header (the code reads gateway.mac and the header with
 *              exactly that case); a wrong password or unknown user -> 403.
 * POST /logout -> ends the session named by the request's SESSIONID cookie; a request without one
 *              (Volley sends no cookies) ends every open session. Answers {"loggedOut":N}.
 * GET  /       -> HTML page naming the session's user and gateway, or a "not logged in" page.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer extends LocalServer {

    public static final int PORT = 18080;
    /** Accounts for runs: user:password:MAC[,user:password:MAC...] */
    public static final String ACCOUNTS_PROPERTY = "portal.accounts";
    public static final String SESSION_COOKIE = "SESSIONID";

    private final Map<String, String[]> mAccounts = new LinkedHashMap<String, String[]>();
    private final Map<String, String> mSessions = new LinkedHashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLoginRequests;

    public PortalServer(int port) {
        super(port);
    }

    public synchronized void addAccount(String user, String password, String mac) {
        mAccounts.put(user, new String[] {password, mac});
    }

    /**
     * user:password:MAC[,...]; the MAC is 12 hex digits without colons (the app names its push
     * topic after it). Null or empty adds none.
     */
    public synchronized void addAccounts(String accounts) {
        if (accounts == null || accounts.trim().isEmpty()) {
            return;
        }
        for (String account : accounts.split(",")) {
            String[] parts = account.trim().split(":", 3);
            if (parts.length == 3) {
                addAccount(parts[0], parts[1], parts[2]);
            }
        }
    }

    public synchronized void removeAccount(String user) {
        mAccounts.remove(user);
        mSessions.values().removeAll(Collections.singleton(user));
    }

    /** Changes the password of an existing account (its sessions stay open). */
    public synchronized void setPassword(String user, String password) {
        mAccounts.get(user)[0] = password;
    }

    public synchronized boolean isLoggedIn(String user) {
        return mSessions.containsValue(user);
    }

    /** Users of the open sessions, one entry a session, oldest first. */
    public synchronized List<String> getSessionUsers() {
        return new ArrayList<String>(mSessions.values());
    }

    /** Login requests received, answered 200 or 403. */
    public synchronized int getLoginRequests() {
        return mLoginRequests;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("/login".equals(path) && "POST".equals(method)) {
            login(exchange);
        } else if ("/logout".equals(path) && "POST".equals(method)) {
            logout(exchange);
        } else if ("/".equals(path) && ("GET".equals(method) || "HEAD".equals(method))) {
            page(exchange);
        } else if ("/login".equals(path) || "/logout".equals(path) || "/".equals(path)) {
            send(exchange, 405, "text/plain", "Method not allowed");
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(readBody(exchange));
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"error\":\"body is not JSON\"}");
            return;
        }
        String user = request.optString("username", "");
        String password = request.optString("password", "");
        String mac;
        String session;
        synchronized (this) {
            mLoginRequests++;
            String[] account = mAccounts.get(user);
            if (account == null || !account[0].equals(password)) {
                mac = null;
                session = null;
            } else {
                mac = account[1];
                session = newSessionId();
                mSessions.put(session, user);
            }
        }
        if (session == null) {
            send(exchange, 403, "application/json", "{\"error\":\"wrong username or password\"}");
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("username", user);
            reply.put("gateway", new JSONObject().put("mac", mac));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("Set-Cookie", Collections.singletonList(SESSION_COOKIE + "=" + session + "; Path=/"));
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8), headers);
    }

    private void logout(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String session = sessionOf(exchange);
        int ended;
        synchronized (this) {
            if (session != null) {
                ended = mSessions.remove(session) != null ? 1 : 0;
            } else {
                ended = mSessions.size();
                mSessions.clear();
            }
        }
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("Set-Cookie", Collections.singletonList(SESSION_COOKIE + "=; Path=/; Max-Age=0"));
        send(exchange, 200, "application/json; charset=utf-8",
                ("{\"loggedOut\":" + ended + "}").getBytes(StandardCharsets.UTF_8), headers);
    }

    private void page(HttpExchange exchange) throws IOException {
        String session = sessionOf(exchange);
        String user;
        String mac = null;
        synchronized (this) {
            user = session == null ? null : mSessions.get(session);
            if (user != null) {
                mac = mAccounts.get(user)[1];
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>SmartPad portal</title></head><body>\n");
        if (user != null) {
            html.append("<h1>Welcome, ").append(escapeXml(user)).append("</h1>\n")
                    .append("<p>Gateway: <span id=\"gateway\">").append(escapeXml(mac)).append("</span></p>\n");
        } else {
            html.append("<h1>Not logged in</h1>\n<p>Log in from the SmartPad app.</p>\n");
        }
        html.append("</body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }
}
