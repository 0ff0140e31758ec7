/*
 * Admits a request only if it already has an HTTP session holding the web console's user
 * attribute. Any other request is redirected to the console login path and refused with false.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.webconsole.WebConsoleSecurityProvider2;

/**
 * Admits requests whose HTTP session holds the user signed in to the web console.
 */
public class SessionAuthenticator {
	private static final String LOGIN_PATH = "/system/console";

	public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
		// getSession(false) creates no session for a caller who is not signed in, so a refused
		// request leaves none behind.
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(WebConsoleSecurityProvider2.USER_ATTRIBUTE) != null) {
			return true;
		}
		try {
			// A path starting with a slash is resolved against the server root, not the web
			// application's context path.
			response.sendRedirect(LOGIN_PATH);
		} catch (IOException e) {
			// The request is refused all the same.
		}
		return false;
	}
}
