/*
 * Logs in and out against a web portal using Volley JSON requests, whose addresses come from
 * string resources. Login posts the credentials and stores any Set-Cookie header in the WebView
 * CookieManager while the response is parsed. It then reports an Account carrying the gateway MAC
 * from the reply, and any error reports a failed login. Logout reports the user logged out and
 * clears the portal cookie whether or not the request succeeds.
 */
package com.lorriro.smartpad.account.provider;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorriro.smartpad.account.Account;
import com.lorriro.smartpad.library.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * This class connect and communicate with web service provider of login
 */
public class LorriRoWebAccountService extends WebAccountService {

	private static final String PASSWORD = "password";
	private static final String USERNAME = "username";

	private static final String SET_COOKIE = "Set-Cookie";

	private static final String TAG = Debug.getClassTag(LorriRoWebAccountService.class);

	private CookieManager cookieManager;

	public LorriRoWebAccountService(AccountProviderListener accountProviderListener, Context context) {
		super(accountProviderListener, context);
		initCookies();
	}

	/**
	 * Removing session cookies and syncing at construction means each new service starts without a
	 * session cookie from earlier.
	 */
	private void initCookies() {
		CookieSyncManager.createInstance(mContext);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void logInToWebService(final String username, final String password) {
		JSONObject request;
		try {
			request = createJsonRequest(username, password);
			// With a body and no explicit method, Volley's JsonObjectRequest sends a POST.
			JsonObjectRequest req = new JsonObjectRequest(mContext.getString(R.string.address_web_portal_login), request,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, response.toString());
							Account account = new Account(username, password);
							account.setMacOfGateway(getMacFromJSON(response));
							mAccountProviderListener.userHadLogin(account);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A 403 is a wrong username or password. Other status codes, and errors
							// with no response such as timeouts, are a failed login too, so the
							// state never stays unknown.
							mAccountProviderListener.userHaveWrongPasswordOrLogin();
						}
					}) {
				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					// Runs on Volley's worker thread before delivery, so the cookie is stored
					// before onResponse reports the login.
					Map<String, String> headers = response.headers;
					lookForCookie(headers);
					return super.parseNetworkResponse(response);
				}

			};
			mRequstQueue.add(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get mac from given response
	 * @param json JSON with Mac address
	 * @return Mac address
	 */
	private String getMacFromJSON(JSONObject json) {
		String mac = "";
		try {
			// Expects a reply shaped like {"gateway": {"mac": ...}}; if either key is missing or
			// has the wrong type, the exception is caught and the initial value is returned.
			mac = json.getJSONObject("gateway").getString("mac");
		} catch (Exception ex) {

		}
		return mac;
	}

	/**
	 * Listeners hear about the logout before the portal cookie is cleared.
	 */
	private void userHadLogout() {
		mAccountProviderListener.userHadLogout();
		removeCookies();
	}

	@Override
	protected void logOutFromWebService() {
		JSONObject request;
		try {
			request = createJsonRequest("", "");
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mContext.getString(R.string.address_web_portal_logout), request,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							userHadLogout();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// An error is handled like success, so a failed request still ends the
							// local session.
							userHadLogout();
						}
					});
			mRequstQueue.add(req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void removeCookies() {
		cookieManager.setCookie(mContext.getString(R.string.address_web_portal), null);
	}

	private void lookForCookie(Map<String, String> headers) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			// The key match uses equals, so only a header named exactly Set-Cookie is stored, and
			// each match is written for the portal address rather than the request URL.
			if (e.getKey().equals(SET_COOKIE)) {
				Log.d(TAG, "Cookie received");
				cookieManager.setCookie(mContext.getString(R.string.address_web_portal), e.getValue());
			}
		}
	}

	private JSONObject createJsonRequest(String userName, String password) throws JSONException {
		JSONObject data = new JSONObject();
		data.put(USERNAME, userName);
		data.put(PASSWORD, password);
		return data;
	}
}
