/*
 * Builds the library's application events. The constructor sets the fixed identifier and takes the
 * state string from the chosen type, so the four types give start, enterForeground,
 * enterBackground and crashed.
 */
package de.daltalix.lib;

/**
 * The library's own event with the identifier "application", logged on the app's lifecycle.
 */
final class IOLApplicationEventPrivate extends IOLEvent {

    static final String eventIdentifier = "application";

    IOLApplicationEventPrivate(IOLApplicationEventPrivateType type) {
        // The class is final, so this getter always yields the constant eventIdentifier.
        setIdentifier(getIdentifier());
        setState(type.getState());
    }

    @Override
    public String getIdentifier() {
        return eventIdentifier;
    }

    enum IOLApplicationEventPrivateType {
        Start("start"), EnterForeground("enterForeground"), EnterBackground("enterBackground"), Crashed("crashed");

        private final String state;

        IOLApplicationEventPrivateType(String state) {
            this.state = state;
        }

        String getState() {
            return state;
        }
    }
}
