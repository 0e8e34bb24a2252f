/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoMalformedXPathException extends Exception {
	public NeoMalformedXPathException(String message) {
		super(message);
	}
}
