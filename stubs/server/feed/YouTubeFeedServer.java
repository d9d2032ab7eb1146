/*
 * Serves Atom feeds on loopback that are built from tab-separated lines of a per-channel file;
 * start returns the running server, answer handles each request to the feed path, and escape is
 * applied to every field it copies.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for YouTube's channel feeds, which can't be reached here. On this machine's loopback it
 * answers GET /feeds/videos.xml?channel_id=ID with an Atom feed of the videos in the file FOLDER/ID,
 * one video a line: video id, title, published, description, tab-separated. A channel with no file
 * gets 404.
 *
 * Start: java stubs/server/feed/YouTubeFeedServer.java PORT FOLDER
 */
public final class YouTubeFeedServer {

    private YouTubeFeedServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving feeds from " + args[1] + " on port " + args[0]);
    }

    public static HttpServer start(int port, final Path folder) throws IOException {
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/videos.xml", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String channelId = query == null ? "" : query.replaceFirst("^(.*&)?channel_id=([^&]*).*$", "$2");
        Path videos = folder.resolve(channelId);
        if (!channelId.matches("[\\w-]+") || !Files.isRegularFile(videos)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The feed title here is the channel id, whereas YouTube's feed gives the channel's name.
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + " <title>" + channelId + "</title>\n");
        for (String line : Files.readAllLines(videos, StandardCharsets.UTF_8)) {
            String[] video = line.split("\t", 4);
            if (video.length < 4) {
                continue;
            }
            String id = escape(video[0]);
            feed.append(" <entry>\n  <yt:videoId>").append(id).append("</yt:videoId>\n")
                    .append("  <title>").append(escape(video[1])).append("</title>\n")
                    .append("  <published>").append(escape(video[2])).append("</published>\n")
                    .append("  <media:group>\n   <media:title>").append(escape(video[1]))
                    .append("</media:title>\n   <media:thumbnail url=\"https://i.ytimg.com/vi/")
                    .append(id).append("/hqdefault.jpg\"/>\n   <media:description>")
                    .append(escape(video[3])).append("</media:description>\n  </media:group>\n </entry>\n");
        }
        byte[] body = feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
