/*
 * Attaches the context to the event, changing that event, then wraps it with uid and status.
 */
package de.daltalix.lib;

import android.content.Context;

final class EventFactory {

    static EventPayload buildEvent(final Context context, final IOLEvent iolEvent, final String
            uid, final ProcessingStatus currentStatus) {
        iolEvent.setContext(context);

        return new EventPayload(iolEvent, uid, currentStatus);
    }
}
