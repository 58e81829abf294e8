/*
 * Runs the app inside Robolectric as an interactive session driven by text commands. main runs
 * Session through JUnitCore so the Robolectric runner and its config set up the app, prints each
 * failure trace and exits with 0 on success or 1 otherwise. Session starts the phone, then reads
 * standard input until it ends, performs one command per line and, after each one, prints the
 * screen description and writes a screenshot. Errors from a command are printed and the session
 * goes on.
 */
package com.evrarel.pixelworld;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command (README): runs the app under Robolectric and acts as the phone's screen and
 * finger, one command a line from standard input. Not a test: surefire does not run it.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = Phone.SCREEN, shadows = Phone.MediaScanner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            // The screenshot path defaults to target/screen.png unless the pixelworld.shot
            // property is set; the shot command changes it for later screenshots.
            String shotFile = System.getProperty("pixelworld.shot", "target/screen.png");
            Phone phone = new Phone().start();
            show(phone, shotFile);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without a screenshot.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                String[] word = line.split("\\s+");
                try {
                    switch (word[0]) {
                        // Missing arguments or bad numbers throw runtime exceptions, which the
                        // catch below prints; tap uses index 0 when none is given.
                        case "tap": phone.tap(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 0); break;
                        // Splits into at most three parts so the typed text keeps its spaces, e.g.
                        // "type etName hi there" types "hi there"; with no text it types an empty
                        // string.
                        case "type": phone.type(word[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : ""); break;
                        case "touch": phone.touch(word[1], Float.parseFloat(word[2]), Float.parseFloat(word[3])); break;
                        case "drag": phone.drag(word[1], Float.parseFloat(word[2]), Float.parseFloat(word[3]),
                                Float.parseFloat(word[4]), Float.parseFloat(word[5])); break;
                        case "back": phone.back(); break;
                        case "wait": phone.waitFor(Long.parseLong(word[1])); break;
                        case "shot": shotFile = word[1]; break;
                        default: System.out.println("unknown command: " + word[0]);
                    }
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                // The screen is shown after every command, including failed and unknown ones.
                show(phone, shotFile);
            }
        }

        private static void show(Phone phone, String shotFile) {
            System.out.print(phone.describe());
            try {
                phone.shot(shotFile);
                System.out.println("screenshot: " + shotFile);
            } catch (Throwable e) {
                System.out.println("no screenshot: " + e);
            }
        }
    }
}
