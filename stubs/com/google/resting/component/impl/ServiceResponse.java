// Stand-in for the google-resting library (com.google.resting), which no registry serves.
// Written from its callers in org.zalbezo.android.sync (Sync2, SynchService3): only the members
// they use.
package com.google.resting.component.impl;

/**
 * The answer to one request: the body as text.
 */
public class ServiceResponse {
	private final String responseString;

	public ServiceResponse(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * The response body, "" when the server sent none.
	 */
	public String getResponseString() {
		return responseString;
	}
}
