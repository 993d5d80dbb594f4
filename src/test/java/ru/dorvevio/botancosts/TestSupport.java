package ru.dorvevio.botancosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/** Joins screens as Android would under Robolectric, and waits for the stand-in server's answers. */
final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server, emptied, and the options of a user who activated organisation "Botan". */
    static AppServer.Store activatedServer() throws Exception {
        AppServer server = AppServer.start();
        server.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit()
                .putString("orgid", "Botan").putString("code_sv", "7").commit();
        new ComMod().setOrgID("Botan");
        return server.store("");
    }

    /** Runs the main looper until cond holds, as Volley and AsyncTask answer on it. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Moving the clock lets delayed messages (Picasso's batches) run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Waits for a list's first rows, then lets a second answer in: Klients asks twice as it opens
     * (onCreate and the spinner's first layout).
     */
    static void awaitRows(ListView list, int rows) throws InterruptedException {
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        long quiet = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > quiet);
    }

    /** Opens the screen that from started last, as Android would, and forgets older starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started");
        shadowOf(from).clearNextStartedActivities();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of the finished callee back to the caller that started it for a result. */
    static void giveResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /** Volley's network threads now alive: each started queue runs four until it is stopped. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Closes the screens, as Android destroys them, and waits until no more Volley threads run than before. */
    static void awaitReleased(long before, ActivityController<?>... screens) throws InterruptedException {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        await(() -> volleyThreads() <= before);
    }
}
