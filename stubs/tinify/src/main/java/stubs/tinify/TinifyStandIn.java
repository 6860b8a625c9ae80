/*
 * Stand-in for the Tinify compression service (api.tinify.com), which can't be reached from
 * here; for tests and local runs only. It listens on 127.0.0.1 as an HTTP proxy and tunnels each
 * CONNECT to an HTTPS server holding its own certificate for api.tinify.com (cacert.pem in
 * resources, which the client must be given to trust). POST /shrink re-encodes the uploaded image
 * with javax.imageio and keeps the output in memory for the GET of its Location; the
 * Compression-Count header is counted per key.
 */
package stubs.tinify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TinifyStandIn {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> outputs = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final ServerSocket proxy;

    /** Starts the stand-in with its proxy on the given port of 127.0.0.1 (0 picks a free one). */
    public TinifyStandIn(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TinifyStandIn.class.getResourceAsStream("/tinify-stand-in.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** The number of images compressed so far under the key. */
    public int compressionCount(String key) {
        return counts.getOrDefault(key, 0);
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** Reads the CONNECT request, answers 200, then relays bytes to the HTTPS server both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; ) {
                ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> relay(in, server));
            relay(server.getInputStream(), c);
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the connection ended
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8)
                .substring("api:".length());
        byte[] upload = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/shrink")) {
            body = compress(upload);
            if (body == null) {
                status = 415;
                body = error("UnsupportedMediaType", "The upload is not a PNG or JPEG image");
            } else {
                status = 201;
                String id = UUID.randomUUID().toString();
                outputs.put(id, body);
                counts.merge(key, 1, Integer::sum);
                exchange.getResponseHeaders().set("Location", "https://api.tinify.com/output/" + id);
                body = ("{\"input\":{\"size\":" + upload.length + "},\"output\":{\"size\":" + body.length + "}}")
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/output/")
                && outputs.containsKey(path.substring("/output/".length()))) {
            status = 200;
            body = outputs.get(path.substring("/output/".length()));
        } else {
            status = 404;
            body = error("NotFound", "No such output");
        }
        exchange.getResponseHeaders().set("Compression-Count", String.valueOf(compressionCount(key)));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String error, String message) {
        return ("{\"error\":\"" + error + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Re-encodes a PNG at the strongest deflate or a JPEG at a lower quality, keeping the upload
     * where that is not smaller; null when the upload is not a readable PNG or JPEG.
     */
    private static byte[] compress(byte[] upload) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(upload));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        boolean png = reader.getFormatName().equalsIgnoreCase("png");
        if (!png && !reader.getFormatName().equalsIgnoreCase("jpeg")) {
            return null;
        }
        IIOImage image;
        try {
            reader.setInput(in);
            image = new IIOImage(reader.read(0), null, null);
        } catch (IOException unreadable) {
            return null;
        }
        ImageWriter writer = ImageIO.getImageWriter(reader);
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(png ? 0f : 0.6f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, image, param);
        }
        return out.size() < upload.length ? out.toByteArray() : upload;
    }

    public static void main(String[] args) throws Exception {
        TinifyStandIn standIn = new TinifyStandIn(Integer.parseInt(args[0]));
        System.out.println("Tinify stand-in: proxy on 127.0.0.1:" + standIn.port());
    }
}
