package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
 * address for fb and vk, a page of this gateway for tw), the code exchange and wall post
 * accepted and kept, and each network's friends as they were given (none until then).
 */
public class GatewayStandIn implements HttpHandler {

	private final List<Map<String, String>> codeExchanges = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> wallPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<JsonObject> friends = Collections.synchronizedList(new ArrayList<JsonObject>());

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
		} else if (path.startsWith("/api/v1/friends/")) {
			answer = "{\"data\":" + friendsOf(network(path, "/api/v1/friends/"), query) + "}";
		} else {
			StandInServer.send(exchange, 404, "");
			return;
		}
		StandInServer.send(exchange, 200, answer);
	}

	private static String network(String path, String prefix) {
		return path.substring(prefix.length(), path.length() - ".json".length());
	}

	/** One page (offset, limit) of the network's friends. */
	private JsonArray friendsOf(String network, Map<String, String> query) {
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
		JsonArray page = new JsonArray();
		synchronized (friends) {
			for (JsonObject friend : friends) {
				if (friend.get("net").getAsString().equals(network) && offset-- <= 0 && page.size() < limit) {
					page.add(friend);
				}
			}
		}
		return page;
	}

	/**
	 * Gives the network a friend, that friend lists answer with from then on.
	 */
	public void addFriend(String network, String uid, String firstName, String lastName) {
		JsonObject friend = new JsonObject();
		friend.addProperty("uid", uid);
		friend.addProperty("net", network);
		friend.addProperty("firstName", firstName);
		friend.addProperty("lastName", lastName);
		friends.add(friend);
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
