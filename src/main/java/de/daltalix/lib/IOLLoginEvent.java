package de.daltalix.lib;

import java.util.Map;

/**
 * The IOLLoginEvent is used to track logins.
 *
 * <pre>IOLLoginEvent event1 = new IOLLoginEvent(IOLLoginEventType.Succeeded);
 * IOLLoginEvent event2 = new IOLLoginEvent(IOLLoginEventType.Failed, "manual", "success");
 * IOLLoginEvent event3 = new IOLLoginEvent(IOLLoginEventType.Logout, "filled_in", "empty");</pre>
 */
public class IOLLoginEvent extends IOLEvent {
    /**
     * Shared by every instance and returned by getIdentifier, so the identifier is always "login".
     */
    public static final String eventIdentifier = "login";

    /**
     * Instantiates a new IOLLoginEvent with identifier "login" and a state value according to {@code _type}.
     *
     * @param _type The event type.
     */
    public IOLLoginEvent(IOLLoginEventType _type) {
        // Passes no category or comment. Every constructor delegates down to the four-argument
        // one.
        this(_type, null, null);
    }

    /**
     * Instantiates a new IOLLoginEvent with identifier "login" and a state value according to {@code _type}.
     *
     * @param _type     The event type.
     * @param _category The event category. {@code null} for no category.
     * @param _comment  The event comment. {@code null} for no comment.
     */
    public IOLLoginEvent(IOLLoginEventType _type, String _category, String _comment) {
        this(_type, _category, _comment, null);
    }

    /**
     * Instantiates a new IOLLoginEvent with identifier "login" and a state value according to {@code _type}.
     *
     * @param _type         The event type.
     * @param _category     The event category. {@code null} for no category.
     * @param _comment      The event comment. {@code null} for no comment.
     * @param _customParams The event custom parameters. {@code null} for no custom parameters.
     */
    public IOLLoginEvent(IOLLoginEventType _type, String _category, String _comment, Map<String, String> _customParams) {
        super();
        // The overridden getIdentifier is safe to call from the constructor because it returns
        // only a static constant and touches no instance state.
        this.setIdentifier(getIdentifier());
        // _type is dereferenced here, so passing null throws NullPointerException.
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
     * The enum IOLLogin Event Type with every possible login state.
     */
    public enum IOLLoginEventType {
        /**
         * Succeeded iol login event type.
         * <p>
         * The user has logged in.
         */
        Succeeded("succeeded"),
        /**
         * Failed iol login event type.
         * <p>
         * The login has failed.
         */
        Failed("failed"),
        /**
         * Logout iol login event type.
         * <p>
         * The user has logged out.
         */
        Logout("logout");

        private final String state;

        /**
         * The string becomes the event state, e.g. Logout gives "logout", and differs from the
         * entry name in case.
         */
        IOLLoginEventType(String s) {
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
