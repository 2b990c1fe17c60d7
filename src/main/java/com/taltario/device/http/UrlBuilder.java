/*
 * Rebuilds a camera URL with the same protocol, host and port and the path "/cgi-bin/" plus cmd; a
 * cmd containing "?" carries its query string along.
 */
package com.taltario.device.http;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds URLs
 */
public class UrlBuilder {
	private final static Logger LOG = LoggerFactory.getLogger(UrlBuilder.class);
	
	public static URL buildCgiUrl(URL url, String cmd){
		try {
			url = new URL(
				url.getProtocol(),
				url.getHost(),
				url.getPort(),
				"/cgi-bin/"+cmd
			);
		} catch (MalformedURLException e) {
			LOG.error("Can't build url",e);
		}
		// On MalformedURLException the input URL comes back unchanged, so the request then goes to
		// the base URL.
		return url;
	}
}
