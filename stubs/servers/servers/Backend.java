package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's backend, which can't be had here: HTTPS with the key pair that
 * stubs/lan.sh makes, for every host name of the provider that stubs/hosts names.
 * <ul>
 * <li>/ndoc/verify_user.php answers {"response_code":200,"data":"{\"status\":N,\"wan_ip\":\"..\"}"}:
 * the caller's address as its WAN IP, status 1 when that address is listed in the customers file
 * and 0 when not. Without a readable customers file, response_code is 500.</li>
 * <li>/conf/editor/confs.json answers {"response_code":200,"data":"..."} with the config file as
 * the data string; without the file, response_code is 404.</li>
 * </ul>
 */
public final class Backend {

    public static HttpsServer start(InetSocketAddress address, Path keyStore, char[] password,
                                    Path customers, Path config) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ndoc/verify_user.php", exchange -> verifyUser(exchange, customers));
        server.createContext("/conf/editor/confs.json", exchange -> configuration(exchange, config));
        server.start();
        return server;
    }

    private static void verifyUser(HttpExchange exchange, Path customers) throws IOException {
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        try {
            boolean customer = Files.readAllLines(customers).stream().map(String::trim).anyMatch(caller::equals);
            String data = "{\"status\":" + (customer ? 1 : 0) + ",\"wan_ip\":\"" + caller + "\"}";
            answer(exchange, 200, data);
        } catch (IOException e) {
            answer(exchange, 500, "customer list unavailable: " + e.getMessage());
        }
    }

    private static void configuration(HttpExchange exchange, Path config) throws IOException {
        if (Files.isReadable(config)) {
            answer(exchange, 200, new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, "no configuration");
        }
    }

    /**
     * Sends {"response_code":code,"data":"data"} with HTTP status 200, as the app's API does.
     */
    private static void answer(HttpExchange exchange, int code, String data) throws IOException {
        byte[] body = ("{\"response_code\":" + code + ",\"data\":" + quote(data) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
