/*
 * Stand-in for the tracker server, which can't be had here: a plain HTTP server on loopback that
 * answers GET /project with the tracker project data file it is given, read anew on each request.
 * It is not the real server; it only lets the plugin's Standard mode run.
 *
 * Start: java stubs/TrackerServer.java PORT DATA_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TrackerServer {

    public static void main(String[] args) throws Exception {
        final String dataFile = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/project", (HttpExchange exchange) -> {
            byte[] data = Files.readAllBytes(Paths.get(dataFile));
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        });
        server.start();
        System.out.println("Tracker stand-in serves " + dataFile + " at http://localhost:" + args[0] + "/project");
    }
}
