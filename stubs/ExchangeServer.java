/*
 * Stand-in for the game's online server, which this repository does not hold: a small HTTP server
 * on this machine (localhost) at the port given on its command line. It answers each request with
 * lines computed from the request's x and y: "x=X", "y=Y" and "sum=X+Y".
 *
 * Start: java stubs/ExchangeServer.java PORT   (the game's text file holds http://localhost:PORT/)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExchangeServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int x = 0, y = 0;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("x")) x = Integer.parseInt(kv[1]);
                if (kv[0].equals("y")) y = Integer.parseInt(kv[1]);
            }
            byte[] body = ("x=" + x + "\ny=" + y + "\nsum=" + (x + y) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Exchange stand-in on http://localhost:" + port + "/");
    }
}
