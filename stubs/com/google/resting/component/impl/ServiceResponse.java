// Stand-in for the google-resting library (com.google.resting), which no registry serves.
// Written from its callers in org.zalbezo.android.sync (Sync2, SynchService3): only the members
// they use.
package com.google.resting.component.impl;

/**
 * The answer to one request: the HTTP status code and the body as text.
 */
public class ServiceResponse {
	private final int statusCode;
	private final String responseString;

	public ServiceResponse(int statusCode, String responseString) {
		this.statusCode = statusCode;
		this.responseString = responseString;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The response body, "" when the server sent none.
	 */
	public String getResponseString() {
		return responseString;
	}
}
