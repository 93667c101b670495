package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the social connect gateway (SocialConnector's base, here /gateway): a token for
 * any key, an authorisation URL the login dialog ends on at once (the network's own completion
 * address for fb and vk, a page of this gateway for tw), and the code exchange and wall post
 * accepted and kept.
 */
public class GatewayStandIn implements HttpHandler {

	private final List<Map<String, String>> codeExchanges = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> wallPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(StandInServer.readBody(exchange), "UTF-8");
		String path = exchange.getRequestURI().getPath().substring("/gateway".length());
		Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/gateway";
		String answer;

		if (path.equals("/api/v1/token.json")) {
			answer = "{\"data\":{\"accessToken\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}";
		} else if (path.startsWith("/api/v1/connect/url/")) {
			String network = network(path, "/api/v1/connect/url/");
			String code = UUID.randomUUID().toString().replace("-", "");
			String url;
			if ("fb".equals(network)) {
				url = "https://www.facebook.com/connect/login_success.html?code=" + code + "#_";
			} else if ("vk".equals(network)) {
				url = "http://api.vkontakte.ru/blank.html#code=" + code;
			} else {
				url = base + "/connect/done/" + network + "?accessToken=" + query.get("accessToken");
			}
			answer = "{\"data\":{\"url\":\"" + url + "\"}}";
		} else if (path.startsWith("/connect/done/")) {
			answer = "{}";
		} else if (path.startsWith("/api/v1/connect/code/")) {
			query.put("net", network(path, "/api/v1/connect/code/"));
			codeExchanges.add(query);
			answer = "{}";
		} else if (path.startsWith("/api/v1/wall/")) {
			Map<String, String> post = StandInServer.parseForm(body);
			post.put("net", network(path, "/api/v1/wall/"));
			wallPosts.add(post);
			answer = "{}";
		} else {
			StandInServer.send(exchange, 404, "");
			return;
		}
		StandInServer.send(exchange, 200, answer);
	}

	private static String network(String path, String prefix) {
		return path.substring(prefix.length(), path.length() - ".json".length());
	}

	/**
	 * Query fields (net, accessToken, code) of each code exchange so far.
	 */
	public List<Map<String, String>> getCodeExchanges() {
		synchronized (codeExchanges) {
			return new ArrayList<Map<String, String>>(codeExchanges);
		}
	}

	/**
	 * Form fields (net, accessToken, message, link, ...) of each wall post so far.
	 */
	public List<Map<String, String>> getWallPosts() {
		synchronized (wallPosts) {
			return new ArrayList<Map<String, String>>(wallPosts);
		}
	}
}
