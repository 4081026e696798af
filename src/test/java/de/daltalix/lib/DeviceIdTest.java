/*
 * Checks which device ids a sent request carries. Under the served config's hashing, the
 * installation id and the Android id both appear as MD5 and as salted SHA256 values, and two
 * requests carry the same ids. DeviceInfo keeps only the keys its hashing type asks for, and none
 * under PIO.
 */
package de.daltalix.lib;

import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class DeviceIdTest extends ServerTestBase {

    /**
     * Gathers the key names into a set, so the comparisons ignore their order.
     */
    private static Set<String> keys(JSONObject object) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static Set<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void installationAndAndroidIdsAreHashedAsTheConfigSaysAndNoneUnderPio() throws Exception {
        // A fixed Android id, so that its expected hashes can be written out.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
        IOLSession session = start(IOLSessionType.SZM);
        logAndSend(session, new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
        logAndSend(session, new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout));
        JSONObject first = server.received.poll().getJSONObject("client").getJSONObject("uuids");
        JSONObject second = server.received.poll().getJSONObject("client").getJSONObject("uuids");
        // The served config says hashing 1: MD5 under the plain key and SHA256 beside it.
        assertEquals(setOf("installationId", "installationIdSHA256", "androidId", "androidIdSHA256"), keys(first));
        // The ids match from one request to the next, since the installation id is read back from
        // its file.
        assertEquals(first.toString(), second.toString());
        // Standard MD5 hex: two digits per byte, with the leading zero of 0x07 kept.
        assertEquals("5607d56643968391e7a117cf0e62a35f", first.getString("androidId"));
        assertEquals(HashUtils.saltedHash("android-2"), first.getString("androidIdSHA256"));
        assertEquals(HashUtils.md5Hex(InstallationId.getInstallationId(app)), first.getString("installationId"));

        assertEquals(setOf("installationId", "androidId"), new DeviceInfo(app, IOLSessionPrivacySetting.LIN,
                IOLConfig.HashingTypes.MD5).uuids.keySet());
        assertEquals(setOf("installationIdSHA256", "androidIdSHA256"), new DeviceInfo(app, IOLSessionPrivacySetting.LIN,
                IOLConfig.HashingTypes.SHA256).uuids.keySet());
        // Under PIO no ids are collected, even though the hashing type asks for both kinds.
        assertEquals(Collections.emptyMap(), new DeviceInfo(app, IOLSessionPrivacySetting.PIO,
                IOLConfig.HashingTypes.MD5_SHA256).uuids);
    }
}
