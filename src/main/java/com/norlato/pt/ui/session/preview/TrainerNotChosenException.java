/*
 * Checked exception with no message or data, visible and constructible only within this package.
 */
package com.norlato.pt.ui.session.preview;

class TrainerNotChosenException extends Exception
{
	TrainerNotChosenException() {}
}
