/*
 * Static checks for in-app APK updates, in two stages. validateSignedVersion checks a metadata
 * JSON object's fields and URLs against the build's release mode, then verifies an RSA signature
 * over a fixed newline-joined text of those fields. verifyDownloadedApk checks a downloaded
 * archive's size, package name, version and sole signing certificate against values passed in. Any
 * failed check throws, and nothing is stored between calls.
 */
package com.renravel.grade6english;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class ApkUpdateSecurity {
  static final long MAX_APK_BYTES = 160L * 1024L * 1024L;
  static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
  /**
   * Must equal the metadata's signaturePayload field exactly; it names, in order, the fields
   * joined into the signed text.
   */
  static final String SIGNATURE_PAYLOAD =
    "versionCode/versionName/packageUrl/sha256/certificateSha256/note";

  private ApkUpdateSecurity() {}

  static void validateSignedVersion(
    JSONObject remote,
    String metadataUrl,
    String releaseMode,
    String publicKeyBase64,
    String pinnedCertificateSha256
  ) throws Exception {
    long versionCode = remote.optLong("versionCode", 0L);
    String versionName = remote.optString("versionName", "");
    String packageUrl = remote.optString("packageUrl", "");
    String sha256 = remote.optString("sha256", "").toLowerCase(Locale.US);
    String certificateSha256 = remote.optString("certificateSha256", "").toLowerCase(Locale.US);
    String note = remote.optString("note", "");
    String signatureAlgorithm = remote.optString("signatureAlgorithm", "");
    String signaturePayload = remote.optString("signaturePayload", "");
    String signature = remote.optString("signature", "");

    // The version name must be 1 to 80 characters; a missing or non-numeric versionCode becomes 0
    // and is rejected.
    if (versionCode <= 0 || versionName.isEmpty() || versionName.length() > 80) {
      throw new SecurityException("Invalid APK update version");
    }
    // Both hashes are lowercased first, so uppercase hex passes; each must be exactly 64 hex
    // digits, the length of a SHA-256 value.
    if (!sha256.matches("[0-9a-f]{64}") || !certificateSha256.matches("[0-9a-f]{64}")) {
      throw new SecurityException("Invalid APK update hash");
    }
    // A null pin becomes the text "null", which can never equal a 64-digit hash, so the update is
    // refused.
    if (!certificateSha256.equals(String.valueOf(pinnedCertificateSha256).toLowerCase(Locale.US))) {
      throw new SecurityException("APK update certificate does not match the pinned release certificate");
    }
    if (
      !SIGNATURE_ALGORITHM.equals(signatureAlgorithm) ||
      !SIGNATURE_PAYLOAD.equals(signaturePayload) ||
      signature.isEmpty() ||
      publicKeyBase64 == null ||
      publicKeyBase64.trim().isEmpty()
    ) {
      throw new SecurityException("Invalid APK update signature metadata");
    }
    validatePackageUrl(packageUrl, metadataUrl, releaseMode);

    // Bad Base64 or a key that is not an X.509 RSA public key fails here with the decoder's or
    // KeyFactory's own exception.
    byte[] publicKeyDer = Base64.decode(publicKeyBase64, Base64.DEFAULT);
    PublicKey publicKey = KeyFactory
      .getInstance("RSA")
      .generatePublic(new X509EncodedKeySpec(publicKeyDer));
    Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
    verifier.initVerify(publicKey);
    // Hashes enter lowercased and there is no trailing newline; the signer must sign exactly these
    // bytes.
    String canonical =
      "versionCode=" +
      versionCode +
      "\n" +
      "versionName=" +
      versionName +
      "\n" +
      "packageUrl=" +
      packageUrl +
      "\n" +
      "sha256=" +
      sha256 +
      "\n" +
      "certificateSha256=" +
      certificateSha256 +
      "\n" +
      "note=" +
      note;
    verifier.update(canonical.getBytes("UTF-8"));
    if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
      throw new SecurityException("Invalid APK update signature");
    }
  }

  private static void validatePackageUrl(
    String packageUrl,
    String metadataUrl,
    String releaseMode
  ) throws Exception {
    // Any mode other than release or test disables updates; malformed URLs throw
    // MalformedURLException before that.
    URL base = new URL(metadataUrl);
    URL target = new URL(packageUrl);
    if ("release".equals(releaseMode)) {
      // Release builds accept metadata only from one fixed https host on the default port, at an
      // exact path with no query or fragment.
      boolean exactMetadata =
        "https".equalsIgnoreCase(base.getProtocol()) &&
        "study.example".equalsIgnoreCase(base.getHost()) &&
        base.getPort() == -1 &&
        "/download/android-version.json".equals(base.getPath()) &&
        base.getQuery() == null &&
        base.getRef() == null;
      if (!exactMetadata) {
        throw new SecurityException("Invalid production APK metadata URL");
      }
    } else if (!"test".equals(releaseMode)) {
      throw new SecurityException("APK updates are disabled for this build");
    }
    // Keeps the metadata path up to its last slash: "/download/android-version.json" gives
    // "/download/", so the only accepted package path is that directory plus the fixed APK file
    // name.
    String expectedDirectory = base.getPath().substring(
      0,
      base.getPath().lastIndexOf('/') + 1
    );
    String expectedPath =
      expectedDirectory + "learning-tiandi-android.apk";
    // Ports are compared as written: an explicit :443 on the package URL gives 443 against the
    // metadata's -1 and is rejected.
    boolean sameOrigin =
      base.getProtocol().equalsIgnoreCase(target.getProtocol()) &&
      base.getHost().equalsIgnoreCase(target.getHost()) &&
      base.getPort() == target.getPort();
    boolean exactFilename = expectedPath.equals(target.getPath());
    boolean cleanTarget =
      target.getUserInfo() == null &&
      target.getQuery() == null &&
      target.getRef() == null;
    if (!sameOrigin || !exactFilename || !cleanTarget) {
      throw new SecurityException("APK package URL does not match the trusted metadata origin");
    }
  }

  /**
   * Builds the same text that validateSignedVersion verifies, straight from the JSON and without
   * any checks; a missing versionCode appears as "versionCode=0".
   */
  static String canonicalPayload(JSONObject remote) {
    return (
      "versionCode=" +
      remote.optLong("versionCode", 0L) +
      "\n" +
      "versionName=" +
      remote.optString("versionName", "") +
      "\n" +
      "packageUrl=" +
      remote.optString("packageUrl", "") +
      "\n" +
      "sha256=" +
      remote.optString("sha256", "").toLowerCase(Locale.US) +
      "\n" +
      "certificateSha256=" +
      remote.optString("certificateSha256", "").toLowerCase(Locale.US) +
      "\n" +
      "note=" +
      remote.optString("note", "")
    );
  }

  static void verifyDownloadedApk(
    PackageManager packageManager,
    File file,
    String packageName,
    long versionCode,
    String versionName,
    String expectedCertificateSha256
  ) throws Exception {
    // Accepts from 1 byte up to MAX_APK_BYTES (160 MiB); a missing path or a directory fails
    // isFile.
    if (!file.isFile() || file.length() <= 0 || file.length() > MAX_APK_BYTES) {
      throw new SecurityException("Downloaded APK size is outside the safe limit");
    }
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
      file.getAbsolutePath(),
      flags
    );
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which is
    // reported here as a name mismatch.
    if (packageInfo == null || !packageName.equals(packageInfo.packageName)) {
      throw new SecurityException("Downloaded APK package name mismatch");
    }
    long downloadedVersionCode =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;
    if (
      downloadedVersionCode != versionCode ||
      !versionName.equals(packageInfo.versionName)
    ) {
      throw new SecurityException("Downloaded APK version mismatch");
    }
    android.content.pm.Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) {
        throw new SecurityException("Downloaded APK has no signing information");
      }
      signatures = packageInfo.signingInfo.getApkContentsSigners();
    } else {
      @SuppressWarnings("deprecation")
      android.content.pm.Signature[] legacy = packageInfo.signatures;
      signatures = legacy;
    }
    // Several signers are refused as well as none, so only a single-certificate APK can match the
    // expected hash.
    if (signatures == null || signatures.length != 1) {
      throw new SecurityException("Downloaded APK must have exactly one signer");
    }
    String actual = bytesSha256(signatures[0].toByteArray());
    // Case-insensitive, so an uppercase expected hash still matches; a null expected hash never
    // matches.
    if (!actual.equalsIgnoreCase(expectedCertificateSha256)) {
      throw new SecurityException("Downloaded APK signing certificate mismatch");
    }
  }

  /**
   * Lowercase hex of a SHA-256 digest: 32 bytes give 64 characters, and %02x prints a byte of -1
   * as "ff", not a sign-extended value.
   */
  private static String bytesSha256(byte[] bytes) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder out = new StringBuilder();
    for (byte value : digest) {
      out.append(String.format(Locale.US, "%02x", value));
    }
    return out.toString();
  }
}
