/*
 * Robolectric test that launches the app with no stored session and checks that, after the splash,
 * MainActivity shows its log-in, register and Facebook buttons.
 */
package com.mirorix.miboleto;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    @Test
    public void withoutSessionTheSplashLeadsToLogInRegisterAndFacebook() {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        idleFor(1600);
        Activity main = next(5000);
        // The assert message names whatever activity was reached when it is not MainActivity.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertTrue(main.findViewById(R.id.login_button).isShown());
        assertTrue(main.findViewById(R.id.register_button).isShown());
        assertTrue(main.findViewById(R.id.facebook_button).isShown());
    }
}
