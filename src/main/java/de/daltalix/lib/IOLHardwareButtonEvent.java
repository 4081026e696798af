package de.daltalix.lib;

import java.util.Map;

/**
 * The IOLHardwareButtonEvent is used to track button events.
 *
 * <pre>IOLHardwareButtonEvent event1 = new IOLHardwareButtonEvent(IOLHardwareButtonEvent.IOLHardwareButtonEventType.Pushed);
 * IOLHardwareButtonEvent event2 = new IOLHardwareButtonEvent(IOLHardwareButtonEvent.IOLHardwareButtonEventType.Pushed, "volume_button", "local_button");</pre>
 */
public class IOLHardwareButtonEvent extends IOLEvent {
    /**
     * Shared by every instance and returned by getIdentifier, so the static value and the instance
     * identifier always agree.
     */
    public static final String eventIdentifier = "hardwareButton";

    /**
     * Instantiates a new IOLHardwareButtonEvent with identifier "hardwareButton" and a state value according to {@code _type}.
     *
     * @param _type The event type.
     */
    public IOLHardwareButtonEvent(IOLHardwareButtonEventType _type) {
        // Passes no category and no comment. Every constructor ends in the four-argument one, so
        // the setup lives in one place.
        this(_type, null, null);
    }

    /**
     * Instantiates a new IOLHardwareButtonEvent with identifier "hardwareButton" and a state value according to {@code _type}.
     *
     * @param _type     The event type.
     * @param _category The event category, e.g. a button name. {@code null} for no category.
     * @param _comment  The event comment, e.g. a page name. {@code null} for no comment.
     */
    public IOLHardwareButtonEvent(IOLHardwareButtonEventType _type, String _category, String _comment) {
        this(_type, _category, _comment, null);
    }

    /**
     * Instantiates a new IOLHardwareButtonEvent with identifier "hardwareButton" and a state value according to {@code _type}.
     *
     * @param _type         The event type.
     * @param _category     The event category, e.g. a button name. {@code null} for no category.
     * @param _comment      The event comment, e.g. a page name. {@code null} for no comment.
     * @param _customParams The event custom parameters. {@code null} for no custom parameters.
     */
    public IOLHardwareButtonEvent(IOLHardwareButtonEventType _type, String _category, String _comment, Map<String, String> _customParams) {
        super();
        // Calling the overridden getIdentifier from the constructor is fine because it only
        // returns a static constant and needs no instance field to be set up first.
        this.setIdentifier(getIdentifier());
        // _type must not be null, because getState is called on it and a null throws
        // NullPointerException.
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
     * The enum IOLHardwareButtonEvent Type with every possible button state.
     */
    public enum IOLHardwareButtonEventType {
        /**
         * Pushed iol hardware button event state.
         */
        Pushed("pushed");

        private final String state;

        /**
         * The string is stored as the event state, e.g. Pushed gives "pushed".
         */
        IOLHardwareButtonEventType(String s) {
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
