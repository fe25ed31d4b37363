/*
 * Turns exceptions into user-facing output. showError shows each server notice carried by an API
 * exception as its own dialog, or else one alert whose text comes from getErrorMessage.
 * getErrorMessage tries special cases first, then a message taken from the API error body, and
 * finally a fixed string chosen by exception type. The error-view methods pick the view's mode
 * from current connectivity, not from the exception.
 */
package com.norlato.pt.ui.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.FitbitValidationException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.SignInException;
import com.norlato.api.exception.SignUpException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.auth.ServiceConnectionException;
import com.norlato.core.exception.CancellationException;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.notice.NoticeDialogs;
import com.norlato.storage.assets.exceptions.InsufficientSpaceException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ErrorMessages {

	public static void showError(FragmentActivity activity, Exception error){
		List<Notice> notices = Collections.emptyList();

		if (error instanceof NorlaToApiException) {
			NorlaToApiException restError = (NorlaToApiException) error;
			ApiError apiError = restError.getErrorInfo();

			if (apiError != null) {
				notices = apiError.getNotices();
			}
		}

		// Notices replace the plain alert; with no notices, or for non-API errors, one alert with
		// the mapped message is shown.
		if (!notices.isEmpty()) {
			for (Notice notice : notices) {
				NoticeDialogs.showNotice(activity, notice);
			}
		} else {
			AlertDialogFragment.showInActivity(activity, ErrorMessages.getErrorMessage(activity, error));
		}
	}

	/**
	 * True for errors caused by a failed or missing network connection.
	 */
	public static boolean isNetworkError(Exception error){
		return error instanceof NetworkException;
	}

	public static void showErrorView(ErrorView errorView, Exception error){
		showErrorViewWithDelay(errorView, error, -1);
	}

	public static void showErrorViewWithDelay(ErrorView errorView, Exception error, long delayMillis){
		if(errorView == null || error == null){ return; } // view may be null

		// Any error shows NETWORK_ERROR when the device is connected and OFFLINE otherwise; the
		// exception type is not consulted.
		if(NetworkUtils.isConnected()) {
			errorView.setMode(ErrorView.Mode.NETWORK_ERROR);
		} else {
			errorView.setMode(ErrorView.Mode.OFFLINE);
		}

		errorView.showDelayed(delayMillis);
	}

	/**
	 * Unauthorized and service-connection errors map straight to fixed strings. Everything else
	 * goes through the API-message steps and then the type checks, returning early once a
	 * non-empty message is found.
	 */
	public static String getErrorMessage(Context context, Exception error){
		String message;

		if (error instanceof UnauthorizedException) {
			message = context.getString(R.string.error_unauthorized);
		}
		else if (error instanceof ServiceConnectionException) {
			message = context.getString(R.string.error_service_connection);
		}
		else {
			// The cast requires this to be a NorlaToApiException, so an empty message here falls
			// through to the API block below.
			if (error instanceof FitbitValidationException) {
				message = "";
				NorlaToApiException restError = (NorlaToApiException) error;
				ApiError apiError = restError.getErrorInfo();

				if (apiError != null) {
					if (!TextUtils.isEmpty(apiError.getMessage())) {
						message = apiError.getMessage();
					}

					// When field errors exist, the "message" entry replaces the top-level message,
					// which comes back if that entry is missing or empty; for example, message "A"
					// with {"message": ""} returns "A".
					Map<String, String> errors = apiError.getFieldErrors();

					if (!errors.isEmpty()) {
						message = errors.get("message");

						if (TextUtils.isEmpty(message)) {
							message = apiError.getMessage();
						}
					}
				}

				if (!TextUtils.isEmpty(message)) {
					return message;
				}
			}

			if (error instanceof NorlaToApiException) {
				NorlaToApiException restError = (NorlaToApiException) error;
				ApiError apiError = restError.getErrorInfo();
				// Starting from null means an API error with no body and no field errors falls to
				// the type checks below, unless it is a sign-in or sign-up error.
				message = null;

				if (apiError != null) {
					if (!TextUtils.isEmpty(apiError.getMessage())) {
						message = apiError.getMessage();
					}

					Map<String, String> errors = apiError.getFieldErrors();

					if (!errors.isEmpty()) {
						if (errors.containsKey("message")) {
							message = errors.get("message");
						} else {
							// Without a "message" key, the first value the map iterates is used;
							// for example, {"x": "bad"} gives "bad".
							message = errors.values().iterator().next();

							if (TextUtils.isEmpty(message)) {
								message = apiError.getMessage();
							}
						}
					}
				}

				// Sign-in errors always return here, wrapping the message in a format string or
				// using a fixed one.
				if (restError instanceof SignInException) {
					if (!TextUtils.isEmpty(message)) {
						return context.getString(R.string.error_sign_in_format, message);
					} else {
						return context.getString(R.string.error_sign_in);
					}
				}
				else if (restError instanceof SignUpException) {
					// A field error for email, then name, then password is returned verbatim and
					// unformatted.
					if (apiError != null) {
						Map<String, String> errors = apiError.getFieldErrors();

						if (errors.containsKey("email")) {
							return errors.get("email");
						}
						else if (errors.containsKey("name")) {
							return errors.get("name");
						}
						else if (errors.containsKey("password")) {
							return errors.get("password");
						}
					}

					if (!TextUtils.isEmpty(message)) {
						return context.getString(R.string.error_sign_up_format, message);
					}
					else {
						return context.getString(R.string.error_sign_up);
					}
				}
				else if (!TextUtils.isEmpty(message)) {
					return message;
				}
			}

			if (error instanceof NetworkException) {
				// The same exception gives different text depending on whether the device is
				// connected now.
				if(NetworkUtils.isConnected()){
					message = context.getString(R.string.error_request_failed);
				}
				else{
					message = context.getString(R.string.error_no_network);
				}
			}
			else if (error instanceof InsufficientSpaceException) {
				message = context.getString(R.string.assets_manager_insufficient_space);
			}
			else if (error instanceof ExternalStorageUnavailableException) {
				message = context.getString(R.string.error_storage_unavailable);
			}
			else if (error instanceof CancellationException) {
				message = context.getString(R.string.error_operation_cancelled);
			}
			else {
				message = context.getString(R.string.error_generic);
			}
		}

		return message;
	}

}
