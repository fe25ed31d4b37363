/*
 * Drives the home dashboard list, where the cards list holds one entry per shown card, ordered by
 * the enum's declaration order through findInsertIndex. The setters for the trainer flag, session,
 * session shells, challenge and blog post store their data and add, remove or refresh cards.
 * onBindViewHolder then pushes the stored data into the matching holder subclass. The holders map
 * records created and bound holders per card type, so removal, replacement and onDestroy can mark
 * them destroyed. setSessionShells adds one recommended-sessions entry per recommendation reason,
 * and each is matched to its reason key by counting the recommended entries before it. Scroll
 * callbacks send a shown event when a recommended entry newly comes into view.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.BlogPost;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.shell.RecommendationReason;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.core.utils.DateUtils;
import com.norlato.state.UserSavedState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DashboardCardAdapter extends RecyclerView.Adapter<DashboardCardViewHolder> implements DashboardCardView.DismissListener {
    /**
     * Card types in display order, and a card's adapter position is its index here; addCard and
     * addRecommendedCard insert at the place findInsertIndex gives, so entries stay sorted by
     * ordinal.
     */
    private final List<DashboardCard> cards = new ArrayList<>();
    /**
     * Holders per card type, appended in onCreateViewHolder and again on each bind, so a holder
     * can appear more than once; removeCard, replaceCard and onDestroy walk these lists to mark
     * holders destroyed.
     */
    private final Map<DashboardCard, List<DashboardCardViewHolder>> holders = new HashMap<>();
    // LinkedHashMap of session types, where key is the Session List Key and value is the Session Shells belonging to it
    private Map<String, List<SessionShell>> sessionShells;
    // Session List Keys and the order in which they were added
    private Map<String, Integer> sessionListKeys = new LinkedHashMap<>();
    /**
     * Size of the last non-null list passed to setSessionShells, counting shells with no reason
     * even though grouping drops them; the early-exit check there compares against it.
     */
    private int sessionShellCount = 0;
    /**
     * Data last passed to the setters; onBindViewHolder reads these fields, so a card shows
     * whatever was stored when it was last bound.
     */
    private Promotion challenge;
    private BlogPost currentBlogPost;
    private Session currentSession;

    /**
     * Number of whole days after the saved date during which the workout categories card can still
     * be added.
     */
    private static final int WORKOUT_CATEGORIES_EXPIRING_PERIOD = 28; // days
    /**
     * Adapter range last reported to onScrollVisibleItems; -1 means nothing has been reported yet,
     * which turns off both the early exit and the subtraction of the old range.
     */
    private int firstVisibleItem = -1;
    private int lastVisibleItem = -1;

    @SuppressWarnings("WeakerAccess")
    public DashboardCardAdapter() {
        // The profile card is always added, and addCard sends its shown event; the rate card is
        // added only when its saved flag is set.
        addCard(DashboardCard.PROFILE_CARD);

        if (UserSavedState.isDashboardCardRate()) {
            addCard(DashboardCard.RATE_CARD);
        }

        // The difference is treated as milliseconds and divided by 86,400,000 to give whole days,
        // rounded down, so 2.5 days gives 2. abs makes the order of the two dates irrelevant.
        // A card that never showed has no saved date yet and counts as day 0.
        Date shownDate = UserSavedState.getDashboardCardShowWorkoutCategoriesDate();
        long daysSinceDismissed = shownDate == null ? 0 : Math.abs(DateUtils.getTimeDifference(new Date(),
                shownDate))  / ((long) 3600000 * 24);
        // Example: a date saved 27 days ago adds the card and one saved 28 days ago does not; the
        // saved workout-categories flag must also be false.
        if (daysSinceDismissed < WORKOUT_CATEGORIES_EXPIRING_PERIOD
                && !UserSavedState.isDashboardCardWorkoutCategories()) {
            addCard(DashboardCard.WORKOUT_CATEGORIES_CARD);
        }
    }

    /**
     * Adds the trainer card unless the user dismissed it earlier; a false argument, or a saved
     * dismissal, removes it instead.
     */
    public void setShowTrainerCard(boolean showTrainerCard) {
        if (showTrainerCard && !UserSavedState.isTrainerCardDismissed()) {
            addCard(DashboardCard.TRAINER_CARD);
        } else {
            removeCard(DashboardCard.TRAINER_CARD);
        }
    }

    /**
     * Only refreshes a current session card that is already listed and never adds one; callers
     * adding CURRENT_SESSION_CARD need the session set first, because trackCardShown reads its id
     * and name at that moment.
     */
    public void setCurrentSession(@Nullable Session currentSession) {
        // Objects.equals treats two nulls as equal, so passing the same value again causes no
        // redraw.
        if (!Objects.equals(this.currentSession, currentSession)) {
            this.currentSession = currentSession;
            if (this.cards.contains(DashboardCard.CURRENT_SESSION_CARD)) {
                notifyItemChanged(this.cards.indexOf(DashboardCard.CURRENT_SESSION_CARD));
            }
        }
    }

    public void setSessionShells(@Nullable List<SessionShell> sessionShells) {
        // Counts every pair of stored and new shells with equal id, duration and difficulty.
        // Example: three shells set before and the same three passed again give 3 pairs, equal to
        // both the new size and sessionShellCount, so the cards stay as they are. Replacing one of
        // the three with a shell of another duration leaves 2 pairs, so the map is rebuilt.
        if (this.sessionShells != null && sessionShells != null) {
            // Count how many of the new session shells already exist in the session shells which have been set
            int shellCount = 0;
            for (String listKey : this.sessionShells.keySet()) {
                List<SessionShell> shells = this.sessionShells.get(listKey);
                for (SessionShell shell : shells) {
                    for (SessionShell newShell : sessionShells) {
                        if (Objects.equals(newShell.getId(), shell.getId())
                                && newShell.getDuration() == shell.getDuration()
                                && newShell.getDifficulty() == shell.getDifficulty()) {
                            shellCount++;
                        }
                    }
                }
            }
            // If each new session shell matched one which had already been set, skip resetting it
            if (shellCount == sessionShells.size() && shellCount == this.sessionShellCount) {
                return;
            }
        }

        if (sessionShells != null) {
            // Add shells to LinkedHashMap, so that when retrieving keys/values order is consistent with how they were added
            Map<String, List<SessionShell>> sessionShellMap = new LinkedHashMap<>();
            for (SessionShell shell : sessionShells) {

                RecommendationReason reason = shell.getReason();
                // Shells without a reason are left out of every list, yet they still count toward
                // sessionShellCount below.
                if (reason == null) {
                    continue;
                }
                // Create the list for this reason if it does not exist
                if (!sessionShellMap.containsKey(reason.getId())) {
                    sessionShellMap.put(reason.getId(), new ArrayList<>());
                }
                sessionShellMap.get(reason.getId()).add(shell);
            }
            this.sessionShells = sessionShellMap;
            this.sessionShellCount = sessionShells.size();
        } else {
            // Null clears the grouping, so the removal below leaves no recommended cards and
            // nothing is added back.
            this.sessionShells = null;
            this.sessionShellCount = 0;
            this.sessionListKeys.clear();
        }

        // Remove previously added RecommendationSessionCards
        removeRecommendedCards();

        // Add recommended card for each session shell type
        if (this.sessionShells != null) {
            // Keys follow the first appearance of each reason in the input. Binding maps the n-th
            // recommended card to the n-th key of sessionListKeys, in insertion order.
            for (String sessionListKey : this.sessionShells.keySet()) {
                addRecommendedCard(sessionListKey);
            }
        }
    }

    /**
     * Unlike the session and blog setters, this adds the card when a challenge first arrives and
     * removes it when the value returns to null; a change between two non-null challenges only
     * redraws.
     */
    public void setChallenge(@Nullable Promotion challenge) {
        if (!Objects.equals(this.challenge, challenge)) {
            Promotion previous = this.challenge;
            this.challenge = challenge;

            // addCard also sends the group challenge shown event, and does nothing if the card is
            // already listed.
            if (previous == null) {
                // Previous challenge was null, challenge will be set
                addCard(DashboardCard.CHALLENGE_CARD);
            } else if (challenge == null) {
                // Previous challenge was set, challenge does not exist anymore
                removeCard(DashboardCard.CHALLENGE_CARD);
            } else if (contains(DashboardCard.CHALLENGE_CARD)) {
                // Previous challenge was set and has changed, update challenge card
                notifyItemChanged(this.cards.indexOf(DashboardCard.CHALLENGE_CARD));
            }
        }
    }

    /**
     * Only refreshes a blog card that is already listed; the card itself has to be added through
     * addCard or replaceCard, and BLOG_CARD.create also reads currentBlogPost when a view is
     * built.
     */
    public void setCurrentBlogPost(BlogPost currentBlogPost) {
        if (!Objects.equals(this.currentBlogPost, currentBlogPost)) {
            this.currentBlogPost = currentBlogPost;
            if (contains(DashboardCard.BLOG_CARD)) {
                notifyItemChanged(this.cards.indexOf(DashboardCard.BLOG_CARD));
            }
        }
    }

    /**
     * Ignores a type that is already present, so a second call neither duplicates the card nor
     * sends a second shown event; recommended cards go through addRecommendedCard, which allows
     * repeats.
     */
    public void addCard(final DashboardCard card) {
        if (this.cards.contains(card)) {
            return;
        }

        int position = findInsertIndex(card);
        this.cards.add(position, card);
        trackCardShown(card);
        notifyItemInserted(position);
    }

    /**
     * Registers a reason key at the next index (0 for the first, 1 for the second) and inserts one
     * more recommended entry; a key already registered adds nothing. No shown event is sent here,
     * because recommended cards are tracked on scroll.
     */
    private void addRecommendedCard(final String sessionListKey) {
        if (this.sessionListKeys.containsKey(sessionListKey)) {
            return;
        }

        int index = sessionListKeys.size();
        this.sessionListKeys.put(sessionListKey, index);

        // findInsertIndex stops at the first entry with an equal or higher ordinal, so each new
        // recommended entry lands ahead of those already listed; the entries are interchangeable,
        // since binding picks the key from how many recommended entries come before a position.
        int position = findInsertIndex(DashboardCard.RECOMMENDED_SESSIONS_CARD);
        this.cards.add(position, DashboardCard.RECOMMENDED_SESSIONS_CARD);
        notifyItemInserted(position);
    }

    /**
     * Returns the index after the last card with a lower ordinal, which assumes cards is sorted.
     * Example with PROFILE_CARD (3) and RATE_CARD (6) listed: CHALLENGE_CARD (7) passes both and
     * gets 2, while TRAINER_CARD (1) stops at index 0 and gets 0. An empty list gives 0.
     */
    private int findInsertIndex(DashboardCard card) {
        int position = 0;
        for (int i = 0; i < this.cards.size(); i++) {
            int cardValue = card.ordinal();
            DashboardCard insertAfter = this.cards.get(i);
            if (cardValue <= insertAfter.ordinal()) {
                break;
            }

            position = i + 1;
        }
        return position;
    }

    /**
     * Loops until no entry of the type is left, which is how several recommended cards are removed
     * in one call; each removal is reported at the index it had at that moment.
     */
    public void removeCard(final DashboardCard card) {

        while (this.cards.contains(card)) {
            int position = this.cards.indexOf(card);
            // remove(Object) drops the first occurrence, the same entry indexOf just found.
            this.cards.remove(card);

            // Only the first pass finds holders: it marks all of them destroyed and drops the map
            // entry, so later passes get null. Removing the map entry inside the loop does not
            // alter the list being iterated.
            List<DashboardCardViewHolder> holders = this.holders.get(card);
            if (holders != null) {
                for (DashboardCardViewHolder holder : holders) {
                    holder.onDestroy();
                    this.holders.remove(card);
                }
            }

            notifyItemRemoved(position);
        }
    }

    /**
     * Clearing the keys lets addRecommendedCard register the same reason keys again.
     */
    public void removeRecommendedCards() {
        removeCard(DashboardCard.RECOMMENDED_SESSIONS_CARD);
        this.sessionListKeys.clear();
    }

    public boolean contains(final DashboardCard card) {
        return this.cards.contains(card);
    }

    @SuppressWarnings("SameParameterValue")
    public void replaceCard(final DashboardCard original, final DashboardCard replacement) {
        if (!this.cards.contains(original)) {
            addCard(replacement);
            return;
        }

        if (original == replacement) {
            return;
        }

        int position = this.cards.indexOf(original);
        this.cards.remove(position);

        List<DashboardCardViewHolder> holders = this.holders.get(original);
        if (holders != null) {
            for (DashboardCardViewHolder holder : holders) {
                holder.onDestroy();
                this.holders.remove(original);
            }
        }

        notifyItemRemoved(position);

        // The replacement takes the original's index rather than the place findInsertIndex would
        // give it, and its shown event is sent just as addCard would send it.
        this.cards.add(position, replacement);
        trackCardShown(replacement);
        notifyItemInserted(position);
    }

    @Override
    public DashboardCardViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is the ordinal returned by getItemViewType, so values() maps it back to the
        // card type.
        DashboardCard type = DashboardCard.values()[viewType];
        List<DashboardCardViewHolder> holders = this.holders.get(type);
        // Holders already made for this type are marked destroyed but kept in the list; whichever
        // one is bound next gets onCreate again in onBindViewHolder, which clears its flag.
        if (holders != null) {
            for (DashboardCardViewHolder holder : holders) {
                holder.onDestroy();
            }
        } else {
            this.holders.put(type, new ArrayList<>());
        }

        Context context = parent.getContext();

        // Each enum constant builds its own view and holder; onCreate then clears the destroyed
        // flag and, for the profile card, starts listening for updates.
        DashboardCardViewHolder holder = type.create(context, this);
        holder.onCreate();
        this.holders.get(type).add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(com.norlato.pt.ui.home.dashboard.DashboardCardViewHolder holder, int position) {
        // Binding calls onCreate again and appends the holder once more, so a recycled holder is
        // revived and its entry may repeat in the list.
        DashboardCard card = this.cards.get(position);

        List<DashboardCardViewHolder> holders = this.holders.get(card);
        if (holders == null) {
            this.holders.put(card, new ArrayList<>());
        }
        holder.onCreate();
        this.holders.get(card).add(holder);

        // Cards not listed here get no data at bind time; the casts hold because each constant's
        // create returns the matching holder subclass.
        switch (card) {
            case CHALLENGE_CARD:
                ChallengeCardViewHolder challengeHolder = (ChallengeCardViewHolder) holder;
                challengeHolder.bindData(this.challenge);
                break;
            case BLOG_CARD:
                BlogCardViewHolder blogCardHolder = (BlogCardViewHolder) holder;
                blogCardHolder.bindData(this.currentBlogPost);
                break;
            case CURRENT_SESSION_CARD:
                CurrentSessionCardViewHolder currentSessionHolder = (CurrentSessionCardViewHolder) holder;
                currentSessionHolder.bindData(this.currentSession);
                break;
            case RECOMMENDED_SESSIONS_CARD:
                RecommendedSessionsCardViewHolder sessionsCardHolder = (RecommendedSessionsCardViewHolder) holder;
                // Counts the recommended entries before this position to get the index of the
                // reason key. Example: with cards PROFILE_CARD, RECOMMENDED, RECOMMENDED,
                // RATE_CARD, position 2 gives 1, so the second registered key and its shells are
                // bound.
                int position_ = getShellPosition(position);
                String sessionListKey = getSessionListKey(position_);
                sessionsCardHolder.bindData(this.sessionShells.get(sessionListKey), position_);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal doubles as the view type, so reordering the enum changes both the display
        // order and the type numbers together.
        return this.cards.get(position).ordinal();
    }

    /**
     * Returns the number of recommended entries strictly before position; a position past the end
     * yields the total number of recommended entries.
     */
    private int getShellPosition(int position) {
        int position_ = 0;
        for (int i = 0; i < this.cards.size(); i++) {
            if (i == position) {
                return position_;
            }
            // Increment shell counter if this card is a recommended sessions card
            if (this.cards.get(i).equals(DashboardCard.RECOMMENDED_SESSIONS_CARD)) {
                position_++;
            }
        }
        return position_;
    }

    /**
     * Returns the key at this iteration index, or an empty string when the index is beyond the key
     * count. Iteration follows insertion order, not the index values stored as map values.
     */
    private String getSessionListKey(int position) {
        String listKey = "";
        int i = 0;
        for (String key : sessionListKeys.keySet()) {
            if (i == position) {
                listKey = key;
                break;
            }
            i++;
        }
        return listKey;
    }

    @Override
    public void onDismiss(DashboardCardView view) {
        // removeCard drops every entry of the view's type, so dismissing one recommended card
        // removes them all; unlike removeRecommendedCards, this leaves sessionListKeys as it is.
        removeCard(view.getCardType());
    }

    /**
     * Marks every known holder destroyed, which for the profile card also unregisters its
     * receiver, and then forgets them all; the cards list is kept.
     */
    public void onDestroy() {
        for (List<DashboardCardViewHolder> holders : this.holders.values()) {
            for (DashboardCardViewHolder holder : holders) {
                holder.onDestroy();
            }
            holders.clear();
        }
        this.holders.clear();
    }

    //region Analytics

    private void trackCardShown(final DashboardCard card) {
        // Each handled type sends one named shown event; WORKOUT_CATEGORIES_CARD and
        // RECOMMENDED_SESSIONS_CARD have no case and send nothing here.
        if (card == null) {
            return;
        }
        switch (card) {
            case RATE_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Rate - Shown").send();
                break;
            case CHALLENGE_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Group Challenge - Shown").send();
                break;
            case PREMIUM_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Premium Card - Shown").send();
                break;
            // Reads currentSession, so the session must be set before this card is added, or the
            // getId call throws NullPointerException.
            case CURRENT_SESSION_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Unfinished Session - Shown")
                        .put("session_id", this.currentSession.getId())
                        .put("session_name", this.currentSession.getName())
                        .put("template_id", this.currentSession.getTemplateId())
                        .put("session_shell_id", this.currentSession.getSessionShellId())
                        .send();
                break;
            case BLOG_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Blog - Shown").send();
                break;
            case PROFILE_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Profile Card - Shown").send();
                break;
            case TRAINER_CARD:
                new AnalyticsManager.ViewActionEvent("Home - Trainer Card - Shown").send();
                break;
        }
    }

    /**
     * Joins the ids, template ids and names of the key's shells with commas, in list order.
     * Example: shells A and B, where only B has template id T, give session ids A,B and template
     * ids ,T, so the empty slot keeps positions aligned. The key must map to a non-empty list,
     * which every list built by setSessionShells is.
     */
    private void trackRecommendedCardShown(final String sessionListKey, final int sessionListPosition) {
        // Build strings
        String templateIds = "";
        String sessionShellIds = "";
        String sessionShellNames = "";
        List<SessionShell> shells = this.sessionShells.get(sessionListKey);
        boolean first = true;
        for (SessionShell shell : shells) {
            if (first) {
                first = false;
            } else {
                sessionShellIds = sessionShellIds + ",";
                templateIds = templateIds + ",";
                sessionShellNames = sessionShellNames + ",";
            }

            // The template id may be missing
            if (shell.getTemplateId() != null) {
                templateIds = templateIds.concat(shell.getTemplateId());
            }

            sessionShellIds = sessionShellIds.concat(shell.getId());
            sessionShellNames = sessionShellNames.concat(shell.getName());
        }

        // The reason is taken from the first shell, as all shells of a list are grouped by the same reason
        RecommendationReason reason = shells.get(0).getReason();
        // position is the zero-based index of the reason key among the recommended cards.
        new AnalyticsManager.ViewActionEvent("Home - Recommended Card - Shown")
                .put("recommendation_reason_key", reason.getKey())
                .put("recommendation_reason_id", reason.getId())
                .put("position", String.valueOf(sessionListPosition))
                .put("template_id", templateIds)
                .put("session_shell_id", sessionShellIds)
                .put("session_name", sessionShellNames)
                .send();
    }

    /**
     * Sends a recommended shown event for each recommended card that enters the visible range
     * passed in.
     */
    public void onScrollVisibleItems(int fromItem, int toItem) {
        // We can avoid tracking telemetry if firstVisibleItem or lastVisibleItem has not changed
        if (this.firstVisibleItem != -1 && fromItem == this.firstVisibleItem
                || this.lastVisibleItem != -1 && toItem == this.lastVisibleItem) {
            return;
        }

        Set<Integer> visibleItems = new HashSet<>();
        // A negative fromItem leaves the set empty, so nothing is tracked, but the range is still
        // stored.
        if (fromItem >= 0) {
            for (int item = fromItem; item <= toItem; item++) {
                visibleItems.add(item);
            }
        }

        // Remove items that were previously visible
        if (this.firstVisibleItem != -1 && this.lastVisibleItem != -1) {
            for (int item = this.firstVisibleItem; item <= this.lastVisibleItem; item++) {
                visibleItems.remove(item);
            }
        }

        this.firstVisibleItem = fromItem;
        this.lastVisibleItem = toItem;

        // Every position must index into cards; events go out in HashSet iteration order, not in
        // scroll order.
        for (int position : visibleItems) {
            // Only recommended sessions cards are tracked when they are scrolled into view
            DashboardCard card = this.cards.get(position);
            if (card == DashboardCard.RECOMMENDED_SESSIONS_CARD) {
                int position_ = getShellPosition(position);
                String sessionListKey = getSessionListKey(position_);
                trackRecommendedCardShown(sessionListKey, position_);
            }
        }
    }

    //endregion

    // The declaration order defines the order of the cards on the dashboard
    @SuppressWarnings("WeakerAccess")
    enum DashboardCard {
        /**
         * Every create builds the card view, gives it full-width, content-height layout params and
         * registers the adapter as dismiss listener, so a dismiss reaches onDismiss.
         */
        WORKOUT_CATEGORIES_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                WorkoutCategoriesCardView workoutCategoriesCard =
                        WorkoutCategoriesCardView.create(context);
                workoutCategoriesCard.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));

                workoutCategoriesCard.setOnDismissClickListener(adapter);

                // Cards with no data to bind use the base holder type, and onBindViewHolder has no
                // case for them.
                return new DashboardCardViewHolder(workoutCategoriesCard);
            }
        },

        TRAINER_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                TrainerCardView trainerCardView =
                        TrainerCardView.create(context);
                trainerCardView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));

                trainerCardView.setOnDismissClickListener(adapter);

                return new DashboardCardViewHolder(trainerCardView);
            }
        },

        CURRENT_SESSION_CARD {
            @Override
            DashboardCardViewHolder create (Context context, DashboardCardAdapter adapter) {
                CurrentSessionCard card = CurrentSessionCard.newInstance(context);
                card.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                card.setOnDismissClickListener(adapter);

                // The subclass is required because onBindViewHolder casts to it for this card
                // type.
                return new CurrentSessionCardViewHolder(card);
            }
        },

        PROFILE_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                ProfileCard card = ProfileCard.create(context);
                card.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                card.setOnDismissClickListener(adapter);

                // The profile holder loads its own data in onCreate, so the bind switch has no
                // case for it.
                return new ProfileCardViewHolder(card);
            }
        },

        RECOMMENDED_SESSIONS_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                RecommendedSessionsCardView sessionsCard = RecommendedSessionsCardView.create(context);
                sessionsCard.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                sessionsCard.setOnDismissClickListener(adapter);

                return new RecommendedSessionsCardViewHolder(sessionsCard);
            }
        },

        PREMIUM_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                PremiumPromoCard card = PremiumPromoCard.create(context);
                card.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                card.setOnDismissClickListener(adapter);

                return new DashboardCardViewHolder(card);
            }
        },

        RATE_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                RateCard card = RateCard.newInstance(context);
                card.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                card.setOnDismissClickListener(adapter);

                return new DashboardCardViewHolder(card);
            }
        },

        CHALLENGE_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                ChallengeCard card = ChallengeCard.newInstance(context);
                card.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                card.setOnDismissClickListener(adapter);

                return new ChallengeCardViewHolder(card);
            }
        },

        BLOG_CARD {
            @Override
            DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter) {
                BlogCardView blogCardView = BlogCardView.create(context);
                blogCardView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                blogCardView.setOnDismissClickListener(adapter);
                // The blog post is set at creation as well as at bind, using the adapter's current
                // value.
                blogCardView.setBlog(adapter.currentBlogPost);
                return new BlogCardViewHolder(blogCardView);
            }
        };

        /**
         * Each constant supplies the view and holder for its card type; onCreateViewHolder calls
         * it once per new holder.
         */
        abstract DashboardCardViewHolder create(Context context, DashboardCardAdapter adapter);
    }
}
