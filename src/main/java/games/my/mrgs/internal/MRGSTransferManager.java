/*
 * Each request is queued on one background thread, so requests run in the order they were added.
 * send posts the POST map as JSON to the server URL, with GET as the query string, reads and logs
 * the answer, and reports back only for BankCheckReceipt while the current billing is a
 * BillingBridge. That report carries the sku and the original request; every other action is fire
 * and forget.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.internal.BillingBridge;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the SDK's server, one at a time and off the UI thread. A request is a map of
 * GET (query parameters, with the action), POST (the JSON body) and SENDING_PARAMS. The answer to
 * a receipt check goes to the billing backend in use through BillingBridge.
 */
public final class MRGSTransferManager {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(MRGSRequest.BankCheckReceipt receipt) {
        addToSendingBuffer(receipt.build());
    }

    public static void addToSendingBuffer(final MRGSMap request) {
        // The server URL is read on the caller's thread when the request is queued, not when it is
        // sent.
        final String serverUrl = MRGService.getInstance().getServerUrl();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send(serverUrl, request);
            }
        });
    }

    private static void send(String serverUrl, MRGSMap request) {
        Object action = request.getFromPath("GET", "action");
        String sku = (String) request.getFromPath("GET", "sq");
        int code;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "?" + query((MRGSMap) request.get("GET"))).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            Object post = request.get("POST");
            // A missing or non-map POST is sent as the JSON of an empty map.
            byte[] body = MRGSJson.stringWithMap(post instanceof MRGSMap ? (MRGSMap) post : new MRGSMap()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream; read turns a null
            // stream into "".
            answer = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            MRGSLog.error("request " + action + " failed", e);
            // A network failure becomes code -1 with the exception text as the answer, so it takes
            // the failure path below.
            code = -1;
            answer = String.valueOf(e);
        }
        MRGSLog.d("request " + action + " answer " + code + ": " + answer);
        if (!"BankCheckReceipt".equals(action) || !(MRGSBilling.current() instanceof BillingBridge)) {
            return;
        }
        BillingBridge bridge = (BillingBridge) MRGSBilling.current();
        // Only 200 counts as success; any other code, including other 2xx ones, goes to
        // requestFail.
        if (code == HttpURLConnection.HTTP_OK) {
            bridge.requestSuccess(answer, sku, request);
        } else {
            JSONObject error = parse(answer);
            // The server's own code and text win when the body is JSON that has them: 500 with
            // {"code":12,"text":"bad"} gives (12, "bad"), while a non-JSON 404 body gives (404,
            // the body).
            bridge.requestFail(error.optInt("code", code), error.optString("text", answer), sku, request);
        }
    }

    private static String query(MRGSMap get) throws IOException {
        StringBuilder query = new StringBuilder();
        if (get != null) {
            for (Map.Entry<String, Object> entry : get.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static JSONObject parse(String answer) {
        try {
            return new JSONObject(answer);
        } catch (Exception e) {
            // Any parse failure yields an empty object, so the opt lookups above fall back to the
            // HTTP code and the raw answer.
            return new JSONObject();
        }
    }
}
