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
        // The host's part: this machine reaches the servers as over Wi-Fi.
        AppRun.network(android.net.ConnectivityManager.TYPE_WIFI);
        Activity splash = AppRun.launch();
        System.out.println(AppRun.screen(splash));
        Activity screen = AppRun.next(splash, 60000);
        if (screen.isFinishing())
        {
            // First start: home hands over to the consent page, which is accepted here.
            screen = AppRun.next(screen, 10000);
            System.out.println(AppRun.screen(screen));
            screen.findViewById(R.id.button2).performClick();
            screen = AppRun.next(screen, 10000);
        }
        System.out.println(AppRun.screen(screen));
        // Home asks the server for the app info on resume; then it shows its dialogs.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("preferences", 0);
        AppRun.idleUntil(() -> prefs.contains("timestampLastInfoRequest"), 30000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("[dialog]");
            System.out.println(AppRun.screen(dialog.getWindow().getDecorView()));
        }
        AppRun.server().stop();
    }
}
