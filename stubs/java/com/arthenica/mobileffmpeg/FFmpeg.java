// Replacement for mobile-ffmpeg's FFmpeg: runs the system's ffmpeg program with the given arguments.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static volatile Process process;
    private static volatile boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            cancelled = false;
            Process p = new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process = p;
            int rc = p.waitFor();
            process = null;
            return cancelled ? Config.RETURN_CODE_CANCEL : rc;
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
            return 1;
        }
    }

    public static int execute(String command) {
        // Splits on whitespace only, unlike mobile-ffmpeg, whose argument parser keeps quoted
        // arguments containing spaces together.
        return execute(command.trim().split("\\s+"));
    }

    public static void cancel() {
        Process p = process;
        if (p != null) {
            cancelled = true;
            p.destroy();
        }
    }
}
