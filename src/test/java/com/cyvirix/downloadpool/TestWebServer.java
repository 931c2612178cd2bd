/*
 * Serves registered byte arrays from an in-process HTTP server bound to 127.0.0.1. Each path's
 * behaviour is set by chained calls on the Resource that put returns. handle looks up the path,
 * checks authentication, applies a single Range, and writes the body in 8 KiB blocks, optionally
 * throttled or cut short. Every Range header it receives is kept in ranges for the tests to check.
 * Port 0 lets the system pick a free port, which url reads back.
 */
package com.cyvirix.downloadpool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A small HTTP server for the tests: serves byte arrays by path, honours single byte ranges
 * unless told not to, and can ask for basic authentication.
 */
public class TestWebServer {
	public static class Resource {
		final byte[] body;
		boolean ranges = true;
		boolean length = true;
		String disposition;
		String credentials;
		boolean cut;

		Resource(byte[] body) {
			this.body = body;
		}

		public Resource noRanges() {
			ranges = false;
			return this;
		}

		public Resource noLength() {
			// Turning length off also turns ranges off, so the reply is a 200 sent chunked with no
			// Content-Length.
			ranges = false;
			length = false;
			return this;
		}

		/** Sends the first half without ranges and then stalls for two seconds. */
		public Resource cut() {
			ranges = false;
			cut = true;
			return this;
		}

		public Resource disposition(String fileName) {
			disposition = "attachment; filename=\"" + fileName + "\"";
			return this;
		}

		public Resource auth(String user, String password) {
			// Stores the whole expected Authorization value, so handle compares it as one string;
			// getBytes uses the platform charset.
			credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
			return this;
		}
	}

	private final HttpServer server;
	private final Map<String, Resource> resources = new ConcurrentHashMap<>();
	/** Sleeps this long between 8 KiB blocks, so that a test can pause a running download. */
	public volatile int throttleMillis;
	/** The Range headers received, in order. */
	public final List<String> ranges = new CopyOnWriteArrayList<>();

	public TestWebServer() throws IOException {
		this(0);
	}

	/** On a given port; as a proxy it serves absolute URLs by their path too. */
	public TestWebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A cached thread pool serves the probe and all the parts at once, so a throttled or
		// stalled response does not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public Resource put(String path, byte[] body) {
		Resource r = new Resource(body);
		resources.put(path, r);
		return r;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public static byte[] data(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + i / 251);
		return b;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Resource r = resources.get(ex.getRequestURI().getPath());
			if (r == null) {
				// -1 sends the headers with no body.
				ex.sendResponseHeaders(404, -1);
				return;
			}
			// A missing header gives null, which never equals the stored value, so such a request
			// gets a 401 with a Basic challenge.
			if (r.credentials != null && !r.credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
			if (r.disposition != null)
				ex.getResponseHeaders().set("Content-Disposition", r.disposition);
			long from = 0, to = r.body.length - 1;
			int status = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			// Recorded even for resources that ignore ranges, so the bytes=0-0 probe shows up as
			// well.
			if (range != null)
				ranges.add(range);
			if (r.ranges && range != null && range.startsWith("bytes=")) {
				// The limit of -1 keeps an empty end, so bytes=500- gives from 500 and leaves to
				// at the last byte, and bytes=0-0 gives a one-byte 206.
				String[] fromTo = range.substring(6).split("-", -1);
				from = Long.parseLong(fromTo[0]);
				if (!fromTo[1].isEmpty())
					to = Math.min(to, Long.parseLong(fromTo[1]));
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + r.body.length);
			}
			if (r.ranges)
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			// With a length, exactly to - from + 1 bytes are announced, which is 1 for bytes=0-0;
			// 0 asks for a chunked reply instead.
			ex.sendResponseHeaders(status, r.length ? to - from + 1 : 0);
			try (OutputStream out = ex.getResponseBody()) {
				// For a cut resource the loop stops once at passes to / 2. For 100,000 bytes that
				// is 7 blocks starting at 0 through 49,152, or 57,344 bytes, before the stall.
				for (long at = from; at <= (r.cut ? to / 2 : to); at += 8192) {
					out.write(r.body, (int) at, (int) Math.min(8192, to - at + 1));
					if (throttleMillis > 0)
						Thread.sleep(throttleMillis);
				}
				// The two-second stall before the stream closes is what runs past a 1000 ms read
				// timeout on the client.
				if (r.cut)
					Thread.sleep(2000);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			// Closing in finally ends every exchange, including the early 404 and 401 returns.
			ex.close();
		}
	}
}
