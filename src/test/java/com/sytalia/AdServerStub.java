package com.sytalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the ad server stand-in of stubs/ once, points the SDK at it and keeps what it prints.
 */
final class AdServerStub {
    private static final List<String> lines = new CopyOnWriteArrayList<>();
    private static String address;
    private static int runs;
    private static String appId;

    /**
     * @return a new app id for this test; printed counts only the lines that name it
     */
    static synchronized String start() throws Exception {
        if (address == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process process = new ProcessBuilder(java, "stubs/AdServer.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            address = "http://" + reader.readLine().replace("listening on ", "");
            Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
            thread.setDaemon(true);
            thread.start();
        }
        SytaLiaSettings.serverUrl = address + "/ad";
        appId = "app-" + ++runs;
        return appId;
    }

    /**
     * How many lines the stand-in printed for this test's app that hold every part.
     */
    static long printed(String... parts) {
        return lines.stream().filter(line -> line.matches(".*\\b" + appId + "\\b.*")
                && Arrays.stream(parts).allMatch(line::contains)).count();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + lines, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
