/*
 * Drives the bridge the way Unity does, one command at a time. Between commands it lets the main
 * looper go idle, so each reply is printed after the command that caused it.
 */
package com.cyvario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvario.tools.ExternalCall;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not one of the tests: plays Unity's part. It starts the launcher and sends each line
 * "number value" of the file named by the property "commands" to the bridge; what reaches the
 * Unity stand-in is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("commands")));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // The limit of 2 splits at the first space only, so "1005 {\"price\": \"0.99\"}" gives
            // 1005 and the whole JSON with its spaces.
            String[] command = line.split(" ", 2);
            System.out.println("Unity sends " + line);
            // A line with only a number sends an empty value; a first word that is not a number
            // throws and ends the run.
            ExternalCall.instance.unityCall(Integer.parseInt(command[0]),
                    command.length > 1 ? command[1] : "");
            // Runs main-thread work posted by the command, such as callbacks and replies, before
            // the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.close();
    }
}
