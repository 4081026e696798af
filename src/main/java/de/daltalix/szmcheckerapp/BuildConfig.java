package de.daltalix.szmcheckerapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.daltalix.szmcheckerapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SZMCheckerApp";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "2.2.0";
  public static final String EXIT_URL_STRING = "https://apptest.checker.example/finished";
  public static final String PREF_CHECKER_APP = "SZMCheckerApp";
  public static final String OFFER_IDENTIFIER = "iamtest";
  public static final String ENTRY_URL_STRING = "https://apptest.checker.example";
}
