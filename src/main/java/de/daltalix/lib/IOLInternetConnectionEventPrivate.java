/*
 * Builds the library's connectivity events. The constructor sets the fixed identifier and the
 * state string of the chosen type, so the state is established, lost or switchedInterface.
 */
package de.daltalix.lib;

/**
 * The library's own event with the identifier "internetConnection", logged on connectivity changes.
 */
final class IOLInternetConnectionEventPrivate extends IOLEvent {

    static final String eventIdentifier = "internetConnection";

    IOLInternetConnectionEventPrivate(IOLInternetConnectionEventPrivateType type) {
        // The class is final, so this getter always yields the constant eventIdentifier,
        // internetConnection.
        setIdentifier(getIdentifier());
        setState(type.getState());
    }

    @Override
    public String getIdentifier() {
        return eventIdentifier;
    }

    enum IOLInternetConnectionEventPrivateType {
        Established("established"), Lost("lost"), SwitchedInterface("switchedInterface");

        private final String state;

        IOLInternetConnectionEventPrivateType(String state) {
            this.state = state;
        }

        String getState() {
            return state;
        }
    }
}
