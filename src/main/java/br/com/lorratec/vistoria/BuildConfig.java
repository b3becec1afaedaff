package br.com.lorratec.vistoria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.lorratec.vistoria";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 70407;
  public static final String VERSION_NAME = "7.4.7";
}
