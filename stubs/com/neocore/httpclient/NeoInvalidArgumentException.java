/* Stand-in (stubs/): the database's Java client cannot be had, so this replaces its exception. */
package com.neocore.httpclient;

public class NeoInvalidArgumentException extends Exception {
	public NeoInvalidArgumentException(String message) {
		super(message);
	}
}
