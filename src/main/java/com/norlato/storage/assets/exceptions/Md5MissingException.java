package com.norlato.storage.assets.exceptions;

/**
 * A simple exception raised when an operation expected an existing md5 but none was found.
 */
public class Md5MissingException extends Exception {
	/**
	 * This is checked, so callers must declare or handle it. It carries a message only.
	 */
	public Md5MissingException(String info) {
		super(info);
	}
}
