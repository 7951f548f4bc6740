package com.brivenor.eso.obj;

/**
 * A pathway's certificate: the url of its PDF.
 */
public class Certificate {
	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
