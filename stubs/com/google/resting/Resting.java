// Stand-in for the google-resting library (com.google.resting), which no registry serves.
// Written from its callers in org.zalbezo.android.sync (Sync2, SynchService3): only the members
// they use.
package com.google.resting;

import com.google.resting.component.RequestParams;
import com.google.resting.component.impl.ServiceResponse;
import java.nio.charset.StandardCharsets;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public final class Resting {
	private static final int TIMEOUT_MS = 60000;

	private Resting() {
	}

	/**
	 * Sends the params as a form POST (application/x-www-form-urlencoded, ISO-8859-1, so that the
	 * callers' Latin-1 re-read logins go out as their UTF-8 bytes) to url on the given port.
	 * Returns the body of any HTTP answer, or null when no answer came (bad URL,
	 * connection or TLS failure, timeout).
	 */
	public static ServiceResponse post(String url, int port, RequestParams params) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
				.setConnectionRequestTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
			HttpPost post = new HttpPost(new URIBuilder(url).setPort(port).build());
			post.setEntity(new UrlEncodedFormEntity(params.getRequestParams(), StandardCharsets.ISO_8859_1));
			try (CloseableHttpResponse response = client.execute(post)) {
				HttpEntity entity = response.getEntity();
				String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
				return new ServiceResponse(body);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
