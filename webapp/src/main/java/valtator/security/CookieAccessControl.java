package valtator.security;

import valtator.server.HttpParameterDecoder;
import valtator.server.util.Utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Access control by cookie.
 *
 */
public final class CookieAccessControl implements ReportAccessControl {
	private final String cookieName;

	public CookieAccessControl(final String cookieName) {
		if (cookieName == null || cookieName.isEmpty()) {
			throw new IllegalArgumentException("Cookie name required");
		}
		this.cookieName = cookieName;
	}

	@Override
	public boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder parameterDecoder) {
		String cookie = Utils.getCookie(cookieName, false, request);
		if (cookie == null) {
			return false;
		}
		return true;
	}
}
