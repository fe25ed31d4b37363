package com.norlato.pt.ui.programs.selection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.api.domain.program.Program;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.user.Trainer;
import com.norlato.pt.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Adapter for the programs list
 */
class ProgramsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Number of headers in the recycler view item list.
     */
    private static final int HEADERS_COUNT = 1;

    /**
     * View type for the programs header item.
     */
    private static final int TYPE_PROGRAMS_HEADER = 100;
    /**
     * View type for the program item.
     */
    private static final int TYPE_PRGRAM = 101;

    /**
     * Holds only the program rows; the header takes adapter position 0, so adapter position p maps
     * to items index p - HEADERS_COUNT.
     */
    private final List<Program> items = new ArrayList<>();
    private ProgramPurchase timePass;
    private UserProgram currentProgram;
    private Trainer trainer;

    /**
     * Compares Program objects to display them in the right order. The current program comes
     * first; without a current program, free programs come before paid ones.
     */
    private final Comparator<Program> programsComparator =
            new Comparator<Program>() {
                @Override
                public int compare(Program p1, Program p2) {
                    // Equal programs compare as 0. When there is a current program, any pair not
                    // involving it also compares as 0, so Collections.sort, which is stable, keeps
                    // those programs in their incoming order.
                    int result = 0;
                    if (!Objects.equals(p1, p2)) {
                        if ((currentProgram == null) || (currentProgram.getProgram() == null)) {
                            // Boolean.compare puts false before true, so unpaid programs sort
                            // ahead of paid ones.
                            result = Boolean.compare(p1.isPaid(), p2.isPaid());
                        } else {
                            if (Objects.equals(p2, currentProgram.getProgram())) {
                                // A positive result places p2, the current program, ahead of p1.
                                result = 1;
                            } else if (Objects.equals(p1, currentProgram.getProgram())) {
                                result = -1;
                            }
                        }
                    }
                    return result;
                }
            };

    /**
     * Creates an empty adapter.
     */
    public ProgramsAdapter() {
        // Empty
    }

    /**
     * Sets the user's current timepass purchase. If null, the user doesn't have an active timepass
     * purchase.
     *
     * @param purchase the user's current timepass purchase. If null, the user doesn't have an
     * active timepass purchase.
     */
    public void setTimePass(@Nullable ProgramPurchase purchase) {
        // Objects.equals treats two nulls as equal, so setting the same purchase or null twice
        // neither re-sorts nor redraws.
        if (!Objects.equals(timePass, purchase)) {
            timePass = purchase;

            sortAndNotifyChanged();
        }
    }

    /**
     * Sets the user's current program, so that the item list can be updated.
     *
     * @param program the user's current program.
     */
    public void setCurrentProgram(@Nullable UserProgram program) {
        if (!Objects.equals(currentProgram, program)) {
            currentProgram = program;

            sortAndNotifyChanged();
        }
    }

    /**
     * Sets the items that must be displayed in the programs list, so that the item list can be
     * updated.
     *
     * @param items the collection of items that must be displayed in the programs list.
     */
    public void setItems(@NonNull Collection<Program> items) {
        ArrayList<Program> sortedList = new ArrayList<>(items);
        // The list is sorted before the equality check, so a reload that gives the same programs
        // in the same sorted order causes no redraw.
        Collections.sort(sortedList, programsComparator);

        if (!this.items.equals(sortedList)) {
            this.items.clear();
            this.items.addAll(sortedList);

            notifyDataSetChanged();
        }
    }

    /**
     * Re-sorts in place with the latest current program. With no items there is nothing to order,
     * so no change is notified.
     */
    private void sortAndNotifyChanged() {
        if (!items.isEmpty()) {

            Collections.sort(items, programsComparator);

            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_PROGRAMS_HEADER:
                View programsHeaderView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.a_programs_static_header, parent, false);

                holder = new ProgramsHeaderViewHolder(programsHeaderView);
                break;
            case TYPE_PRGRAM:
            // Any view type other than the header falls through to a program card.
            default:
                ProgramCardView programsItemView = ProgramCardView.create(parent.getContext());
                // A card built in code has no layout params from a parent, so they are set here to
                // fill the list's width.
                programsItemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new ProgramViewHolder(programsItemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The header row has no data to bind.
        if (getItemViewType(position) == TYPE_PRGRAM) {

            // For example, adapter position 1 reads items index 0.
            Program program = items.get(position - HEADERS_COUNT);

            ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
            holder.bindData(program, currentProgram, timePass);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_PRGRAM;
        // Position 0 is always the header. It is never requested when items is empty, because
        // getItemCount then returns 0.
        if (position == 0) {
            viewType = TYPE_PROGRAMS_HEADER;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // With 3 programs this returns 4 rows. With none it returns 0, which ProgramsFragment
        // reads as having nothing loaded yet.
        if (count > 0) {
            // If we have any items, include the header as well
            count += HEADERS_COUNT;
        }
        return count;
    }

    /**
     * Sets the trainer associated to this user.
     *
     * @param trainer the trainer associated to this user.
     */
    public void setTrainer(Trainer trainer) {
        if (!Objects.equals(this.trainer, trainer)) {
            this.trainer = trainer;

            sortAndNotifyChanged();
        }
    }

    /**
     * View holder for the header item. No data has to be bound to this view holder.
     */
    private static class ProgramsHeaderViewHolder extends RecyclerView.ViewHolder {

        ProgramsHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the program items. Loads the data to the associated view.
     */
    private static class ProgramViewHolder extends RecyclerView.ViewHolder {

        private final ProgramCardView view;

        ProgramViewHolder(ProgramCardView itemView) {
            super(itemView);
            this.view = itemView;
        }

        /**
         * Loads the given data to this view holder.
         *
         * @param program the program to load.
         * @param currentProgram the user's current program. It may be null.
         * @param timePass the user's current timepass purchase. It may be null.
         */
        public void bindData(@NonNull Program program, @Nullable UserProgram currentProgram,
                @Nullable ProgramPurchase timePass) {

            view.bindProgram(program, currentProgram, timePass);
        }
    }
}
