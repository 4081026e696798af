package de.daltalix.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Count of dropped events of one session type, kept in the app's preferences so that it outlives
 * the process. It is sent as stats.overallDroppedEvents.
 */
final class IolStats {

    private final SharedPreferences preferences;
    private final String droppedEventsKey;

    private IolStats(SharedPreferences preferences, String droppedEventsKey) {
        this.preferences = preferences;
        this.droppedEventsKey = droppedEventsKey;
    }

    static IolStats load(Context context, IOLSessionType sessionType) {
        return new IolStats(context.getSharedPreferences("daltalix_stats", Context.MODE_PRIVATE),
                SessionTypes.getPrefix(sessionType) + "overallDroppedEvents");
    }

    void addDroppedEvents(long count) {
        preferences.edit().putLong(droppedEventsKey, getDroppedEvents() + count).apply();
    }

    long getDroppedEvents() {
        return preferences.getLong(droppedEventsKey, 0L);
    }
}
