package edu.zenveza.learningmachineandroidapp.user;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "edu.zenveza.learningmachineandroidapp.user";
  public static final String BUILD_TYPE = "release";
  public static final boolean AUTO_LOGIN_TEST = false;
  public static final String TEST_LOGIN_ACCOUNT = "";
  public static final String TEST_LOGIN_PASSWORD = "";
}
