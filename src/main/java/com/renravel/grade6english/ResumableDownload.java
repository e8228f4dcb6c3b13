/*
 * Downloads a URL into a target file, resuming from an existing partial file with a Range request
 * and checking every response length against a byte cap. The public download methods are
 * synchronized on the class, so one download runs at a time. They delete the target when a
 * security or number-parsing check fails. Other I/O failures, such as timeouts, transient server
 * codes and short bodies, leave the partial file for a later resume.
 */
package com.renravel.grade6english;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ResumableDownload {
    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Matches a complete range such as bytes 1000-4999/5000; an unknown total written as * does
     * not match and is refused.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile(
        "^bytes ([0-9]+)-([0-9]+)/([0-9]+)$"
    );

    private ResumableDownload() {}

    static synchronized void download(String url, File target, long maximumBytes) throws Exception {
        download(url, target, maximumBytes, null);
    }

    static synchronized void download(
        String url,
        File target,
        long maximumBytes,
        ProgressListener progressListener
    ) throws Exception {
        // NumberFormatException comes from overlong numbers in Content-Range; plain IOException
        // keeps the file for resuming.
        try {
            download(url, target, maximumBytes, true, progressListener);
        } catch (SecurityException | NumberFormatException error) {
            target.delete();
            throw error;
        }
    }

    private static void download(
        String url,
        File target,
        long maximumBytes,
        boolean mayRestart,
        ProgressListener progressListener
    ) throws Exception {
        // A partial file larger than the cap cannot belong to an allowed download, so it is
        // removed before any request is made.
        long resumeFrom = target.isFile() ? target.length() : 0;
        if (resumeFrom < 0 || resumeFrom > maximumBytes) {
            if (!target.delete()) {
                throw new SecurityException("Unsafe partial download could not be removed");
            }
            resumeFrom = 0;
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so any 3xx reply ends as an unexpected response.
            // Identity encoding keeps Content-Length and Content-Range in raw file bytes, which
            // the size checks below rely on.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (resumeFrom > 0) {
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            final int statusCode = connection.getResponseCode();
            // The server rejected the range: drop the partial file and retry once from scratch.
            if (resumeFrom > 0 && statusCode == 416 && mayRestart) {
                if (!target.delete()) {
                    throw new SecurityException("Rejected partial download could not be removed");
                }
                // Passing false makes this a single retry; a second 416 falls through to the
                // unexpected-response error.
                download(url, target, maximumBytes, false, progressListener);
                return;
            }
            final long totalLength;
            final long contentOffset;
            final boolean append;
            if (resumeFrom > 0 && statusCode == 206) {
                // String.valueOf turns a missing header into the text null, which fails the
                // pattern instead of throwing.
                final String contentRange = String.valueOf(
                    connection.getHeaderField("Content-Range")
                );
                final Matcher matcher = CONTENT_RANGE.matcher(contentRange);
                if (!matcher.matches()
                    || Long.parseLong(matcher.group(1)) != resumeFrom) {
                    throw new SecurityException("Resume response does not match the local partial file");
                }
                final long lastByte = Long.parseLong(matcher.group(2));
                totalLength = Long.parseLong(matcher.group(3));
                // The range must run to the last byte. With resumeFrom 1000 and bytes
                // 1000-4999/5000 the total is 5000, and the body must then be 4000 bytes.
                if (lastByte < resumeFrom || lastByte + 1 != totalLength) {
                    throw new SecurityException("Resume response range is incomplete");
                }
                contentOffset = resumeFrom;
                append = true;
            } else if (statusCode == 200) {
                totalLength = connection.getContentLengthLong();
                contentOffset = 0;
                append = false;
            } else if (statusCode == 408
                || statusCode == 425
                || statusCode == 429
                || (statusCode >= 500 && statusCode <= 599)
            ) {
                throw new IOException("Transient package response " + statusCode);
            } else {
                throw new SecurityException("Unexpected package response");
            }
            // getContentLengthLong returns -1 when the length is unknown, so replies without
            // Content-Length are refused.
            final long remainingLength = connection.getContentLengthLong();
            if (totalLength <= 0
                || totalLength > maximumBytes
                || remainingLength <= 0
                || remainingLength + contentOffset != totalLength
            ) {
                throw new SecurityException("Download size is outside the safe limit");
            }
            long downloaded = contentOffset;
            int lastPercentage = percentage(downloaded, totalLength);
            reportProgress(progressListener, downloaded, totalLength);
            try (InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(target, append)
            ) {
                final byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    downloaded += bytesRead;
                    if (downloaded > maximumBytes || downloaded > totalLength) {
                        throw new SecurityException("Stream exceeded the safe download size");
                    }
                    output.write(buffer, 0, bytesRead);
                    final int currentPercentage = percentage(downloaded, totalLength);
                    // Reports only when the whole percentage changes, and whenever the last byte
                    // arrives, to limit listener calls.
                    if (currentPercentage != lastPercentage || downloaded == totalLength) {
                        lastPercentage = currentPercentage;
                        reportProgress(progressListener, downloaded, totalLength);
                    }
                }
                // Syncs to storage before the length check so the file on disk holds every counted
                // byte.
                output.getFD().sync();
            }
            if (target.length() != totalLength) {
                throw new EOFException("Package download ended before all bytes arrived");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: 512 of 2048 bytes gives 25. Results are clamped to 0..100, and a non-positive total
     * gives 0.
     */
    private static int percentage(long downloaded, long total) {
        if (total <= 0) return 0;
        return (int) Math.min(100L, Math.max(0L, downloaded * 100L / total));
    }

    private static void reportProgress(
        ProgressListener progressListener,
        long downloaded,
        long total
    ) {
        if (progressListener != null) progressListener.onProgress(downloaded, total);
    }
}
