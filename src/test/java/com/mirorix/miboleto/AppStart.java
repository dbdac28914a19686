package com.mirorix.miboleto;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mirorix.miboleto.AppDriver.*;

/**
 * The README's start command: starts the app from its launcher activity under Robolectric, follows
 * the screens it opens and prints the one on top with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        StandInBackend.start();
        Activity top = launch();
        idleFor(1600);
        for (Activity next = next(5000); next != null; next = next(2000)) {
            top = next;
        }
        System.out.println("Activity on top: " + top.getClass().getName());
        for (String text : texts(top)) {
            System.out.println("  " + text);
        }
    }
}
