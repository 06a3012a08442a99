/*
 * Stand-in for the app's push server (https://push.example), which can't be had here. A plain JDK
 * HTTPS server on 127.0.0.1:443 with the self-signed push.example certificate that the build makes
 * (target/push.p12). It serves POST /api/system/token/add and /api/system/token/delete: it reads
 * the multipart field encrypted_payload, decrypts it with EncryptionUtility's scheme and key, keeps
 * the registered tokens and prints one line for each request. Start it: java stubs/PushServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves token add and delete: handle takes the action from the path tail and finds the payload
 * field in the raw body, and decrypt uses the first 16 decoded bytes as the IV. The token is then
 * matched in the plaintext and added to or removed from the shared concurrent set. Replies carry
 * no body, with 200 only when every step succeeds, else 400.
 */
public class PushServer {

    private static final byte[] KEY = "renbera-push-key".getBytes(StandardCharsets.UTF_8);
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PAYLOAD = Pattern.compile("name=\"encrypted_payload\".*?\r\n\r\n([A-Za-z0-9+/=]+)", Pattern.DOTALL);
    private static final Pattern TOKEN = Pattern.compile("\"token\":\"([^\"]*)\"");
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("target/push.p12"), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/system/token/", PushServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/system/token/".length());
        Matcher field = PAYLOAD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int code = 400;
        try {
            if (field.find() && (action.equals("add") || action.equals("delete"))) {
                String payload = decrypt(field.group(1));
                Matcher token = TOKEN.matcher(payload);
                if (token.find()) {
                    if (action.equals("add"))
                        tokens.add(token.group(1));
                    else
                        tokens.remove(token.group(1));
                    System.out.println(action + " registered=" + tokens.contains(token.group(1)) + " " + payload);
                    code = 200;
                }
            }
        } catch (Exception e) {
            System.out.println(action + " refused: " + e);
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
    }
}
