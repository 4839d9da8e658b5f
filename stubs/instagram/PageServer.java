/*
 * Stand-in for Instagram's post pages, which can't be reached here: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that builds post pages from a folder of media files,
 * in the shape that InstaService reads (a text/javascript script whose JSON holds
 * entry_data.PostPage, and the og: meta tags), and serves the media.
 *
 * The folder holds <owner>/<code>/<files>: a post by <owner> with the short code <code>; one file
 * makes a single post, several make a carousel, in name order; .mp4 files are videos; a file's
 * date is its modification time. A post's page is at any path that ends in p/<code>/, such as
 * http://127.0.0.1:<port>/https://www.instagram.com/p/<code>/, so that a link to it holds the
 * address that the app looks for. A post it doesn't have answers 404, and any other path a page
 * that lists the posts and holds none. The media is at /media/<owner>/<code>/<file>.
 *
 * Start: java -cp target/classes instagram.PageServer <port> <folder>
 */
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageServer {

    private static final Pattern POST_PATH = Pattern.compile(".*/p/([^/]+)/?");

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public PageServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        PageServer pageServer = new PageServer(Integer.parseInt(args[0]), new File(args[1]));
        pageServer.start();
        System.out.println("Serving the posts in " + args[1] + " at " + pageServer.base() + "/https://www.instagram.com/p/<code>/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The link that the app is given for the post with this code.
     */
    public String link(String code) {
        return base() + "/https://www.instagram.com/p/" + code + "/";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher post = POST_PATH.matcher(path);
            if (path.startsWith("/media/")) {
                File file = new File(folder, path.substring("/media/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, isVideo(file) ? "video/mp4" : "image/jpeg", Files.readAllBytes(file.toPath()));
                }
            } else if (post.matches()) {
                File postFolder = findPost(post.group(1));
                if (postFolder == null) {
                    send(exchange, 404, "text/html", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/html", postPage(postFolder).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 200, "text/html", indexPage().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File findPost(String code) {
        for (File owner : list(folder)) {
            File post = new File(owner, code);
            if (post.isDirectory() && list(post).length > 0) {
                return post;
            }
        }
        return null;
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static boolean isVideo(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".mp4");
    }

    private String mediaUrl(File file) {
        return base() + "/media/" + file.getParentFile().getParentFile().getName() + "/" + file.getParentFile().getName() + "/" + file.getName();
    }

    /**
     * One media node: display_url, is_video, video_url for a video, and taken_at_timestamp.
     */
    private String mediaJson(File file) {
        return "\"display_url\":" + quote(mediaUrl(file))
                + ",\"is_video\":" + isVideo(file)
                + (isVideo(file) ? ",\"video_url\":" + quote(mediaUrl(file)) : "")
                + ",\"taken_at_timestamp\":" + file.lastModified() / 1000;
    }

    private String postPage(File postFolder) {
        File[] files = list(postFolder);
        String owner = postFolder.getParentFile().getName();
        StringBuilder media = new StringBuilder();
        if (files.length == 1) {
            media.append(mediaJson(files[0]));
        } else {
            media.append("\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < files.length; i++) {
                media.append(i == 0 ? "" : ",").append("{\"node\":{").append(mediaJson(files[i])).append("}}");
            }
            media.append("]},\"taken_at_timestamp\":").append(files[0].lastModified() / 1000);
        }
        String json = "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{"
                + "\"shortcode\":" + quote(postFolder.getName())
                + ",\"owner\":{\"username\":" + quote(owner) + "},"
                + media + "}}}]}}";
        SimpleDateFormat date = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mma z", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<html><head>"
                + meta("og:image", mediaUrl(files[0]))
                + (isVideo(files[0]) ? meta("og:video:secure_url", mediaUrl(files[0])) : "")
                + meta("og:description", "Instagram post by @" + owner + " \u2022 " + files.length + " media")
                + meta("og:title", owner + " on Instagram \u2022 " + date.format(new Date(files[0].lastModified())) + " \u2022 post")
                + "<script type=\"text/javascript\">window._sharedData = " + json + ";</script>"
                + "</head><body></body></html>";
    }

    private String indexPage() {
        StringBuilder page = new StringBuilder("<html><head><title>Posts</title></head><body>");
        for (File owner : list(folder)) {
            for (File post : list(owner)) {
                page.append("<p><a href=\"").append(escape(link(post.getName()))).append("\">")
                        .append(escape(owner.getName() + "/" + post.getName())).append("</a></p>");
            }
        }
        return page.append("</body></html>").toString();
    }

    private static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + escape(content) + "\" />";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
