/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package com.norlato.storage.assets.exceptions;

public class Md5EmptyFileException extends Exception {
	public Md5EmptyFileException(String info) {
		super(info);
	}
}
