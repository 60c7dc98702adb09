/*
 * Mutable description of a request for InternetUtils.executeRequest: a URL, a method that defaults
 * to GET, and headers that stay null until they are set.
 */
package com.zentebex.dignosis.network;

import java.util.Map;

public class HttpRequest {

	private String url = null;

	private String method = "GET";

	private Map<String, String> headers = null;

	public HttpRequest(String url) {
		this.url = url;
	}

	public String getMethod() {
		return this.method;
	}

	public String getUrl() {
		return this.url;
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
