/*
 * Pure checks that gate a Web asset update: whether a staged pending version may be activated,
 * whether a trial may be confirmed, how a staging directory is named from its version and digest,
 * and whether bundled assets should be restored. Each digest check requires a lowercase,
 * 64-character hex SHA-256 string, and no method keeps state.
 */
package com.renravel.grade6english;

final class WebUpdateVersionPolicy {
    private WebUpdateVersionPolicy() {}

    static boolean canActivatePending(int newVersion,
                                      int currentVersion,
                                      int pendingVersionCode,
                                      int pendingMinRequired,
                                      int requestedVersionCode,
                                      String requestedDigest,
                                      String pendingDigest) {
        // Activation needs a strict upgrade, a positive minimum that the current version already
        // meets, and a pending code within the range from that minimum to the new version that
        // also equals the requested code; for example, current 5, minimum 4, pending 6 and new 7
        // pass, but a minimum of 6 fails because 5 < 6.
        return newVersion > currentVersion
                && pendingMinRequired > 0
                && currentVersion >= pendingMinRequired
                && pendingVersionCode > 0
                && newVersion >= pendingVersionCode
                && pendingVersionCode >= pendingMinRequired
                && pendingVersionCode == requestedVersionCode
                && isSha256(requestedDigest)
                && requestedDigest.equals(pendingDigest);
    }

    static boolean canConfirmTrial(int serverVersion,
                                   int candidateVersion,
                                   int pendingVersion,
                                   int manifestVersion,
                                   int minRequired,
                                   int pendingMinRequired,
                                   int requestedVersion,
                                   String requestedDigest,
                                   String pendingDigest,
                                   String manifestDigest,
                                   String candidateDigest) {
        // Confirmation requires the server, manifest and both minimum values to be the same
        // version, and the same SHA-256 digest across the request, pending, manifest and
        // candidate; isSha256 runs first, so the equals calls never receive a null requested
        // digest.
        return serverVersion > 0
                && candidateVersion > 0
                && candidateVersion == pendingVersion
                && pendingVersion >= minRequired
                && requestedVersion == candidateVersion
                && serverVersion == manifestVersion
                && serverVersion == minRequired
                && serverVersion == pendingMinRequired
                && isSha256(requestedDigest)
                && requestedDigest.equals(pendingDigest)
                && requestedDigest.equals(manifestDigest)
                && requestedDigest.equals(candidateDigest);
    }

    static String pendingDirectoryName(int versionCode, String digest) {
        if (versionCode <= 0 || !isSha256(digest)) {
            throw new IllegalArgumentException("Invalid pending Web directory identity");
        }
        // The name embeds both identity parts, so a stage for another version or digest never
        // matches; for version 12 it begins with web_pending_stage_v12_.
        return "web_pending_stage_v" + versionCode + "_" + digest;
    }

    static boolean pendingDirectoryMatches(String directoryName,
                                           int versionCode,
                                           String digest) {
        try {
            return pendingDirectoryName(versionCode, digest).equals(directoryName);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static boolean isSha256(String digest) {
        return digest != null && digest.matches("[0-9a-f]{64}");
    }

    static boolean shouldRestoreBundled(boolean trialStateReliable,
                                        boolean webDirActive,
                                        int currentVersion,
                                        int activatedVersion,
                                        int bundledVersion,
                                        int nativeBundledMinRequired) {
        // Without an active Web directory at a valid version, bundled assets are restored.
        boolean ambiguousTrial = webDirActive
                && currentVersion > 0
                && activatedVersion >= currentVersion;
        if (!ambiguousTrial) return true;
        // When the trial state is unreliable, an active Web directory is kept only if its version
        // exceeds the bundled one.
        if (!trialStateReliable) {
            return currentVersion <= bundledVersion;
        }
        if (currentVersion < bundledVersion) return true;
        // At an equal version, restore only if the activated Web version is
        // below the bundled minimum.
        return currentVersion == bundledVersion
                && activatedVersion < nativeBundledMinRequired;
    }
}
