/*
 * Queries the package manager for this app's launcher activities, starts each one with the Intent
 * a launcher would send, and waits until its RecyclerView has rows. It then reads the rows'
 * titles, prints them and renders the whole window to a PNG. A local server answers the feed path
 * with FEED for the whole run, so a screen that fetches it can fill its list. The assertions need
 * exactly two entries: one screen must show a tone title and the other a feed episode title, in
 * either order.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: every launcher entry of the manifest is started the way the
 * launcher starts it; what it shows is printed and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStartTest
{
    /**
     * Minimal RSS with two items, each with an enclosure; the assertions below look only for the
     * first item's title.
     */
    static final String FEED = "<rss><channel><title>Test cast</title>"
            + "<item><title>First episode</title><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://media.example.com/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Second episode</title><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://media.example.com/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void launcherEntriesOpenWithTheirContent() throws Exception
    {
        // The server stays open for the whole try block, so every activity started inside it can
        // reach the feed.
        try (TestServer server = new TestServer().serve("/podcast.xml", "application/rss+xml", FEED))
        {
            Device device = new Device(RuntimeEnvironment.getApplication());
            // Uses the launcher's action and category, limited to this app's package so activities
            // of other installed packages are not counted.
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(device.app.getPackageName());
            List<ResolveInfo> entries = device.app.getPackageManager().queryIntentActivities(query, 0);
            List<String> opened = new ArrayList<String>();
            for (ResolveInfo entry : entries)
            {
                // A copy of the query aimed at one activity; FLAG_ACTIVITY_NEW_TASK matches a
                // start from outside an activity.
                Intent launch = new Intent(query).setClassName(device.app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup() runs create, start and resume. The class is loaded by name, so a
                // launcher entry that is not an Activity subclass makes asSubclass throw
                // ClassCastException.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
                // Every launcher screen is expected to have a RecyclerView with id recycler; if
                // one is missing, list is null and the wait below throws.
                final RecyclerView list = activity.findViewById(R.id.recycler);
                // Rows can arrive after setup returns, so the test waits for a non-empty adapter
                // instead of reading the list at once.
                device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                List<String> rows = new ArrayList<String>();
                // Reads only the child views that are laid out, which can be fewer than the
                // adapter's item count.
                for (int i = 0; i < list.getChildCount(); i++)
                {
                    // Each row layout must contain title_text; without it findViewById returns
                    // null and this line throws.
                    rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
                }
                System.out.println(entry.activityInfo.name + " \"" + activity.getTitle() + "\" rows " + rows);
                draw(activity, entry.activityInfo.name);
                opened.add(activity.getTitle() + ": " + rows);
            }
            // Checked before the other assertions so the get(1) calls below cannot go out of
            // range.
            assertEquals(2, entries.size());
            // Either order is accepted because queryIntentActivities makes no promise about the
            // order of its results.
            assertTrue(opened.toString(), opened.get(0).contains("Tone A") || opened.get(1).contains("Tone A"));
            assertTrue(opened.toString(), opened.get(0).contains("First episode") || opened.get(1).contains("First episode"));
        }
    }

    /**
     * Lays the decor view out in a fixed 480x800 frame, draws it into an ARGB_8888 bitmap and
     * writes it to target/screens as a PNG named after the text after the last dot of the class
     * name.
     */
    private static void draw(Activity activity, String name) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480x800 whatever the window's own size, so the view matches the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; a directory that could not be made shows up as a
        // FileNotFoundException when the stream is opened.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.substring(name.lastIndexOf('.') + 1) + ".png")))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
