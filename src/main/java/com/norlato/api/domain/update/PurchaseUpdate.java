/*
 * Update whose object deserializes as a ProgramPurchase, chosen for UserPass.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.purchase.ProgramPurchase;

public final class PurchaseUpdate extends Update<ProgramPurchase> {
}
