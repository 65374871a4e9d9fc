/*
 * Serves the files of a directory over HTTP on a loopback port the system picks, and publishes its
 * base URL in the content.host system property until close. GET returns the whole file with a
 * Last-Modified header, HEAD returns only headers, and a path that is not a regular file gets 404.
 */
package app.core;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Serves a content folder (by default the stand-in tree stubs/content) on a loopback port. */
public class StandInServer implements AutoCloseable {
	final HttpServer server;

	public StandInServer(File root) throws Exception {
		// Port 0 lets the system choose a free port, read back below for content.host.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Drops the leading slash so the path resolves under root.
			final File f = new File(root, ex.getRequestURI().getPath().substring(1));
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			// HTTP date format, with English names in GMT, taken from the file's modification
			// time.
			final SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().add("Last-Modified", http.format(new Date(f.lastModified())));
			final boolean head = "HEAD".equals(ex.getRequestMethod());
			// For HEAD, -1 declares no body; otherwise the length is sent before the bytes.
			ex.sendResponseHeaders(200, head ? -1 : f.length());
			if (!head)
				try (OutputStream out = ex.getResponseBody()) {
					out.write(Files.readAllBytes(f.toPath()));
				}
			ex.close();
		});
		server.start();
		System.setProperty("content.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void close() {
		server.stop(0);
		System.clearProperty("content.host");
	}
}
