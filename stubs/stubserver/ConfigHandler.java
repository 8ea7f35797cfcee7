// Stand-in for the app's remote config server: serves the files under a config directory
// for request paths below "/app/" (e.g. GET /app/android_config.json -> configDir/app/android_config.json).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigHandler implements HttpHandler {

    private final Path configDir;

    public ConfigHandler(Path configDir) {
        this.configDir = configDir.toAbsolutePath().normalize();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = path.startsWith("/app/") ? configDir.resolve(path.substring(1)).normalize() : null;
        byte[] body;
        int status;
        if (file != null && file.startsWith(configDir.resolve("app")) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            body = "not found".getBytes();
            status = 404;
        }
        System.out.println("config stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
