/*
 * Permits a request when a named cookie is present and, if a value was configured, only when that
 * cookie holds exactly that value.
 */
package valtator.security;

import valtator.server.HttpParameterDecoder;
import valtator.server.util.Utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Access control by cookie: "name" asks for the cookie, "name:value" for the cookie holding
 * that value.
 *
 */
public final class CookieAccessControl implements ReportAccessControl {
	private final String cookieName;
	private final String cookieValue;

	public CookieAccessControl(final String cookieName) {
		if (cookieName == null || cookieName.isEmpty()) {
			throw new IllegalArgumentException("Cookie name required");
		}
		// Splits at the first colon: "sid:abc" gives name "sid" and value "abc", both trimmed,
		// while a name without a colon is kept as given.
		int colon = cookieName.indexOf(':');
		this.cookieName = colon == -1 ? cookieName : cookieName.substring(0, colon).trim();
		this.cookieValue = colon == -1 ? null : cookieName.substring(colon + 1).trim();
	}

	@Override
	public boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder parameterDecoder) {
		String cookie = Utils.getCookie(cookieName, false, request);
		if (cookie == null) {
			return false;
		}
		return cookieValue == null || cookieValue.equals(cookie);
	}
}
