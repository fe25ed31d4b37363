package com.norlato.tasks;

import android.content.Context;

class DefaultSpiceListener implements com.octo.android.robospice.a.b_2 {

    /**
     * Returns true for every context. The other callback does nothing.
     */
    @Override
    public boolean a(Context context) {
        return true;
    }

    @Override
    public void b(Context context) {
    }
}
