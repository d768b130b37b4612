/*
 * Stand-in for ArtPiece's image server (http://artpiece-cdn.example/), which can't be had here.
 * It serves the files of its own folder by name, GET /pic_12.jpg giving pic_12.jpg, and answers
 * 404 for a name the folder lacks. Run it alone with `java stubs/cdn/CdnServer.java PORT`, then
 * point the app's JVM at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CdnServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(CdnServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            // A proxied request names the whole address; only the file name after the last '/' counts.
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + folder + " on port " + args[0]);
    }
}
