package com.norlato.storage.assets.exceptions;

/**
 * This is thrown when there's no more space to safely work in.
 */
public class InsufficientSpaceException extends Exception {
	/**
	 * The message is passed straight to Exception. No cause is attached.
	 */
	public InsufficientSpaceException(String info) {
		super(info);
	}
}
