package de.daltalix.lib;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

final class AdvertisingIdHelper {
    /**
     * Returns null unless Play Services reports success, tracking is not limited and an ID is
     * present. getAdvertisingIdInfo blocks, so callers must not run this on the main thread.
     */
    static String getAdvertisingId(final Context context) {
        String adId = null;
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // The codes come from isGooglePlayServicesAvailable. Only ConnectionResult.SUCCESS
        // leads to a lookup; every other code is only logged.
        switch (availability) {
            case ConnectionResult.SUCCESS:
                // Get Google Play AdId
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // Check if user has opted out of tracking
                    final boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    if (!limitAdTracking) {
                        adId = adInfo.getId();
                        if (adId == null) {
                            DebugLog.info("Advertising ID is null.");
                        }
                    } else {
                        // Log if user disabled Ad Tracking
                        DebugLog.info("Limited AdTracking is enabled.");
                    }
                } catch (Exception e) {
                    // Catch unspecified exception from Google Play Services
                    DebugLog.info("Failed to obtain advertising identifier due to unknown error in Google Play Services");
                }
                break;
            case ConnectionResult.SERVICE_MISSING:
                DebugLog.info("Google Play Services not available or missing permissions.");
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                DebugLog.info("Google Play Services invalid, out-of-date or disabled.");
                break;
            case ConnectionResult.SERVICE_DISABLED:
                DebugLog.info("Google Play Services invalid, out-of-date or disabled.");
                break;
            case ConnectionResult.SERVICE_INVALID:
                DebugLog.info("Google Play Services invalid, out-of-date or disabled.");
                break;
            case ConnectionResult.SERVICE_UPDATING:
                // Google Play Service are currently updated on the device in background.
                // Retry the call after update completed.
                DebugLog.info("Google Play Services are currently being updated on device. Retry after update completed.");
                break;
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                DebugLog.info("Google Play Services not available or missing permissions.");
                break;
            default:
                // This is an unknown error.
                DebugLog.info("Google Play Services not available due to unknown error.");
                break;
        }

        return adId;
    }
}
