package valtator.security;

import valtator.AIConstants;
import valtator.server.HttpParameterDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Utilizes session for access control.
 *
 */
public final class SessionAccessControl implements ReportAccessControl {
	private final String sessionKey;
	private final String redirectURL;

	/**
	 * Creates new instance.
	 * @param sessionKey session attribute key that marks an authorized session
	 * @param redirectURL URL to redirect for login page; optional.
	 */
	public SessionAccessControl(final String sessionKey, final String redirectURL) {
		if (sessionKey == null || sessionKey.isEmpty()) {
			throw new IllegalArgumentException("Session key required");
		}
		this.sessionKey = sessionKey;
		this.redirectURL = redirectURL;
	}

	@Override
	public boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder paramDecoder) {
		HttpSession session = request.getSession();
		Object obj = session.getAttribute(sessionKey);
		if (obj == null) {
			if (redirectURL != null) {
				request.setAttribute(AIConstants.redirectURL, redirectURL);
			}
			return false;
		} else {
			return true;
		}
	}

}
