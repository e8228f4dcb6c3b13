package com.renravel.grade6english;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renravel.grade6english";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "2.162.0";
  public static final String HOT_UPDATE_VERSION_URL = "https://study.example/web/version.json";
  public static final String APK_RELEASE_CERT_SHA256 = "c8a189b1c2683ef9a19cb931e9c3c279fdf9e7579a8a766dda084a7758a4120d";
  public static final String APK_UPDATE_MODE = "release";
  public static final String APK_UPDATE_VERSION_URL = "https://study.example/download/android-version.json";
  public static final String HOT_UPDATE_MODE = "release";
  public static final String HOT_UPDATE_PUBLIC_KEY_BASE64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAtvTOz5tVd6iZky3/xxGxBRi7kgIfmZAgHrEcjsjdEI7sZwDFQhZlStD3DZl/pCpIuBYs2oHN6f0iXSOcRNPh+agm/K0gQUXrVOfC185JZYqSjrn2fM2aTTiJKyB4xFynzHsV+QufT6uN9O5xwYzC81SyrKF2NZWvsFArMHji71UTAX2+3UwVQ+CUTIjcEc2IC27UuKJfPEgCp0rxAegiDgq3kHnBtuaEBxKH5ewfhYx+sabaihJSzKjDMJIQpsiDGV5TkNbUNU2sAuQNlALnSfJN+cZyfLntH0B89dkginUj+wSNcmNsmVSlR71oLqFAgEM/a6mN9da1AV8VuzTqwvTH9t1/GaQ/HMfwaEpnEeDwT7cNoQ/bSXHUrAA21xLjJslJ+tmKrFS+L6ALNBSF8tgZYAL9Fan+x7ZA9KrNlEinL0x9uK5XdDFMiSUPX0d54eM+533nSKsO9Rml6RZNOYfs83w8rCqj24WML7ItClEOl4YmIeYncA02FUBddt2hAgMBAAE=";
}
