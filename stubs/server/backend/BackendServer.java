/*
 * Stand-in for the app's backend, which is not here: a small working HTTP server (JDK only) that
 * answers the four addresses of src/main/res/values/strings.xml.
 *   GET  /mac?email=E           a MAC that starts with "00", the same for the same email
 *   GET  /playlists?mac=M       [{"playlist":["<slot>_<name>", ...]}], or false when M has none
 *   GET  /download/<name>       the bytes of that file in the folder, or 404
 *   POST /upload                the multipart form of FileTransfer.uploadFile: stores the file for
 *                               the MAC and slot (0-4), replacing that slot's earlier file
 * Files live in the folder given at the start, as "<MAC without colons>-<slot>-<name>".
 * It reads HTTP/1.1 itself, as the app's upload sends a header name ("appbundle_product[playlist]")
 * that com.sun.net.httpserver refuses; such a header is read and ignored. A body sent with
 * "Content-Encoding: gzip" is unzipped first.
 * Run: java stubs/server/backend/BackendServer.java <port> <folder>
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    /** RFC 5322's dot-atom on both sides of the "@", with at least two labels in the domain. */
    private static final Pattern EMAIL = Pattern.compile(
            "[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    private static final Pattern SLOT = Pattern.compile("[0-4]");

    private final ServerSocket socket;
    private final Path folder;

    private static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Reply(int status, String text) {
            this(status, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public BackendServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder).toAbsolutePath().normalize();
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("localhost", port));
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new BackendServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("Backend on http://localhost:" + args[0] + ", files in " + args[1]);
        // The acceptor is a daemon thread, so that tests end with the server running.
        Thread.currentThread().join();
    }

    /** One request a connection: the reply closes it. */
    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

            Reply reply;
            try {
                if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                reply = route(requestLine[0], URI.create(requestLine[1]), headers.get("content-type"), body);
            } catch (IOException | RuntimeException e) {
                reply = new Reply(400, "Bad request");
            }
            String reason = reply.status == 200 ? "OK" : reply.status == 404 ? "Not Found" : "Bad Request";
            out.write(("HTTP/1.1 " + reply.status + " " + reason + "\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\n"
                    + "Content-Length: " + reply.body.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away or sent no request line: nothing to answer.
        }
    }

    private Reply route(String method, URI target, String contentType, byte[] body) throws IOException {
        String path = target.getRawPath();
        Map<String, String> query = query(target.getRawQuery());
        if (path.equals("/mac")) {
            return new Reply(200, mac(query.get("email")));
        } else if (path.equals("/playlists")) {
            return playlists(query.get("mac"));
        } else if (path.startsWith("/download/")) {
            return download(URLDecoder.decode(path.substring("/download/".length()), StandardCharsets.UTF_8));
        } else if (path.equals("/upload") && method.equals("POST")) {
            return upload(contentType, body);
        }
        return new Reply(404, "Not found");
    }

    /**
     * The app shows any reply that does not start with "00" as a message, so the reason for a
     * refusal comes back as the body of a successful answer.
     */
    private static String mac(String email) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return "No valid email address was given";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder mac = new StringBuilder("00");
            for (int i = 0; i < 5; i++) {
                mac.append(String.format(":%02X", hash[i]));
            }
            return mac.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String macKey(String mac) {
        return mac.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
    }

    private Reply playlists(String mac) throws IOException {
        List<String> names = new ArrayList<>();
        if (mac != null && !macKey(mac).isEmpty()) {
            Pattern own = Pattern.compile(Pattern.quote(macKey(mac)) + "-([0-4])-.+");
            try (Stream<Path> files = Files.list(folder)) {
                files.map(file -> file.getFileName().toString()).sorted().forEach(name -> {
                    Matcher matcher = own.matcher(name);
                    if (matcher.matches()) {
                        names.add("\"" + matcher.group(1) + "_" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                    }
                });
            }
        }
        return new Reply(200, names.isEmpty() ? "false" : "[{\"playlist\":[" + String.join(",", names) + "]}]");
    }

    private Reply download(String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (name.isEmpty() || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            return new Reply(404, "No such playlist");
        }
        return new Reply(200, Files.readAllBytes(file));
    }

    private Reply upload(String contentType, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return new Reply(400, "A multipart form is expected");
        }
        Map<String, byte[]> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        parseMultipart(body, boundary.group(1), fields, fileNames);

        String mac = text(fields.get("appbundle_product[mac_value]"));
        String slot = text(fields.get("appbundle_product[playlist_type]"));
        String fileName = fileNames.get("appbundle_product[playlist]");
        if (macKey(mac).isEmpty()) {
            return new Reply(400, "The MAC address is missing");
        } else if (fileName == null || fileName.isEmpty() || fields.get("appbundle_product[playlist]").length == 0) {
            return new Reply(400, "The playlist file is missing");
        } else if (!SLOT.matcher(slot).matches()) {
            return new Reply(400, "The playlist type must be 0 to 4");
        }
        String prefix = macKey(mac) + "-" + slot + "-";
        try (Stream<Path> files = Files.list(folder)) {
            for (Path old : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith(prefix))::iterator) {
                Files.delete(old);
            }
        }
        // No "_" in stored names: the app strips "[0-5]*_" from a listed name to download it.
        String name = Paths.get(fileName.replace('\\', '/')).getFileName().toString().replace('_', '-');
        Files.write(folder.resolve(prefix + name), fields.get("appbundle_product[playlist]"));
        return new Reply(200, "Playlist is successfully uploaded");
    }

    /**
     * Splits a multipart body into its parts: each field's bytes by name, and each file part's
     * file name by name. Names and file names may be quoted or not.
     */
    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> fields, Map<String, String> fileNames) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("(?:^|;)\\s*name=\"?([^\";\\r\\n]+)\"?").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"?([^\";\\r\\n]*)\"?").matcher(headers);
            int contentEnd = Math.max(headersEnd + 4, next - 2);
            if (name.find()) {
                byte[] content = new byte[contentEnd - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                fields.put(name.group(1), content);
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
