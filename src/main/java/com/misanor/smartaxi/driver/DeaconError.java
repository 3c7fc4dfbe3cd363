/*
 * Pairs an exception with a DeaconErrorType; the one-argument constructor uses UnknownError, and
 * getErrorMsg returns the exception's message, which may be null.
 */
package com.misanor.smartaxi.driver;

public class DeaconError {

	private Exception error;
	private DeaconErrorType errorType;

	public DeaconError(Exception error) {
		this.error = error;
		this.errorType = DeaconErrorType.UnknownError;
	}

	public DeaconError(Exception error, DeaconErrorType errorType) {
		this.error = error;
		this.errorType = errorType;
	}

	public String getErrorMsg() {
		return error.getMessage();
	}

	public Exception getError() {
		return error;
	}

	public DeaconErrorType getErrorType() {
		return errorType;
	}
}
