/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoServerException extends Exception {
	public NeoServerException(String message) {
		super(message);
	}
}
