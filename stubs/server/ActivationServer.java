/*
 * Stand-in for the game's activation server, which can't be had here.
 * A small HTTP server on 127.0.0.1 that answers every activation request in the form that
 * ActivationScreen.requestActivation parses, and always refuses it (status 1300, hRet 1).
 * /bin/active.bin's serverUrl points at it. Start: java -cp target/classes server.ActivationServer [port]
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class ActivationServer {
    public static final int PORT = 18080;
    public static final String REFUSAL = "status=1300\r\nhRet=1\r\n";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = REFUSAL.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Activation stand-in on http://127.0.0.1:" + port + "/ (always refuses)");
    }
}
