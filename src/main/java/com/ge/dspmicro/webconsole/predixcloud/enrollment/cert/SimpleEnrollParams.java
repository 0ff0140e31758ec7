/*
 * Holds the device ID, enrollment URL and shared secret fixed at construction and returns them
 * unchanged through the platform's parameters interface. Nothing is validated here, so a null or
 * empty secret reaches whoever reads it.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment.cert;

import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

import java.net.URL;

/**
 * The certificate enrollment parameters handed to the device's client identity service.
 */
public class SimpleEnrollParams implements ICertificateEnrollParameters {
	private final String deviceId;
	private final URL enrollUrl;
	private final String sharedSecret;

	public SimpleEnrollParams(String deviceId, URL enrollUrl, String sharedSecret) {
		this.deviceId = deviceId;
		this.enrollUrl = enrollUrl;
		this.sharedSecret = sharedSecret;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public URL getEnrollUrl() {
		return enrollUrl;
	}

	@Override
	public String getSharedSecret() {
		return sharedSecret;
	}
}
