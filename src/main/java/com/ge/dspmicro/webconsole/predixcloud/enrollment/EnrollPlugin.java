/*
 * Provides the web console's enroll page as a Felix console plugin that registers itself when its
 * component activates. The constructor fixes the page label, title and stylesheets, and the HTML
 * template is loaded once when the instance is created. On each request, renderContent fills a
 * variable resolver with a redirect URI, the optional identity service's enroll URL, empty
 * certificate and UAA URIs, and an optional status line, then prints the template. The status line
 * comes from the success and message query parameters.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.service.component.ComponentContext;

/**
 * This file implements the routines for the web console enroll plugin.
 * <p>
 * The web console classes must be available in order to run this.
 */
@Component(name=EnrollPlugin.SERVICE_PID)
public class EnrollPlugin extends SimpleWebConsolePlugin
{
	public static final String SERVICE_PID = "com.ge.dspmicro.webconsole.predixcloud.enrollment";
	private static final String SUCCESS_CLASS = "highlight";
	private static final String MESSAGE_PARAM = "message";
	private static final String ERROR_CLASS = "error";
	private static final String STATUS_MESSAGE_KEY = "statusMessage";
	private static final String SUCCESS_PARAM = "success";
	private static final String ENROLL_URI_KEY = "enrollUri";
	private static final String CERT_ENROLL_URI_KEY = "certEnrollUri";
	private static final String UAA_URI_KEY = "uaaUri";
	private static final long serialVersionUID = 1L;
	private static final String CATEGORY = "Technician Console";
	private static final String LABEL = "enroll";

	private static final String[] CSS_REFS = new String[] 
			{
			"/enroll/res/css/bootstrap.min.css",
			"/enroll/res/css/bootstrap-theme.min.css",
			"/enroll/res/css/app.css"
			};

	/**
	 * Read once per instance and printed unchanged on every request; per-request values reach the
	 * page only through the resolver entries set in renderContent.
	 */
	private final String TEMPLATE = readTemplateFile( "/res/body.html" );

	private IClientIdentity identityService;

	private WebConsoleUtilWrapper utilWrapper = new WebConsoleUtilWrapper();

	private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();	

	public EnrollPlugin()
	{
		// The label becomes the plugin's path in the console, which is why every CSS reference
		// starts with /enroll/.
		super( LABEL, _resources.getString("plugin.title"), CSS_REFS );
	}	

	@Activate
	public void activate(ComponentContext ctx)
	{
		//Registers this class in OSGi registry as a WebConsolePlugin
		register(ctx.getBundleContext());
	}



	@Override
	protected void renderContent( final HttpServletRequest req, final HttpServletResponse response )
			throws ServletException, IOException
	{

		final DefaultVariableResolver resolver = utilWrapper.getVariableResolver( req );
		final String redirectUrl = "https://" + req.getServerName() + ":" + req.getServerPort() + "/authcode";

		resolver.put("redirectUri", redirectUrl);
		resolver.put(UAA_URI_KEY, "");
		// The identity service is optional and may not be bound yet.
		if (identityService != null && identityService.getEnrollUrl() != null && !identityService.getEnrollUrl().toString().isEmpty()) {
			resolver.put(ENROLL_URI_KEY, identityService.getEnrollUrl().toString() );
		} else {
			resolver.put(ENROLL_URI_KEY, "");
		}
		// These keys start empty so the template always has a value for them.
		resolver.put(CERT_ENROLL_URI_KEY, "");
		resolver.put(STATUS_MESSAGE_KEY, "");

		// The status line is set only when success is exactly "true" or "false"; any other value
		// leaves it empty.
		final String success = req.getParameter(SUCCESS_PARAM);
		final String messageTemplate = "<p class=\"statline ui-state-%s\">%s</p>";
		if (success != null && success.equals("false")) {
			// The message is HTML-escaped before insertion, so success=false&message=a<b renders
			// a&lt;b in the error style. If message is absent, escapeHtml4 returns null and the
			// line shows "null".
			resolver.put(STATUS_MESSAGE_KEY, String.format(messageTemplate, ERROR_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
		} else if (success != null && success.equals("true")) {
			resolver.put(STATUS_MESSAGE_KEY, String.format(messageTemplate, SUCCESS_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
		}

		response.getWriter().println( TEMPLATE );
	}


	@Override
	public String getCategory()
	{
		return CATEGORY;
	}




	@Reference(type = '?')
	public void setIdentityService(IClientIdentity service) {
		identityService = service;
	}

	/**
	 * Clearing the field makes renderContent fall back to an empty enroll URI.
	 */
	public void  unsetIdentityService(IClientIdentity service) {
		identityService = null;
	}


}
