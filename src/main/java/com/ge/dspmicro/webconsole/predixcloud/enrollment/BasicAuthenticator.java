/*
 * Decodes an HTTP Basic Authorization header into a user name and password and returns whatever
 * the web console's security provider gives for them. The provider must be set through
 * setSecurityProvider before authenticate is called. Every failed step (no header, another scheme,
 * bad Base64, no colon) gives null instead of throwing.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;

/**
 * Checks the credentials of an "Authorization: Basic" header against the web console's security
 * provider.
 */
@Component(provide = BasicAuthenticator.class)
public class BasicAuthenticator {
	private static final String BASIC_PREFIX = "Basic ";

	private WebConsoleSecurityProvider securityProvider;

	/** @return the provider's user for the header's credentials, or null. */
	public Object authenticate(HttpServletRequest request, HttpServletResponse response) {
		String header = request.getHeader("Authorization");
		// The prefix match is case-sensitive, so a header starting "basic " is treated like a
		// missing one.
		if (header == null || !header.startsWith(BASIC_PREFIX)) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(BASIC_PREFIX.length()).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// The decoder throws IllegalArgumentException on characters outside the Base64
			// alphabet, as in "Basic %%%", and such a header counts as giving no credentials.
			return null;
		}
		// Only the first colon splits, so a password may hold colons: "u:a:b" gives user "u" and
		// password "a:b". A decoded string with no colon is refused.
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return securityProvider.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
	}

	@Reference
	public void setSecurityProvider(WebConsoleSecurityProvider provider) {
		// The component runtime calls this and unsetSecurityProvider when the referenced provider
		// is bound and unbound. Unset clears the field whichever provider is passed.
		securityProvider = provider;
	}

	public void unsetSecurityProvider(WebConsoleSecurityProvider provider) {
		securityProvider = null;
	}
}
