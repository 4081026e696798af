/*
 * Runs a unit of work and keeps any Exception thrown by execute() from escaping run(). Subclasses
 * put their work in execute(), and a failure there is logged as a plain stack trace through
 * DebugLog.
 */
package de.daltalix.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

abstract class ErrorReportingTask implements Runnable {
    @Override
    public void run() {
        try {
            execute();
        } catch (final Exception e) {
            DebugLog.error("An unexpected Exception has been thrown. Please report the following stacktrace to Examplesoft.\n");
            DebugLog.error("Examplesoft library version 2.4.0(706)\n");

            // The trace is rendered into a string so that it goes through DebugLog. If that fails
            // too, the trace goes to standard error, but only in debug mode.
            try {
                // log the stack trace of the real exception
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.close();
                DebugLog.error(sw.toString());
            } catch (Exception ex) {
                if (IOLSession.isDebugModeEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract void execute();
}
