package de.daltalix.lib;

import java.util.Map;

/**
 * Class to create an event with the identifier "advertisement".
 * <p/>
 * <p><b>Reference:</b>
 * <table>
 * <thead><tr><td><b>Identifier</b></td><td><b>Description</b></td></tr></thead>
 * <tr><td>advertisement</td><td>Advertisement contents</td></tr>
 * </table>
 */
public class IOLAdvertisementEvent extends IOLEvent {

    /**
     * Fixed identifier for this event type; getIdentifier() returns it, and the constructor stores
     * it.
     */
    public static final String eventIdentifier = "advertisement";

    /**
     * IOLAdvertisementEventType enum
     * <p><b>Reference:</b>
     * <table>
     * <thead><tr><td><b>Type</b></td><td><b>State</b></td></tr></thead>
     * <tr><td>Open</td><td><code>"open"</code></td></tr>
     * <tr><td>Close</td><td><code>"close"</code></td></tr>
     * </table>
     */
    public enum IOLAdvertisementEventType {
        /**
         * Each type maps to the state string that is stored on the event.
         */
        Open("open"), Close("close");

        private final String state;

        IOLAdvertisementEventType(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }


    /**
     * Advertisement event
     */
    public IOLAdvertisementEvent(IOLAdvertisementEventType type) {
        // The category and comment are null, and no custom parameters are set.
        this(type, null, null);
    }

    /**
     * Advertisement event with category and comment
     */
    public IOLAdvertisementEvent(IOLAdvertisementEventType type, String category, String comment) {
        this(type, category, comment, null);
    }

    /**
     * Advertisement event with category, comment and customEventParameters
     */
    public IOLAdvertisementEvent(IOLAdvertisementEventType type, String category, String comment, Map<String, String> customParams) {
        // getIdentifier() is overridable but is called from the constructor, so it must return
        // only the static constant and never a subclass field.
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
        return IOLAdvertisementEvent.eventIdentifier;
    }
}
