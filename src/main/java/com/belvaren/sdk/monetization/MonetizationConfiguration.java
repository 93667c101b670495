/*
 * Process-wide static switches for market availability, test and emulation modes, the test
 * application server, sandbox and unit-test mode, read across the SDK; only marketUnavailable is
 * volatile.
 */
package com.belvaren.sdk.monetization;

public class MonetizationConfiguration {

	public static volatile boolean marketUnavailable = false;
    private static boolean testApplicationServerEnabled = false;

	public static void enableTestApplicationServer(boolean value) {
		testApplicationServerEnabled = value;
	}

    public static boolean isTestApplicationServerEnabled() {
        return testApplicationServerEnabled;
    }

    private static boolean emulationModeEnabled = false;
	/**
	 * Returns whether emulation mode is enabled
	 */
	public static boolean isEmulationModeEnabled() {
		return emulationModeEnabled;
	}
	private static boolean testModeEnabled = false;
	/**
	 * Returns whether test mode is enabled
	 */
	public static boolean isTestModeEnabled() {
		return testModeEnabled;
	}
	/**
	 * When true, Monetization.errorLog and warnLog throw a RuntimeException after logging, and
	 * neither Monetization nor MonetizationInitializer starts an AsyncHttpSynchronizer.
	 */
	public static boolean unitTestMode = false;
	/**
	 * Sandbox available. Set by {@link MonetizationInitializer}
	 */
	public static boolean sandBoxAllowed = false;
	public static void setEmulationMode(boolean value) {
		emulationModeEnabled = value;
	}
	public static void setTestMode(boolean value) {
		testModeEnabled = value;
	}

}
