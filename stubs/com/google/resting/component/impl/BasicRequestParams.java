// Stand-in for the google-resting library (com.google.resting), which no registry serves.
// Written from its callers in org.zalbezo.android.sync (Sync2, SynchService3): only the members
// they use.
package com.google.resting.component.impl;

import com.google.resting.component.RequestParams;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BasicRequestParams implements RequestParams {
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();

	@Override
	public void add(String name, String value) {
		if (value != null)
			params.add(new BasicNameValuePair(name, value));
	}

	@Override
	public List<NameValuePair> getRequestParams() {
		return params;
	}
}
