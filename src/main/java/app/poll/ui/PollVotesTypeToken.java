/*
 * Captures Map<String, Integer> at runtime so Gson can rebuild stored vote counts.
 */
package app.poll.ui;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class PollVotesTypeToken extends TypeToken<Map<String, Integer>> {
}
