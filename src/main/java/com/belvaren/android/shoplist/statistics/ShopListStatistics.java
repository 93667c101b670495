package com.belvaren.android.shoplist.statistics;

import com.belvaren.mshopping.statistics.Statistics;
import com.belvaren.mshopping.statistics.StatisticsSender;

/**
 * The app's analytics events, grouped as its screens use them; each call queues one named event.
 */
public class ShopListStatistics extends Statistics {

	public final ShopListEvents shopListStatistics = new ShopListEvents();

	public final ShoppingEvents shoppingStatistics = new ShoppingEvents();

	public ShopListStatistics(StatisticsSender statisticsSender) {
		super(statisticsSender);
	}

	public class ShopListEvents {
		public void createList() {
			event("create_list");
		}

		public void parseSMS() {
			event("parse_sms");
		}

		public void sendSMS() {
			event("send_sms");
		}

		public void renameList() {
			event("rename_list");
		}
	}

	public class ShoppingEvents {
		public void openCosts() {
			event("open_costs");
		}

		public void importFromSMS() {
			event("import_from_sms");
		}

		public void markAll(boolean unmark) {
			event("mark_all", "unmark", unmark);
		}
	}
}
