/*
 * httpGet2String reads the whole body that httpGet2InputStream returns and decodes it as UTF-8.
 * httpGet2InputStream appends the encoded params to the URL, converts it to ASCII, sets the same
 * timeout for connecting and for reading, and hands back the open response stream only for a 200
 * status. Every error on either path becomes null, so callers cannot tell a network failure from a
 * bad status.
 */
package com.tc.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.tc.TCUtil;

/**
 * HTTP GET helpers: params are URL-encoded into the query, non-ASCII characters of the URL are
 * percent-encoded as UTF-8; any failure or a status other than 200 gives null.
 */
public class TCNetUtil {
	/**
	 * Applies separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static String httpGet2String(String url, Map<String, Object> params, boolean useCaches) {
		InputStream inputStream = httpGet2InputStream(url, params, useCaches);
		if (inputStream == null) {
			return null;
		}
		// try-with-resources closes the stream whether or not the copy fails.
		try (InputStream in = inputStream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TCUtil.copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** The params as an URL-encoded query or form body (a null value is sent empty). */
	public static String encodeParams(Map<String, Object> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// The separator goes only between pairs, and pairs follow the map's iteration
				// order: {a:"x y", b:null} gives "a=x+y&b=".
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : String.valueOf(param.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on Java, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	public static InputStream httpGet2InputStream(String url, Map<String, Object> params, boolean useCaches) {
		try {
			String query = params == null ? "" : encodeParams(params);
			// A URL that already has a query gets "&" instead of "?": "/p?x=1" with {y:2} becomes
			// "/p?x=1&y=2".
			String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
			// URI parses the string, and toASCIIString percent-encodes its non-ASCII characters as
			// UTF-8. A string that cannot be parsed throws URISyntaxException, which returns null.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URI(fullUrl).toASCIIString()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(useCaches);
			// Asking for the response code sends the request; any status other than 200
			// disconnects and returns null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			// The caller owns this stream and must close it.
			return connection.getInputStream();
		} catch (IOException | URISyntaxException | RuntimeException e) {
			return null;
		}
	}
}
