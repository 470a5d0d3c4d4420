package com.priralia.breitbandmessung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralia.breitbandmessung.activities.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app the way Android does under Robolectric: the launcher intent from the manifest, then
 * each activity the app starts. Shared by the tests and by StartApp.
 */
public final class AppRun
{
    private static StandInServer server;

    private AppRun()
    {
    }

    /** The server stand-in on this machine, started once per test JVM. */
    public static synchronized StandInServer server() throws IOException
    {
        if (server == null)
        {
            server = StandInServer.start(new File("stubs/standin/data"));
        }
        return server;
    }

    /** Makes the device's active network Wi-Fi (TYPE_WIFI) or mobile LTE (TYPE_MOBILE). */
    public static void network(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
    }

    /** Keeps the main looper running until the condition holds, or fails after the time-out. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with the consent already given, and returns the home screen it opens. */
    public static HomeActivity home() throws Exception
    {
        server();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("app_dsvgo_0_2.2.4", "accepted").commit();
        return (HomeActivity) next(launch(), 60000);
    }

    /** Launches the manifest's launcher activity. */
    public static Activity launch() throws Exception
    {
        // Animators of an earlier test in this JVM never ended (its looper was reset); they would
        // keep the animation handler from scheduling new frames.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** Builds and shows the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception
    {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the activity starts another one, then opens that one. */
    public static Activity next(Activity from, long timeoutMs) throws Exception
    {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return open(started[0]);
    }

    /** The action bar title (or window title) and the visible texts of the screen. */
    public static String screen(Activity activity)
    {
        StringBuilder text = new StringBuilder();
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
        {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        text.append("[").append(activity.getClass().getSimpleName()).append("] ").append(title).append('\n');
        return text.append(screen(activity.getWindow().getDecorView())).toString();
    }

    /** The visible texts under a view. */
    public static String screen(View root)
    {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView)
        {
            text.append("  <web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(">\n");
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
