/*
 * Shows the program list and fills its adapter through a chain of asynchronous loads: the time
 * pass purchase is fetched first, then the current program is refreshed, then the program list
 * task runs. The user's trainer is fetched alongside that chain, with no ordering between the two.
 * The purchase, current-program and trainer callbacks return early once the fragment is no longer
 * added or is detached, so late results do not touch the views. Reloads start on every resume and
 * whenever a program-changed broadcast arrives while the fragment is resumed.
 */
package com.norlato.pt.ui.programs.selection;

import android.animation.Animator;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.user.Trainer;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.network.NetworkUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.ErrorView;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.pt.ui.utils.SingleEndAnimatorListener;
import com.norlato.state.ProgramManager;
import com.norlato.state.PurchaseManager;
import com.norlato.state.TrainerPlaceholder;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.k.ProgramsTask;
import com.norlato.tasks.trainer.GetUserTrainerTask;

/**
 * Fragment showing the list of programs.
 */
public class ProgramsFragment extends HomeContentFragment {
    private ProgressBar progressBar;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private ProgramsAdapter adapter;
    private ErrorView errorView;

    /**
     * Any received intent restarts the whole load chain, from the purchase fetch down to the
     * program list.
     */
    private IntentReceiverBase resumeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            reloadData();
        }
    };
    private View.OnClickListener scrollToTopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view fields are only assigned in onViewCreated, so a tap before that point does
            // nothing.
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_programs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.programs_progress);
        emptyView = view.findViewById(R.id.programs_empty_view);
        recyclerView = view.findViewById(R.id.programs_list);
        // A new adapter is made for each created view. It is given the cached placeholder trainer
        // at once, and the fetched trainer replaces it later in updateTrainer.
        recyclerView.setAdapter(adapter = new ProgramsAdapter());
        adapter.setTrainer(TrainerPlaceholder.getInstance().getTrainer());
        errorView = view.findViewById(R.id.programs_error);
        errorView.setTarget(this);
    }

    @Override
    protected void initToolbar(View view) {
        super.initToolbar(view);

        // Move the toolbar down below the status bar
        WindowUtils.setStatusBarTopMargin(view.findViewById(R.id.toolbar));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload runs before the receiver is registered, so each resume reloads once even
        // without a broadcast.
        reloadData();

        // Setup intent receiver to listen for program changes and refresh programs screen.
        IntentFilter intentFilter = new IntentFilter("ProgramManager.ACTION_PROGRAM_CHANGED");
        intentFilter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        // Registration lasts from here until onPause, so program changes broadcast while the
        // fragment is paused do not reach it; the reload on the next resume covers them.
        resumeReceiver.registerLocal(intentFilter);

        // Setup the listener to scroll to the top when we click on the menu item while this
        // screen is showing.
        //
        getNorlaToActivity().getBottomNavigationView()
                .setSameScreenNavItemClickListener(scrollToTopListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        resumeReceiver.unregisterLocal();
    }

    @Override
    public void onStart() {
        super.onStart();

        new ViewActionEvent("Program Selection - Presented").send();
    }

    @Override
    public void reloadData() {
        super.reloadData();

        // The adapter counts its header only when it holds programs, so the count is 0 only before
        // any programs are loaded. Only that first load swaps the list for the spinner; later
        // reloads keep the current list on screen.
        if (adapter.getItemCount() == 0) {
            ViewAnimations.fadeOut(recyclerView);
            ViewAnimations.fadeOut(emptyView);
            ViewAnimations.fadeIn(progressBar);
        }

        // Every completion path of the purchase fetch, including failure, goes on to
        // loadCurrentProgram, so a failed purchase lookup still lets the program list load.
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase purchase) {

                // If the task completed and we're no longer in the fragments lifecycle, we can
                // just exit.
                if (!isAdded() || isDetached()) {
                    return;
                }

                // A null purchase never reaches setTimePass, so the adapter keeps whatever time
                // pass it already had.
                if (purchase != null) {
                    adapter.setTimePass(purchase);

                    loadCurrentProgram();

                } else {
                    loadCurrentProgram();
                }
            }

            @Override
            public void onPurchaseError(final Exception e) {

                // If the task completed and we're no longer in the fragments lifecycle, we can
                // just exit.
                if (!isAdded() || isDetached()) {
                    return;
                }

                loadCurrentProgram();
            }
        });

        // The trainer result only updates the adapter and the error view; the program list does
        // not wait for it.
        getTasks().execute(new GetUserTrainerTask(),
                new TaskListener<Trainer>() {
                    @Override
                    protected void onSuccess(@NonNull Trainer trainer) {

                        // If the task completed and we're no longer in the fragments lifecycle, we can
                        // just exit.
                        if (!isAdded() || isDetached()) {
                            return;
                        }

                        updateTrainer(trainer);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This undoes the setTarget call made in onViewCreated, and runs each time the view is
        // torn down.
        errorView.clearTarget();
    }

    private void updateTrainer(Trainer trainer) {

        // The adapter re-sorts and redraws only when the trainer differs from the one it holds and
        // it already has programs.
        adapter.setTrainer(trainer);

        // A successful trainer fetch hides an error view that is showing, fading it out over the
        // same reveal duration used to show it.
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.fadeOut(
                    getResources().getInteger(R.integer.fs_core_reveal_duration),
                    new SingleEndAnimatorListener() {

                        @Override
                        protected void onAnimationEndOnce(Animator animation) {
                            super.onAnimationEndOnce(animation);
                        }
                    });
        }
    }

    private void loadCurrentProgram() {
        ProgramManager.getInstance().refreshProgram(new ProgramManager.Listener() {
            @Override
            public void onSuccess(@Nullable UserProgram program) {

                // If the task completed and we're no longer in the fragments lifecycle, we can
                // just exit.
                if (!isAdded() || isDetached()) {
                    return;
                }

                // The current program is set before the list loads, so setItems sorts the new
                // programs with that program first.
                adapter.setCurrentProgram(program);

                loadProgramItems();
            }

            @Override
            public void onError(Exception e) {
                // A failed refresh is handled as if there were no current program. It still goes
                // through the lifecycle check and still loads the items, which the adapter then
                // orders with free programs before paid ones.
                onSuccess((UserProgram) null);
            }
        });
    }

    private void loadProgramItems() {
        getTasks().execute(new ProgramsTask(),
                new TaskListener<ProgramsTask.ProgramsResult>() {
                    @Override
                    protected void onStart() {
                        super.onStart();

                        // Any error text left in the empty view from an earlier failure is hidden
                        // as soon as the task starts.
                        ViewAnimations.fadeOut(emptyView);
                    }

                    @Override
                    protected void onSuccess(@NonNull ProgramsTask.ProgramsResult result) {
                        super.onSuccess(result);

                        ViewAnimations.fadeOut(progressBar);
                        ViewAnimations.fadeIn(recyclerView);

                        // setItems sorts a copy of the result and only replaces its list and
                        // redraws when the sorted list differs from what is shown.
                        adapter.setItems(result.programs);
                    }

                    @Override
                    protected void onFailure(@NonNull Exception ex) {
                        super.onFailure(ex);

                        // Failures are reported in one of three ways. When offline, the error view
                        // appears after the reveal delay. When online with nothing loaded, the
                        // message goes into the empty view. When online with programs already
                        // listed, a toast shows the message and the list stays visible.
                        if (!NetworkUtils.isConnected()) {
                            ErrorMessages.showErrorViewWithDelay(errorView, ex,
                                    getResources().getInteger(R.integer.fs_core_reveal_duration));
                        } else if (adapter != null && adapter.getItemCount() == 0) {
                            emptyView.setText(ErrorMessages.getErrorMessage(getActivity(), ex));
                            ViewAnimations.fadeIn(emptyView);
                        } else {
                            Toast.makeText(getContext(), ErrorMessages.getErrorMessage(getContext(), ex),
                                    Toast.LENGTH_SHORT).show();
                        }

                        // The spinner is hidden after every failure branch, so it never stays
                        // visible once the task fails.
                        ViewAnimations.fadeOut(progressBar);
                    }
                });
    }

    /**
     * Builds a ProgramsFragment for hosts that add it themselves (ProgramsActivity). It takes no
     * options: the fragment reads nothing from its arguments.
     */
    public static class Builder {
        /**
         * Each call returns a new fragment with no arguments set.
         */
        public ProgramsFragment build() {
            return new ProgramsFragment();
        }
    }
}
