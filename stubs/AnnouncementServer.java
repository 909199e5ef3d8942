/*
 * Stand-in for the announcement server that the test screen's "Download" asks.
 * It answers GET /announcement/media_image.php with the file named by its fname parameter,
 * taken from the folder given at its start, and 404 when there is no such file.
 * Start: java stubs/AnnouncementServer.java PORT FOLDER   (it listens on 127.0.0.1:PORT)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class AnnouncementServer {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/announcement/media_image.php", exchange -> {
			String fname = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				if (pair.startsWith("fname=")) fname = URLDecoder.decode(pair.substring(6), "UTF-8");
			}
			File file = new File(folder, new File(fname).getName());
			if (fname.isEmpty() || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Announcement server on 127.0.0.1:" + args[0] + ", serving " + folder.getAbsolutePath());
	}
}
