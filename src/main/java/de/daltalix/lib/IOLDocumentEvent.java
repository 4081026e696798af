package de.daltalix.lib;

import java.util.Map;

/**
 * Class to create an event with the identifier "document".
 * <p/>
 * <p><b>Reference:</b>
 * <table>
 * <thead><tr><td><b>Identifier</b></td><td><b>Description</b></td></tr></thead>
 * <tr><td>document</td><td>State of an opened document</td></tr>
 * </table>
 */
public class IOLDocumentEvent extends IOLEvent {

    /**
     * Fixed identifier for this event type; getIdentifier() returns it, and the constructor stores
     * it.
     */
    public static final String eventIdentifier = "document";

    /**
     * IOLDocumentEventType enum
     * <p><b>Reference:</b>
     * <table>
     * <thead><tr><td><b>Type</b></td><td><b>State</b></td></tr></thead>
     * <tr><td>Open</td><td><code>"open"</code></td></tr>
     * <tr><td>Edit</td><td><code>"edit"</code></td></tr>
     * <tr><td>Close</td><td><code>"close"</code></td></tr>
     * </table>
     */
    public enum IOLDocumentEventType {
        /**
         * Each type maps to the state string that is stored on the event.
         */
        Open("open"), Edit("edit"), Close("close");

        private final String state;

        IOLDocumentEventType(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }


    /**
     * Document event
     */
    public IOLDocumentEvent(IOLDocumentEventType type) {
        // The category and comment are null, and no custom parameters are set.
        this(type, null, null);
    }

    /**
     * Document event with category and comment
     */
    public IOLDocumentEvent(IOLDocumentEventType type, String category, String comment) {
        this(type, category, comment, null);
    }

    /**
     * Document event with category, comment and customEventParameters
     */
    public IOLDocumentEvent(IOLDocumentEventType type, String category, String comment, Map<String, String> customParams) {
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
        return IOLDocumentEvent.eventIdentifier;
    }
}
