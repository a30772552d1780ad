/*
 * Holds one poll option and its holder and, when invoked with no arguments, forwards the poll,
 * that option and the confirm callback to PollViewHolder.castVote. PollViewHolder.bindPoll gives
 * one instance to each PollOptionView it creates.
 */
package app.comment.ui;

import android.view.ViewGroup;

import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.poll.Option;
import com.mivelor.zodiac.model.poll.Poll;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class OptionVoteAction extends Lambda<Unit> implements Function0<Unit> {
    public final Option option;
    public final ViewGroup group;
    public final PollViewHolder holder;
    public final Poll poll;
    public final Function2<? super String, ? super Function0<Unit>, Unit> confirm;

    public OptionVoteAction(Option option, ViewGroup group, boolean lockDefault, PollViewHolder holder, boolean expired, Counter counter, Poll poll, Function2<? super String, ? super Function0<Unit>, Unit> confirm) {
        // Arity 0 marks this as a no-argument Kotlin function.
        super(0);
        this.option = option;
        this.group = group;
        this.holder = holder;
        this.poll = poll;
        this.confirm = confirm;
    }

    @Override
    public Unit invoke() {
        // All vote logic lives in the holder, so this action just routes the option view's call to
        // castVote.
        holder.castVote(poll, option, confirm);
        return Unit.INSTANCE;
    }
}
