/*
 * Renders the enroll plugin page with a mocked request and checks the variables it stores in the
 * web console's variable resolver. The resolver is handed over through the request attribute the
 * console uses, and the page output goes to a writer that is thrown away. On failure, the message
 * is HTML-escaped with error styling, and the enroll URL is empty while no identity service is
 * bound. On success, the message gets highlight styling and the identity's enroll URL is filled
 * in. Any other success value gives an empty message.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleConstants;
import org.junit.Test;

public class EnrollPluginTest {
	private final EnrollPlugin plugin = new EnrollPlugin();

	private DefaultVariableResolver render(String success, String message) throws Exception {
		DefaultVariableResolver resolver = new DefaultVariableResolver();
		HttpServletRequest request = mock(HttpServletRequest.class);
		// WebConsoleUtil looks the resolver up under this attribute, so setting it lets the test
		// read back what renderContent stored.
		when(request.getAttribute(WebConsoleConstants.ATTR_CONSOLE_VARIABLE_RESOLVER)).thenReturn(resolver);
		when(request.getParameter("success")).thenReturn(success);
		when(request.getParameter("message")).thenReturn(message);
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		plugin.renderContent(request, response);
		return resolver;
	}

	@Test
	public void renderContentFillsMessageAndEnrollUrl() throws Exception {
		DefaultVariableResolver failed = render("false", "<b>x</b>");
		assertEquals("<p class=\"statline ui-state-error\">&lt;b&gt;x&lt;/b&gt;</p>", failed.get("statusMessage"));
		assertEquals("", failed.get("enrollUri"));

		IClientIdentity identity = mock(IClientIdentity.class);
		when(identity.getEnrollUrl()).thenReturn(new URL("https://em.example"));
		plugin.setIdentityService(identity);
		DefaultVariableResolver succeeded = render("true", "ok");
		assertEquals("<p class=\"statline ui-state-highlight\">ok</p>", succeeded.get("statusMessage"));
		assertEquals("https://em.example", succeeded.get("enrollUri"));
		// Only the exact values "true" and "false" choose a styling. Anything else, such as "yes",
		// leaves statusMessage empty.
		assertEquals("", render("yes", "ok").get("statusMessage"));
	}
}
