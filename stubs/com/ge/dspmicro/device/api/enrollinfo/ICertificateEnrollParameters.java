// Stand-in for the device platform's certificate enrollment parameters API, which no registry
// serves: the values a certificate enrollment is started with.
package com.ge.dspmicro.device.api.enrollinfo;

import java.net.URL;

public interface ICertificateEnrollParameters {
	String getDeviceId();

	URL getEnrollUrl();

	String getSharedSecret();
}
