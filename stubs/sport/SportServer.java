/*
 * A stand-in for the sport server (http://sport.api.example/sportapi/watch), which can't be had here.
 * It takes the app's sport upload the way the real server would: a POST of the form parameters
 * watchId and data. It checks the watchId (16 hex digits) and the request text in data (the
 * <request> SyncService builds, whose <data> carries v="time,steps,distance,calorie,type;..." minute
 * records or e="start,end;..." effect periods of one day, at most 60), keeps every accepted upload
 * in memory and answers <result><code>1</code>...</result>; a malformed request gets an error code.
 *
 * The app reaches it as an HTTP proxy: the request line then carries the absolute URI
 * http://sport.api.example/sportapi/watch. Start it with
 *     java stubs/sport/SportServer.java 8080
 * and run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 */
package sport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SportServer {

	public static final String PATH = "/sportapi/watch";

	public static final int CODE_OK = 1;
	public static final int CODE_BAD_REQUEST = 100;
	public static final int CODE_BAD_WATCH_ID = 101;
	public static final int CODE_BAD_DATA = 102;

	private static final int MAX_RECORDS = 60;

	private static final Pattern WATCH_ID = Pattern.compile("[0-9a-fA-F]{16}");
	private static final Pattern REQUEST = Pattern.compile(
			"\\s*<request>\\s*<common watchId=\"([^\"]*)\" version=\"[^\"]*\"\\s*/>"
			+ "\\s*<function id=\"uNormalData\">\\s*<data ([ve])=\"([^\"]*)\"\\s*/>"
			+ "\\s*</function>\\s*</request>\\s*");
	private static final String NUMBER = "\\d+(\\.\\d+)?";
	private static final Pattern MINUTE_RECORD = Pattern.compile(
			"(\\d{12}),\\d+," + NUMBER + "," + NUMBER + ",\\d+");
	private static final Pattern EFFECT_RECORD = Pattern.compile("(\\d{12}),(\\d{12})");

	/** One accepted upload: the watch it came for and its record text (v="..." or e="..."). */
	public static class Upload {
		public final String watchId;
		public final String records;

		Upload(String watchId, String records) {
			this.watchId = watchId;
			this.records = records;
		}
	}

	private final HttpServer server;
	private final List<Upload> uploads = new ArrayList<Upload>();

	public SportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The port it listens on (the chosen one when it was made with port 0). */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Every upload accepted so far, oldest first. */
	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(uploads);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!PATH.equals(exchange.getRequestURI().getPath())) {
				answer(exchange, 404, "");
				return;
			}
			int code = CODE_BAD_REQUEST;
			String message = "not a form POST";
			if ("POST".equals(exchange.getRequestMethod())) {
				Map<String, String> form = parseForm(read(exchange.getRequestBody()));
				String watchId = form.get("watchId");
				String data = form.get("data");
				if (watchId == null || data == null) {
					message = "watchId and data are both needed";
				} else if (!WATCH_ID.matcher(watchId).matches()) {
					code = CODE_BAD_WATCH_ID;
					message = "watchId is not 16 hex digits";
				} else {
					String records = checkData(watchId, data);
					if (records == null) {
						code = CODE_BAD_DATA;
						message = "malformed data";
					} else {
						synchronized (this) {
							uploads.add(new Upload(watchId, records));
						}
						System.out.println("upload from " + watchId + ": " + records);
						code = CODE_OK;
						message = "ok";
					}
				}
			}
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>" + code
					+ "</code><message>" + message + "</message></result>");
		} finally {
			exchange.close();
		}
	}

	/**
	 * The record text (v="..." or e="...") of a well-formed request for this watch, or null.
	 */
	static String checkData(String watchId, String data) {
		Matcher request = REQUEST.matcher(data);
		if (!request.matches() || !request.group(1).equals(watchId)) {
			return null;
		}
		boolean minutes = request.group(2).equals("v");
		String[] records = request.group(3).split(";", -1);
		if (records.length > MAX_RECORDS) {
			return null;
		}
		String day = null;
		for (String record : records) {
			Matcher m = (minutes ? MINUTE_RECORD : EFFECT_RECORD).matcher(record);
			if (!m.matches()) {
				return null;
			}
			// SyncService sends one day per request.
			String recordDay = m.group(1).substring(0, 8);
			if (day != null && !day.equals(recordDay)) {
				return null;
			}
			day = recordDay;
		}
		return request.group(2) + "=\"" + request.group(3) + "\"";
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SportServer server = new SportServer(port);
		server.start();
		System.out.println("Sport server stand-in on port " + server.getPort() + " (" + PATH
				+ "); run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}
