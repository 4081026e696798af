/*
 * Chooses the config for a session type. Builds with the debug config flag get the bundled
 * default. Other builds download a fresh config when the stored expiry date has passed, then fall
 * back to the cached file and finally to the default. The nested ConfigExpiryStore keeps one
 * serialized Date per session type under the app's files directory. loadConfig reads that date
 * first, and a successful download, a 304 answer or an error status writes a new one through
 * createExpiryDate. A missing expiry file reads as time zero, which forces a download attempt.
 * initConfigCache seeds the cache with the default config only when no cached file exists.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads, writes and interprets the config file stored on the device of the user.
 */
class ConfigManager
{

  /**
   * Returns on the first source that works, in this order: default (debug flag), downloaded,
   * cached on 304, cached file, default. Exceptions from the download step are caught and logged,
   * so a failed download falls through to the cache.
   */
  static IOLConfig loadConfig(final Context context, final IOLSessionType sessionType) {

    if (BuildConfig.DEBUG_CONFIG_ENABLED) {
      DebugLog.logInfo("DEBUG_CONFIG_ENABLED is enabled. Using local config file!!");
      return IOLConfig.loadDefaultConfig(context, sessionType);
    }
    final Date configExpiryDate = ConfigExpiryStore.readExpiryDate(context, sessionType);
    final Date currentDate = new Date();

    // With the time-zero default from readExpiryDate, this is true when no expiry was ever
    // written.
    if (currentDate.after(configExpiryDate)) {
      // Cached config has expired
      DebugLog.debug("Cached config has expired on " + DateFormatter.formatDate(configExpiryDate));

      JSONObject jsonPayload;
      try {
        PayloadBuilder payloadBuilder = new PayloadBuilder(context, sessionType);
        jsonPayload = payloadBuilder.addApplication()
                .addLibrary()
                .build();
      } catch (Exception e) {
        DebugLog.error(String.format("<%s> " + e
                + " while building config file request: " + e.getMessage(), sessionType));
        // If the request body cannot be built, no download is tried and no expiry is written, so
        // the next call tries again.
        return IOLConfig.loadConfig(context, sessionType);
      }

      HttpURLConnection urlConnection = null;
      try {
        String configUrl = SessionTypes.getConfigUrl(sessionType);
        DebugLog.info(String.format(
                "<%s> Downloading current IOLib config file... (" + configUrl + ")",
                sessionType));

        URL url = new URL(configUrl);
        urlConnection = (HttpURLConnection) url.openConnection();
        // setDoOutput(true) lets the JSON body be written to the request, which makes
        // HttpURLConnection send it as a POST.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        urlConnection.setRequestProperty("Content-type", "application/json");

        String jsonPayloadString = jsonPayload.toString();
        DebugLog.verbose("JSON payload: " + jsonPayloadString);

        OutputStream out = urlConnection.getOutputStream();
        out.write(jsonPayloadString.getBytes("UTF-8"));
        out.flush();
        out.close();

        // getResponseCode completes the request and blocks until the status line arrives, so the
        // body must be written and closed before it.
        int httpStatusCode = urlConnection.getResponseCode();
        DebugLog.debug("HTTP status code: " + httpStatusCode);
        String iolError = urlConnection.getHeaderField("IOLError");
        if (iolError != null) {
          DebugLog.error("IOLError", iolError);
        }
        if ((httpStatusCode >= 200) && (httpStatusCode < 300)) {
          InputStream inputStream;
          // The code unwraps the body itself only when Content-Encoding equals "gzip". Any other
          // encoding, deflate included, is handed to the parser unchanged.
          if (urlConnection.getContentEncoding() != null && urlConnection
                  .getContentEncoding().equals("gzip")) {
            inputStream = new GZIPInputStream(urlConnection
                    .getInputStream());
          } else {
            inputStream = urlConnection.getInputStream();
          }

          IOLConfig configFile = IOLConfig
                  .fromInputStream(inputStream, true, sessionType);
          // The config is cached before the expiry is renewed. createExpiryDate is only called
          // inside the log arguments below, and that call is what writes the new expiry. Dropping
          // the log line would leave the old date, and every later call would download again.
          configFile.saveToCache(context, sessionType);
          DebugLog.info(String.format("<%s> Download successful. New config file has been cached.", sessionType.state));
          DebugLog.debug(String
                  .format("<%s> New config file will be valid until " + DateFormatter.formatDate(ConfigExpiryStore
                          .createExpiryDate(context, configFile
                                  .getConfigTtl(), sessionType)), sessionType.state));
          return configFile;
        } else if (httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
          // On 304 the local config is reused. As in the success branch, the new expiry is written
          // only by the createExpiryDate call inside the log message.
          DebugLog.info(String.format("<%s> Cached config is up to date.", sessionType));

          IOLConfig configFile = IOLConfig
                  .loadConfig(context, sessionType);
          DebugLog.debug(String.format("<%s> Updating config expiration date. Current config file will be valid until "
                  + DateFormatter.formatDate(ConfigExpiryStore.createExpiryDate(context, configFile.getConfigTtl(), sessionType)), sessionType.state));

          return configFile;
        } else {
          // For any other status, the createExpiryDate(86400) call in this message stores an
          // expiry one day ahead, so downloads pause for a day. Control then falls through to the
          // cached file.
          DebugLog.error(String.format("<%s> Error fetching current config file. Will try again, but not before "
                  + DateFormatter.formatDate(ConfigExpiryStore.createExpiryDate(context, 86400L, sessionType)), sessionType.state));
        }
      } catch (MalformedURLException e) {
        DebugLog.error(String.format("<%s> " + e + " when creating url for sending events:"
                + e.getMessage(), sessionType.state));
      } catch (IOException e) {
        // Connection errors are not logged; the cached config is used instead
      } catch (JSONException e) {
        DebugLog.error(String.format("<%s> " + e + " while parsing config file from server: " + e.getMessage(), sessionType.state));
      } catch (NoSuchElementException e) {
        DebugLog.error(String.format("<%s> " + e + " while parsing config file from server: " + e.getMessage(), sessionType.state));
      } catch (Exception e) {
        DebugLog.error(String.format("<%s> " + e + " while fetching/parsing config file from server: " + e.getMessage(), sessionType.state));
      } catch (AssertionError e) {
        DebugLog.warn(e + " while fetchConfigFile()");
      } finally {
        // Runs on every exit from the try, including the two returns, so the connection is always
        // released.
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }

      // Reached after any exception or a non-2xx, non-304 status. In the exception cases no new
      // expiry was written.
      DebugLog.warn(String.format("<%s> Download failed, trying to get config cache file.", sessionType.state));
    } else {
      DebugLog.debug(String.format("<%s> Cached config is still valid (until " + DateFormatter.formatDate(configExpiryDate) + ")", sessionType.state));
    }

    try {
      // A FileNotFoundException here means nothing was cached. Any other exception means the file
      // exists but could not be read. Both cases end in the bundled default.
      IOLConfig cachedConfig = IOLConfig.readCachedConfig(context, sessionType);
      DebugLog.info("<%s> Found cached config file - using it.", sessionType.state);
      return cachedConfig;
    } catch (FileNotFoundException fe) {
      // File not found. Proceed.
      DebugLog.error("<%s> No cached config file found.", sessionType.state);
    } catch (Exception e) {
      DebugLog.error("<%s> " + e + " while reading config file from cache: " + e.getMessage(), sessionType.state);
    }

    DebugLog.debug("<%s> No cached config file found. Using default config from resources.", sessionType.state);
    return IOLConfig.loadDefaultConfig(context, sessionType);
  }

  /**
   * Copies the default config into the cache if no cached config exists yet.
   *
   * @param context
   */
  static void initConfigCache(Context context, IOLSessionType sessionType) {
    // The cached config is read only to check that it exists. Only FileNotFoundException triggers
    // seeding, so a cache file that exists but cannot be read is logged and left as it is.
    try {
      // Check whether a cached config already exists
      IOLConfig.readCachedConfig(context, sessionType);
    } catch (FileNotFoundException fe) {
      // File not found. Proceed.
      DebugLog.info("No cached config file found - initializing config cache.");

      try {
        // Fall back to the default config packaged in the application.
        IOLConfig configFile = IOLConfig.loadDefaultConfig(context, sessionType);
        // Saving the default means a later readCachedConfig finds a file even if no download has
        // succeeded yet.
        configFile.saveToCache(context, sessionType);

        DebugLog.info("Writing config file from resources to cache.");
      } catch (Exception e) {
        DebugLog.error(e + " while reading config file from cache: " + e.getMessage());
      }
    } catch (Exception e) {
      DebugLog.error(e + " while reading config file from cache: " + e.getMessage());
    }
  }

  /**
   * The config expiry date is used while loading the {@link IOLConfig} file to determine whether a
   * cached file should be used or the newest version is fetched from the server.
   */
  static class ConfigExpiryStore
  {

    /**
     * Shares the class lock with writeExpiryDate, so a read never overlaps a write. A missing or
     * unreadable file yields time zero, which callers treat as already expired.
     */
    static synchronized Date readExpiryDate(final Context context, final IOLSessionType sessionType) {
      Date expiryDate = new Date(0);

      try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(
              getExpiryFile(context, sessionType)))) {
        expiryDate = (Date) objectInputStream.readObject();
      } catch (FileNotFoundException e) {
        // File not found - returning default date
      } catch (Exception e) {
        DebugLog.warn(e + " while saving next update date for config file.");
      }

      return expiryDate;
    }

    private static File getExpiryFile(Context context, IOLSessionType sessionType) {
      // Creates the folder on demand. Each session type gets its own expiry file, named by its
      // prefix plus "config.ttl".
      File rootFolder = new File(context.getFilesDir(), "daltalix");
      if (!rootFolder.exists()) {
        rootFolder.mkdirs();
      }

      return new File(rootFolder, SessionTypes.getPrefix(sessionType) + "config.ttl");
    }

    /**
     * Stores time zero, so the next loadConfig for this session type tries a download.
     */
    static Date resetExpiryDate(final Context context, final IOLSessionType sessionType) {
      final Date timeZeroDate = new Date(0);
      ConfigExpiryStore.writeExpiryDate(context, timeZeroDate, sessionType);
      return timeZeroDate;
    }

    /**
     * Converts the TTL to milliseconds, clamps it to between 10 seconds and one day, stores now
     * plus that amount, and returns the date. For example, 5 s becomes 5000 ms and is raised to
     * 10000 ms; 3600 s gives 3600000 ms unchanged; 100000 s is capped at 86400000 ms.
     */
    static Date createExpiryDate(final Context context, Long ttlInSeconds, final IOLSessionType
            sessionType) {
      long ttlInMillis = ttlInSeconds * 1000;

      if (ttlInMillis < 10000L) {
        DebugLog.logVerbose("ConfigTTL(" + ttlInSeconds
                + "sec) smaller than MIN_CONFIG_TTL(10sec) - using MIN_CONFIG_TTL to calculate expiration date!");
        ttlInMillis = 10000L;
      } else if (ttlInMillis > 86400000L) {
        DebugLog.logVerbose("ConfigTTL(" + ttlInSeconds
                + "sec) larger than MAX_CONFIG_TTL(86400sec) - using MAX_CONFIG_TTL to calculate expiration date!");
        ttlInMillis = 86400000L;
      }

      // Persisting here is a side effect callers depend on, even when they only log the returned
      // date.
      final Date expiryDate = new Date((System.currentTimeMillis() + ttlInMillis));

      ConfigExpiryStore.writeExpiryDate(context, expiryDate, sessionType);

      return expiryDate;
    }

    /**
     * A failed write is only logged. The file then keeps its earlier date, or stays missing and
     * reads as time zero.
     */
    private static synchronized void writeExpiryDate(final Context context, final Date nextUpdate, final IOLSessionType sessionType) {
      try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(getExpiryFile(context, sessionType)))) {
        objectOutputStream.writeObject(nextUpdate);
      } catch (Exception e) {
        DebugLog.warn(e + " while saving next update date for config file.");
      }
    }
  }
}
