package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Replaces the list server (ShoppingHttpUtils' baseApi): one POST endpoint taking the form field
 * json, answering by its method. Accounts, lists and costs live in memory; the catalogue comes
 * from catalogue.json beside this class.
 */
public class ListServer implements HttpHandler {

	static final int ERROR_FAILED = 100;
	static final int ERROR_ACCOUNT_EXISTS = 120;
	static final int ERROR_DEPRECATED_TOKEN = 130;

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	// token -> e-mail
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final TreeMap<Long, ShopList> lists = new TreeMap<Long, ShopList>();
	// e-mail -> text of the last mail sent to it
	private final Map<String, String> mails = new HashMap<String, String>();
	private final JsonObject catalogue;
	// one counter for list, item and cost ids
	private long nextId = 1;

	static class Account {
		String password;
		long costsSequence;
		TreeMap<Long, JsonObject> costs = new TreeMap<Long, JsonObject>();
	}

	static class ShopList {
		long id;
		String owner;
		String name;
		String lang;
		int sequence;
		LinkedHashMap<Long, JsonObject> items = new LinkedHashMap<Long, JsonObject>();
		// accounts the owner shared the list with
		List<String> users = new ArrayList<String>();

		boolean isVisibleTo(String user) {
			return owner.equals(user) || users.contains(user);
		}
	}

	ListServer() {
		catalogue = JsonParser.parseReader(StandInServer.resource("catalogue.json")).getAsJsonObject();
	}

	/**
	 * The last mail the server sent to the address (the new password after a restore), or null.
	 */
	public synchronized String getMail(String address) {
		return mails.get(address);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StandInServer.parseForm(new String(StandInServer.readBody(exchange), "UTF-8"));
		JsonObject request = JsonParser.parseString(form.get("json")).getAsJsonObject();
		StandInServer.send(exchange, 200, answer(request).toString());
	}

	private JsonObject answer(JsonObject request) {
		String method = string(request, "method");
		JsonObject data = request.has("data") ? request.getAsJsonObject("data") : new JsonObject();

		if ("api.signUp".equals(method)) {
			return signUp(string(data, "user"), string(data, "password"));
		} else if ("api.signIn".equals(method)) {
			return signIn(string(data, "user"), string(data, "password"));
		} else if ("api.restore".equals(method)) {
			// restore by e-mail, or change of password
			if (request.has("email")) {
				return restore(string(request, "email"));
			}
			return changePassword(string(data, "email"), string(data, "old_password"), string(data, "new_password"));
		} else if ("api.syncCatalogue".equals(method)) {
			return syncCatalogue(data.get("version").getAsLong(), string(request, "lang"));
		} else if ("api.syncLists".equals(method) || "api.syncCosts".equals(method)
				|| "api.shareList".equals(method) || "api.getListUsers".equals(method)) {
			String user = tokens.get(string(request, "token"));
			if (user == null) {
				return error(ERROR_DEPRECATED_TOKEN);
			}
			if ("api.syncLists".equals(method)) {
				return syncLists(user, data, string(request, "lang"));
			} else if ("api.syncCosts".equals(method)) {
				return syncCosts(accounts.get(user), data);
			} else if ("api.shareList".equals(method)) {
				return shareList(user, lists.get(data.get("id").getAsLong()), data.getAsJsonArray("users"));
			}
			return getListUsers(user, lists.get(data.get("id").getAsLong()));
		}
		return error(ERROR_FAILED);
	}

	private JsonObject signUp(String user, String password) {
		if (accounts.containsKey(user)) {
			return error(ERROR_ACCOUNT_EXISTS);
		}
		Account account = new Account();
		account.password = password;
		accounts.put(user, account);
		return newToken(user);
	}

	private JsonObject signIn(String user, String password) {
		Account account = accounts.get(user);
		if (account == null || !account.password.equals(password)) {
			return error(ERROR_FAILED);
		}
		return newToken(user);
	}

	private JsonObject newToken(String user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		JsonObject answer = error(0);
		answer.addProperty("token", token);
		return answer;
	}

	private JsonObject restore(String email) {
		Account account = accounts.get(email);
		if (account == null) {
			return error(ERROR_FAILED);
		}
		account.password = UUID.randomUUID().toString().substring(0, 8);
		mails.put(email, "Your new password: " + account.password);
		return error(0);
	}

	private JsonObject changePassword(String email, String oldPassword, String newPassword) {
		Account account = accounts.get(email);
		if (account == null || !account.password.equals(oldPassword)) {
			return error(ERROR_FAILED);
		}
		account.password = newPassword;
		return error(0);
	}

	private JsonObject syncCatalogue(long version, String lang) {
		JsonObject answer = error(0);
		answer.addProperty("lang", lang);
		JsonArray items = lang == null ? null : catalogue.getAsJsonObject("items").getAsJsonArray(lang);
		long serverVersion = items == null ? 0 : catalogue.get("version").getAsLong();
		answer.addProperty("version", serverVersion);
		if (serverVersion > version) {
			answer.add("items", items);
		}
		return answer;
	}

	/**
	 * Applies the device's removals and changes, then answers with the remaps, the lists it must
	 * drop and, in full, every list it changed, does not know yet or holds an older sequence of.
	 */
	private JsonObject syncLists(String user, JsonObject data, String lang) {
		JsonObject remap = new JsonObject();
		TreeSet<Long> removed = new TreeSet<Long>();
		// list id -> sequence the device holds
		Map<Long, Integer> known = new HashMap<Long, Integer>();
		Map<Long, JsonObject> itemRemaps = new HashMap<Long, JsonObject>();

		if (data.has("removedLists")) {
			for (JsonElement element : data.getAsJsonArray("removedLists")) {
				ShopList list = lists.get(element.getAsLong());
				if (list != null && list.owner.equals(user)) {
					lists.remove(list.id);
				} else if (list != null) {
					list.users.remove(user);
				}
			}
		}

		if (data.has("lists")) {
			for (JsonElement element : data.getAsJsonArray("lists")) {
				JsonObject entry = element.getAsJsonObject();
				long id = entry.get("id").getAsLong();
				String name = string(entry, "name");
				ShopList list;
				boolean changed = false;

				if (id < 0) {
					list = new ShopList();
					list.id = nextId++;
					list.owner = user;
					list.name = name;
					list.lang = lang;
					lists.put(list.id, list);
					remap.addProperty(String.valueOf(id), list.id);
					changed = true;
				} else {
					list = lists.get(id);
					if (list == null || !list.isVisibleTo(user)) {
						removed.add(id);
						continue;
					}
					if (name != null && !name.equals(list.name)) {
						list.name = name;
						changed = true;
					}
				}
				known.put(list.id, entry.get("sequence").getAsInt());

				if (entry.has("delete")) {
					for (JsonElement itemId : entry.getAsJsonArray("delete")) {
						if (list.items.remove(itemId.getAsLong()) != null) {
							changed = true;
						}
					}
				}
				if (entry.has("update")) {
					for (JsonElement itemElement : entry.getAsJsonArray("update")) {
						JsonObject item = itemElement.getAsJsonObject();
						long itemId = item.get("id").getAsLong();
						if (list.items.containsKey(itemId)) {
							list.items.put(itemId, item.deepCopy());
							changed = true;
						}
					}
				}
				if (entry.has("insert")) {
					JsonObject itemRemap = new JsonObject();
					for (JsonElement itemElement : entry.getAsJsonArray("insert")) {
						JsonObject item = itemElement.getAsJsonObject().deepCopy();
						long itemId = item.get("id").getAsLong();
						if (itemId <= 0) {
							long newId = nextId++;
							itemRemap.addProperty(String.valueOf(itemId), newId);
							item.addProperty("id", newId);
							itemId = newId;
						}
						list.items.put(itemId, item);
						changed = true;
					}
					if (itemRemap.size() > 0) {
						itemRemaps.put(list.id, itemRemap);
					}
				}

				if (changed) {
					list.sequence++;
				}
			}
		}

		JsonArray changedLists = new JsonArray();
		for (ShopList list : lists.values()) {
			if (list.isVisibleTo(user)) {
				Integer sequence = known.get(list.id);
				if (sequence == null || list.sequence > sequence) {
					changedLists.add(listInfo(list, user, sequence == null, itemRemaps.get(list.id)));
				}
			}
		}

		JsonObject answer = error(0);
		if (remap.size() > 0) {
			answer.add("remap", remap);
		}
		if (!removed.isEmpty()) {
			JsonArray removedLists = new JsonArray();
			for (Long id : removed) {
				removedLists.add(id);
			}
			answer.add("removedLists", removedLists);
		}
		if (changedLists.size() > 0) {
			answer.add("changedLists", changedLists);
		}
		return answer;
	}

	/**
	 * A list shared with the user is marked sent, with its owner as sender, when it first reaches
	 * the device.
	 */
	private JsonObject listInfo(ShopList list, String user, boolean newOnDevice, JsonObject itemRemap) {
		JsonObject info = new JsonObject();
		info.addProperty("id", list.id);
		info.addProperty("name", list.name);
		info.addProperty("sequence", list.sequence);
		info.addProperty("lang", list.lang);
		info.addProperty("shares", list.users.size());
		boolean received = !list.owner.equals(user);
		info.addProperty("sent", received && newOnDevice);
		if (received) {
			info.addProperty("sender", list.owner);
		}
		if (itemRemap != null) {
			info.add("remap", itemRemap);
		}
		JsonArray items = new JsonArray();
		for (JsonObject item : list.items.values()) {
			items.add(item);
		}
		info.add("items", items);
		return info;
	}

	/**
	 * The sequence goes up with every accepted change; the complete costs come back whenever the
	 * device's sequence is behind.
	 */
	private JsonObject syncCosts(Account account, JsonObject data) {
		long sequence = data.has("sequence") ? data.get("sequence").getAsLong() : 0;
		JsonObject remap = new JsonObject();
		boolean changed = false;

		if (data.has("delete")) {
			for (JsonElement id : data.getAsJsonArray("delete")) {
				if (account.costs.remove(id.getAsLong()) != null) {
					changed = true;
				}
			}
		}
		if (data.has("update")) {
			for (JsonElement element : data.getAsJsonArray("update")) {
				JsonObject cost = element.getAsJsonObject();
				long id = cost.get("id").getAsLong();
				if (account.costs.containsKey(id)) {
					account.costs.put(id, cost.deepCopy());
					changed = true;
				}
			}
		}
		if (data.has("insert")) {
			for (JsonElement element : data.getAsJsonArray("insert")) {
				JsonObject cost = element.getAsJsonObject().deepCopy();
				long id = cost.get("id").getAsLong();
				if (id <= 0) {
					long newId = nextId++;
					remap.addProperty(String.valueOf(id), newId);
					cost.addProperty("id", newId);
					id = newId;
				}
				account.costs.put(id, cost);
				changed = true;
			}
		}
		if (changed) {
			account.costsSequence++;
		}

		JsonObject answer = error(0);
		answer.addProperty("sequence", account.costsSequence);
		if (remap.size() > 0) {
			answer.add("remap", remap);
		}
		if (account.costsSequence > sequence) {
			JsonArray items = new JsonArray();
			for (JsonObject cost : account.costs.values()) {
				items.add(cost);
			}
			answer.add("items", items);
		}
		return answer;
	}

	/**
	 * Every address comes back as a key: true when it has an account and now shares the list.
	 * Sharing leaves the sequence, which counts changes of names and items.
	 */
	private JsonObject shareList(String user, ShopList list, JsonArray users) {
		if (list == null || !list.isVisibleTo(user)) {
			return error(ERROR_FAILED);
		}
		JsonObject items = new JsonObject();
		for (JsonElement element : users) {
			String address = element.getAsString();
			boolean shared = accounts.containsKey(address) && !address.equals(list.owner);
			if (shared && !list.users.contains(address)) {
				list.users.add(address);
			}
			items.addProperty(address, shared);
		}
		JsonObject answer = error(0);
		answer.add("items", items);
		return answer;
	}

	private JsonObject getListUsers(String user, ShopList list) {
		if (list == null || !list.isVisibleTo(user)) {
			return error(ERROR_FAILED);
		}
		JsonArray users = new JsonArray();
		for (String address : list.users) {
			users.add(address);
		}
		JsonObject answer = error(0);
		answer.add("users", users);
		return answer;
	}

	private static JsonObject error(int code) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errorCode", code);
		return answer;
	}

	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
