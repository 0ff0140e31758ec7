// Stand-in for the device's web console sign-in: HTTP Basic admin/admin, kept in the HTTP session.
package com.ge.dspmicro.device.stubs;

import aQute.bnd.annotation.component.Component;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.apache.felix.webconsole.WebConsoleSecurityProvider2;

@Component(provide = { WebConsoleSecurityProvider2.class, WebConsoleSecurityProvider.class })
public class ConsoleSecurityStandIn implements WebConsoleSecurityProvider2 {
	private static final String USER = "admin";
	private static final String PASSWORD = "admin";

	@Override
	public Object authenticate(String username, String password) {
		return USER.equals(username) && PASSWORD.equals(password) ? username : null;
	}

	@Override
	public boolean authorize(Object user, String role) {
		// Every role is granted to any user, so this stub makes no authorization check after
		// sign-in.
		return true;
	}

	@Override
	public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		Object user = session.getAttribute(USER_ATTRIBUTE);
		String header = request.getHeader("Authorization");
		if (user == null && header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			user = authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null);
			session.setAttribute(USER_ATTRIBUTE, user);
		}
		if (user != null) {
			request.setAttribute(USER_ATTRIBUTE, user);
			return true;
		}
		response.setHeader("WWW-Authenticate", "Basic realm=\"Web Console\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
}
