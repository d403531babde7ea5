/*
 * Stand-in for the SDK's stats endpoint, which can't be reached from here. It listens on
 * 127.0.0.1, answers each POST 200, and prints the request's X- headers and, for each
 * '$'-separated part of the body, the base64-decoded event JSON, a line each.
 *
 * Run: java stubs/stats/StatEndpoint.java 8765
 * then point the SDK at it with -Dtelratro.stat.url=http://127.0.0.1:8765/
 */
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class StatEndpoint {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Stats endpoint on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts listening on the port (0 picks a free one) and hands each printed line to out. */
    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, List<String>> headers = new TreeMap<>(exchange.getRequestHeaders());
                headers.forEach((name, values) -> {
                    if (name.toUpperCase().startsWith("X-")) out.accept(name.toUpperCase() + ": " + values.get(0));
                });
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String part : body.split("\\$")) {
                    out.accept(new String(Base64.getDecoder().decode(part), StandardCharsets.UTF_8));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
