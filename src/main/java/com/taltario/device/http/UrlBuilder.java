package com.taltario.device.http;

import java.net.MalformedURLException;
import java.net.URL;

import org.d.c_2;
import org.d.d_2;

/**
 * Builds URLs
 */
public class UrlBuilder {
	private final static c_2 LOG = d_2.a(UrlBuilder.class);
	
	/**
	 * Keeps scheme, host and port, and replaces path and query with /cgi-bin/ plus cmd. If
	 * building fails, the input URL is returned.
	 */
	public static URL buildCgiUrl(URL url, String cmd){
		try {
			url = new URL(
				url.getProtocol(),
				url.getHost(),
				url.getPort(),
				"/cgi-bin/"+cmd
			);
		} catch (MalformedURLException e) {
			LOG.a("Can't build url",e);
		}
		return url;
	}
}
