package de.daltalix.lib;

import java.util.Map;

/**
 * Class to create an event with the identifier "gesture".
 * <p/>
 * <p><b>Reference:</b>
 * <table>
 * <thead><tr><td><b>Identifier</b></td><td><b>Description</b></td></tr></thead>
 * <tr><td>gesture</td><td>Gesture events</td></tr>
 * </table>
 */
public class IOLGestureEvent extends IOLEvent {

    /**
     * Fixed identifier for this event type; getIdentifier() returns it, and the constructor stores
     * it.
     */
    public static final String eventIdentifier = "gesture";

    /**
     * IOLGestureEventType enum
     * <p><b>Reference:</b>
     * <table>
     * <thead><tr><td><b>Type</b></td><td><b>State</b></td></tr></thead>
     * <tr><td>Shake</td><td><code>"shake"</code></td></tr>
     * </table>
     */
    public enum IOLGestureEventType {
        Shake("shake");

        private final String state;

        IOLGestureEventType(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }


    /**
     * Gesture event
     */
    public IOLGestureEvent(IOLGestureEventType type) {
        // The category and comment are null, and no custom parameters are set.
        this(type, null, null);
    }

    /**
     * Gesture event with category and comment
     */
    public IOLGestureEvent(IOLGestureEventType type, String category, String comment) {
        this(type, category, comment, null);
    }

    /**
     * Gesture event with category, comment and customEventParameters
     */
    public IOLGestureEvent(IOLGestureEventType type, String category, String comment, Map<String, String> customParams) {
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
        return IOLGestureEvent.eventIdentifier;
    }
}
