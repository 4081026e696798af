/*
 * Loads, caches and exposes the library's configuration for one session type. loadConfig first
 * tries the cache file daltalix/<prefix>config.dat under the app files directory, which must pass
 * a CrcFileStore check. If that fails, it falls back to a raw resource named
 * <prefix>daltalix_lib_config. Both paths read the whole stream into a JSONObject and pass it to
 * the private constructor, which fills each setting with a default when its key is absent and
 * rejects a document without configuration.tcf.vendors. saveToCache and deleteCache manage that
 * same cache file, and the raw JSON is kept for toString and for caching.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class IOLConfig {
  private final Long configTtl;
  private final String configVersion;
  private final String privacySetting;
  private final int hashingType;
  private final int cacheTtl;
  private final int maxBulkEvents;
  private final String formatVersion;
  private final boolean offlineMode;

  private final JSONObject configJson;
  private final JSONObject activeEvents;
  private final JSONObject tcfConfig;

  /**
   * Throws JSONException unless there is a "configuration" object holding a "tcf" object with a
   * "vendors" key. Every other key falls back to a default. For example,
   * {"configuration":{"tcf":{"vendors":[]}}} gives configTtl 86400, cacheTtl 86400, maxBulkEvents
   * 50 and hashing 0, which is MD5.
   */
  private IOLConfig(JSONObject configuration, IOLSessionType sessionType) throws JSONException {
    configJson = configuration;
    final String defaultPrivacySetting = PrivacyDefaults.DEFAULT_PRIVACY_SETTING;
    // Used only when "offlineMode" is absent, so the session type decides the fallback value.
    final boolean defaultOfflineMode = SessionTypes.isSzm(sessionType);
    formatVersion = configuration.optString("formatVersion", "1.0.0");
    configTtl = configuration.optLong("configTtl", 86400);
    DebugLog.debug(configuration.toString());
    JSONObject configurationJson = configuration.getJSONObject("configuration");
    configVersion = configurationJson.optString("configVersion", "1.0");
    privacySetting = configurationJson.optString("privacySetting", defaultPrivacySetting);
    hashingType = configurationJson.optInt("hashing", 0);
    cacheTtl = configurationJson.optInt("cache", 86400);
    maxBulkEvents = configurationJson.optInt("maxBulkEvents", 50);
    JSONObject activeEventsJson = configurationJson.optJSONObject("activeEvents");
    if (activeEventsJson == null) { // no active events found
      // fallback to empty JSON object
      activeEventsJson = new JSONObject();
    }
    activeEvents = activeEventsJson;
    tcfConfig = configurationJson.getJSONObject("tcf"); // throws JSONException if not found
    if (!tcfConfig.has("vendors")) {
      throw new JSONException("TCF vendors are missing in configuration");
    }
    offlineMode = configurationJson.optBoolean("offlineMode", defaultOfflineMode);
  }

  static IOLConfig fromInputStream(InputStream input, boolean closeInputStream,
                                   IOLSessionType sessionType)
      throws JSONException, NoSuchElementException, IOException {
    JSONObject jsonObject;
    try {
      // The \A delimiter makes Scanner return the entire stream as one token, and an empty stream
      // throws NoSuchElementException. A top-level JSON value that is not an object fails the cast
      // with ClassCastException.
      String json = new Scanner(input).useDelimiter("\\A").next();
      jsonObject = (JSONObject) new JSONTokener(json).nextValue();
    } finally {
      // The stream is closed whether or not parsing succeeds, and a close failure is logged and
      // ignored.
      if (closeInputStream) {
        try {
          input.close();
        } catch (Exception e) {
          DebugLog.logError(e + " while closing inputstream in fromInputStream");
        }
      }
    }
    return new IOLConfig(jsonObject, sessionType);
  }

  /**
   * Every exception inside is caught, whether from a CRC mismatch or a read or parse error, and
   * all but a missing file are logged. Each one ends in the FileNotFoundException at the bottom,
   * so callers see either a config or that exception.
   */
  static IOLConfig readCachedConfig(Context context, IOLSessionType sessionType) throws IOException, JSONException, NoSuchElementException {
    InputStream input = null;
    try {
      final File daltalixDir = new File(context.getFilesDir(), "daltalix");
      File f = null;
      try {
        f = new File(daltalixDir, SessionTypes.getPrefix(sessionType) + "config.dat");
        input = new FileInputStream(f);

        String json = new Scanner(input).useDelimiter("\\A").next();
        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

        if (json.length() > 0) {
          // The file is parsed into a config only after CrcFileStore confirms its CRC for the
          // content just read. A mismatch discards the cache.
          if (!CrcFileStore.checkCrc(f, json, sessionType)) {
            DebugLog.error("CRC check on Config(" + f.getName() + ") failed! Discarding corrupted events!");
          } else {
            try {
              return new IOLConfig(jsonObject, sessionType);
            } catch (Exception e) {
              DebugLog.error(e + " when parsing Config(" + f.getName() + "):" + e.getMessage());
            }
          }
        }
      } catch (FileNotFoundException ignore) {
      } catch (Exception readException) {
        DebugLog.error(readException + " when reading Config: " + readException.getMessage());
      }
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          DebugLog.logWarning(e + " while closing IOLStats inputstream");
        }
      }
    }
    throw new FileNotFoundException();
  }

  /**
   * Returns null instead of throwing. When no resource exists, the id is 0 and openRawResource
   * fails. A JSONException selects the invalid-file message, and any other exception selects the
   * not-found message.
   */
  static IOLConfig loadDefaultConfig(Context context, IOLSessionType sessionType) {
    try {
      int resource = getDefaultConfigResId(context, sessionType);
      InputStream input = context.getResources().openRawResource(resource);
      return IOLConfig.fromInputStream(input, true, sessionType);
    } catch (Exception e) {
      if (e instanceof JSONException) {
        DebugLog.error("The ExampleMetrics default config file is invalid! Please contact ExampleMetrics for further assistance.");
      } else {
        DebugLog.error("The ExampleMetrics default config file could not be found! Please make sure you included the ExampleMetrics Library correctly (see Integration Guide)!");
      }
      DebugLog.error(e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Cache first, then the bundled default, and the result is null when both fail. A default loaded
   * here is not written back to the cache by this method.
   */
  static IOLConfig loadConfig(Context context, IOLSessionType sessionType) {
    IOLConfig config;
    try {
      config = IOLConfig.readCachedConfig(context, sessionType);
    } catch (Exception e) {
      DebugLog.error("No cached config file found. Using default config from resources.");
      config = IOLConfig.loadDefaultConfig(context, sessionType);
    }
    return config;
  }

  private static int getDefaultConfigResId(Context context, IOLSessionType sessionType) {
    // getIdentifier returns 0 when no raw resource such as "<prefix>daltalix_lib_config" exists.
    return context.getResources().getIdentifier(context.getPackageName() + ":raw/" + SessionTypes.getPrefix(sessionType) + "daltalix_lib_config", null, null);
  }

  static boolean hasDefaultConfig(Context context, IOLSessionType sessionType) {
    return getDefaultConfigResId(context, sessionType) != 0;
  }

  /**
   * Writes the JSON exactly as parsed, including keys this class ignores, so a later
   * readCachedConfig rebuilds the same values.
   */
  void saveToCache(Context context, IOLSessionType sessionType) {
    File daltalixDir = new File(context.getFilesDir(), "daltalix");

    File configCache;
    if (!daltalixDir.exists()) {
      daltalixDir.mkdirs();
    }

    configCache = new File(daltalixDir, SessionTypes.getPrefix(sessionType) + "config.dat");

    CrcFileStore.writeJson(configCache, this.configJson);
  }

  @Override
  public String toString() {
    return this.configJson.toString();
  }

  /**
   * Returns false, after logging, when "automaticProcess" is missing or cannot be read as a
   * boolean.
   */
  boolean isAutomaticProcess() {
    if (tcfConfig == null) {
      DebugLog.error("The ExampleMetrics default config file could not be found! Please make sure you included the ExampleMetrics Library correctly (see Integration Guide)!");
      return false;
    }
    try {
      return tcfConfig.getBoolean("automaticProcess");
    } catch (JSONException e) {
      DebugLog.error(e + " when reading Config: " + e.getMessage());
    }
    return false;
  }

  public HashingTypes getHashingType() {
    return HashingTypes.fromValue(hashingType);
  }

  /**
   * A non-integer entry stops the loop with what was collected so far. For example, [1,"x",3]
   * yields [1].
   */
  List<Integer> getVendors() {
    final List<Integer> result = new ArrayList<Integer>();
    JSONArray vendors = tcfConfig.optJSONArray("vendors");
    if (vendors == null) {
      return result;
    }
    try {
      for (int i = 0; i < vendors.length(); i++) {
        result.add(vendors.getInt(i));
      }
    } catch (JSONException e) {
      DebugLog.error(e + " when reading Config: " + e.getMessage());
    }
    return result;
  }

  /**
   * Does nothing when the daltalix directory is absent. Otherwise CrcFileStore.deleteWithCrc
   * removes this session type's cache file.
   */
  static void deleteCache(Context context, IOLSessionType sessionType) {
    final File daltalixDir = new File(context.getFilesDir(), "daltalix");
    File configCache;
    if (daltalixDir.exists()) {
      configCache = new File(daltalixDir, SessionTypes.getPrefix(sessionType) + "config.dat");
      CrcFileStore.deleteWithCrc(configCache);
    }
  }

  /**
   * A missing or non-array entry for the identifier throws inside and yields false. With
   * {"gesture":["news"]}, category "news" matches and null does not. A "*" entry matches any
   * category, including null.
   */
  boolean isEventActive(String identifier, String category) {
    if (activeEvents != null) {
      try {
        JSONArray activeVals = activeEvents.getJSONArray(identifier);
        if (activeVals != null) {
          for (int i = 0; i < activeVals.length(); ++i) {
            String val = activeVals.getString(i);
            if (val.equals("*") || val.equals(category)) return true;
          }
        }
      } catch (JSONException e) {
      }
    } else {
      DebugLog.error("The ExampleMetrics default config file could not be found! Please make sure you included the ExampleMetrics Library correctly (see Integration Guide)!");
    }
    return false;
  }

  int getCacheTtl() {
    return cacheTtl;
  }

  Long getConfigTtl() {
    return configTtl;
  }

  String getConfigVersion() {
    return configVersion;
  }

  int getMaxBulkEvents() {
    return maxBulkEvents;
  }

  boolean isOfflineMode() {
    return offlineMode;
  }

  public enum HashingTypes {
    MD5(0),
    MD5_SHA256(1),
    SHA256(2);

    private int value;

    HashingTypes(int value) {
      this.value = value;
    }

    /**
     * Linear search over the three constants. An unmatched value such as 5 falls back to MD5, so a
     * bad hashing setting never fails.
     */
    static HashingTypes fromValue(int value) {
      for (HashingTypes hashingTypes : HashingTypes.values()) {
        if (hashingTypes.getValue() == value) {
          return hashingTypes;
        }
      }
      return MD5;
    }

    public int getValue() {
      return value;
    }
  }
}
