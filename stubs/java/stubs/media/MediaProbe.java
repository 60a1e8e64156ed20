// Stand-in helper (no library class): reads a media file's duration and video size with Debian's ffprobe, for the ExoPlayer and Cast stand-ins.
package stubs.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MediaProbe {
    public long durationMs = -1;
    public int width;
    public int height;

    public static MediaProbe probe(String address) throws IOException {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-rw_timeout", "10000000",
                "-select_streams", "v:0", "-show_entries", "format=duration:stream=width,height",
                "-of", "default=noprint_wrappers=1", address).redirectErrorStream(true).start();
        MediaProbe probe = new MediaProbe();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                String[] pair = line.split("=", 2);
                if (pair.length < 2 || pair[1].equals("N/A")) continue;
                if (pair[0].equals("duration")) probe.durationMs = Math.round(Double.parseDouble(pair[1]) * 1000);
                else if (pair[0].equals("width")) probe.width = Integer.parseInt(pair[1]);
                else if (pair[0].equals("height")) probe.height = Integer.parseInt(pair[1]);
            }
        }
        try {
            if (process.waitFor() != 0 || probe.durationMs < 0) {
                throw new IOException("ffprobe " + address + ": " + output.toString().trim());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return probe;
    }
}
