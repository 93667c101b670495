package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for every server the app talks to, on one loopback port:
 * /shopping-list/json the list server (ListServer), /api1 and /transaction the payments SDK's
 * server (PaymentsStandIn), /gateway the social connect gateway (GatewayStandIn), /statlog the
 * stat-log upload and /push the push message service (both below).
 */
public class StandInServer {

	private HttpServer httpServer;

	private final ListServer listServer = new ListServer();
	private final GatewayStandIn gateway = new GatewayStandIn();

	private final List<String> statLogUploads = Collections.synchronizedList(new ArrayList<String>());
	private volatile String pushMessage;

	public static void main(String[] args) throws IOException {
		int port = new StandInServer().start(Integer.parseInt(args[0]));
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}

	/**
	 * Starts on 127.0.0.1; port 0 takes a free one. Returns the bound port.
	 */
	public int start(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/shopping-list/json", listServer);
		PaymentsStandIn payments = new PaymentsStandIn();
		httpServer.createContext("/api1/", payments);
		httpServer.createContext("/transaction/", payments);
		httpServer.createContext("/gateway/", gateway);
		httpServer.createContext("/statlog", new StatLogStandIn());
		httpServer.createContext("/push", new PushStandIn());
		httpServer.start();
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public ListServer getListServer() {
		return listServer;
	}

	public GatewayStandIn getGateway() {
		return gateway;
	}

	/**
	 * Bodies of the stat-log uploads in the order they arrived.
	 */
	public List<String> getStatLogUploads() {
		synchronized (statLogUploads) {
			return new ArrayList<String>(statLogUploads);
		}
	}

	/**
	 * The answer of the push message service from now on; null for none.
	 */
	public void setPushMessage(String json) {
		pushMessage = json;
	}

	/**
	 * Stands in for the stat-log upload server: keeps each posted body and answers nothing.
	 */
	class StatLogStandIn implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String charset = "ISO-8859-1";
			if (type != null && type.contains("charset=")) {
				charset = type.substring(type.indexOf("charset=") + 8).trim();
			}
			statLogUploads.add(new String(readBody(exchange), Charset.forName(charset)));
			send(exchange, 200, "");
		}
	}

	/**
	 * Stands in for the push message service: an empty object unless a message was put here.
	 */
	class PushStandIn implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			readBody(exchange);
			String message = pushMessage;
			send(exchange, 200, message == null ? "{}" : message);
		}
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream input = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = input.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		input.close();
		return out.toByteArray();
	}

	/**
	 * Fields of a query string or form body, decoded as UTF-8.
	 */
	static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		if (text == null) {
			return fields;
		}
		for (String pair : text.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
						URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return fields;
	}

	static Reader resource(String name) {
		return new InputStreamReader(StandInServer.class.getResourceAsStream(name), Charset.forName("UTF-8"));
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
