package de.daltalix.lib;

import java.util.Map;

/**
 * The IOLOpenAppEvent is used to track app opens (maps or other).
 *
 * <pre>IOLOpenAppEvent event1 = new IOLOpenAppEvent(IOLOpenAppEventType.Maps);
 * IOLOpenAppEvent event2 = new IOLOpenAppEvent(IOLOpenAppEventType.Other);
 * IOLOpenAppEvent event3 = new IOLOpenAppEvent(IOLOpenAppEventType.Other, "google_docs", "success");</pre>
 */
public class IOLOpenAppEvent extends IOLEvent {
    /**
     * Shared by every instance and returned by getIdentifier, so the identifier is always
     * "openApp".
     */
    public static final String eventIdentifier = "openApp";

    /**
     * Instantiates a new IOLOpenAppEvent with identifier "openApp" and a state value according to {@code _type}.
     *
     * @param _type The event type.
     */
    public IOLOpenAppEvent(IOLOpenAppEventType _type) {
        // Passes no category or comment. All constructors delegate to the four-argument one.
        this(_type, null, null);
    }

    /**
     * Instantiates a new IOLOpenAppEvent with identifier "openApp" and a state value according to {@code _type}.
     *
     * @param _type     The event type.
     * @param _category The event category. {@code null} for no category.
     * @param _comment  The event comment. {@code null} for no comment.
     */
    public IOLOpenAppEvent(IOLOpenAppEventType _type, String _category, String _comment) {
        this(_type, _category, _comment, null);
    }

    /**
     * Instantiates a new IOLOpenAppEvent with identifier "openApp" and a state value according to {@code _type}.
     *
     * @param _type         The event type.
     * @param _category     The event category. {@code null} for no category.
     * @param _comment      The event comment. {@code null} for no comment.
     * @param _customParams The event custom parameters. {@code null} for no custom parameters.
     */
    public IOLOpenAppEvent(IOLOpenAppEventType _type, String _category, String _comment, Map<String, String> _customParams) {
        super();
        // getIdentifier returns a static constant, so calling it before construction finishes is
        // harmless.
        this.setIdentifier(getIdentifier());
        // A null _type throws NullPointerException, because getState is called on it.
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
     * The enum IOLOpenApp Event Type with every possible app open state.
     */
    public enum IOLOpenAppEventType {
        /**
         * Maps iol open app event type.
         */
        Maps("maps"),
        /**
         * Other iol open app event type.
         */
        Other("other");

        private final String state;

        /**
         * The string becomes the recorded state, e.g. Maps gives "maps".
         */
        IOLOpenAppEventType(String s) {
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
