package com.sytalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the ad server stand-in of stubs/ once, points the SDK at it and keeps what it prints.
 */
final class AdServerStub {
    private static final List<String> lines = new CopyOnWriteArrayList<>();
    private static String address;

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
        lines.clear();
        SytaLiaSettings.serverUrl = address + "/ad";
        return address;
    }

    /**
     * How many lines the stand-in printed that hold the text.
     */
    static long printed(String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
