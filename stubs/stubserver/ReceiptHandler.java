// Stand-in for the receipt check server (POST /receipt, body {"purchaseData": ..., "signature": ...}):
// it logs the receipt it is given and always answers that the receipt is invalid ({"valid":false}).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ReceiptHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            System.out.println("receipt: " + exchange.getRequestMethod() + " refused");
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        System.out.println("receipt: " + new String(body, StandardCharsets.UTF_8) + " -> invalid");
        byte[] answer = "{\"valid\":false}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
