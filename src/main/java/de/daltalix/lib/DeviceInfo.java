/*
 * Takes a one-time snapshot, at construction, of app, screen, locale, OS, hardware and carrier
 * details plus hashed device identifiers; all fields are final afterwards. Identifiers are
 * gathered only when the privacy setting is not PIO. The installation id is added whenever it is
 * non-null, the advertising id when the Play Services classes are on the classpath, and the
 * Android id when that advertising id is null or DebugFlag is on. putHashed stores each id as MD5,
 * salted SHA-256 or both, according to the configured hashing type.
 */
package de.daltalix.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class DeviceInfo {
    final String packageName;
    final String versionName;
    final int versionCode;
    final String screenSize;
    final int dpi;
    final int screenLayout;
    final String language;
    final String country;
    final String osVersion;
    final String deviceModel;
    final String carrier;
    /**
     * Read-only map from id name, possibly suffixed with "SHA256", to its hashed value; it is
     * empty under PIO.
     */
    final Map<String, String> uuids;

    /**
     * Detects Play Services only by reflection on two classes. It does not check whether the
     * services are installed or usable on the device.
     */
    private boolean isGooglePlayServicesAvailable() {

        boolean playServicesAvailable = false;

        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            // both classes exist
            playServicesAvailable = true;
        } catch (ClassNotFoundException e) {
            // could not find classes
        }

        return playServicesAvailable;
    }

    DeviceInfo(Context context, IOLSessionPrivacySetting privacySetting, IOLConfig.HashingTypes hashingType) {
        packageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.warn(e + " when trying to retrieve PackageInfo:" + e.getMessage());
            // error handling is done below
        }

        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } else {
            // Fallback values used when the package lookup throws.
            versionName = "0.0.0";
            versionCode = -1;
        }

        final Resources res = context.getResources();

        // calc screen dimension
        final DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // For example, 1080 by 1920 pixels becomes "1080x1920". Locale.US keeps the digits ASCII
        // regardless of device locale.
        screenSize = String.format(Locale.US, "%sx%s", displayMetrics.widthPixels, displayMetrics.heightPixels);

        // dpi
        dpi = displayMetrics.densityDpi;

        // layout config
        screenLayout = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        final Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();

        osVersion = Build.VERSION.RELEASE;

        // Six Build fields joined with commas, in the order manufacturer, model, device, brand,
        // hardware, product.
        deviceModel = String.format(Locale.US, "%s,%s,%s,%s,%s,%s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.BRAND, Build.HARDWARE, Build.PRODUCT);

        // carrier
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator name is tried first. A null or empty result, or a SecurityException,
        // falls back to the network operator name. carrier stays null when there is no telephony
        // service.
        String carrier = null;
        if (telephonyManager != null) {
            try {
                carrier = telephonyManager.getSimOperatorName();
            } catch (SecurityException e) {
                DebugLog.warn(e + " while reading sim operator name: " + e.getMessage());
                // read sim operator name failed. that's okay, we'll try the network provider
            }
            if (carrier == null || carrier.length() == 0) {
                try {
                    carrier = telephonyManager.getNetworkOperatorName();
                } catch (SecurityException e) {
                    // read network operator name failed. that's okay, carrier stays null
                    DebugLog.warn(e + " while reading network operator name: " + e.getMessage());
                }
            }
        }
        this.carrier = carrier;

        Map<String, String> ids = new HashMap<>();

        // A null privacy setting is handled like any non-PIO setting, so identifiers are still
        // collected.
        if (privacySetting == null || !privacySetting.equals(IOLSessionPrivacySetting.PIO)) {
            String installationId = InstallationId.getInstallationId(context);
            if (installationId != null) {
                putHashed(ids, "installationId", installationId, hashingType);
            }

            // When the Play Services classes are absent, neither the advertising id nor the
            // Android id is added; only the installation id can be present.
            if (isGooglePlayServicesAvailable()) {
                final String advertisingIdentifier = AdvertisingIdHelper.getAdvertisingId(context);
                if (advertisingIdentifier != null) {
                    putHashed(ids, "advertisingIdentifier", advertisingIdentifier, hashingType);
                }

                // Example: with DebugFlag off and an advertising id found, only installationId and
                // advertisingIdentifier are present. With DebugFlag on, androidId is added as
                // well.
                if (advertisingIdentifier == null || DebugFlag.isEnabled()) {
                    // the android id is only logged if the advertising id could not be retrieved or device ids are enabled
                    if (DebugFlag.isEnabled()) {
                        DebugLog.debug("Device ids are enabled and will also be logged.");
                    } else {
                        DebugLog.debug("Logging device ids because Google Play Services are not available on device.");
                    }
                    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (androidId != null) {
                        putHashed(ids, "androidId", androidId, hashingType);
                    }
                }
            } else {
                DebugLog.info("Google Play Services dependency configuration missing. Skip logging Advertising Identifier");
            }

        }

        // Wrapped so holders of this DeviceInfo cannot change the collected ids.
        uuids = Collections.unmodifiableMap(ids);
    }

    /**
     * With SHA256 the key gains a suffix, so installationId is stored as "installationIdSHA256".
     * MD5_SHA256 stores both the plain and the suffixed key.
     */
    private void putHashed(final Map<String, String> map, final String key, final String value, final IOLConfig.HashingTypes hashingType) {
        switch (hashingType) {
            case MD5: {
                map.put(key, HashUtils.md5Hex(value));
                break;
            }
            case SHA256: {
                map.put(key + "SHA256", HashUtils.saltedHash(value));
                break;
            }
            case MD5_SHA256: {
                map.put(key, HashUtils.md5Hex(value));
                map.put(key + "SHA256", HashUtils.saltedHash(value));
                break;
            }
        }
    }
}
