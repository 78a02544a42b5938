/*
 * Stands in for the pack server (http://packs.example/ and http://cdn.example/): serves the files
 * of a folder over HTTP on this machine, with their Content-Length; a missing file gives 404.
 * The folder stubs/packserver/files holds the packs' bodies (uncompressed tar, the form PackWriter
 * unpacks, sized as in assets/pack_descriptors), banners (ps_banners/) and previews (previews/).
 * Run from the project folder: java stubs/packserver/PackServer.java PORT [FOLDER]
 */
package packserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PackServer {
    public static HttpServer start(int port, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile() && file.getCanonicalPath().startsWith(root)) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args.length > 1 ? args[1] : "stubs/packserver/files"));
        System.out.println("Pack server on http://127.0.0.1:" + port + "/");
    }
}
