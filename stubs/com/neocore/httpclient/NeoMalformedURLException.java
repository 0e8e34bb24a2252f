/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoMalformedURLException extends Exception {
	public NeoMalformedURLException(String message) {
		super(message);
	}
}
