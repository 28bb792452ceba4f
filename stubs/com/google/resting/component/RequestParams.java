// Stand-in for the google-resting library (com.google.resting), which no registry serves.
// Written from its callers in org.zalbezo.android.sync (Sync2, SynchService3): only the members
// they use.
package com.google.resting.component;

import java.util.List;
import org.apache.http.NameValuePair;

/**
 * Form parameters of one request, in the order they were added.
 */
public interface RequestParams {

	/**
	 * Adds one form field. A null value leaves the field out of the request.
	 */
	void add(String name, String value);

	/**
	 * The fields added so far, as Resting sends them.
	 */
	List<NameValuePair> getRequestParams();
}
