package com.norlato.state;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest extends JobsTestBase {
    @Test
    public void probe() {
        signInDemo();
        host.waitFor(8000, () -> false);
        System.out.println("PROBE user=" + ApplicationState.getInstance().getUser());
        System.out.println("PROBE config=" + AppConfigManager.getInstance().getConfig());
        System.out.println("PROBE cur=" + SessionManager.getInstance().getCurrentSession() + " free=" + SessionManager.getInstance().getCurrentFreestyleSession());
        System.out.println("PROBE program=" + ProgramManager.getInstance().getProgram());
        System.out.println("PROBE purchase=" + PurchaseManager.getInstance().getCurrentPurchase());
        System.out.println("PROBE services=" + ServiceCatalog.getInstance().getServices());
        System.out.println("PROBE distinct=" + DistinctIdStorage.getInstance().getDistinctId() + " sid=" + SessionIdManager.getInstance().getSessionId());
        System.out.println("PROBE stats=" + host.backend.store().stats.size());
    }
}
