/*
 * Robolectric tests of the Dropbox path. One checks that a report handed to the send screen is
 * first copied under a timestamped name and that the screen asks for sign-in while no token is
 * stored. The others store a token directly and check what happens when calls to Dropbox fail: a
 * failed upload shows an error toast, and DownloadFileTask and FileThumbnailRequestHandler report
 * the client's network error through their own error channels. All of these tests depend on the
 * shared client that DropboxActivity sets up when a token is present.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.ReportsTest.books;
import static ru.dorvevio.botancosts.ReportsTest.report;
import static ru.dorvevio.botancosts.ReportsTest.run;
import static ru.dorvevio.botancosts.TestSupport.await;
import static ru.dorvevio.botancosts.TestSupport.open;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.files.FileMetadata;
import com.squareup.picasso.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    /**
     * Writes straight into the "dropbox" preferences that DropboxActivity reads on resume. commit
     * is synchronous, so the token is in place before the next activity is built.
     */
    private static void token(String t) {
        RuntimeEnvironment.getApplication().getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit()
                .putString("access-token", t).commit();
    }

    @Test
    public void withoutATokenTheReportCopyWaitsForSignIn() throws Exception {
        books();
        // Storage is marked as mounted so the send screen can write its copy of the report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HtmlRep html = run(report(R.id.butRep1));
        html.findViewById(R.id.butSendDropBox).performClick();
        SendToDropBox send = open(html);
        String copy = send.getIntent().getStringExtra("repFile");
        // The copy lands under MWCloud/Report and is named after the report's title followed by
        // day-month-year and hour_minute_second.
        assertTrue(copy, copy.matches(".*/MWCloud/Report/" + html.getString(R.string.stLabRep34_1)
                + "_\\d\\d-\\d\\d-\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.html"));
        assertTrue(new File(copy).exists());
        assertEquals(View.VISIBLE, send.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, send.findViewById(R.id.email_text).getVisibility());
        // The upload button stays disabled until a token exists.
        assertFalse(send.findViewById(R.id.upload_file).isEnabled());

        send.findViewById(R.id.login_button).performClick();
        Intent auth = shadowOf(send).getNextStartedActivity();
        // The login button hands off to the Dropbox SDK's sign-in activity, and
        // DropboxActivity.onResume later picks up the token it returns.
        assertEquals("com.dropbox.core.android.AuthActivity", auth.getComponent().getClassName());
    }

    @Test
    public void withATokenAFailedUploadIsReportedAndTheCopyKept() throws Exception {
        token("test-token");
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.html");
        copy.createNewFile();
        // Because the token already exists, setup runs onResume, which builds the client and
        // enables upload.
        SendToDropBox send = Robolectric.buildActivity(SendToDropBox.class,
                new Intent().putExtra("repFile", copy.getPath())).setup().get();
        assertEquals(View.GONE, send.findViewById(R.id.login_button).getVisibility());
        assertTrue(send.findViewById(R.id.upload_file).isEnabled());
        send.findViewById(R.id.upload_file).performClick();
        // The token is fake, so the upload fails and the screen reports it with a toast. The local
        // copy must still exist afterwards.
        await(() -> "An error has occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(copy.exists());

        send.onOptionsItemSelected(new RoboMenuItem(R.id.menu_del_token));
        // Deleting the token from the menu removes the key itself, so hasToken is false again.
        assertFalse(send.getSharedPreferences("dropbox", Context.MODE_PRIVATE).contains("access-token"));
    }

    @Test
    public void helpersReachDropboxThroughTheSharedClient() throws Exception {
        token("test-token");
        // Building SendToDropBox with a stored token runs DropboxActivity.onResume, which sets up
        // DropboxClientFactory and PicassoClient for the checks below.
        Robolectric.buildActivity(SendToDropBox.class, new Intent().putExtra("repFile", "")).setup();
        AtomicReference<Exception> failed = new AtomicReference<>();
        FileMetadata meta = FileMetadata.newBuilder("r.html", "id:r", new Date(), new Date(), "0123456789", 1)
                .withPathLower("/r.html").build();
        new DownloadFileTask(RuntimeEnvironment.getApplication(), DropboxClientFactory.getClient(),
                new DownloadFileTask.Callback() {
                    public void onDownloadComplete(File result) {
                    }

                    public void onError(Exception e) {
                        failed.set(e);
                    }
                }).execute(meta);
        await(() -> failed.get() != null);
        // Every call to Dropbox fails in the test environment, so the task is expected to report
        // the client's NetworkIOException through onError.
        assertTrue(failed.get() instanceof NetworkIOException);

        assertNotNull(PicassoClient.getPicasso());
        FileThumbnailRequestHandler thumbs = new FileThumbnailRequestHandler(DropboxClientFactory.getClient());
        Request thumb = new Request.Builder(Uri.parse("dropbox://dropbox/r.jpg")).build();
        assertTrue(thumbs.canHandleRequest(thumb));
        assertFalse(thumbs.canHandleRequest(new Request.Builder(Uri.parse("http://x/r.jpg")).build()));
        try {
            thumbs.load(thumb, 0);
            fail();
        } catch (IOException e) {
            // The handler wraps the client's DbxException in an IOException and keeps it as the
            // cause.
            assertTrue(e.getCause() instanceof NetworkIOException);
        }
    }
}
