/*
 * Talks to a social-network gateway over HTTP for the single network a subclass names, handling
 * sign-in, wall posts and friend lists. Sign-in is a chain of asynchronous steps that share
 * mToken, mAuthUrl, mCode and authenticated: get a token with the API key, get an authorization
 * URL, show it in a browser dialog, then post the code the subclass takes from the redirect.
 * authenticate resumes this chain at the first missing piece, so a failed step can be retried
 * without redoing the earlier ones. Request failures are reported through processError, which
 * hides the shared progress dialog, drops state according to the exception type and forwards the
 * error. Dialogs are shown through the Handler created in the constructor.
 */
package com.belvaren.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvaren.social.exceptions.AuthException;
import com.belvaren.social.exceptions.BadTokenException;
import com.belvaren.social.exceptions.CaptchaException;
import com.belvaren.social.utils.AuthWatcher;
import com.belvaren.social.utils.ConnectionManager;
import com.belvaren.social.utils.EntityCallback;
import com.belvaren.social.utils.JsonCallback;
import com.belvaren.social.web.FriendListEntity;
import com.belvaren.social.web.SocialEntity;
import com.belvaren.social.web.UidEntity;
import com.belvaren.social.web.UrlEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class SocialConnector implements Constants {

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * True only after the gateway accepts the browser code; authenticate then goes straight to the
	 * callback.
	 */
	private boolean authenticated;

	private Context mContext;

	/**
	 * Shared indeterminate spinner; the success and error paths cancel it if it is showing.
	 */
	private ProgressDialog progressDialog;

	final String mApiKey;

	/**
	 * Gateway token from retrieveUid, included in the wall, friend, auth-URL and code requests;
	 * cleared on a BadTokenException or a full reset.
	 */
	String mToken;

	/**
	 * Code from the browser redirect, kept so a later authenticate can resend it after a failure
	 * that did not clear it.
	 */
	private String mCode;

	/**
	 * Authorization page URL; null until retrieveAuthUrl succeeds, and reset when it fails.
	 */
	private String mAuthUrl;

	Handler mHandler;

	public SocialConnector(Context context, String apiKey) {
		this.mApiKey = apiKey;
		mContext = context;
		// Handler() binds to the calling thread's Looper, so the constructor must run on a thread
		// that has one, normally the UI thread.
		mHandler = new Handler();
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
	}

	/**
	 * The gateway's base URL; the system property shoplist.gateway.url points it elsewhere.
	 */
	static String gatewayBase() {
		return System.getProperty("shoplist.gateway.url", "https://connect.social.example");
	}

	/**
	 * Sends the form asynchronously and reports success with a null result. On a CaptchaException
	 * it shows the captcha image, adds the typed answer to the same params list and resends to the
	 * same URL with the same callback, repeating for as long as the gateway asks for a captcha.
	 */
	void post(String url, final List<NameValuePair> params, final AuthWatcher callback) {
		ConnectionManager.executePostRequestAsync(url, params, new JsonCallback<SocialEntity>(new SocialEntity()) {
			@Override
			public void onResult(SocialEntity object) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				if (callback != null) {
					callback.onFinished(null);
				}

			}

			@Override
			public void onError(Throwable throwable) {
				if (throwable instanceof CaptchaException) {
					// ask the user for the captcha text and repeat the request with it
					final CaptchaException ex = (CaptchaException) throwable;
					showCaptchaDialog(ex.getCaptchaUrl(), new AuthWatcher() {
						public void onFinished(Object captchaText) {
							// Changes the shared params list in place; earlier answers are removed
							// first, so repeated captchas do not pile up.
							addCapthcaInfo(params, ex.getCaptchaId(), (String) captchaText);
							post(url, params, callback);
						};

						public void onError(Throwable tr) {
							// Reports the CaptchaException, not tr; as an AuthException it clears
							// the code and auth URL but keeps the token.
							processError(throwable, callback);
						};
					}
					);
				} else {
					processError(throwable, callback);
				}
			}

		});

	};


	/**
	 * With network N and user 42 the path is /api/v1/wall/N_42.json, and with an empty user it is
	 * /api/v1/wall/N.json. The call is rejected only when both text and link are empty. The
	 * message parameter is sent even when empty, and the link only when present. This form does
	 * not show the progress dialog.
	 */
	public void post(String user, String text, String link, AuthWatcher callback) {
		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(link)) {
			throw new IllegalArgumentException();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String postUrl = String
				.format(gatewayBase() + "/api/v1/wall/%s.json", String.valueOf(getNetwork())
						+ (TextUtils.isEmpty(user) ? "" : "_" + user));

		params.add(new BasicNameValuePair("accessToken", mToken));

		params.add(new BasicNameValuePair("message", text));
		if (!TextUtils.isEmpty(link)) {
			params.add(new BasicNameValuePair("link", link));
		}


		post(postUrl, params, callback);
	}

	/**
	 * A null user gives no suffix, so the post goes to the signed-in user's own wall; the spinner
	 * shown here is cancelled by the result or error path.
	 */
	public void post(String text, String link, AuthWatcher callback) {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		post(null, text, link, callback);
	}

	/**
	 * A limit or offset of zero or less is left out of the query; for example, limit 20 with
	 * offset 0 adds only &limit=20.
	 */
	public void getFriendList(int limit, int offset, final EntityCallback<FriendListEntity> callback) {
		String urlString = String.format(gatewayBase() + "/api/v1/friends/%s.json?accessToken=%s",
				getNetwork(), mToken);
		StringBuilder urlBuilder = new StringBuilder(urlString);
		
		if (limit > 0) {
			urlBuilder.append("&limit=").append(String.valueOf(limit));
		}
		if (offset > 0) {
			urlBuilder.append("&offset=").append(String.valueOf(offset));
		}

		ConnectionManager.executeGetRequestAsync(urlBuilder.toString(), new JsonCallback<FriendListEntity>(
				new FriendListEntity()) {
			@Override
			public void onError(Throwable th) {
				processError(th, callback);
			}

			@Override
			public void onResult(FriendListEntity object) {
				if (callback != null) {
					callback.onFinished(object);
				}
			}
		});
	}

	/**
	 * Posted through mHandler, so the dialog is built on the handler's thread whatever thread the
	 * caller is on.
	 */
	private void showCaptchaDialog(final String url, final AuthWatcher callback) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				CapthcaDialogContainer container = new CapthcaDialogContainer(mContext);
				container.showCaptchaDialog("Input CAPTCHA text:", url, callback);
			}
		});
	}

	/**
	 * First sign-in step: trades the API key for a token. An empty token in the response becomes
	 * an IdentityException and goes down the same error path.
	 */
	protected void retrieveUid(final AuthWatcher callback) {
		ConnectionManager.executeGetRequestAsync(gatewayBase() + "/api/v1/token.json?key=" + mApiKey,
				new JsonCallback<UidEntity>(new UidEntity()) {
			@Override
			public void onError(Throwable th) {
				processError(th, callback);
			}

			@Override
			public void onResult(UidEntity result) {
				if (!TextUtils.isEmpty(result.getToken())) {
					onUidRetrieved(result.getToken(), callback);
				} else {
					onError(new IdentityException());
				}
			}
		});
	};

	/**
	 * Second step: asks for the authorization page using mToken. Any failure, including an empty
	 * URL that becomes an AuthException, clears mAuthUrl, and processError also drops the code
	 * while keeping the token.
	 */
	protected void retrieveAuthUrl(final AuthWatcher callback) {
		String authUrlString = String.format(gatewayBase() + "/api/v1/connect/url/%s.json?accessToken=%s",
				getNetwork(), mToken);
		ConnectionManager.executeGetRequestAsync(authUrlString, new JsonCallback<UrlEntity>(new UrlEntity()) {
			@Override
			public void onError(Throwable th) {
				mAuthUrl = null;
				processError(th, callback);
			}

			@Override
			public void onResult(UrlEntity result) {
				if (!TextUtils.isEmpty(result.getUrl())) {
					onAuthUrlRetrieved(result.getUrl(), callback);
				} else {
					onError(new AuthException());
				}
			}
		});
	}

	/**
	 * The token is stored before chaining because retrieveAuthUrl reads mToken to build its
	 * request.
	 */
	void onUidRetrieved(String token, AuthWatcher callback) {
		this.mToken = token;
		retrieveAuthUrl(callback);
	}

	/**
	 * Kept in mAuthUrl so authenticate can reopen the dialog without fetching the URL again.
	 */
	void onAuthUrlRetrieved(String url, final AuthWatcher callback) {
		mAuthUrl = url;
		showAuthenticateDialog(mAuthUrl, callback);
	}

	/**
	 * Each page the dialog finishes loading is passed to the subclass's isBrowserAuthenticated,
	 * which decides whether sign-in is done; a load error becomes an AuthException. Cancelling the
	 * dialog only hides the spinner and does not call the callback.
	 */
	void showAuthenticateDialog(final String url, final AuthWatcher callback) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				AuthenticationDialog dialog = new AuthenticationDialog(mContext, url, new AuthenticationDialog.UrlLoader() {

					@Override
					public void onError() {
						processError(new AuthException("browser auth failed"), callback);
					}

					@Override
					public boolean finishLoading(String url, boolean preventPageLoad) {
						return isBrowserAuthenticated(url, preventPageLoad, callback);
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (progressDialog.isShowing()) {
							progressDialog.cancel();
						}
					}
				});

				dialog.show();
			}
		});
	}

	/**
	 * Final step: sends the code as query parameters with an empty form body. Success marks the
	 * connector authenticated, hides the spinner and reports a null result.
	 */
	void postAutheticationCode(String code, final AuthWatcher callback) {
		mCode = code;
		System.out.println("got code");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String urlString = String.format(
				gatewayBase() + "/api/v1/connect/code/%s.json?accessToken=%s&code=%s", getNetwork(),
				mToken, mCode);

		ConnectionManager.executePostRequestAsync(urlString, params, new JsonCallback<SocialEntity>(
				new SocialEntity()) {
			@Override
			public void onError(Throwable th) {
				processError(th, callback);
			}

			@Override
			public void onResult(SocialEntity object) {
				authenticated = true;
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				if (callback != null) {
					callback.onFinished(null);
				}
			}
		});
	};


	/**
	 * A BadTokenException wipes all state including the token. An AuthException, CaptchaException
	 * included, keeps the token, so the next authenticate restarts at the auth URL. Other errors
	 * leave state as it is, so the same step is retried.
	 */
	private void processError(Throwable throwable, EntityCallback<?> callback) {
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		throwable.printStackTrace();
		if (throwable instanceof BadTokenException) {
			clearAuthenticationState();
		} else if (throwable instanceof AuthException) {
			clearAuthenticationState(false);
		}
		if (callback != null) {
			callback.onError(throwable);
		}
	}

	/**
	 * Network id placed into every gateway path.
	 */
	protected abstract String getNetwork();

	/**
	 * Called for each page the browser dialog finishes loading. It returns true when the URL marks
	 * a finished sign-in, and it must then continue the flow through the callback or
	 * postAutheticationCode.
	 */
	protected abstract boolean isBrowserAuthenticated(String url, boolean preventPageLoad, AuthWatcher callback);

	/**
	 * Full reset including the token, so the next authenticate starts again at retrieveUid.
	 */
	public void clearAuthenticationState() {
		clearAuthenticationState(true);
	}

	private void clearAuthenticationState(boolean withToken) {
		authenticated = false;
		mCode = null;
		mAuthUrl = null;
		if(withToken){
			mToken = null;			
		}
	}

	public void setProgressDialogMessage(CharSequence msg) {
		progressDialog.setMessage(msg);
	}


	/**
	 * Shows the spinner, then resumes sign-in without clearing state.
	 */
	public void authenticate(AuthWatcher callback) {
		progressDialog.show();
		authenticate(callback, false);
	}


	/**
	 * With clearState true the whole flow starts over, token included. Otherwise, for example, a
	 * stored token with no auth URL goes straight to retrieveAuthUrl, and a stored code is posted
	 * again without reopening the browser. When already authenticated it only hides the spinner
	 * and reports success.
	 */
	public void authenticate(AuthWatcher callback, boolean clearState) {

		if (clearState) {
			clearAuthenticationState();
		}

		// resume the authentication flow from the first missing step
		if (!authenticated) {
			if (TextUtils.isEmpty(mToken)) {
				retrieveUid(callback);
			} else if (TextUtils.isEmpty(mAuthUrl)) {
				retrieveAuthUrl(callback);
			} else if (TextUtils.isEmpty(mCode)) {
				showAuthenticateDialog(mAuthUrl, callback);
			} else {
				postAutheticationCode(mCode, callback);
			}
		} else {
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (callback != null) {
				callback.onFinished(null);
			}
		}
	}


	/**
	 * Has no effect here; VkontakteConnector overrides it so that another code can be posted from
	 * the browser.
	 */
	public synchronized void clearAlreadyPostedFlag() {

	}


	// replaces any earlier captcha answer in the request parameters
	private void addCapthcaInfo(List<NameValuePair> params, String captchaId, String captchaKey) {
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// visited; suffix matching also catches longer names ending in these keys.
		for (int i = params.size() - 1; i >= 0; i--) {
			if (params.get(i).getName().endsWith("captchaSid") || params.get(i).getName().endsWith("captchaKey")) {
				params.remove(i);
			}
		}
		params.add(new BasicNameValuePair("captchaSid", captchaId));
		params.add(new BasicNameValuePair("captchaKey", captchaKey));
	}
}
