/*
 * Reports the state of the active network through ConnectivityManager, first checking at runtime
 * that ACCESS_NETWORK_STATE is granted. getConnectionType maps the active network's type to a
 * ConnectionType. isConnected gives a yes/no answer. Without the permission the two differ: the
 * type is UNKNOWN, but connectivity is reported as true.
 */
package de.daltalix.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

/**
 * This is a util class that helps noting the connection state of the current network connection.
 */

final class ConnectionUtils
{

  /**
   * Returns NOT_CONNECTED when there is no active network or it is not connected. Otherwise it
   * maps the Android network type through fromValue.
   */
  static final ConnectionType getConnectionType(final Context context) {
    final Context appContext = context.getApplicationContext();
    final PackageManager pm = appContext.getPackageManager();
    final int permission = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, appContext
            .getPackageName());
    if (permission == PackageManager.PERMISSION_DENIED) {
      DebugLog.reportMissingPermission(Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the type of the current connection.");
      return ConnectionType.UNKNOWN;
    }
    ConnectivityManager cm = (ConnectivityManager) appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
    if (isConnected) {
      return ConnectionType.fromValue(activeNetwork.getType());
    }
    return ConnectionType.NOT_CONNECTED;
  }

  static final boolean isConnected(final Context context) {
    final Context appContext = context.getApplicationContext();
    final PackageManager pm = appContext.getPackageManager();
    final int permission = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, appContext
            .getPackageName());
    if (permission == PackageManager.PERMISSION_DENIED) {
      DebugLog.reportMissingPermission(Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the connectivity of the active connection.");
      // Can't say anything about connectivity, so let's err on the side of caution and say we are.
      return true;
    }
    ConnectivityManager cm = (ConnectivityManager) appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Null from getActiveNetworkInfo means there is no default network, which counts as not
    // connected.
    return (activeNetwork != null && activeNetwork.isConnected());
  }

  /**
   * Type of the current connection; unknown network types are cached by their value.
   */
  static final class ConnectionType
  {

    /**
     * These codes are what getValue returns. fromValue picks the constants by comparing
     * ConnectivityManager type constants and the sentinels -1 and Integer.MIN_VALUE, not these
     * codes.
     */
    static final ConnectionType UNKNOWN = new ConnectionType(Integer.MIN_VALUE);
    static final ConnectionType NOT_CONNECTED = new ConnectionType(0);
    static final ConnectionType MOBILE = new ConnectionType(1);
    static final ConnectionType WIFI = new ConnectionType(2);

    /**
     * Holds one instance per unrecognized network type, so repeated lookups return the same
     * object.
     */
    private final static SparseArray<ConnectionType> typeCache = new SparseArray<ConnectionType>();

    private final int value;

    private ConnectionType(int value) {
      this.value = value;
    }

    /**
     * Known types map to the shared constants. Any other type, for example 9, creates
     * ConnectionType(9) on its first lookup, stores it, and returns that same instance on later
     * calls with 9.
     */
    static ConnectionType fromValue(final int networkType) {
      if (networkType == -1) {
        return NOT_CONNECTED;
      } else if (networkType == Integer.MIN_VALUE) {
        return UNKNOWN;
      } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
        return MOBILE;
      } else if (networkType == ConnectivityManager.TYPE_WIFI) {
        return WIFI;
      } else {
        ConnectionType cachedType = typeCache.get(networkType);
        if (cachedType == null) {
          cachedType = new ConnectionType(networkType);
          typeCache.put(networkType, cachedType);
        }
        return cachedType;
      }
    }

    public int getValue() {
      return value;
    }
  }

}
