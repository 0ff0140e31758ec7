/*
 * Puts the static WebConsoleUtil resolver lookup behind an instance method, so callers can replace
 * it with a mock.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import javax.servlet.http.HttpServletRequest;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleUtil;

/**
 * Reaches the web console's static WebConsoleUtil through an instance.
 */
public class WebConsoleUtilWrapper {
	public DefaultVariableResolver getVariableResolver(HttpServletRequest request) {
		// The cast throws ClassCastException if the request's resolver is of another type.
		return (DefaultVariableResolver) WebConsoleUtil.getVariableResolver(request);
	}
}
