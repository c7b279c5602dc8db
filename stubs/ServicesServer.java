/*
 * Stand-in for the portal's services server (login, getAppInfos, the login count, book and APK files),
 * which can't be had here. HTTPS on 127.0.0.1:443 with stubs/services.p12; stubs/hosts points the app's
 * host names here. Run from the project's root: java stubs/ServicesServer.java <folder of served files>
 *   POST /services                   login (stubs/users.txt) and getAppInfos (stubs/services.properties)
 *   POST /rcp/ui/phone/index.html    the login count (serviceNumber 0139000), per token
 *   GET  /<file>                     a file of the folder: the APK, BookDir/<s9id>
 * A request's body is the URL-encoded JSON, plain or as a form field's name; answers are URL-encoded JSON.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServicesServer {

    static final Path STUBS = Path.of("stubs");
    static final char[] PASSWORD = "rcp-stub".toCharArray();
    static final Map<String, Integer> loginCounts = new ConcurrentHashMap<>();
    static Path files;

    public static void main(String[] args) throws Exception {
        files = Path.of(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(files);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(STUBS.resolve("services.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "{\"errorMessage\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("services stand-in: https://127.0.0.1:443, files from " + files);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            Path file = files.resolve(path.substring(1)).normalize();
            if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "{\"errorMessage\":\"no such file\"}");
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String json = URLDecoder.decode(body.endsWith("=") ? body.substring(0, body.length() - 1) : body, UTF_8);
        String service = field(json, "serviceNumber");
        if (path.equals("/rcp/ui/phone/index.html") && "0139000".equals(service)) {
            String token = field(json, "token");
            answer(exchange, 200, "{\"token\":" + quote(token) + ",\"count\":" + loginCounts.merge(token, 1, Integer::sum) + "}");
        } else if (path.equals("/services") && "login".equals(service)) {
            answer(exchange, 200, URLEncoder.encode(login(field(json, "userName"), field(json, "password")), UTF_8));
        } else if (path.equals("/services") && "getAppInfos".equals(service)) {
            Properties settings = new Properties();
            try (InputStream in = Files.newInputStream(STUBS.resolve("services.properties"))) {
                settings.load(in);
            }
            String apk = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" + settings.getProperty("apk");
            String result = "{\"result\":{\"type\":\"android\",\"version\":" + quote(settings.getProperty("version"))
                    + ",\"path\":" + quote(apk) + "}}";
            answer(exchange, 200, URLEncoder.encode("{\"serviceResult\":" + quote(result) + "}", UTF_8));
        } else {
            answer(exchange, 404, "{\"errorMessage\":\"no such service: " + service + "\"}");
        }
    }

    static String login(String userName, String passwordMd5) throws Exception {
        for (String line : Files.readAllLines(STUBS.resolve("users.txt"), UTF_8)) {
            String[] user = line.trim().split("\\s+");
            if (!line.startsWith("#") && user.length == 3 && user[0].equals(userName) && user[1].equalsIgnoreCase(passwordMd5)) {
                return "{\"responseLoginResult\":{\"token\":" + quote(UUID.randomUUID().toString())
                        + ",\"errorMessage\":\"\",\"userInfo\":{\"uuid\":" + quote(user[2]) + "}}}";
            }
        }
        return "{\"responseLoginResult\":{\"token\":\"\",\"errorMessage\":\"用户名或密码错误\"}}";
    }

    /** The first string value of key in the JSON text, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
