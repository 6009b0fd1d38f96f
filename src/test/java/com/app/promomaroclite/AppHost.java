/*
 * Test support that runs the Python API server script for the whole run and drives the app under
 * Robolectric. The static block starts the server when the class is first loaded and stops it when
 * the JVM exits; startServer and stopServer let a test take the site down and bring it back.
 * waitFor is the core: it advances the main looper in 20 ms steps and sleeps between checks so
 * Volley's background answers get delivered. launch, follow, shown, rows and menu all wait through
 * it, and the server's output goes to a log file that serverLog reads back.
 */
package com.app.promomaroclite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.promomaroclite.activities.SplashActivity;
import com.app.promomaroclite.models.Post;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android and the site for the tests: starts the stand-in API (stubs/news_api.py) once
 * per run on the port of api.url, launches the app as Android would and waits for answers.
 */
public final class AppHost {

    private static final File LOG = new File("target/news_api.log");
    /**
     * Read from the api.url system property, which must be set, with an explicit port, for this
     * class to load.
     */
    private static final int PORT = URI.create(System.getProperty("api.url")).getPort();
    /**
     * The process this class started. It stays null when a server was already listening, and
     * stopServer then leaves that server alone.
     */
    private static Process server;

    static {
        // Each run starts with an empty log, so serverLog sees only this run's requests.
        LOG.delete();
        startServer();
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopServer));
    }

    /** Starts the stand-in API unless it is up. */
    public static void startServer() {
        // Something already accepting on the port counts as up, so a second call starts nothing.
        if (listening(PORT)) {
            return;
        }
        try {
            // Output and errors are merged and appended to the log file, so a restart keeps the
            // earlier lines.
            server = new ProcessBuilder("python3", "stubs/news_api.py", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Polls at most 100 times, 20 ms apart (about 2 seconds), and returns even if the server
        // never came up.
        for (int i = 0; i < 100 && !listening(PORT); i++) {
            sleep();
        }
    }

    /** Stops the stand-in API this host started, as if the site were down. */
    public static void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                // Waits for the process to end, so the port is closed before the test goes on.
                server.waitFor();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean listening(int port) {
        // A plain TCP connect to localhost; success means some process accepts on the port.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in has printed: the comments and messages it received. */
    public static String serverLog() throws IOException {
        return new String(Files.readAllBytes(LOG.toPath()));
    }

    /** Runs the main thread, its clock too, until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks due on the main looper and moves its clock 20 ms on, so delayed posts
            // and delivered network answers run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real-time pause gives background threads time to answer.
            sleep();
        }
    }

    /** Runs the main thread for this long, so that answers nobody waits for arrive too. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Relies on waitFor's 10-second limit, so a wait longer than that fails with "timed out".
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the launcher as Android would and returns the main screen it opens. */
    public static <T extends Activity> T launch(Class<T> expected) {
        // Registers Picasso's provider, which gives Picasso its context for loading images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), expected);
    }

    /** Waits until from starts an activity and creates that one, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it took.
        // getNextStartedActivity removes that intent from the queue, so each started activity is
        // followed once.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails when the activity started is not the expected one.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return start(expected, next[0]);
    }

    /** Creates, starts and resumes the activity with this intent, as Android would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The fragment shown in frame_container. */
    public static <T> T shown(FragmentActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /** The names of the posts a list shows, once it has loaded. */
    public static List<String> rows(ListFragment list) {
        // Waits only for the view and the adapter, so a list that loaded empty gives an empty
        // result.
        waitFor(() -> list.getView() != null && list.getListAdapter() != null);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Posts are named by their name; other rows, such as authors, by their toString.
            names.add(row instanceof Post ? ((Post) row).getName() : row.toString());
        }
        return names;
    }

    /** Taps a row of a list as a user would. */
    public static void tap(ListFragment list, int position) {
        // Passes no view and uses the position as the row id.
        list.getListView().performItemClick(null, position, position);
    }

    /** The views of this type below root, root included, in order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth-first, each parent before its children, so the result follows the layout's order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The texts of the TextViews below root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The menu of the screen's toolbar. */
    public static Menu menu(Activity activity) {
        // The toolbar menu fills in after the activity starts, so this waits until it has items.
        waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size() > 0);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Submits a query in the toolbar's search field. */
    public static void search(Activity activity, String query) {
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been closed counts as none and gives an empty list.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }
}
