package de.daltalix.lib;

import java.util.Map;

/**
 * The IOLIAPEvent is used to track in app purchases.
 *
 * <pre>IOLIAPEvent event1 = new IOLIAPEvent(IOLIAPEventType.Started);
 * IOLIAPEvent event2 = new IOLIAPEvent(IOLIAPEventType.Cancelled, "subscribe", "success");
 * IOLIAPEvent event3 = new IOLIAPEvent(IOLIAPEventType.Finished, "premium_package", "success");</pre>
 */
public class IOLIAPEvent extends IOLEvent {
    /**
     * Shared by every instance and returned by getIdentifier, so both always yield "iap".
     */
    public static final String eventIdentifier = "iap";

    /**
     * Instantiates a new IOLIAPEvent with identifier "iap" and a state value according to {@code _type}.
     *
     * @param _type The event type.
     */
    public IOLIAPEvent(IOLIAPEventType _type) {
        // Passes no category or comment. All constructors end in the four-argument one.
        this(_type, null, null);
    }

    /**
     * Instantiates a new IOLIAPEvent with identifier "iap" and a state value according to {@code _type}.
     *
     * @param _type     The event type.
     * @param _category The event category. {@code null} for no category.
     * @param _comment  The event comment. {@code null} for no comment.
     */
    public IOLIAPEvent(IOLIAPEventType _type, String _category, String _comment) {
        this(_type, _category, _comment, null);
    }

    /**
     * Instantiates a new IOLIAPEvent with identifier "iap" and a state value according to {@code _type}.
     *
     * @param _type         The event type.
     * @param _category     The event category. {@code null} for no category.
     * @param _comment      The event comment. {@code null} for no comment.
     * @param _customParams The event custom parameters. {@code null} for no custom parameters.
     */
    public IOLIAPEvent(IOLIAPEventType _type, String _category, String _comment, Map<String, String> _customParams) {
        super();
        // getIdentifier only returns a static constant, so calling it during construction needs no
        // subclass field to be initialised.
        this.setIdentifier(getIdentifier());
        // A null _type throws NullPointerException here, because getState is called on it.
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
     * The enum IOLIAP Event Type with every possible in app purchase state.
     */
    public enum IOLIAPEventType {
        /**
         * The purchase is started.
         */
        Started("started"),
        /**
         * Finished in app purchase event type.
         * <p>
         * The purchase has finished.
         */
        Finished("finished"),
        /**
         * The purchase has been cancelled.
         */
        Cancelled("cancelled");

        private final String state;

        /**
         * Each entry carries the state string recorded for the event, e.g. Cancelled gives
         * "cancelled".
         */
        IOLIAPEventType(String s) {
            state = s;
        }

        /**
         * Gets the state value.
         *
         * @return The state value.
         */
        public String getState() {
            return this.state;
        }
    }


}
