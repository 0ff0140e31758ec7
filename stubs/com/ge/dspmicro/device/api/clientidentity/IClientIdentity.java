// Stand-in for the device platform's client identity API, which no registry serves: only the
// members that the enroll plugin calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

public interface IClientIdentity {
	boolean isEnrolled();

	String getDeviceId();

	URL getEnrollUrl();
}
