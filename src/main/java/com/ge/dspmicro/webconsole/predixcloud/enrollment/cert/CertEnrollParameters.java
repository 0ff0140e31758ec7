/*
 * Plain holder that Gson fills from the request body by field name. Keys that are absent stay
 * null, and there are no setters.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment.cert;

/**
 * The JSON body of enroll/enrollCert.
 */
public class CertEnrollParameters {
	private String deviceId;
	private String edgeManagerUrl;
	private String sharedSecret;

	public String getDeviceId() {
		return deviceId;
	}

	public String getEdgeManagerUrl() {
		return edgeManagerUrl;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}
}
