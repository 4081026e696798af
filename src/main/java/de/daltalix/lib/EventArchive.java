/*
 * Persists queued events as JSON arrays in two files and restores them: one file for events still
 * waiting, one for events handed to the sender. Writes drop expired events according to the config
 * TTL before storing through CrcFileStore. Reads delete oversized or CRC-failing files and return
 * an empty array on every failure, so callers never receive null. hasSendingEvents only tests
 * whether the sending file exists.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Keeps pending events in "events.dat" and events handed to the sender in "sending.dat", both
 * under files/daltalix and both written and read through CrcFileStore.
 */
final class EventArchive {

    private final File eventsFile;
    private final File sendingFile;

    public EventArchive(Context context) {
        final File path = new File(context.getFilesDir(), "daltalix");
        if (!path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }
        eventsFile = new File(path, "events.dat");
        sendingFile = new File(path, "sending.dat");
    }

    /**
     * Returns false for a null array without touching the file; otherwise it returns the result of
     * the CrcFileStore write.
     */
    boolean saveEvents(JSONArray events, IOLConfig config) {
        if (events != null) {
            return writeEvents(eventsFile, events, config);
        }
        return false;
    }

    boolean saveSendingEvents(JSONArray events, IOLConfig config) {
        if (events != null) {
            return writeEvents(sendingFile, events, config);
        }
        return false;
    }

    /**
     * The sending file's existence, not its content, marks pending sending events, and
     * clearSendingEvents removes it.
     */
    boolean hasSendingEvents() {
        return sendingFile.exists();
    }

    JSONArray loadEvents(IOLSessionType sessionType) {
        return readEvents(eventsFile, sessionType);
    }

    JSONArray loadSendingEvents(IOLSessionType sessionType) {
        return readEvents(sendingFile, sessionType);
    }

    void clearEvents() {
        if (eventsFile.exists()) {
            CrcFileStore.deleteWithCrc(eventsFile);
        }
    }

    void clearSendingEvents() {
        if (hasSendingEvents()) {
            CrcFileStore.deleteWithCrc(sendingFile);
        }
    }

    private boolean writeEvents(final File file, final JSONArray events, final IOLConfig config) {
        JSONArray cachedEvents = events;
        if (config != null) {
            // Without a config, every event is written regardless of age.
            cachedEvents = JsonUtils.filterExpired(events, config.getCacheTtl());
        }
        return CrcFileStore.writeText(file, cachedEvents.toString());
    }

    private JSONArray readEvents(File file, IOLSessionType sessionType) {
        if (file.exists()) {
            // The long divisions truncate before the double conversion. So 2,097,151 bytes yields
            // 1 and the file is kept, while 2,097,152 bytes yields 2 and the file is deleted.
            double fSize = file.length() / 1024 / 1024;
            if (fSize >= 2) {
                CrcFileStore.deleteWithCrc(file);
                DebugLog.error("Deleted archived events, since file size >= 2MB.");
                return new JSONArray();
            }
        }
        // Reading requires the session to be initialized in CrcFileStore. Otherwise an existing
        // file is left in place and an empty array is returned.
        if (!file.exists() || !CrcFileStore.isSessionInitialized(sessionType)) {
            return new JSONArray();
        }
        FileReader fileReader;
        String str = "";
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            // readLine strips line terminators, so both the CRC check and the parser see the
            // content joined without newlines.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            str = stringBuilder.toString();
            if (str.length() > 0) {
                // A CRC mismatch deletes the file along with its checksum, so the corrupted batch
                // is not read again.
                if (!CrcFileStore.checkCrc(file, str, sessionType)) {
                    DebugLog.error("CRC check on event archive (" + file.getName() + ") failed! Discarding corrupted events!");
                    CrcFileStore.deleteWithCrc(file);
                    return new JSONArray();
                }
                try {
                    // A top-level value that is not an array makes the cast throw. That exception
                    // is caught below, and an empty array is returned.
                    return (JSONArray) new JSONTokener(str).nextValue();
                } catch (JSONException e) {
                    DebugLog.error(e + " when parsing events(" + file.getName() + "):" + e.getMessage());
                    // invalid json
                } catch (Exception e) {
                    DebugLog.error(e + " when parsing events(" + file.getName() + "):" + e.getMessage());
                    // other exception
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            DebugLog.error(fileNotFoundException + " when unarchiving events(" + file.getName() + "):" + fileNotFoundException.getMessage());
        } catch (IOException ioException) {
            DebugLog.error(ioException + " when unarchiving events(" + file.getName() + "):" + ioException.getMessage());
        } catch (Exception ex) {
            DebugLog.error(ex + " when unarchiving events(" + file.getName() + "):" + ex.getMessage());
        } catch (AssertionError ex) {
            DebugLog.error(ex + " when unarchiving events(" + file.getName() + "):" + ex.getMessage());
        }

        // Reached after any caught failure, and for an empty file.
        return new JSONArray();
    }

}
