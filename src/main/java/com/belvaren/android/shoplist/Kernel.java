package com.belvaren.android.shoplist;

import com.belvaren.android.shoplist.statistics.FlurryStatisticsSender;
import com.belvaren.android.shoplist.statistics.GoogleAnalyticsStatisticsSender;
import com.belvaren.android.shoplist.statistics.ShopListStatistics;
import com.belvaren.mshopping.statistics.CompositeSender;
import com.belvaren.mshopping.statistics.StatisticsSender;

/**
 * Singleton class for objects with long life cycle
 * 
 * 
 */
public class Kernel {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final Kernel instance = new Kernel();

	private StatisticsSender flurryStatisticsSender;

	private StatisticsSender googleStatisticsSender;

	private CompositeSender statisticsSender;

	private ShopListStatistics statistics;

	public static synchronized Kernel getInstance() {
		return instance;
	}

	/**
	 * Created on first use and reused after that.
	 */
	private StatisticsSender getFlurryStatisticsSender() {
		if (flurryStatisticsSender == null) {
			flurryStatisticsSender = new FlurryStatisticsSender();
		}
		return flurryStatisticsSender;
	}

	private StatisticsSender getGoogleStatisticsSender() {
		if (googleStatisticsSender == null) {
			googleStatisticsSender = new GoogleAnalyticsStatisticsSender();
		}
		return googleStatisticsSender;
	}

	/**
	 * Built once. Both senders are added only on the first call, so later calls return the same
	 * composite without adding them again.
	 */
	public CompositeSender getStatisticsSender() {
		if (statisticsSender == null) {
			statisticsSender = new CompositeSender();
			statisticsSender.add(getFlurryStatisticsSender());
			statisticsSender.add(getGoogleStatisticsSender());
		}
		return statisticsSender;
	}

	/**
	 * Wraps the shared composite sender, so every statistic goes to both senders.
	 */
	public ShopListStatistics getStatistics() {
		if (statistics == null) {
			statistics = new ShopListStatistics(getStatisticsSender());
		}
		return statistics;
	}

}
