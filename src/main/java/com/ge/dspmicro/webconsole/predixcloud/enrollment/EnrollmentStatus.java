/*
 * Immutable pair of state and message. Gson turns its field names into the JSON keys, so renaming
 * a field changes the output.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

/**
 * The answer of authcode/status, written as JSON {"status": ..., "message": ...}.
 */
public class EnrollmentStatus {
	public enum Status {
		NOT_STARTED, IN_PROGRESS, ENROLLED
	}

	private final Status status;
	private final String message;

	public EnrollmentStatus(Status status, String message) {
		this.status = status;
		this.message = message;
	}
}
