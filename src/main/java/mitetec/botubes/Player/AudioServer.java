/*
 * Small HTTP server on a fixed port that streams files from Utils.audioDir. Only the last segment
 * of the request path is used, so a request for /a/b/song.mp3 resolves to song.mp3 inside
 * audioDir. The reply is either the whole file or, with a Range header, the file from the
 * requested start byte to the end, typed by its extension.
 */
package mitetec.botubes.Player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

import mitetec.botubes.Utils;

/**
 * Serves the audio files of Utils.audioDir to the speaker by name, with byte ranges for its seeks.
 */
public class AudioServer extends NanoHTTPD {

    public static final int PORT = 8095;

    public AudioServer() {
        super(PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(Utils.audioDir, new File(session.getUri()).getName());
        if (!file.isFile())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        // Any name that does not end in .mp3 is sent as audio/mp4.
        String mime = file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/mp4";
        long length = file.length();
        String range = session.getHeaders().get("range");
        try {
            FileInputStream in = new FileInputStream(file);
            if (range != null && range.startsWith("bytes=")) {
                // Only the start of the range is read, so "bytes=1000-" and "bytes=1000-1999" both
                // send from byte 1000 to the end. Example: for a 5000-byte file the reply is 4000
                // bytes, with Content-Range "bytes 1000-4999/5000".
                long start = Long.parseLong(range.substring(6, range.indexOf('-')));
                in.skip(start);
                Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, length - start);
                response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
                return response;
            }
            Response response = newFixedLengthResponse(Response.Status.OK, mime, in, length);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (IOException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
