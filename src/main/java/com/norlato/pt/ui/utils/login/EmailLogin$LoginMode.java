/*
 * Names three login modes as plain constants with no data or behavior.
 */
package com.norlato.pt.ui.utils.login;

public enum EmailLogin$LoginMode
{
	FITBIT_CONNECT,

	FITBIT_LOGIN,

	NORLATO
}
