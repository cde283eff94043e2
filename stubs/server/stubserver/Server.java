// Stand-in server (stubs/server), no part of the app: the three servers of net/Url.java.
package stubserver;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import protoc.Protoc;

/**
 * Stand-in server (stubs/server), no part of the app: the three servers of the app's
 * net/Url.java (transit.example, pointed at this machine by stubs/hosts), on the loopback address.
 * 8088 answers line queries and route planning, 8082 real-time arrivals, 8081 versions,
 * announcements, feedback and the APK. Every answer is computed from the request over the data
 * of stubs/server/data. String answers are Base64 text, which the stand-in Native.decode takes
 * back; protobuf answers and requests pass through Native.encode2/decode2 unchanged. Posted
 * comments and feedback are appended to target/comments.txt and target/feedback.txt.
 */
public class Server {
	private static final Path kOut = Paths.get("target");
	private static Server sRunning;
	/** The clock of the real-time answers; a test may set a fixed one. */
	public static volatile Clock clock = Clock.systemDefaultZone();

	private final List<HttpServer> mServers = new ArrayList<>();

	private interface Answer {
		byte[] answer(Map<String, String> params, Headers headers) throws IOException;
	}

	/**
	 * Starts the three servers, once per JVM: while they run, a second call returns the same
	 * instance.
	 */
	public static synchronized Server start() {
		if (sRunning == null) {
			try {
				sRunning = new Server();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return sRunning;
	}

	public void stop() {
		synchronized (Server.class) {
			for (HttpServer server : mServers)
				server.stop(0);
			sRunning = null;
		}
	}

	private Server() throws IOException {
		Data data = new Data();
		Bus bus = new Bus(data);
		Monitor monitor = new Monitor(data);
		HttpServer lines = listen(8088), other = listen(8081), real = listen(8082);

		text(lines, "/linePrompt", p -> bus.names(p.get("key")));
		text(lines, "/lineSearch", p -> bus.names(p.get("key")));
		text(lines, "/lineInfo", p -> bus.info(p.get("name")));
		text(lines, "/lineDetail2", p -> bus.detail(p.get("name"), Boolean.parseBoolean(p.get("up"))));
		text(lines, "/aroundSearch", p -> bus.around(number(p, "x"), number(p, "y"), number(p, "radius")));
		text(lines, "/transfer", p -> bus.transfer(new double[] {number(p, "sx"), number(p, "sy")},
				new double[] {number(p, "ex"), number(p, "ey")},
				Integer.parseInt(p.get("type")), Data.seconds(p.get("time")), p.get("metro").equals("0")));

		on(real, "/app/rls/version", (p, h) -> Protoc.Version.newBuilder().setVersion(data.versions.get("rls")).build().toByteArray());
		on(real, "/app/rls/names", (p, h) -> Protoc.NameSet.newBuilder().setVersion(data.versions.get("rls")).addAllNames(data.realtime).build().toByteArray());
		on(real, "/app/rls/monitor", (p, h) -> monitor.answer(Protoc.Request.parseFrom(request(p)), LocalTime.now(clock).toSecondOfDay()));

		on(other, "/app/srv/version", (p, h) -> protoc.server.Protoc.Version.newBuilder().setAnnouncement(data.versions.get("announcement"))
				.setMetro(data.versions.get("metro")).setAndroid(data.versions.get("android")).build().toByteArray());
		on(other, "/app/srv/announcement", (p, h) -> {
			protoc.server.Protoc.Announcement.Builder announcement = protoc.server.Protoc.Announcement.newBuilder();
			announcement.setVersion(data.versions.get("announcement"));
			for (String[] f : data.announcements)
				announcement.addContentsBuilder().setDate(f[0]).setContent(f[1]);
			return announcement.build().toByteArray();
		});
		on(other, "/app/srv/comments", (p, h) -> keep("comments.txt", protoc.server.Protoc.Comments.parseFrom(request(p))));
		on(other, "/app/srv/feedback", (p, h) -> keep("feedback.txt", protoc.server.Protoc.Feedback.parseFrom(request(p))));
		on(other, "/app/srv/android", (p, h) -> {
			h.set("Content-Type", "application/vnd.android.package-archive");
			h.set("Content-Disposition", "attachment; filename=shjtmap.apk");
			return Files.readAllBytes(Data.kDir.resolve("shjtmap.apk"));
		});

		for (HttpServer server : mServers)
			server.start();
	}

	private HttpServer listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServers.add(server);
		return server;
	}

	// a string answer: the layout as Base64 text
	private static void text(HttpServer server, String path, TextAnswer answer) {
		on(server, path, (p, h) -> {
			h.set("Content-Type", "text/plain; charset=utf-8");
			return Base64.getEncoder().encode(answer.answer(p));
		});
	}

	private interface TextAnswer {
		byte[] answer(Map<String, String> params);
	}

	// the query's and the posted form's fields go to the answer; its bytes are the body
	private static void on(HttpServer server, String path, Answer answer) {
		server.createContext(path, exchange -> {
			try {
				Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
				params.putAll(form(read(exchange.getRequestBody())));
				byte[] body = answer.answer(params, exchange.getResponseHeaders());
				exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
				exchange.getResponseBody().write(body);
			} finally {
				exchange.close();
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String field : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] f = field.split("=", 2);
			params.put(URLDecoder.decode(f[0], "UTF-8"), f.length > 1 ? URLDecoder.decode(f[1], "UTF-8") : "");
		}
		return params;
	}

	private static double number(Map<String, String> params, String name) {
		return Double.parseDouble(params.get(name));
	}

	// the protobuf bytes of the posted field `request`: Base64 with line breaks
	private static byte[] request(Map<String, String> params) {
		return Base64.getMimeDecoder().decode(params.get("request"));
	}

	// appends what arrived to a file under target/ and answers with an empty body
	private static byte[] keep(String file, Message message) throws IOException {
		Files.createDirectories(kOut);
		String text = LocalDateTime.now() + "\n" + TextFormat.printer().escapingNonAscii(false).printToString(message) + "\n";
		Files.write(kOut.resolve(file), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return new byte[0];
	}
}
