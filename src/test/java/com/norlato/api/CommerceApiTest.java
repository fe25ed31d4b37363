/*
 * Checks what buying a pass changes on the seeded backend: before the purchase the first item is
 * unpaid, no pass is active and the core template is locked; after it a single pass exists, the
 * item reads as paid, the template unlocks and the first update is the pass. The second test shows
 * that enrolling in a paid program without a pass is refused with 403.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.PurchasableItem;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.exception.NorlaToApiException;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Purchasable items, purchases, passes, and what a pass unlocks. */
public class CommerceApiTest extends BackendTestBase {

    @Test
    public void purchaseMakesACurrentPassOnceAndUnlocksPaidWorkouts() throws Exception {
        LoginResponse login = signInDemo();
        List<PurchasableItem> items = PurchaseApi.getInstance().getPurchasableItems(login, DISTINCT_ID);
        PurchasableItem month = items.get(0);
        assertFalse(month.isPaid());
        assertNull(PassesApi.getInstance().getFirstActivePass(login, DISTINCT_ID));
        assertFalse(TemplatesApi.getInstance().getTemplate(login, DISTINCT_ID, "t-core").isUnlocked());

        PurchaseResult result = new PurchaseResult();
        result.setProductId(month.getProductId());
        result.setReceipt("receipt-data");
        result.setTransactionId("GPA.1234");
        result.setPrice("9.99");
        result.setCurrency("EUR");
        PurchaseApi.getInstance().submitPurchase(login, DISTINCT_ID, result);
        // The identical result is submitted a second time; the count of one below shows it adds no
        // second pass.
        PurchaseApi.getInstance().submitPurchase(login, DISTINCT_ID, result);

        assertEquals(1, PassesApi.getInstance().getPasses(login, DISTINCT_ID).size());
        assertNotNull(PassesApi.getInstance().getFirstActivePass(login, DISTINCT_ID));
        assertTrue(PurchaseApi.getInstance().getPurchasableItems(login, DISTINCT_ID).get(0).isPaid());
        SessionDescriptor core = TemplatesApi.getInstance().getTemplate(login, DISTINCT_ID, "t-core");
        assertTrue(core.isUnlocked());
        assertNotNull(TemplatesApi.getInstance().startTemplateSession(login, DISTINCT_ID, "t-core"));
        // The update list fetched with 1 must start with the new pass.
        assertEquals(UpdateObjectType.USER_PASS, UpdatesApi.getInstance().getUpdates(login, DISTINCT_ID, 1).updates.get(0).getObjectType());
    }

    @Test
    public void paidProgramNeedsAPass() throws Exception {
        LoginResponse login = signInDemo();
        try {
            ProgramApi.getInstance().enrollProgram(login, DISTINCT_ID, "5101b0005455075ddf000003");
            // AssertionError is an Error, so the catch below does not swallow it and the test
            // fails if enrolment succeeds.
            throw new AssertionError("enrolled without a pass");
        } catch (Exception e) {
            // Any other exception type makes this cast throw ClassCastException, which also fails
            // the test.
            assertEquals(403, ((NorlaToApiException) e).getStatusCode());
        }
    }
}
