/*
 * Serves the app's HTTPS API from a JSON data file. main loads a PKCS12 key store, builds a TLS
 * context and a PEM copy of the certificate, and hands each request to handle on a cached thread
 * pool. handle answers the certificate path with that PEM and /pay paths with HTML; for any other
 * path it parses the body as JSON, using an empty object if that fails, reloads the Store under
 * its lock and routes by method and resource. route lets four sign-in calls through, and for the
 * rest it requires a known token and a SHA-1 signature of the request's values, Constants.key and
 * the token, then settles the account before dispatching.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirorix.miboleto.utils.Constants;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the real backend, own code written from the app client's calls: HTTPS on port 443
 * of the address that stubs/hosts gives the app's hosts (127.0.0.1), the JSON envelope, the
 * Token/Signature check, the routing of /api/0.1/&lt;resource&gt; by method, the recharge page
 * (/pay) and the certificate. Run from the project directory:
 * java -Djdk.net.hosts.file=stubs/hosts -cp ... backend.Backend &lt;data file&gt;
 */
public class Backend implements HttpHandler {

    static final String PASSWORD = "standin";
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
            + "content=\"width=device-width\"><title>Recarga</title></head><body><h2>Recarga de saldo</h2>"
            + "<p>Importe: %s €</p><p>El pago con tarjeta no está disponible: no se cargará ningún importe.</p>"
            + "<a href=\"/pay/close\"><button>Volver</button></a></body></html>";

    final Store store;
    final String pem;

    Backend(Store store, String pem) {
        this.store = store;
        this.pem = pem;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream("stubs/backend/backend.p12");
        keyStore.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(keyStore.getCertificate("backend").getEncoded()) + "\n-----END CERTIFICATE-----\n";

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("backend.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Backend(new Store(new File(args[0])), pem));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ready");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) raw.write(buf, 0, n);
        String path = ex.getRequestURI().getPath();
        TreeMap<String, String> query = new TreeMap<>();
        if (ex.getRequestURI().getQuery() != null) {
            for (String pair : ex.getRequestURI().getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String type = "application/json; charset=utf-8";
        int status = 200;
        String out;
        if (path.equals("/api/0.1/certificado")) {
            type = "application/x-pem-file";
            out = pem;
        } else if (path.startsWith("/pay")) {
            type = "text/html; charset=utf-8";
            int cents;
            try {
                cents = Integer.parseInt(query.get("Importe"));
            } catch (RuntimeException e) {
                cents = 0;
            }
            out = path.contains("close") ? "<html><body><p>Pago no realizado.</p></body></html>"
                    : String.format(PAGE, String.format(new Locale("es", "ES"), "%.2f", cents / 100.0));
        } else {
            JsonObject env;
            try {
                JsonObject body;
                try {
                    body = JsonParser.parseString(new String(raw.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    body = new JsonObject();
                }
                synchronized (store) {
                    store.reload();
                    env = route(ex.getRequestMethod(), path.replaceFirst("^/api/0\\.1/", ""), query, body, ex.getRequestHeaders());
                }
            } catch (Store.Err e) {
                env = Store.obj("code", e.code, "message", e.getMessage(), "response", e.data);
            } catch (Exception e) {
                e.printStackTrace();
                env = Store.obj("code", 500, "message", "Error en el servidor", "response", new JsonObject());
            }
            status = env.get("code").getAsInt();
            out = env.toString();
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    JsonObject route(String method, String resource, TreeMap<String, String> q, JsonObject body, Headers headers) throws Exception {
        String call = method + " " + resource;
        switch (call) {
            case "POST session": return store.login(body);
            case "PUT session": return store.resetPassword(body);
            case "POST cliente": return store.newClient(body);
            case "POST fb": return store.loginFB(body);
        }
        String token = headers.getFirst("Token") == null ? "" : headers.getFirst("Token");
        JsonObject a = store.session(token);
        // Utils.getStringOfValues: the body's values depth first in key order; GET and DELETE sign
        // the query values in key order, except the session check, which signs "".
        StringBuilder values = new StringBuilder();
        if (method.equals("POST") || method.equals("PUT")) values(body, values);
        else if (!resource.equals("session")) for (String v : q.values()) values.append(v);
        if (a == null || !sha1(values + Constants.key + token).equals(headers.getFirst("Signature"))) {
            throw new Store.Err(401, "La sesión ha caducado");
        }
        store.settle(a);
        switch (call) {
            case "GET session": return Store.ok(store.status(a, Integer.parseInt(q.getOrDefault("version", "0"))));
            case "DELETE session": return store.logout(token);
            case "GET cliente": return store.userData(a);
            case "PUT cliente": return store.setUserData(a, body);
            case "DELETE cliente": return store.deleteAccount(a);
            case "GET config": return store.config();
            case "GET sorteo": return Store.ok(store.raffles());
            case "GET decimo": return store.decimos(a, q);
            case "POST decimo": return store.buyDecimos(a, body);
            case "GET quiniela": return store.matches();
            case "GET resultado": return store.results(q);
            case "GET boleto": return store.tickets(a, q);
            case "POST boleto": return store.sendTicket(a, body);
            case "PUT boleto": return store.payTicket(a, body);
            case "GET abono": return store.subscriptions(a, q);
            case "POST abono": return store.createSubscription(a, body);
            case "PUT abono": return store.editSubscription(a, body);
            case "DELETE abono": return store.deleteSubscription(a, q);
            case "GET monedero": return store.movements(a, q);
            case "POST monedero": return store.transfer(a, body);
            case "DELETE monedero": return store.deleteBankToken(a);
            case "GET promocion": return store.promo(a);
            case "POST promocion": return store.redeemCode(a, body);
        }
        throw new Store.Err(404, "No encontrado");
    }

    /** Object keys run in String order, or in numeric order when all are digits (the per-bet Integer keys). */
    static void values(JsonElement e, StringBuilder out) {
        if (e.isJsonPrimitive()) {
            out.append(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) values(x, out);
        } else if (e.isJsonObject()) {
            List<String> keys = new ArrayList<>(e.getAsJsonObject().keySet());
            boolean digits = true;
            for (String k : keys) digits &= k.matches("\\d+");
            Collections.sort(keys, digits ? Store.NUMERIC : null);
            for (String k : keys) values(e.getAsJsonObject().get(k), out);
        }
    }

    static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
