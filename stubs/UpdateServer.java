/*
 * Stand-in for the operator's update server, which can't be had here: on the JDK's own HTTP server,
 * it serves the plugin APK named on its command line, with its Content-Length or chunked, at the address and
 * port of R.string.url (this machine), and prints the package, device and operator of each request.
 * Start it alone: java stubs/UpdateServer.java plugin.apk
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
	public static final int PORT = 18080;

	public static HttpServer start(File apk, boolean chunked, PrintStream log) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/update", exchange -> {
			log.println("update asked with " + exchange.getRequestURI().getQuery());
			byte[] body = Files.readAllBytes(apk.toPath());
			exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), false, System.out);
		System.out.println("serving " + args[0] + " on port " + PORT);
	}
}
