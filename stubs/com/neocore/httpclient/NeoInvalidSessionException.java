/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoInvalidSessionException extends Exception {
	public NeoInvalidSessionException(String message) {
		super(message);
	}
}
