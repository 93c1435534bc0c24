/*
 * Stand-in for the SDK's server, which can't be had here: a small HTTP server on this machine, on
 * a port the run picks, that checks purchase receipts and keeps the pay-log posts it gets.
 * A receipt is accepted when it names a product sku, a transaction id and a user, unless that
 * transaction was already accepted for another user; any other is refused with a code and a text.
 */
package stubs.receipt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReceiptServer implements AutoCloseable {
    public static final int CODE_INCOMPLETE = 3;
    public static final int CODE_OTHER_USER = 4;

    private final HttpServer server;
    private final Map<String, String> userByTransaction = new ConcurrentHashMap<>();
    private final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> payLogs = Collections.synchronizedList(new ArrayList<>());

    private ReceiptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ReceiptServer start() throws IOException {
        return new ReceiptServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every receipt received, accepted or not. */
    public List<JSONObject> receipts() {
        return new ArrayList<>(receipts);
    }

    public List<JSONObject> payLogs() {
        return new ArrayList<>(payLogs);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            if (query.contains("action=BankCheckReceipt")) {
                receipts.add(body);
                checkReceipt(exchange, body);
            } else if (query.contains("action=PayLog")) {
                payLogs.add(body);
                answer(exchange, 200, new JSONObject().put("status", "ok"));
            } else {
                answer(exchange, 404, refusal(1, "unknown action: " + query));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"code\":2,\"text\":\"bad request\"}");
        }
    }

    private void checkReceipt(HttpExchange exchange, JSONObject receipt) throws IOException, JSONException {
        JSONObject product = receipt.optJSONObject("product");
        String sku = product == null ? "" : product.optString("productIdentifier");
        String transactionId = receipt.optString("transactionId");
        String userId = receipt.optString("userId");
        if (sku.isEmpty() || transactionId.isEmpty() || userId.isEmpty()) {
            answer(exchange, 400, refusal(CODE_INCOMPLETE, "receipt needs a product sku, a transaction id and a user"));
            return;
        }
        String owner = userByTransaction.putIfAbsent(transactionId, userId);
        if (owner != null && !owner.equals(userId)) {
            answer(exchange, 409, refusal(CODE_OTHER_USER, "transaction " + transactionId + " was accepted for another user"));
            return;
        }
        answer(exchange, 200, new JSONObject().put("status", "ok").put("sku", sku).put("transactionId", transactionId));
    }

    private static JSONObject refusal(int code, String text) throws JSONException {
        return new JSONObject().put("code", code).put("text", text);
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
