// Stand-in for the device's client identity service; it requests no certificate (see README).
package com.ge.dspmicro.device.stubs;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

import java.net.URL;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(provide = IClientIdentity.class)
public class ClientIdentityStandIn implements IClientIdentity {
	private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";
	private static final long EXCHANGE_MILLIS = 2000;

	private volatile EventAdmin eventAdmin;
	private volatile ICertificateEnrollParameters enrolled;

	@Override
	public boolean isEnrolled() {
		return enrolled != null;
	}

	@Override
	public String getDeviceId() {
		return enrolled == null ? null : enrolled.getDeviceId();
	}

	@Override
	public URL getEnrollUrl() {
		return enrolled == null ? null : enrolled.getEnrollUrl();
	}

	@Reference
	public void setEventAdmin(EventAdmin service) {
		eventAdmin = service;
	}

	@Reference(type = '*')
	public void addEnrollParameters(final ICertificateEnrollParameters params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(EXCHANGE_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				// No certificate is requested from the enroll URL: after the fixed wait, a
				// non-empty shared secret alone decides between the ENROLLED and ENROLLMENT_FAILED
				// events.
				String secret = params.getSharedSecret();
				String outcome = "ENROLLMENT_FAILED";
				if (secret != null && !secret.isEmpty()) {
					enrolled = params;
					outcome = "ENROLLED";
				}
				eventAdmin.postEvent(new Event(TOPIC + outcome, (Map<String, ?>) null));
			}
		}, "enrollment").start();
	}

	public void removeEnrollParameters(ICertificateEnrollParameters params) {
	}
}
