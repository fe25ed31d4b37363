/*
 * Submits a purchase and then tells local listeners which product it was for. SubmitTask.execute
 * calls submitResult with the auth session. submitResult posts the entry through
 * PurchaseApi.submitPurchase, then sends a local broadcast with ACTION_PURCHASE_SUBMITTED and the
 * product id under EXTRA_PRODUCT_ID.
 */
package com.norlato.tasks.submission;

import android.content.Intent;

import com.norlato.api.PurchaseApi;
import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.state.DistinctIdStorage;

public class SubmitPurchaseTask extends SubmitTask {
  public static final String ACTION_PURCHASE_SUBMITTED = "SubmitPurchaseTask.ACTION_PURCHASE_SUBMITTED";

  public static final String EXTRA_PRODUCT_ID = "PRODUCT_ID";

  public SubmitPurchaseTask(ApiEntity submissionEntry) {
    super(submissionEntry);
  }

  @Override
  protected void submitResult(LoginResponse response, ApiEntity result) throws NorlaToApiException, NetworkException {
    String distinctId = DistinctIdStorage.getInstance().getDistinctId();
    PurchaseApi.getInstance().submitPurchase(response, distinctId, result);

    // The entry must be a PurchaseResult, or this cast throws ClassCastException after the
    // purchase has already been sent. The broadcast only follows a submitPurchase call that
    // returned without throwing.
    PurchaseResult purchaseResult = (PurchaseResult)result;

    Intent intent = new Intent(ACTION_PURCHASE_SUBMITTED);
    intent.putExtra(EXTRA_PRODUCT_ID, purchaseResult.getProductId());
    BroadcastHelper.sendLocalBroadcast(intent);
  }
}
