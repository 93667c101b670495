package com.belvaren.android.shoplist.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;

import com.belvaren.shoppinglist.ui.auth.LoginActivity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SignUpInCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

public class ShoplistAuthenticator extends AbstractAccountAuthenticator {

	public static final String ACCOUNT_TYPE = "com.belvaren";

	public static final String TOKEN_TYPE = "com.belvaren.android.shoplist.auth.token";

	private final Context mContext;

	public ShoplistAuthenticator(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) throws NetworkErrorException {
		// Only ACCOUNT_TYPE is accepted. Any other type throws instead of returning an error
		// bundle.
		if (!accountType.equals(ACCOUNT_TYPE)) {
			throw new IllegalArgumentException("Not supported auth type " + accountType);
		}
		// The bundle is empty: it holds no intent and no account.
		return new Bundle();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, final Account account, Bundle options) throws NetworkErrorException {
		// A password in options means the credentials are checked against the server. Without one,
		// a login intent is returned.
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
			final String password = options.getString(AccountManager.KEY_PASSWORD);
			final Bundle resultBundle = new Bundle();
			final CountDownLatch answered = new CountDownLatch(1);
			ShoppingHttpUtils.authorization(mContext, account.name, password, new SignUpInCallback() {

				@Override
				public void onError(Throwable error) {
					error.printStackTrace();
					resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
					answered.countDown();
				}

				@Override
				public void onResult(SignUpInEntity result) {
					// True only when the server reports error code 0 and a non-empty token.
					if (result.getErrorCode() == 0 && (!TextUtils.isEmpty(result.getToken()))) {
						resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
						resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
						resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
						resultBundle.putString(AccountManager.KEY_AUTHTOKEN, result.getToken());
					} else {
						resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
					}
					answered.countDown();
				}
			});
			// the answer comes on another thread
			try {
				answered.await();
			} catch (InterruptedException e) {
				throw new NetworkErrorException(e);
			}
			return resultBundle;
		}
		// no password given: ask the user to log in

		final Intent intent = new Intent(mContext, LoginActivity.class);
		// The response is handed to the login screen through the intent.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Editing properties is not supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		// Token requests go through updateCredentials, so they share its token-type check and then
		// the password check.
		return updateCredentials(response, account, authTokenType, options);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// No label is given for any token type.
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		final Bundle result = new Bundle();
		// No optional features are supported. The result is true only when none are requested.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		final Bundle result = new Bundle();

		/*
		 * If the caller requested an authToken type we don't support, then
		 * return an error
		 */
		if (!authTokenType.equals(TOKEN_TYPE)) {
			// An unsupported token type returns an error-message bundle instead of throwing.
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported auth token type " + authTokenType);
			return result;
		}

		// For TOKEN_TYPE this behaves like confirmCredentials: it checks the password in options,
		// or else returns a login intent.
		return confirmCredentials(response, account, options);
	}

	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
		return super.getAccountRemovalAllowed(response, account);
	}
}
