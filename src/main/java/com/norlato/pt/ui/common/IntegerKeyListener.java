package com.norlato.pt.ui.common;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

/**
 * A key listener allowing unsigned whole numbers to be input,
 * using the phone keypad.
 */
public class IntegerKeyListener extends DigitsKeyListener {

    /**
     * No sign and no decimal point: digits only.
     */
    IntegerKeyListener()
    {
        super(false,false);
    }

    @Override
    public int getInputType() {
        // The phone class shows a keypad, but the accepted characters are still only digits.
        return InputType.TYPE_CLASS_PHONE;
    }
}
