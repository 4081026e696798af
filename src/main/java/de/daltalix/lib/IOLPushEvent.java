package de.daltalix.lib;

import java.util.Map;

/**
 * The IOLPushEvent is used to track received push notifications.
 *
 * <pre>IOLPushEvent event1 = new IOLPushEvent(IOLPushEventType.Received);
 * IOLPushEvent event2 = new IOLPushEvent(IOLPushEventType.Received, "category from push info", "comment from push info");</pre>
 */
public class IOLPushEvent extends IOLEvent {
    /**
     * Shared by every instance and returned by getIdentifier, so the identifier is always "push".
     */
    public static final String eventIdentifier = "push";

    /**
     * Instantiates a new IOLPushEvent with identifier "push" and a state value according to {@code _type}.
     *
     * @param _type The event type.
     */
    public IOLPushEvent(IOLPushEventType _type) {
        // Passes no category or comment. Construction always ends in the four-argument
        // constructor.
        this(_type, null, null);
    }

    /**
     * Instantiates a new IOLPushEvent with identifier "push" and a state value according to {@code _type}.
     *
     * @param _type     The event type.
     * @param _category The event category. {@code null} for no category.
     * @param _comment  The event comment. {@code null} for no comment.
     */
    public IOLPushEvent(IOLPushEventType _type, String _category, String _comment) {
        this(_type, _category, _comment, null);
    }

    /**
     * Instantiates a new IOLPushEvent with identifier "push" and a state value according to {@code _type}.
     *
     * @param _type         The event type.
     * @param _category     The event category. {@code null} for no category.
     * @param _comment      The event comment. {@code null} for no comment.
     * @param _customParams The event custom parameters. {@code null} for no custom parameters.
     */
    public IOLPushEvent(IOLPushEventType _type, String _category, String _comment, Map<String, String> _customParams) {
        super();

        // getIdentifier only returns a static constant, so it is usable during construction.
        this.setIdentifier(getIdentifier());
        // _type must be non-null, because getState is called on it.
        this.setState(_type.getState());
        this.setComment(_comment);
        this.setCategory(_category);
        this.setCustomParams(_customParams);
    }

    @Override
    public String getIdentifier() {
        return eventIdentifier;
    }

    /**
     * The enum IOLPush Event Type with every possible push state.
     */
    public enum IOLPushEventType {
        /**
         * A push notification was received.
         */
        Received("received");

        private final String state;

        IOLPushEventType(String s) {
            // The string is the recorded state, e.g. Received gives "received".
            state = s;
        }

        /**
         * Returns the state value of the enum entry.
         *
         * @return The state value.
         */
        public String getState() {
            return this.state;
        }
    }


}
