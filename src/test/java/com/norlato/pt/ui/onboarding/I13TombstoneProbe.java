package com.norlato.pt.ui.onboarding;

import android.app.Activity;
import android.content.Intent;

import com.norlato.pt.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I13TombstoneProbe {
    @Test
    public void probe() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.launch(new Intent(RuntimeEnvironment.getApplication(), TombstoneActivity.class));
            Activity top = host.runFor(2000);
            System.out.println("PROBE " + AppHost.describe(top));
            top.findViewById(com.norlato.pt.R.id.tombstone_msg_button).performClick();
            System.out.println("PROBE clicked " + AppHost.describe(host.runFor(1000)));
        } finally {
            host.stop();
        }
    }
}
