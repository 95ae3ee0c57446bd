package valtator.server;

import valtator.security.ReportAccessControl;

import javax.servlet.http.HttpServletRequest;

/** A user access control (UserClass[...]): permits a request whose token parameter is "yes". */
public class TokenAccessControl implements ReportAccessControl {
	@Override
	public boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder paramDecoder) {
		return "yes".equals(paramDecoder.getParameter("token"));
	}
}
