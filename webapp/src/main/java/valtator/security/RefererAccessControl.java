/*
 * Permits a request only when its Referer header starts with "http" and its host, with any port
 * removed, matches an allowed name. With a null host list, the allowed name is the request's own
 * Host header without its port. Otherwise the host must equal one of the listed names exactly,
 * case included.
 */
package valtator.security;

import valtator.server.HttpParameterDecoder;

import javax.servlet.http.HttpServletRequest;

public final class RefererAccessControl implements ReportAccessControl {
	private final String[] hosts;

	public RefererAccessControl(final String[] hosts) {
		// Null selects same-host checking; an empty array is rejected because no Referer could
		// ever match it.
		if (hosts != null && hosts.length == 0) {
			throw new IllegalArgumentException("Empty hosts not allowed");
		}
		this.hosts = hosts;
	}

	@Override
	public boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder paramDecoder) {
		String value = request.getHeader("Referer");
		if (value == null) {
			return false;
		}
		if (value.startsWith("http")) {
			String otherHost = getHostPart(value);
			if (otherHost == null) {
				return false;
			}
			if (hosts == null) {
				// Utilize local host name
				String localhost = decideHostName(request);
				if (localhost == null) {
					return false;
				}
				return otherHost.equals(localhost);
			} else {
				// Manually listed host names
				for (String host : hosts) {
					if (otherHost.equals(host)) {
						return true;
					}
				}
				return false;
			}
		} else {
			return false;
		}
	}

	private String decideHostName(HttpServletRequest request) {
		String hostName = request.getHeader("Host");
		if (hostName == null) {
			return null;
		}
		int ci = hostName.indexOf(':', 0);
		if (ci > 0) {
			hostName = hostName.substring(0, ci);
		}
		return hostName;
	}

	private String getHostPart(String url) {
		String host = null;

		try {
			int i, j;

			i = url.indexOf("://", 0);

			i += 3;
			j = url.indexOf("/", i);
			if (j == -1) {
				j = url.length();
			}

			host = url.substring(i, j);
			// host에 :5000 같은 포트정보가 포함되어 있으므로 제거한다
			int ci = host.indexOf(':', 0);
			if (ci > 0) {
				host = host.substring(0, ci);
			}
		} catch (Exception e) {
			host = null;
		}
		return host;
	}
}
