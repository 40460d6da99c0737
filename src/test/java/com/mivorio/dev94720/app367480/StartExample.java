/*
 * Starts the app's launcher activity under Robolectric, waits for the episode list to fill, prints
 * what it shows and saves a picture of the screen. The ServiceHost is built before the activity's
 * setup, so the bound services are already registered when setup runs. runUntil pumps the main
 * looper and hands started service intents to their services while polling. rowText turns each row
 * view into one line of text.
 */
package com.mivorio.dev94720.app367480;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (run by scripts/start.sh; not named like a test, so `mvn test` skips it):
 * launches the manifest's launcher activity with its services hosted, waits for the list of the
 * feed's episodes and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        System.setProperty("http.proxyHost", System.getProperty("feed.proxyHost", "127.0.0.1"));
        System.setProperty("http.proxyPort", System.getProperty("feed.proxyPort", "8080"));

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ServiceHost host = new ServiceHost(app);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        Activity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits up to 30 seconds. Having rows is not enough: the first item must also report
        // isExternal false before the wait ends.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && !((AudioItem)list.getAdapter().getItem(0)).isExternal(), 30000);

        System.out.println("Title: " + activity.getTitle());
        ListAdapter adapter = list.getAdapter();
        for (int k = 0; k < adapter.getCount(); k++)
        {
            System.out.println("Row " + (k + 1) + ": " + rowText(adapter.getView(k, null, list)));
        }

        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the decor view the bitmap's size
        // before it draws into it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/podcast_list.png");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
        // Tears the activity down, then idles the main looper so the queued lifecycle work runs
        // before the test returns.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A TextView gives its text. A ViewGroup joins its children's non-empty texts depth-first with
     * " | ". Any other view gives "". For example, children "Ep 1", "" and "3 min" give "Ep 1 | 3
     * min".
     */
    private static String rowText(View view)
    {
        if (view instanceof TextView)
            return ((TextView)view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int k = 0; k < group.getChildCount(); k++)
            {
                String part = rowText(group.getChildAt(k));
                if (part.length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(part);
            }
        }
        return text.toString();
    }
}
