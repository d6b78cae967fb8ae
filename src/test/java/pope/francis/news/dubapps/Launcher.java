/*
 * Walks the manifest's launcher activities for this package one after another, letting each run
 * for a while with its services and the local feeds before printing its title and visible content.
 */
package pope.francis.news.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.TimeUnit;


/**
 * Starts the program under Robolectric, its host here: each launcher screen of the manifest, started
 * as the launcher starts it, with the services it starts run by the host and the feed server
 * stand-in serving on this machine, then prints what the screen shows. Run with
 * mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's part: its storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer feeds = FeedServer.start(new File("stubs/feeds"));
        ServiceHost host = new ServiceHost();
        // setPackage keeps the query to this program's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
            // The manifest's class name is loaded and cast to Activity, so an entry that is no
            // Activity fails here with a ClassCastException.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // 100 rounds of delivering queued service intents, moving the looper clock 20 ms and
            // sleeping 20 ms of real time, so that background downloads from the feed server can
            // finish and post their results, about two seconds per screen.
            for (int i = 0; i < 100; i++) {
                host.run();
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            System.out.println("== " + info.activityInfo.name + ": " + activity.getTitle());
            // android.R.id.content is the root of the layout the screen set.
            print(activity.findViewById(android.R.id.content));
        }
        host.destroy();
        feeds.stop(0);
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A WebView prints the URL it last loaded instead of its children; empty text views print
        // nothing.
        if (view instanceof WebView) {
            System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
