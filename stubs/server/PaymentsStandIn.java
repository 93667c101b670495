package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the payments SDK's server (DonateServiceUtils' hosts). Payment methods,
 * super-tariffs, currencies, tariffs and promotion settings come from payments.json beside this
 * class. Nothing is ever paid: no transactions, every payment status "waiting", every notifier
 * "unavailable_app_server". Client logs are accepted.
 */
public class PaymentsStandIn implements HttpHandler {

	private final JsonObject data = JsonParser.parseReader(StandInServer.resource("payments.json")).getAsJsonObject();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		StandInServer.readBody(exchange);
		String path = exchange.getRequestURI().getPath();
		String answer;

		if (path.equals("/api1/update/get_available_payment_methods")) {
			answer = data.get("payment_methods").toString();
		} else if (path.equals("/api1/super_tariff/get_super_tariffs")) {
			answer = data.get("super_tariffs").toString();
		} else if (path.equals("/api1/update/get_currencies")) {
			answer = data.get("currencies").toString();
		} else if (path.equals("/api1/update/get_tariffs")) {
			answer = data.get("tariffs").toString();
		} else if (path.equals("/api1/update/get_promotion_settings")) {
			answer = data.get("promotion_settings").toString();
		} else if (path.equals("/api1/transaction_list/get_transactions")) {
			answer = "{\"error\":0,\"transactions\":[]}";
		} else if (path.equals("/api1/billing/get_payment_status")
				|| path.equals("/api1/billing/get_payment_status_by_meta_info")) {
			answer = "{\"result\":\"waiting\"}";
		} else if (path.equals("/api1/notifier/in_app_notification")
				|| path.equals("/api1/amazon_notifier/in_app_notification")) {
			answer = "\"unavailable_app_server\"";
		} else if (path.equals("/transaction/clientlogs")) {
			answer = "{\"result\":\"ok\"}";
		} else {
			StandInServer.send(exchange, 404, "");
			return;
		}
		StandInServer.send(exchange, 200, answer);
	}
}
