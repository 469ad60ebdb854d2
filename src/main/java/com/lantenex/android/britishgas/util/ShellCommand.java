package com.lantenex.android.britishgas.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a shell command line (test page only) and collects its exit code and output.
 */
public class ShellCommand {

    /** Runs commands through "sh -c". */
    public final Executor executor = new Executor();

    /**
     * What a command left: exit code (null when it could not be waited for), standard output and
     * standard error.
     */
    public static class Result {
        public Integer exitCode;
        public String output;
        public String error;
    }

    /**
     * Runs command lines.
     */
    public static class Executor {

        /**
         * Runs the command line and waits for it to end.
         */
        public Result execute(final String command) throws IOException {
            final Process process = new ProcessBuilder("sh", "-c", command).start();
            final Result result = new Result();
            process.getOutputStream().close();
            result.output = readAll(process.getInputStream());
            result.error = readAll(process.getErrorStream());
            try {
                result.exitCode = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }

        private static String readAll(final InputStream in) throws IOException {
            return new String(CommonUtils.readBytes(in), StandardCharsets.UTF_8);
        }
    }
}
