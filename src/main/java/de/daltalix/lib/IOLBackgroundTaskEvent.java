package de.daltalix.lib;

import java.util.Map;

/**
 * Class to create an event with the identifier "backgroundTask".
 * <p/>
 * <p><b>Reference:</b>
 * <table>
 * <thead><tr><td><b>Identifier</b></td><td><b>Description</b></td></tr></thead>
 * <tr><td>backgroundTask</td><td>Start and end of a specified process</td></tr>
 * </table>
 */
public class IOLBackgroundTaskEvent extends IOLEvent {

    /**
     * Fixed identifier for this event type; getIdentifier() returns it, and the constructor stores
     * it.
     */
    public static final String eventIdentifier = "backgroundTask";

    /**
     * IOLBackgroundTaskEventType enum
     * <p><b>Reference:</b>
     * <table>
     * <thead><tr><td><b>Type</b></td><td><b>State</b></td></tr></thead>
     * <tr><td>Start</td><td><code>"start"</code></td></tr>
     * <tr><td>End</td><td><code>"end"</code></td></tr>
     * </table>
     */
    public enum IOLBackgroundTaskEventType {
        /**
         * Start and End mark the two ends of one process; each maps to its stored state string.
         */
        Start("start"), End("end");

        private final String state;

        IOLBackgroundTaskEventType(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }


    /**
     * Background task event
     */
    public IOLBackgroundTaskEvent(IOLBackgroundTaskEventType type) {
        // The category and comment are null, and no custom parameters are set.
        this(type, null, null);
    }

    /**
     * Background task event with category and comment
     */
    public IOLBackgroundTaskEvent(IOLBackgroundTaskEventType type, String category, String comment) {
        this(type, category, comment, null);
    }

    /**
     * Background task event with category, comment and customEventParameters
     */
    public IOLBackgroundTaskEvent(IOLBackgroundTaskEventType type, String category, String comment, Map<String, String> customParams) {
        // getIdentifier() is overridable but is called from the constructor, so it must return
        // only the static constant.
        setIdentifier(getIdentifier());
        // A null type throws NullPointerException here.
        setState(type.getState());

        setComment(comment);
        setCategory(category);
        // A null map is skipped, so customParams stays null.
        setCustomParams(customParams);
    }

    @Override
    public String getIdentifier() {
        return IOLBackgroundTaskEvent.eventIdentifier;
    }
}
