/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoMalformedXMLException extends Exception {
	public NeoMalformedXMLException(String message) {
		super(message);
	}
}
