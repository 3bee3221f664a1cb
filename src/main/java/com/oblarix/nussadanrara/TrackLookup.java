/*
 * Reads the ID3v1 tag of one track, either a local path or an HTTP(S) URL, and reports through a
 * callback on a background thread. start spawns a thread that calls run. run opens the source,
 * keeps only the trailing bytes through readTail, and parses them with readTag and field. Each
 * handled outcome ends in a single onResult call: a TrackResult on success, or null after onError
 * on failure.
 */
package com.oblarix.nussadanrara;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fetches a track from its URL (or a plain file path) on a thread of its own and reads its ID3v1
 * tag, the last 128 bytes of the track: "TAG", then title, artist and album, 30 bytes each.
 */
final class TrackLookup implements Runnable {

    /**
     * Told the outcome of a lookup, on the lookup's thread.
     */
    interface ResultCallback {
        /*
         * The looked-up track, or null when it could not be had (after onError).
         */
        void onResult(TrackResult result);

        /*
         * Why the track could not be had: -1 when it could not be fetched, -3 when what came back
         * is too short to be a track, else the HTTP status of the server's answer.
         */
        void onError(String url, int code);
    }

    private static final int TAG_SIZE = 128;

    private final String url;
    private final ResultCallback callback;

    TrackLookup(String url, ResultCallback callback) {
        this.url = url;
        this.callback = callback;
    }


    /*
     * Runs the lookup on a new thread.
     */
    void start() {
        new Thread(this, "TrackLookup").start();
    }


    @Override
    public void run() {
        byte[] tail;
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // Any other string is opened as a file path; a missing file raises
            // FileNotFoundException, which is reported as -1.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request. A status outside 200 to 299 is reported as
                // that code, and the finally still disconnects.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    fail(status);
                    return;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(url);
            }
            try {
                tail = readTail(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            fail(-1);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A stream under 128 bytes cannot hold a tag, so a 100-byte file, for example, gives -3.
        if (tail.length < TAG_SIZE) {
            fail(-3);
        } else {
            // readTag may return null, which gives a result with null info rather than an error.
            callback.onResult(new TrackResult(url, readTag(tail)));
        }
    }


    /**
     * onError comes first, so the callback already knows the reason when it receives null.
     */
    private void fail(int code) {
        callback.onError(url, code);
        callback.onResult(null);
    }


    /*
     * Reads the stream to its end and keeps its last 128 bytes, or all of it when it is shorter.
     */
    private static byte[] readTail(InputStream in) throws IOException {
        byte[] tail = new byte[0];
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            byte[] joined = Arrays.copyOf(tail, tail.length + count);
            System.arraycopy(buffer, 0, joined, tail.length, count);
            // Trims after every chunk, so memory stays near 128 bytes plus one 8192-byte buffer.
            // For example, a first chunk of 200 bytes keeps bytes 72 to 199.
            tail = Arrays.copyOfRange(joined, Math.max(0, joined.length - TAG_SIZE), joined.length);
        }
        return tail;
    }


    /*
     * The title, artist and album of the tag, or null when the track ends in no tag.
     */
    private static TrackInfo readTag(byte[] tag) {
        // Only the first three bytes are checked, case-sensitively. The fields then start at
        // offsets 3, 33 and 63, each 30 bytes after the last.
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        return new TrackInfo(field(tag, 3), field(tag, 33), field(tag, 63));
    }


    /*
     * A 30-byte text field of the tag, up to its first zero byte, without padding spaces.
     */
    private static String field(byte[] tag, int offset) {
        int end = offset;
        // Stops at the first zero byte or after 30 bytes. "Song" followed by zeros gives "Song",
        // and space padding is removed by trim.
        while (end < offset + 30 && tag[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
