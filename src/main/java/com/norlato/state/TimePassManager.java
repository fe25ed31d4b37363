/*
 * Holds the current user's time pass in a relay seeded with an empty Optional and decides when to
 * fetch it again from TimePassApi. subscribeToEvents connects pass update events, refresh requests
 * and logout to that relay, and registers two receivers that clear the pass and ask for a reload.
 * observePurchase gives callers the relay's values and asks for a refresh while nothing is loaded.
 * The state field is shared by all these paths, and refresh requests reach the API only after
 * subscribeToEvents has set them up.
 */
package com.norlato.state;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.ApiSchedulers;
import com.norlato.api.TimePassApi;
import com.norlato.api.domain.purchase.TimePass;
import com.norlato.api.domain.update.UpdateObject;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.core.AppLocale;
import com.norlato.core.receiver.BaseReceiver;
import com.norlato.core.utils.Optional;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.c0.b.a_2;
import io.reactivex.internal.functions.Functions;

import java.util.Locale;
import java.util.Objects;

public final class TimePassManager {
	/*
		ENUMS
	 */
	private enum TimePassState {
		LOADED,
		/**
		 * Set by loadPurchase before the request starts; the refresh predicate in
		 * subscribeToEvents tests for this state.
		 */
		LOADING,
		/**
		 * observePurchase asks for a refresh while the manager is in this state.
		 */
		EMPTY
	}

	/*
		Singleton
	 */
	private static class TimePassManagerHolder {
		/**
		 * The holder class is initialised only on the first getInstance call, and the JVM runs
		 * that initialisation once, so every caller gets this same instance.
		 */
		public static TimePassManager instance = new TimePassManager();
	}

	/*
		Field
	 */
	private BehaviorRelay<Optional<TimePass>> purchaseRelay = BehaviorRelay.createDefault(Optional.ofNullable((TimePass) null));
	private TimePassState state = TimePassState.EMPTY;
	private PublishRelay<Long> refreshRelay = PublishRelay.create();
	private final BaseReceiver userReceiver = new BaseReceiver() {
		@Override
		protected void handleIntent(Intent intent) {
			// Reset comes before the refresh so that state is EMPTY rather than LOADING, and the
			// refresh predicate lets the request through even if a load was under way.
			resetState();
			emitRefresh();
		}
	};
    private final BaseReceiver localeReceiver = new BaseReceiver() {
        @Override
        protected void handleIntent(Intent intent) {
            if (AppLocale.isFollowingSystem()) {
                final Locale current = AppLocale.getAppLocale();
                final Locale test = AppLocale.getSystemLocale();

                // Reloads only when the app locale's language equals the system's, e.g. "fr" and
                // "fr" reload, while "fr" and "de" keep the current pass.
                if (Objects.equals(current.getLanguage(), test.getLanguage())) {
                    resetState();
                    emitRefresh();
                }
            }
        }
    };

	/*
		Utils
	 */
	private void resetState() {
		purchaseRelay.f(Optional.ofNullable((TimePass) null));
		state = TimePassState.EMPTY;
	}

	/*
		Singleton
	 */
	public static TimePassManager getInstance() {
		return TimePassManagerHolder.instance;
	}

	private TimePassManager() {}

	/*
		Utils
	 */
	private void emitRefresh() {
		refreshRelay.f(0L);
	}

	/*
		Loaders
	 */
	private Single<Optional<TimePass>> loadPurchase() {
		// State becomes LOADED only in the last lambda of the chain below.
		state = TimePassState.LOADING;

		return TimePassApi.getInstance()
				.getTimePass()
				.b(ApiSchedulers.applyMaybeSchedulers())
				.y(Optional::ofNullable)
				.N(Optional.ofNullable((TimePass) null))
				.D(Optional::ofError)
				.n(purchase -> state = TimePassState.LOADED);
	}

	public TimePass getPurchase() {
		return purchaseRelay.N().getValue();
	}

	@SuppressLint("CheckResult")
	public void subscribeToEvents() {
		IntentFilter userFilter = new IntentFilter();
		// Despite its name, this filter catches the app's own language-change action, which is
		// registered locally, while the system locale action is registered globally.
		userFilter.addAction("ACTION_APP_LANGUAGE_CHANGED");

		userReceiver.registerLocal(userFilter);
        localeReceiver.registerGlobal(new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		// Three sources feed the relay: pass updates, refresh requests and logout. For update
		// batches, only the last UpdateObject is used, cast to TimePass, and the combiner keeps
		// the pass and drops the login flag.
		Flowable
				.k0(
						// All values of user pass object
						Flowable
								.i(
										UpdateManager
												.getInstance()
												.observe(UpdateObjectType.USER_PASS)
												.i0(
														updateObjects ->
																Optional.ofNullable(
																		((TimePass)
																				((UpdateObject) updateObjects
																						.get(updateObjects.size() - 1))
																						.getObject()))),
										// User is logged in
										AppState.getInstance().observeLoggedIn().L(l -> l),
										((a, b) -> a))
								// Reload the pass when it needs a refresh
								.O0(
										purchaseOptional -> {
											// A pass that needsRefresh is fetched again through
											// loadPurchase, a fresh pass goes on unchanged, and an
											// update without a pass takes the final branch.
											if (purchaseOptional.getValue() != null) {
												if (purchaseOptional.getValue() != null && purchaseOptional.getValue().needsRefresh()) {
													return loadPurchase();
												}

												return Single.x(purchaseOptional);
											}

											return Single.z();
										}),
						// refresh explicitly called
						Flowable
								.i(
										refreshRelay.m(aVoid -> state != TimePassState.LOADING).toFlowable(BackpressureStrategy.LATEST),
										AppState.getInstance().observeLoggedIn().L(l -> l),
										(aVoid, aBoolean) -> aVoid)
								// refresh from user request
								.O0(aVoid -> loadPurchase()),
						// Reset on logout
						AppState.getInstance()
								.observeLoggedIn()
								.L(isLoggedIn -> !isLoggedIn)
								.D(aVoid -> resetState())
								.i0(aVoid -> Optional.ofNullable((TimePass) null)))
				.E0(purchaseRelay, Functions.d());

		// Each true login value clears the pass and asks for a reload, so the relay does not keep
		// the previous session's pass.
		AppState.getInstance().observeLoggedIn().L(isLoggedIn -> isLoggedIn).D0(aVoid -> {
			resetState();
			emitRefresh();
		});
	}

	/*
		Observers
	 */
	public Flowable<Optional<TimePass>> observePurchase() {
		// This argument is evaluated once, when observePurchase is called: 1 if state is EMPTY
		// then, otherwise 0.
		return purchaseRelay
				.A(state == TimePassState.EMPTY ? 1L : 0L)
				.i(
						value -> {
							// State is read again for each value, so a refresh is requested
							// whenever it is still EMPTY at that moment.
							if (state == TimePassState.EMPTY) {
								emitRefresh();
							}
						})
				.e((previous, current) -> Objects.equals(previous.getValue(), current.getValue()))
				.toFlowable(BackpressureStrategy.LATEST)
				.I0(io.reactivex.i0.a_2.b())
				.n0(a_2.c());
	}

}
