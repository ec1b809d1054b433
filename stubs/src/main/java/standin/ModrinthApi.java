// Stand-in for Modrinth's API: serves a project's version list, the JSON array of a given file, on a loopback port.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ModrinthApi implements AutoCloseable {
    private final HttpServer server;

    /** Serves the file for GET /v2/project/{project}/version; port 0 picks a free one. */
    public ModrinthApi(int port, Path versions) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().matches("/v2/project/[^/]+/version");
            byte[] body = found ? Files.readAllBytes(versions) : "{\"error\":\"not_found\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The API base to give the checker as -Dsimplelogin.modrinthApi. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/project/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** java -cp standin-server.jar standin.ModrinthApi PORT VERSIONS.json */
    public static void main(String[] args) throws IOException {
        ModrinthApi api = new ModrinthApi(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in Modrinth API at " + api.base());
    }
}
