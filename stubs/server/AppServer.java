// Stand-in for the app's own server, which can't be had: a small working replacement, JDK only,
// on 127.0.0.1:8765, keeping everything it stores in DATA_DIR.
//   java stubs/server/AppServer.java DATA_DIR
// Upright copies of uploaded clips are made by Debian's ffmpeg; GIFs by javax.imageio.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Answers the app's calls over HTTP. Each request gets a fresh instance whose maps hold only that
 * request's parsed fields and uploads. Everything that lasts is kept as plain files under the data
 * folder; for example, users.txt holds one tab-separated nickname, password and token per line.
 */
public class AppServer {
    public static final int PORT = 8765;

    /**
     * args[0] is the data folder; a missing argument throws before any server starts.
     */
    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + PORT);
    }

    /**
     * Binds only the loopback address on PORT and routes every path to one handler; the running
     * server is returned so a caller can stop it.
     */
    public static HttpServer start(File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                // A new instance per exchange keeps form, files and fileNames from one request out
                // of the next.
                new AppServer(data).handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a malformed multipart body or an ffmpeg that can't be
                // started, becomes a 500 whose body is the exception's text.
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private final File data;
    private final Map<String, String> form = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    private AppServer(File data) {
        this.data = data;
    }

    /**
     * Fields are read from the query string first and then from the body, so a body field with the
     * same name overrides the query one. Paths not ending in .php are served as files; .php paths
     * are answered as plain text with status 200, even when the answer is "fail".
     */
    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // String.valueOf turns a missing header into "null", so startsWith below still works and
        // the body is parsed as a form.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        parseForm(exchange.getRequestURI().getRawQuery());
        if (type.startsWith("multipart/form-data")) {
            // The 9 skips the text "boundary=", so "multipart/form-data; boundary=xyz" gives
            // "xyz".
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
        // Links handed back are built from the Host header the client sent, so they use whatever
        // address it reached the server by.
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (!path.endsWith(".php")) {
            // The request path is resolved under the data folder, so /img/a.jpg is read from
            // DATA_DIR/img/a.jpg.
            File file = new File(data, path);
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
            return;
        }
        String answer;
        if (path.equals("/android/login.php")) {
            answer = login(form.get("username"), form.get("passwd"));
        } else if (path.equals("/android/getdayimage.php")) {
            // The first three lines of the day file are joined with ":::" after a link to the
            // first one; lines a.jpg, x and y give host/img/a.jpg:::x:::y. A missing file or fewer
            // lines give "::::::", which is three empty fields.
            File day = new File(data, "day/" + form.get("data") + ".txt");
            List<String> lines = day.isFile() ? Files.readAllLines(day.toPath()) : List.of();
            answer = lines.size() < 3 ? "::::::"
                    : host + "/img/" + lines.get(0) + ":::" + lines.get(1) + ":::" + lines.get(2);
        } else if (path.equals("/log/upload.php")) {
            // Log uploads need no token and are filed under log by the uploaded file's own name.
            answer = store("log") == null ? "fail" : "ok";
        } else {
            // Every other .php path needs an auth_token that matches a stored user; an unknown or
            // missing token gives "fail" before the path is looked at.
            String[] user = user(form.get("auth_token"));
            answer = user == null ? "fail" : userCall(path, user, host);
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The calls that need a user's token; user is nickname, password, token. */
    private String userCall(String path, String[] user, String host) throws Exception {
        String name = form.get("file_name");
        switch (path) {
            case "/android/settings.php": {
                // Changes the nickname and password in place but keeps the token, so the caller's
                // token stays valid. The whole file is then rewritten.
                List<String[]> users = users();
                for (String[] u : users) {
                    if (u[2].equals(user[2])) {
                        u[0] = form.get("username");
                        u[1] = form.get("passwd");
                    }
                }
                saveUsers(users);
                return "ok";
            }
            case "/android/notification.php": {
                StringBuilder answer = new StringBuilder();
                // The tab-separated fields of each line are rejoined with _SPLIT_, and each line
                // ends with #####; "a\tb" gives "a_SPLIT_b#####". A missing file gives an empty
                // answer.
                for (String line : lines("notifications/" + user[0] + ".txt")) {
                    answer.append(String.join("_SPLIT_", line.split("\t"))).append("#####");
                }
                return answer.toString();
            }
            case "/android/friends.php":
                // Puts ##### only between lines, with none after the last, unlike notifications.
                return String.join("#####", lines("friends/" + user[0] + ".txt"));
            case "/android/upload.php": {
                File clip = store("android/uploads");
                if (clip == null) {
                    return "fail";
                }
                // The upright copy sits next to the clip with _rotate before .mp4, so
                // uploads/x.mp4 gives uploads/x_rotate.mp4.
                File upright = new File(clip.getParentFile(), clip.getName().replace(".mp4", "_rotate.mp4"));
                // In ffmpeg, transpose=1 turns the picture a quarter turn clockwise, and -y
                // overwrites an older copy. inheritIO sends ffmpeg's errors to the server's
                // console, and the request waits for ffmpeg to exit. A nonzero exit answers
                // "fail", but the stored clip stays.
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", clip.getPath(),
                        "-vf", "transpose=1", upright.getPath()).inheritIO().start();
                return ffmpeg.waitFor() == 0 ? "ok" : "fail";
            }
            case "/android/upload_i.php":
                // Frames are stored by their own names, which makeGif later matches as
                // <name>_<index>.jpg.
                return store("frames") == null ? "fail" : "ok";
            case "/android/create_gif.php":
                return makeGif(name) ? "ok" : "fail";
            case "/android/create_gif_1.php":
                // Answers with the link only once the GIF exists and with an empty string
                // otherwise.
                return new File(data, "gifs/" + name + ".gif").isFile() ? host + "/gifs/" + name + ".gif" : "";
            case "/android/tags.php": {
                StringBuilder tags = new StringBuilder();
                // Writes the fields sw0 through sw6 as key=value lines; a field that was not sent
                // is written as, for example, sw3=null.
                for (int i = 0; i < 7; i++) {
                    tags.append("sw").append(i).append('=').append(form.get("sw" + i)).append('\n');
                }
                write("tags/" + name + ".txt", tags.toString().getBytes(StandardCharsets.UTF_8));
                return "ok";
            }
            case "/android/remove.php":
                // Deletes the clip, its upright copy and its GIF. File.delete on a missing file
                // just returns false, so the answer is "ok" either way.
                new File(data, "android/uploads/" + name + ".mp4").delete();
                new File(data, "android/uploads/" + name + "_rotate.mp4").delete();
                new File(data, "gifs/" + name + ".gif").delete();
                return "ok";
            default:
                return "fail";
        }
    }

    /** Logs a user in, or registers a new nickname with a fresh token. */
    private String login(String nickname, String password) throws IOException {
        // The first entry whose nickname matches decides the result: the right password gives
        // token:::nickname, and any other gives "fail". An unknown nickname is registered on the
        // spot with 16 random bytes written as 32 hex characters, so a first login is also the
        // registration.
        List<String[]> users = users();
        for (String[] u : users) {
            if (u[0].equals(nickname)) {
                return u[1].equals(password) ? u[2] + ":::" + u[0] : "fail";
            }
        }
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        users.add(new String[]{nickname, password, HexFormat.of().formatHex(token)});
        saveUsers(users);
        return users.get(users.size() - 1)[2] + ":::" + nickname;
    }

    /**
     * Scans users.txt afresh on every call; a null token equals no stored token and gives null.
     */
    private String[] user(String token) throws IOException {
        for (String[] u : users()) {
            if (u[2].equals(token)) {
                return u;
            }
        }
        return null;
    }

    private List<String[]> users() throws IOException {
        List<String[]> users = new ArrayList<>();
        for (String line : lines("users.txt")) {
            // The limit of 3 splits a line into at most three fields, so any tab after the second
            // stays inside the token.
            users.add(line.split("\t", 3));
        }
        return users;
    }

    private void saveUsers(List<String[]> users) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String[] u : users) {
            text.append(String.join("\t", u)).append('\n');
        }
        write("users.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The non-blank lines of a file under DATA_DIR; none when it is missing. */
    private List<String> lines(String name) throws IOException {
        File file = new File(data, name);
        List<String> lines = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Stores the uploaded file under folder by its own name. */
    private File store(String folder) throws IOException {
        if (!files.containsKey("uploadedfile")) {
            return null;
        }
        // getName keeps only the last path element of the client's file name, so "a/b/c.jpg" is
        // stored as c.jpg.
        String name = new File(fileNames.get("uploadedfile")).getName();
        return write(folder + "/" + name, files.get("uploadedfile"));
    }

    private File write(String name, byte[] content) throws IOException {
        File file = new File(data, name);
        // Creates missing folders first; a file of the same name is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** gifs/<name>.gif from the uploaded frames/<name>_<index>.jpg, in index order. */
    private boolean makeGif(String name) throws IOException {
        // The TreeMap orders frames by numeric index, so x_2 comes before x_10, which name order
        // would reverse. x_1.jpg and x_01.jpg share key 1, and the one listed last wins.
        TreeMap<Integer, File> indexed = new TreeMap<>();
        File[] uploaded = new File(data, "frames").listFiles();
        // Pattern.quote makes the name match literally, so regex characters in it have no effect.
        Pattern frameName = Pattern.compile(Pattern.quote(name) + "_(\\d+)\\.jpg");
        for (File f : uploaded == null ? new File[0] : uploaded) {
            Matcher m = frameName.matcher(f.getName());
            if (m.matches()) {
                indexed.put(Integer.parseInt(m.group(1)), f);
            }
        }
        List<BufferedImage> frames = new ArrayList<>();
        for (File f : indexed.values()) {
            frames.add(ImageIO.read(f));
        }
        if (frames.isEmpty()) {
            return false;
        }
        File gif = new File(data, "gifs/" + name + ".gif");
        gif.getParentFile().mkdirs();
        // The delete is needed because the output stream writes into an existing file without
        // truncating it, so a shorter GIF would keep the old file's tail.
        gif.delete();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                // Builds metadata for each frame from that frame's own image type, then edits its
                // native tree and sets it back.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // In GIF, delayTime counts hundredths of a second, so each frame shows for 0.2 s.
                control.setAttribute("delayTime", "20");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                // The NETSCAPE 2.0 application extension is the GIF block that controls looping;
                // its payload is carried as the node's user object.
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0});
                IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                extensions.appendChild(loop);
                root.appendChild(extensions);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            // endWriteSequence writes the GIF trailer and must run before the try closes the
            // stream.
            writer.endWriteSequence();
        }
        return true;
    }

    /**
     * Splits pairs on & and each pair on its first =; a pair without = or with an empty name is
     * dropped, and a later duplicate replaces an earlier one. "a=1&b=x%20y" gives a=1 and b="x y".
     */
    private void parseForm(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Splits a multipart body on its boundary: file parts into files, the others into form. */
    private void parseMultipart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so binary file content survives the
        // string slicing unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        // Each part lies between one delimiter and the next. The closing "--boundary--" serves as
        // next for the last part, and the loop then stops because no later delimiter is found.
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            // The +2 skips the CRLF after the delimiter and the -2 drops the CRLF before the next
            // one, so content holds exactly the part's bytes.
            String part = text.substring(start + delimiter.length() + 2, next - 2);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            // A part counts as a file when its headers carry filename; if a name appears twice,
            // the last part wins.
            if (fileName != null) {
                files.put(name, content);
                fileNames.put(name, fileName);
            } else {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        // The leading space keeps a search for name from matching inside filename. In 'form-data;
        // name="f"; filename="a.mp4"', the offset of key length plus 3 skips the space, = and
        // opening quote, landing on f or a.mp4.
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For sendResponseHeaders, -1 means no body follows, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
