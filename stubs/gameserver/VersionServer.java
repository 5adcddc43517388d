// Stand-in for the game's version server (a game's server, not rebuilt here): at the version URL that the app's
// setting names (on this machine), it serves {"version", "path"}, the version read from a game folder's
// version.json and the path the URL of that folder's zip, which it serves at /game.zip.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionServer {
    private final HttpServer server;
    private final Path gameDir;

    public VersionServer(File gameDir, String versionUrl) throws IOException {
        this.gameDir = gameDir.toPath();
        URI uri = URI.create(versionUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            try {
                String version = new JSONObject(read("version.json")).getString("version");
                String path = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/game.zip";
                send(exchange, new JSONObject().put("version", version).put("path", path).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.createContext("/game.zip", exchange -> send(exchange, zip()));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(gameDir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** The game folder zipped, its files under their paths in the folder. */
    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(gameDir)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(gameDir.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
