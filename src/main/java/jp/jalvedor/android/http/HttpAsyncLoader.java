/*
 * Loads the body of an HTTP GET as a UTF-8 string inside a support-library loader. The response
 * handler returns the body only for status 200 and null for any other status. Any exception also
 * yields null, so callers get null for every failure. The client's connection manager is shut down
 * after each request.
 */
package jp.jalvedor.android.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This is a raw type: loadInBackground returns an Object that holds a String or null.
 */
public class HttpAsyncLoader extends android.support.v4.content.AsyncTaskLoader {
	private String url = null;

	public HttpAsyncLoader(Context context, String url) {
		super(context);
		this.url = url;
		String.format("HttpAsyncLoader url=%s", url);
	}

	@Override
	public final Object loadInBackground() {
		return fetchResponse();
	}

	private String fetchResponse() {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
						HttpEntity entity = response.getEntity();
						return EntityUtils.toString(entity, "UTF-8");
					} else {
						return null;
					}
				}
			};
			// execute passes the response to the handler and returns the handler's value, with the
			// connection released by the finally block.
			return client.execute(request, responseHandler);
		} catch (Exception e) {
			this.getClass().getSimpleName();
			e.getMessage();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

}
