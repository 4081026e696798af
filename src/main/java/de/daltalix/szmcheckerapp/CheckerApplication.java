/*
 * Initializes the SZM-type IOLSession once at each process start, passing the build's offer
 * identifier, two empty strings, a false flag and the LIN privacy setting.
 */
package de.daltalix.szmcheckerapp;

import android.app.Application;

import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionPrivacySetting;
import de.daltalix.lib.IOLSessionType;

public class CheckerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        session.initIOLSession(this, 
                BuildConfig.OFFER_IDENTIFIER, "", "", 
                false, 
                IOLSessionPrivacySetting.LIN);
    }

}
