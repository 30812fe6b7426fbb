/*
 * Stand-in for the page server that the browser talks to (the real one cannot be had here).
 * It serves each HTML file of a folder as the binary page stream that PageLoader.readStream reads,
 * laid out at each request for the phone's screen width, and the folder's other files as they are.
 * Run: java stubs/PageServer.java [port] [folder] [screen width]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PageServer {
    static File root;
    static int screenWidth;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        root = new File(args.length > 1 ? args[1] : "stubs/site");
        screenWidth = args.length > 2 ? Integer.parseInt(args[2]) : 176;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PageServer::handle);
        server.start();
        System.out.println("page server stand-in on http://localhost:" + port + "/ serving " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String fields = (query == null ? "" : query) + (body.isEmpty() ? "" : (query == null ? "" : "&") + body);
        System.out.println(ex.getRequestMethod() + " " + path + " fields=" + decodeFields(fields)
                + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
        File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
        byte[] out;
        if (!file.isFile()) {
            out = page(ex, "<p>Not found: " + path + "</p>");
        } else if (file.getName().endsWith(".html")) {
            out = page(ex, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            out = Files.readAllBytes(file.toPath());
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> decodeFields(String fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : fields.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.merge(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
        }
        return map;
    }

    static byte[] page(HttpExchange ex, String html) throws IOException {
        Matcher cookie = Pattern.compile("<meta\\s+http-equiv=\"set-cookie\"\\s+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
        while (cookie.find()) ex.getResponseHeaders().add("Set-Cookie", cookie.group(1));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        return new Layout(screenWidth).run(html);
    }

    /** One command: its type and its parameters, each a tag byte and its value. */
    static class Command {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream params = new DataOutputStream(bytes);
        final int type;

        Command(int type) { this.type = type; }

        Command i(int slot, int v) throws IOException { params.writeByte(60 + slot); params.writeInt(v); return this; }
        Command s(int slot, int v) throws IOException { params.writeByte(100 + slot); params.writeShort(v); return this; }
        Command b(int slot, int v) throws IOException { params.writeByte(20 + slot); params.writeByte(v); return this; }
        Command t(int slot, String v) throws IOException {
            byte[] data = v.getBytes(StandardCharsets.UTF_8);
            params.writeByte(80 + slot);
            params.writeShort(data.length);
            params.write(data);
            return this;
        }

        void writeTo(DataOutputStream out) throws IOException {
            params.writeByte(-1);
            out.writeByte(type);
            out.writeShort(bytes.size());
            out.write(bytes.toByteArray());
        }
    }

    static int pack(int a, int b) { return a << 20 | b; }

    /** Lays one HTML page out into positioned commands. */
    static class Layout {
        static final int MARGIN = 3;
        final List<Command> commands = new ArrayList<>();
        final List<String[]> images = new ArrayList<>();
        final List<Object[]> events = new ArrayList<>();
        final FontMetrics plain;
        final FontMetrics bold;
        final int width;
        final int lineH;
        int x = MARGIN, y = MARGIN, rowH;
        int nextId = 2;
        boolean inLink, inBold, inTitle, inOption, optionSelected;
        int formId, selectId;
        String optionValue;
        StringBuilder optionText;

        Layout(int screenWidth) {
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            plain = img.createGraphics().getFontMetrics(new Font("SansSerif", Font.PLAIN, 11));
            bold = img.createGraphics().getFontMetrics(new Font("SansSerif", Font.BOLD, 11));
            width = screenWidth - MARGIN;
            lineH = plain.getHeight();
            rowH = lineH;
        }

        byte[] run(String html) throws IOException {
            Matcher m = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)").matcher(html);
            while (m.find()) {
                if (m.group(4) != null) text(entities(m.group(4)));
                else tag(m.group(1).equals("/"), m.group(2).toLowerCase(), attributes(m.group(3)));
            }
            newLine();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            ByteArrayOutputStream cmds = new ByteArrayOutputStream();
            DataOutputStream cmdOut = new DataOutputStream(cmds);
            int pageH = y + MARGIN;
            new Command(32).i(0, pack(screenWidth, pageH)).writeTo(cmdOut);
            new Command(14).i(0, 0).i(1, pack(screenWidth, pageH)).s(0, 1).b(1, 0).writeTo(cmdOut);
            for (Command c : commands) c.writeTo(cmdOut);
            new Command(112).writeTo(cmdOut);
            out.writeInt(20012);
            out.writeInt(cmds.size());
            out.writeUTF("media:xhtml");
            out.writeInt(images.size() + 1);
            out.write(cmds.toByteArray());
            for (String[] image : images) {
                byte[] data = Files.readAllBytes(new File(root, image[1]).toPath());
                out.writeInt(2);
                out.writeInt(data.length);
                out.writeUTF(image[0]);
                out.write(data);
            }
            out.writeInt(-1);
            out.writeInt(events.size());
            for (Object[] event : events) {
                out.writeUTF((String) event[0]);
                out.writeShort((Integer) event[1]);
                out.writeByte(0);
            }
            return body.toByteArray();
        }

        void tag(boolean end, String name, Map<String, String> a) throws IOException {
            switch (name) {
                case "br": case "p": case "div": case "h1": case "h2": case "h3": case "li": case "tr":
                    newLine();
                    if (name.startsWith("h")) inBold = !end;
                    break;
                case "b": case "strong": inBold = !end; break;
                case "title": inTitle = !end; break;
                case "a":
                    inLink = !end && a.containsKey("href");
                    if (inLink) commands.add(new Command(33).t(0, a.get("href")));
                    break;
                case "img": image(a); break;
                case "meta": meta(a); break;
                case "form":
                    newLine();
                    if (!end) {
                        formId = nextId++;
                        int post = "post".equalsIgnoreCase(a.get("method")) ? 1 : 0;
                        commands.add(new Command(35).s(0, formId).t(0, a.getOrDefault("action", "")).b(0, post));
                    }
                    break;
                case "input": input(a); break;
                case "select":
                    if (!end) {
                        selectId = nextId++;
                        int w = 90;
                        place(w, lineH + 5);
                        commands.add(new Command(7).i(0, pack(x - w - 4, y)).i(1, pack(w, lineH + 5)).s(0, selectId)
                                .b(0, a.containsKey("multiple") ? 1 : 0).t(0, a.getOrDefault("name", "")).s(2, formId));
                    }
                    break;
                case "option":
                    if (end) option();
                    inOption = !end;
                    optionValue = a.get("value");
                    optionSelected = a.containsKey("selected");
                    optionText = new StringBuilder();
                    break;
                default: break;
            }
        }

        void option() throws IOException {
            if (!inOption) return;
            String label = optionText.toString().trim();
            commands.add(new Command(37).s(0, selectId).b(0, optionSelected ? 1 : 0).t(0, label)
                    .t(1, optionValue == null ? label : optionValue));
            inOption = false;
        }

        void input(Map<String, String> a) throws IOException {
            String type = a.getOrDefault("type", "text").toLowerCase();
            String name = a.getOrDefault("name", "");
            String value = a.getOrDefault("value", "");
            if (type.equals("hidden")) {
                commands.add(new Command(36).t(0, name).t(1, value).s(0, formId));
            } else if (type.equals("checkbox") || type.equals("radio")) {
                place(12, 12);
                commands.add(new Command(4).i(0, pack(x - 16, y)).i(1, pack(12, 12)).b(0, type.equals("checkbox") ? 4 : 5)
                        .s(0, nextId++).t(0, name).t(1, value.isEmpty() ? "on" : value)
                        .b(1, a.containsKey("checked") ? 1 : 0).s(1, formId));
            } else if (type.equals("submit")) {
                int w = plain.stringWidth(value) + 30;
                place(w, lineH + 6);
                commands.add(new Command(4).i(0, pack(x - w - 4, y)).i(1, pack(w, lineH + 6)).b(0, 3).s(0, nextId++)
                        .t(0, name).t(1, value).s(1, formId));
            } else {
                int w = 100;
                place(w, lineH + 8);
                commands.add(new Command(5).i(0, pack(x - w - 4, y)).i(1, pack(w, lineH + 8))
                        .b(0, type.equals("password") ? 2 : 0).s(0, nextId++).t(0, name).t(1, value)
                        .s(1, formId).s(2, 256));
            }
        }

        void image(Map<String, String> a) throws IOException {
            String src = a.get("src");
            File file = src == null ? null : new File(root, src);
            if (file == null || !file.isFile()) return;
            BufferedImage img = ImageIO.read(file);
            int w = img.getWidth(), h = img.getHeight();
            int id = nextId++;
            place(w, h);
            commands.add(new Command(2).i(0, pack(x - w - 4, y)).i(1, pack(w, h)).s(0, id).t(0, src)
                    .s(1, inLink ? 0 : -1));
            images.add(new String[]{id + "#" + w + "," + h, src});
        }

        void meta(Map<String, String> a) throws IOException {
            String content = a.getOrDefault("content", "");
            if (!"refresh".equalsIgnoreCase(a.get("http-equiv")) || !content.contains("url=")) return;
            int seconds = Integer.parseInt(content.substring(0, content.indexOf(';')).trim());
            int id = nextId++;
            commands.add(new Command(35).s(0, id).t(0, content.substring(content.indexOf("url=") + 4).trim()).b(0, seconds));
            events.add(new Object[]{"ontimer", id});
        }

        void text(String s) throws IOException {
            if (inTitle) return;
            if (inOption) {
                optionText.append(s);
                return;
            }
            FontMetrics fm = inBold ? bold : plain;
            StringBuilder run = new StringBuilder();
            int runX = x;
            for (String word : s.split("\\s+")) {
                if (word.isEmpty()) continue;
                if (run.length() == 0 && x > MARGIN) {
                    x += fm.stringWidth(" ");
                    runX = x;
                }
                String piece = (run.length() > 0 ? " " : "") + word;
                if (x + fm.stringWidth(piece) > width && x > MARGIN) {
                    emit(run, runX, fm);
                    newLine();
                    piece = word;
                    runX = x;
                }
                run.append(piece);
                x += fm.stringWidth(piece);
            }
            emit(run, runX, fm);
        }

        void emit(StringBuilder run, int runX, FontMetrics fm) throws IOException {
            if (run.length() == 0) return;
            String t = run.toString();
            Command c = new Command(inLink ? 12 : 1).i(0, pack(runX, y)).i(1, pack(fm.stringWidth(t), lineH)).t(1, t)
                    .b(0, fm == bold ? 1 : 0);
            if (inLink) c.s(0, 0);
            commands.add(c);
            run.setLength(0);
        }

        /** Makes room for an item on the line; x ends past it. */
        void place(int w, int h) {
            if (x + w > width && x > MARGIN) newLine();
            x += w + 4;
            rowH = Math.max(rowH, h);
        }

        void newLine() {
            if (x == MARGIN) return;
            x = MARGIN;
            y += rowH + 2;
            rowH = lineH;
        }

        static String entities(String s) {
            return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        }

        static Map<String, String> attributes(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            Matcher m = Pattern.compile("(\\w[\\w-]*)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?").matcher(s);
            while (m.find()) {
                String v = m.group(2) == null ? "" : m.group(2);
                if (v.startsWith("\"") || v.startsWith("'")) v = v.substring(1, v.length() - 1);
                map.put(m.group(1).toLowerCase(), entities(v));
            }
            return map;
        }
    }
}
