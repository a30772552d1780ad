/*
 * Binds a Poll into a list item and handles the user's votes on it. bindPoll sets the title and
 * description sizes from the font preference and shows the author row only when author and avatar
 * are both present. It shows the deadline and participant count, then rebuilds one PollOptionView
 * per option, each wired to an OptionVoteAction. castVote picks a first vote, a cancel or a change
 * by comparing the API counter with the vote map in PollStore. Cancel and change run only through
 * the confirm callback. optionViews is the state shared by both methods, so bindPoll must run
 * before castVote for the views to match the poll.
 */
package app.comment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.config.ViewExtensionsKt;
import app.event.PollDetail;
import app.model.TextSize;
import app.poll.ui.PollOptionView;
import app.poll.ui.PollStore;
import app.prefs.UserPrefs;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.poll.Option;
import com.mivelor.zodiac.model.poll.Poll;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PollViewHolder extends BaseHolder {
    
    /**
     * Insertion order follows the poll's option order; bindPoll refills it and castVote walks it
     * to update checked state.
     */
    public final Set<PollOptionView> optionViews = new LinkedHashSet<>();

    public PollViewHolder(View view) {
        super(view);
    }

    @SuppressLint("InflateParams")
    public final void bindPoll(Poll poll,
                               Function2<? super String, ? super Function0<Unit>, Unit> confirm) {
        TextSize textSize = UserPrefs.INSTANCE.getFontSize();

        TextView title = (TextView) findView(R.id.poll_title);
        // The switch expression covers every TextSize value, so a new size also needs a case here
        // and in the description switch.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, switch (textSize) {
            case NORMAL -> 20f;
            case LARGE -> 24f;
            case XLARGE -> 37f;
        });
        title.setText(poll.getTitle());

        // Author line is shown only when both author and avatar are present
        View metaInfo = findView(R.id.poll_meta_info);
        if (poll.getAuthor().isEmpty() || poll.getAvatar().isEmpty()) {
            ViewExtensionsKt.hide(metaInfo);
        } else {
            ViewExtensionsKt.show(metaInfo);

            TextView author = (TextView) findView(R.id.poll_author);
            author.setText(poll.getAuthor());

            AppHelper.instance.loadImage(
                    (ImageView) findView(R.id.poll_avatar), poll.getAvatar(), () -> Unit.INSTANCE, () -> Unit.INSTANCE);

            TextView time = (TextView) findView(R.id.poll_time);
            time.setText(AppHelper.instance.formatRelativeTime(poll.getOnline().getTime()));
        }

        // An offline time equal to now already counts as closed.
        boolean expired = poll.getOffline().getTime() <= System.currentTimeMillis();

        TextView deadline = (TextView) findView(R.id.poll_deadline_text);
        // A closed poll shows its past close time; an open poll shows a relative span with minutes
        // as the smallest unit.
        deadline.setText(expired
                ? getRoot().getContext().getString(R.string.label_closed_at, AppHelper.instance.formatRelativeTime(poll.getOffline().getTime()))
                : getRoot().getContext().getString(R.string.label_ends_at, DateUtils.getRelativeTimeSpanString(poll.getOffline().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()));

        ImageView deadlineIcon = (ImageView) findView(R.id.poll_deadline_icon);
        deadlineIcon.setImageResource(expired
                ? R.drawable.ic_times_up
                : R.drawable.ic_funnel);

        TextView description = (TextView) findView(R.id.poll_description);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, switch (textSize) {
            case NORMAL -> 16f;
            case LARGE -> 20f;
            case XLARGE -> 24f;
        });
        description.setText(poll.getDescription());

        // This per-poll counter from api drives the participant label and the "already voted"
        // test.
        Counter counter = getApi().getCounters().getCounter(poll.getKey());
        setParticipantCount(counter.getVote());

        // Clearing both the layout and the set stops a reused holder from keeping the previous
        // poll's options, which castVote would otherwise update.
        ViewGroup optionsHolder = (ViewGroup) findView(R.id.poll_options_holder);
        optionsHolder.removeAllViews();
        optionViews.clear();

        // Options start locked when the poll is closed or the user has already voted
        boolean lockDefault = expired || counter.getVote() > 0 && PollStore.INSTANCE.getVotes().containsKey(poll.getKey());
        for (Option option : poll.getOptions()) {
            Context context = getRoot().getContext();
            PollOptionView optionView = new PollOptionView(
                    context,
                    lockDefault,
                    poll,
                    option,
                    new OptionVoteAction(option, optionsHolder, lockDefault, this, expired, counter, poll, confirm)
            );
            optionViews.add(optionView);

            optionsHolder.addView(optionView);
        }
    }

    public final void castVote(Poll poll, Option option, Function2<? super String, ? super Function0<Unit>, Unit> confirm) {
        Context context = getRoot().getContext();

        // Checked again at click time because a poll bound while open can close before the user
        // taps.
        if (poll.getOffline().getTime() <= System.currentTimeMillis()) {
            Toast.makeText(context, context.getString(R.string.toast_poll_closed), Toast.LENGTH_LONG).show();
            return;
        }
        
        // The map is changed in place and written back with setVotes after each change.
        Map<String, Integer> votes = PollStore.INSTANCE.getVotes();
        // Stores the chosen option and refreshes the option views
        Function0<Unit> recordVote = new Function0<>() {
            @Override
            public Unit invoke() {
                votes.put(poll.getKey(), option.getId());
                PollStore.INSTANCE.setVotes(votes);

                for (PollOptionView optionView : optionViews) {
                    // Only the view whose option id matches the chosen one ends up checked.
                    optionView.setChecked(option.getId() == optionView.getOptionId(), true);
                }

                EventBus.getDefault().post(new PollDetail(poll));
                return Unit.INSTANCE;
            }
        };

        int optionId = option.getId();

        // Read again here rather than reusing bindPoll's counter, so the branch uses current
        // counts.
        Counter counter = getApi().getCounters().getCounter(poll.getKey());
        // An earlier vote needs both a positive counter and a stored entry; if either is missing,
        // the tap is handled as a first vote.
        if (counter.getVote() > 0 && votes.containsKey(poll.getKey())) {

            int previousOptionId = votes.get(poll.getKey());
            // Tapping the same option offers a cancel; tapping a different one offers a change.
            if (optionId == previousOptionId) {

                final String label = context.getString(R.string.button_cancel_my_vote);
                // Nothing below runs unless confirm invokes this function after showing the label.
                confirm.invoke(label, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        votes.remove(poll.getKey());
                        PollStore.INSTANCE.setVotes(votes);

                        // The participant count is held at zero or more: 0 stays 0 instead of
                        // becoming -1.
                        counter.setVote(Math.max(counter.getVote() - 1, 0));
                        for (Option option : poll.getOptions()) {
                            if (option.getId() == optionId) {
                                option.setVote(option.getVote() - 1);
                            }
                        }

                        setParticipantCount(counter.getVote());
                        // false tells the API to remove this vote for the option.
                        getApi().getPolls().getActions().vote(poll.getKey(), optionId, false);

                        for (PollOptionView optionView : optionViews) {
                            optionView.unselect();
                        }

                        EventBus.getDefault().post(new PollDetail(poll));

                        AnalyticsLogger.INSTANCE.logEventMap("cta_poll", MapsKt.mapOf(TuplesKt.to("action", "cancel")));
                        return Unit.INSTANCE;
                    }
                });

            } else {

                final String label = context.getString(R.string.button_change_my_vote);
                confirm.invoke(label, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // The participant count stays the same and one vote moves between options:
                        // A 5, B 3 and a move from A to B gives A 4, B 4.
                        for (Option option : poll.getOptions()) {
                            if (option.getId() == optionId) {
                                option.setVote(option.getVote() + 1);
                            }
                            if (option.getId() == previousOptionId) {
                                option.setVote(option.getVote() - 1);
                            }
                        }

                        // A change is sent as notifyChange with both option ids, not as a remove
                        // followed by a new vote.
                        getApi().getPolls().getActions().notifyChange(
                                poll.getKey(), previousOptionId, optionId);

                        // Overwrites the stored option id with the new one and rechecks the views.
                        recordVote.invoke();

                        AnalyticsLogger.INSTANCE.logEventMap("cta_poll", MapsKt.mapOf(TuplesKt.to("action", "change")));
                        return Unit.INSTANCE;
                    }
                });

            }
        } else {
            // A first vote raises both the participant count and the chosen option's count by one
            // before the API call.
            counter.setVote(counter.getVote() + 1);
            for (Option pollOption : poll.getOptions()) {
                if (pollOption.getId() == optionId) {
                    pollOption.setVote(pollOption.getVote() + 1);
                }
            }

            setParticipantCount(counter.getVote());
            getApi().getPolls().getActions().vote(poll.getKey(), optionId, true);

            recordVote.invoke();

            AnalyticsLogger.INSTANCE.logEventMap("cta_poll", MapsKt.mapOf(TuplesKt.to("action", "vote")));
        }
    }

    public final void setParticipantCount(int count) {
        TextView participant = (TextView) findView(R.id.poll_participant);
        // The count is passed as a string into the poll_participant format string.
        participant.setText(getRoot().getContext().getString(R.string.poll_participant, String.valueOf(count)));
    }

}
