/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoAuthorizationFailedException extends Exception {
	public NeoAuthorizationFailedException(String message) {
		super(message);
	}
}
