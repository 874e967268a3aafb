package adstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the ad services that the SDK calls, not the real ones: task state, coin grant,
 * post-click enrollment, add-coin and reports. It answers only from what it has been sent. The
 * SDK's test hosts reach it when the JVM's http.proxyHost and http.proxyPort point at it.
 * On its own: java stubs/adstub/AdServicesStub.java [port]
 */
public class AdServicesStub {

    /**
     * Per member and task (xindeng or cideng): is_callback, is_reward.
     */
    private final Map<String, boolean[]> mTasks = new HashMap<>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer mServer;

    public AdServicesStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Every request received, oldest first, as its path and then its body or query.
     */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(uri.getRawQuery());
        params.putAll(parse(body));
        String path = uri.getPath();
        String reply;
        if (path.equals("/received")) {
            reply = String.join("\n", received());
        } else {
            mReceived.add(path + " " + (body.isEmpty() ? uri.getRawQuery() : body));
            reply = answer(path, params, exchange.getRequestHeaders().getFirst("Host"));
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(String path, Map<String, String> params, String host) {
        switch (path) {
            case "/external/tbtj/callback_log":
                String member = params.get("member_id");
                return "{\"code\":0,\"data\":{\"xindeng\":" + task(host, member, "xindeng")
                        + ",\"cideng\":" + task(host, member, "cideng") + "}}";
            case "/tbtj/coin":
                boolean[] state = state(params.get("member_id"), params.get("task"));
                if (state == null || !state[0]) {
                    return reply(2, "任务未完成");
                } else if (state[1]) {
                    return reply(3, "金币已领取");
                }
                state[1] = true;
                return reply(1, "领取成功");
            case "/ltao/enroll":
                String callbackUrl = params.get("callback_url");
                Map<String, String> callback = parse(callbackUrl == null ? null : URI.create(callbackUrl).getRawQuery());
                boolean[] enrolled = state(callback.get("member_id"), callback.get("task"));
                if (enrolled == null) {
                    return "{\"error_response\":{\"code\":15,\"msg\":\"callback_url names no member and task\"}}";
                }
                enrolled[0] = true;
                return "{\"ltao_enrollment_report_response\":{\"is_success\":true,\"request_id\":\"" + mReceived.size() + "\"}}";
            case "/task/add_coin":
                boolean given = params.get("memberid") != null && Integer.parseInt(params.getOrDefault("coin", "0")) > 0;
                return given ? reply(1, "加金币成功") : reply(0, "缺少用户或金币");
            case "/report":
                return reply(1, "");
            default:
                return null;
        }
    }

    private String task(String host, String member, String task) {
        boolean[] state = state(member, task);
        return "{\"is_callback\":" + state[0] + ",\"is_reward\":" + state[1] + ",\"coin_url\":\"http://" + host
                + "/tbtj/coin?member_id=" + URLEncoder.encode(member, StandardCharsets.UTF_8) + "&task=" + task + "\"}";
    }

    /**
     * Null unless member is given and task is xindeng or cideng.
     */
    private boolean[] state(String member, String task) {
        if (member == null || !("xindeng".equals(task) || "cideng".equals(task))) {
            return null;
        }
        return mTasks.computeIfAbsent(member + "/" + task, key -> new boolean[2]);
    }

    private static String reply(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        AdServicesStub stub = new AdServicesStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad services stand-in on 127.0.0.1:" + stub.getPort()
                + "; GET /received lists what it was sent");
    }
}
