package de.daltalix.lib;

/**
 * The session types of this library. The state is the name printed in log lines.
 */
public enum IOLSessionType {
    SZM("SZM"),
    OEWA("OEWA");

    final String state;

    IOLSessionType(String state) {
        this.state = state;
    }
}
