package com.priralia.breitbandmessung;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the server stand-in, then the launcher activity
 * from the manifest and each screen it opens, printing what every screen shows.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        AppRun.server();
        Activity splash = AppRun.launch();
        System.out.println(AppRun.screen(splash));
        Activity screen = AppRun.next(splash, 60000);
        System.out.println(AppRun.screen(screen));
        if (!(screen instanceof com.priralia.breitbandmessung.activities.HomeActivity))
        {
            // First start: the consent page, then home once it is accepted.
            screen.findViewById(R.id.button2).performClick();
            screen = AppRun.next(screen, 10000);
            System.out.println(AppRun.screen(screen));
        }
        AppRun.server().stop();
    }
}
