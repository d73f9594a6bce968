/*
 * Stand-in for the festival's published spreadsheet feeds, which can't be had here: serves the
 * files beside it, in stubs/feeds, over HTTP on localhost:8087, where
 * R.string.gdoc_jurl_producers and gdoc_jurl_beverages point. Run alone with
 * `java stubs/feeds/FeedServer.java` from the project root; the tests start it themselves.
 */
package feeds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
	public static final int PORT = 8087;
	private static HttpServer server = null;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		final Path root = Paths.get("stubs", "feeds").toAbsolutePath();
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (BindException e) {
			// Served already: by a test sandbox with its own copy of this class, or a run of main.
			return;
		}
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			if (!Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving " + Paths.get("stubs", "feeds") + " on http://localhost:" + PORT + "/");
	}
}
