package com.norlato.storage.assets.exceptions;

/**
 * This represents a discrepancy between an md5 and the expected md5
 */
public class Md5MismatchException extends Exception {
	/**
	 * Only the message is stored. There are no fields for either md5.
	 */
	public Md5MismatchException(String info) {
		super(info);
	}
}
