/*
 * Drives AuthCodeServer's status and certificate-enrollment endpoints with mocked servlet objects,
 * a mocked client identity and a mocked bundle context. Registering enrollment parameters is
 * faked: the answer starts a thread that runs the duringEnrollment hook and then posts a success
 * or failure event back to the server. Each test can therefore look at the server, or interfere
 * with it, while an enroll call is still waiting. The tests cover status reporting, per-request
 * outcomes, timeout, input checks, a second enrollment during a first, and refused Basic
 * credentials.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.endsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.google.gson.Gson;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.CertEnrollParameters;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.apache.felix.webconsole.WebConsoleSecurityProvider2;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

public class AuthCodeServerTest {
	private static final Gson GSON = new Gson();
	/**
	 * This must parse as a URL, or enrollments are refused with 400 as in
	 * enrollRejectsBadDeviceIdAndUrl.
	 */
	private static final String URL = "https://em.example";

	private final AuthCodeServer server = new AuthCodeServer();
	private final IClientIdentity identity = mock(IClientIdentity.class);
	private final BundleContext bundleContext = mock(BundleContext.class);
	// Runs while the request waits for the enrollment's outcome.
	private Runnable duringEnrollment = () -> { };

	@Before
	@SuppressWarnings("unchecked")
	public void joinComponent() {
		ComponentContext ctx = mock(ComponentContext.class);
		when(ctx.getBundleContext()).thenReturn(bundleContext);
		// Fakes the identity service's reply. An empty shared secret gives the failure topic and
		// any other secret the success topic. The event is sent from a new thread after the hook,
		// so the hook runs before the enroll call returns.
		when(bundleContext.registerService(any(Class.class), any(ICertificateEnrollParameters.class), any())).thenAnswer(call -> {
			// The outcome depends only on the secret, never on the device ID or URL.
			String outcome = call.<ICertificateEnrollParameters>getArgument(1).getSharedSecret().isEmpty() ? "ENROLLMENT_FAILED" : "ENROLLED";
			new Thread(() -> {
				duringEnrollment.run();
				server.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/" + outcome, (Map<String, ?>) null));
			}).start();
			return mock(ServiceRegistration.class);
		});
		WebConsoleSecurityProvider provider = mock(WebConsoleSecurityProvider.class);
		// The mock provider accepts only this pair. Any other pair gets Mockito's default null,
		// which BasicAuthenticator passes on as a refusal.
		when(provider.authenticate("admin", "admin")).thenReturn("admin");
		BasicAuthenticator basic = new BasicAuthenticator();
		basic.setSecurityProvider(provider);
		// activate hands the server the mocked component context, whose bundle context carries the
		// faked registerService.
		server.activate(ctx);
		server.setIdentityService(identity);
		server.setBasicAuthenticator(basic);
	}

	/**
	 * A session object always exists here. "Not signed in" means a session without the console
	 * user, not a missing session.
	 */
	private static HttpServletRequest request(String authorization, boolean signedIn) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getHeader("Authorization")).thenReturn(authorization);
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(WebConsoleSecurityProvider2.USER_ATTRIBUTE)).thenReturn(signedIn ? "admin" : null);
		when(request.getSession(false)).thenReturn(session);
		return request;
	}

	private String enroll(HttpServletResponse response, String deviceId, String url, String secret) throws Exception {
		return enroll(null, true, response, deviceId, url, secret);
	}

	private String enroll(String authorization, boolean signedIn, HttpServletResponse response, String deviceId, String url,
			String secret) throws Exception {
		// Gson's fromJson parses leniently, so single-quoted JSON works. Values are pasted in
		// unescaped, so test inputs must not contain quotes.
		String json = "{'deviceId':'" + deviceId + "','edgeManagerUrl':'" + url + "','sharedSecret':'" + secret + "'}";
		return server.enrollCertFromConsole(GSON.fromJson(json, CertEnrollParameters.class), request(authorization, signedIn), response);
	}

	private String status() {
		// Serializing with Gson lets the tests compare the exact JSON, field order included.
		return GSON.toJson(server.enrollmentStatus(request(null, true), mock(HttpServletResponse.class)));
	}

	@Test
	public void statusAnswersEachStateAndRedirectsWithoutSession() throws Exception {
		HttpServletResponse noSession = mock(HttpServletResponse.class);
		// Without the console user in the session, the endpoint answers null and redirects to the
		// console.
		assertNull(server.enrollmentStatus(request(null, false), noSession));
		verify(noSession).sendRedirect("/system/console");

		assertEquals("{\"status\":\"NOT_STARTED\",\"message\":\"Device is not enrolled.\"}", status());
		AtomicReference<String> during = new AtomicReference<>();
		// The hook runs on the enrollment thread, so this reads the status before that
		// enrollment's outcome is delivered.
		duringEnrollment = () -> during.set(status());
		enroll(mock(HttpServletResponse.class), "dev-1", URL, "s");
		assertEquals("{\"status\":\"IN_PROGRESS\",\"message\":\"Enrollment is in progress.\"}", during.get());

		// Stubbing the identity as enrolled switches the status to ENROLLED, and the identity's
		// device ID appears in the message.
		when(identity.isEnrolled()).thenReturn(true);
		when(identity.getDeviceId()).thenReturn("dev-1");
		assertEquals("{\"status\":\"ENROLLED\",\"message\":\"Device dev-1 is enrolled.\"}", status());
	}

	@Test
	public void enrollAnswersEachRequestFromItsOwnOutcome() throws Exception {
		HttpServletResponse first = mock(HttpServletResponse.class);
		// This request has no signed-in session, so only the Basic header, which the mocked
		// provider accepts, admits it.
		assertEquals("success", enroll("Basic YWRtaW46YWRtaW4=", false, first, "dev-1", URL, "s"));
		verify(first).setStatus(200);

		HttpServletResponse failed = mock(HttpServletResponse.class);
		// An empty secret makes the faked service report failure, and this request gets a 500.
		enroll(failed, "dev-1", URL, "");
		verify(failed).sendError(500, "Enrollment failed.");

		// The hook sleeps ten times this timeout, so the server stops waiting before the success
		// event comes, and the request gets the same 500 as a failure.
		server.enrollTimeoutMillis = 100;
		duringEnrollment = () -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		};
		HttpServletResponse late = mock(HttpServletResponse.class);
		enroll(late, "dev-1", URL, "s");
		verify(late).sendError(500, "Enrollment failed.");
	}

	@Test
	public void enrollRejectsBadDeviceIdAndUrl() throws Exception {
		HttpServletResponse badId = mock(HttpServletResponse.class);
		// A device ID starting with a hyphen is refused with 400.
		enroll(badId, "-ab", URL, "s");
		verify(badId).sendError(400, "Invalid device ID format.");
		HttpServletResponse badUrl = mock(HttpServletResponse.class);
		enroll(badUrl, "dev-1", "not a url", "s");
		verify(badUrl).sendError(400, "Invalid Edge Manager URL.");
		// Neither invalid request may reach service registration.
		verify(bundleContext, never()).registerService(any(Class.class), any(ICertificateEnrollParameters.class), any());

		// Neither answer leaves an enrollment marked as running.
		assertEquals("success", enroll(mock(HttpServletResponse.class), "a-1", URL, "s"));
	}

	@Test
	public void secondEnrollmentWhileOneRunsIsRedirected() throws Exception {
		HttpServletResponse second = mock(HttpServletResponse.class);
		AtomicReference<String> answer = new AtomicReference<>();
		// The second enrollment starts from the faked service's thread, while the first is still
		// waiting for its outcome.
		duringEnrollment = () -> {
			try {
				answer.set(enroll(second, "dev-2", URL, "s"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		enroll(mock(HttpServletResponse.class), "dev-1", URL, "s");
		assertEquals("Another enrollment is in progress.", answer.get());
		// The refused request is redirected back to the enroll page with success=false and the
		// form-encoded message, and the call also returns the message text.
		verify(second).sendRedirect(endsWith("/system/console/enroll?success=false&message=Another+enrollment+is+in+progress."));
	}

	@Test
	public void enrollRefusesBadCredentialsWithoutSession() throws Exception {
		// admin:wrong, admin without a password, not Base64, none
		for (String authorization : new String[] { "Basic YWRtaW46d3Jvbmc=", "Basic YWRtaW4=", "Basic %%%", null }) {
			try {
				enroll(authorization, false, mock(HttpServletResponse.class), "dev-1", URL, "s");
				fail("served " + authorization);
			} catch (WebApplicationException e) {
				// With no signed-in session, each bad, incomplete, malformed or missing header
				// must end in a WebApplicationException carrying 401.
				assertEquals(401, e.getResponse().getStatus());
			}
		}
	}
}
