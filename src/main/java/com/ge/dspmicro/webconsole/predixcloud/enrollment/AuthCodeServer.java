package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.CertEnrollParameters;
import com.ge.dspmicro.webconsole.predixcloud.enrollment.cert.SimpleEnrollParams;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for the enrollment status and certificate enrollment
 * started from the web console. Listens to client identity events to
 * learn when an enrollment has finished.
 */
@Path("/")
@Component(immediate = true, properties = { "event.topics=com/ge/dspmicro/device/ClientIdentity/*" })
public class AuthCodeServer implements EventHandler {
	// Device IDs start with a letter or digit, followed by 2 to 62 letters, digits, underscores or
	// hyphens, so 3 to 63 characters in all. "ab" and "-abc" fail; "a-1" passes.
	private static final String DEVICE_ID_REGEX = "^[A-Za-z0-9][A-Za-z0-9_-]{2,62}$"; 
	
	private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(AuthCodeServer.class);

	private IClientIdentity identityService;
	// Guarded by inProgressLock. True while an enrollCert request is admitted and waiting, which
	// keeps a second request from starting another enrollment.
	private Boolean inProgress = false;

	class SyncLock {
	};

	// One monitor serves both for mutual exclusion on inProgress and for the wait/notify handoff
	// with handleEvent.
	private final SyncLock inProgressLock=new SyncLock();

	private SessionAuthenticator authenticator;
	private BasicAuthenticator basicAuthenticator;
	private BundleContext bundleCtx;
	private ServiceRegistration<ICertificateEnrollParameters> paramsRegistration;
	// Cleared by enrollCertFromConsole before it registers the parameters, set by the ENROLLED
	// event. Read by enrollCertFromConsole after it wakes, to choose between 200 and 500.
	private boolean enrolledPending = false;
	long enrollTimeoutMillis = 120000;

	@Activate
	public void activate(ComponentContext ctx) {

		authenticator = new SessionAuthenticator();
		bundleCtx = ctx.getBundleContext();
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Withdraws the published parameters so the service does not outlive this component.
		if (paramsRegistration != null) {
			paramsRegistration.unregister();
			paramsRegistration = null;
		}
	}

	/**
	 * retrieves the Enrollment Status when the /status call is made.
	 * 
	 * 
	 * @param request - The HttpServletRequest. Used to get the session, ensuring the user is logged in.
	 * @param response - The HttpServletResponse. If redirection happens, it is done with this.
	 * @return EnrollmentStatus object
	 */
	@GET
	@Path("/authcode/status")
	@Produces(MediaType.APPLICATION_JSON)
	public EnrollmentStatus enrollmentStatus(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		//If not already authenticated, redirect to login screen
		if (!authenticator.authenticate(request, response)) {
			// authenticate has already written the response (a redirect to login), so no body is
			// returned.
			return null;
		}



		// An enrolled device reports ENROLLED whatever the inProgress flag says.
		if(identityService != null && identityService.isEnrolled()){
			return new EnrollmentStatus(EnrollmentStatus.Status.ENROLLED,
					_resources.getString("AuthCodeServer.enrolled_status",
							identityService.getDeviceId()));
		}

		// inProgress is written by other request and event threads, so it is read under the lock.
		synchronized (inProgressLock) {
			if (!inProgress) {
				return new EnrollmentStatus(EnrollmentStatus.Status.NOT_STARTED,
						_resources.getString("AuthCodeServer.unenrolled_status"));
			}
		}

		return new EnrollmentStatus(EnrollmentStatus.Status.IN_PROGRESS,
				_resources.getString("AuthCodeServer.inprogress_status"));
	}


	/**
	 * enrollCertFromConsole registers the certificate enrollment parameters
	 * sent from the console as a service and waits until the enrollment
	 * has succeeded or failed.
	 * 
	 * @param paramsJson - The enrollment parameters from the JSON body.
	 * @param request - The HttpServletRequest. Used to get the session, ensuring the user is logged in. 
	 * @param response - The HttpServletResponse. If redirection happens, it is done with this.
	 * @throws InterruptedException 
	 */ 
	@POST
	@Path("/enroll/enrollCert")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public String enrollCertFromConsole(CertEnrollParameters paramsJson, @Context HttpServletRequest request, 
			@Context HttpServletResponse response) throws InterruptedException {
		// Reject requests authenticated neither by basic auth nor by session
		if ((basicAuthenticator.authenticate(request, response) == null) && !authenticator.authenticate(request, response)) {
			throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
		}

		String enrollConsoleUrl;
		try {
			enrollConsoleUrl = request.getScheme() + "://"
					+ request.getServerName() + ":" + request.getServerPort() + "/system/console/enroll";


			// Only one enrollment runs at a time. A concurrent caller is redirected with
			// success=false and does not wait.
			synchronized (inProgressLock) {
				if (inProgress) {
					try {
						response.sendRedirect(constructRedirectUrl(enrollConsoleUrl,
								false, _resources.getString("AuthCodeServer.enrollment_in_progress")));
					} catch (IOException e) {
						_logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
						return _resources.getString("AuthCodeServer.unable_to_redirect");					
					}
						return _resources.getString("AuthCodeServer.enrollment_in_progress");					
				}
				// Set before validation. The finally below clears it on every exit, including the
				// early 400 returns.
				inProgress = true;


				try {
					// check if device ID provided in JSON body contains valid characters, send 400 if they are not, otherwise
					// allow cert enrollment to proceed as normal
					if (paramsJson == null) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, _resources.getString("AuthCodeServer.enrollment_failed"));
						return "failure";
					}
					String deviceIdPrecheck = paramsJson.getDeviceId();
					// A null or empty device ID skips the format check and is passed on unchanged.
					if ((deviceIdPrecheck != null) && (!deviceIdPrecheck.isEmpty()) && (!Pattern.matches(DEVICE_ID_REGEX, deviceIdPrecheck))) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, _resources.getString("AuthCodeServer.invalid_device_id_format"));
						return _resources.getString("AuthCodeServer.invalid_device_id_format");					
					} else {
						
					// new URL throws MalformedURLException for a bad Edge Manager URL, which the
					// catch turns into a 400.
					SimpleEnrollParams params = new SimpleEnrollParams(
							paramsJson.getDeviceId(),
							new URL(paramsJson.getEdgeManagerUrl()),
							paramsJson.getSharedSecret());

					// Unregisters any earlier registration first, so only one parameters service
					// from this component is registered at a time.
					if (paramsRegistration != null) {
						paramsRegistration.unregister();
						paramsRegistration = null;
					}
					enrolledPending = false;
					paramsRegistration = bundleCtx.registerService(ICertificateEnrollParameters.class,params,null);

					// handleEvent clears inProgress once enrollment has succeeded or failed; any other
					// wakeup waits again, until enrollTimeoutMillis runs out.
					for (long left = enrollTimeoutMillis, end = System.currentTimeMillis() + left; inProgress && left > 0; left = end - System.currentTimeMillis()) {
						inProgressLock.wait(left);
					}

					// wait released the monitor so handleEvent could enter. The outcome is read
					// once it returns.
					if (enrolledPending) {
						response.setStatus(HttpServletResponse.SC_OK);
					} 
					else {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, _resources.getString("AuthCodeServer.enrollment_failed"));
						return "failure";
					}
					
				}
				} catch (MalformedURLException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, _resources.getString("AuthCodeServer.invalid_em_url"));
					return "failure";
				} finally {
					// Runs for every path through the try, so the next request is admitted again.
					inProgress = false;
				}
			}
		} catch (IOException e1) {
			// IOException from sendRedirect or sendError is only logged here.
			_logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"),e1);
		}
		return "success";
	}

	@Reference
	public void setIdentityService(IClientIdentity service) {
		identityService = service;
	}

	// Callers check identityService for null, so status falls back to the inProgress state.
	public void unsetIdentityService(IClientIdentity service) {
		identityService = null;
	}

	@Reference
	public void setBasicAuthenticator(BasicAuthenticator service) {
		basicAuthenticator = service;
	}

	public void unsetBasicAuthenticator(BasicAuthenticator service) {
		basicAuthenticator = null;
	}


	public void setSessionAuthenticator(SessionAuthenticator auth) {
		authenticator = auth;
	}

	private String constructRedirectUrl(String baseUrl, boolean success, String message) throws IOException {
		// Example: baseUrl + "?success=false&message=" + encoded message; EnrollPlugin reads both
		// parameters back.
		return baseUrl + "?success=" + success + "&message=" + URLEncoder.encode(message, "UTF-8");
	}

	@Override
	public void handleEvent (final Event event) {
		// Runs with this bundle's permissions rather than those of the event dispatcher's callers.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {	      
			@Override
			public Void run() {
				if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())) {
					// Set before notify so the woken request sees the success.
					enrolledPending = true;
					synchronized (inProgressLock) {
						inProgress=false;
						// notify is enough because inProgress admits at most one waiting request.
						inProgressLock.notify();
					}
				} else if ("com/ge/dspmicro/device/ClientIdentity/ENROLLMENT_FAILED".equals(event.getTopic())) {
					// Failure leaves enrolledPending untouched and only wakes the waiter.
					synchronized (inProgressLock) {
						inProgress=false;
						inProgressLock.notify();
					}
				}
				return null;
			}
		});
	}
}
