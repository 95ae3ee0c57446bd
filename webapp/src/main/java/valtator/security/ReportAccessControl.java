package valtator.security;

import valtator.server.HttpParameterDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Defines access control method requested by client for report access.
 *
 */
public interface ReportAccessControl {
	/**
	 * Checks the access permission of the client side.
	 * @param request servlet request
	 * @param paramDecoder parameter decoder
	 * @return <c>true</c> if permitted.
	 */
	boolean accessPermitted(HttpServletRequest request, HttpParameterDecoder paramDecoder);
}
