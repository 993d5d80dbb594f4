/*
 * Checks the HtmlRep viewer that a turnover report opens: the WebView load, the outbox copy,
 * saving to public Documents, printing, and mailing through SendMail. Reports are built with
 * ReportsTest's books, report and run helpers. A shadow of PrintManager records the print job
 * name, because Robolectric has no print service. Storage state is set per test because saving and
 * sending use public storage. The last two tests cover a copy that fails and an outbox file that
 * does not exist.
 */
package ru.dorvevio.botancosts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.botancosts.ReportsTest.books;
import static ru.dorvevio.botancosts.ReportsTest.report;
import static ru.dorvevio.botancosts.ReportsTest.run;
import static ru.dorvevio.botancosts.ReportsTest.text;
import static ru.dorvevio.botancosts.TestSupport.open;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportViewerTest.RecordingPrintManager.class)
public class ReportViewerTest {

    /** Records what is handed to the PrintManager, which has no print service here. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it holds the last job name given to print; the test reads it right after the
         * print click.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8, the same way ReportsTest.text reads the report, so the
        // two strings compare directly.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void viewerShowsSavesAndPrintsTheReport() throws Exception {
        books();
        HtmlRep html = run(report(R.id.butRep1));
        String name = html.getString(R.string.stLabRep34_1);
        String repFile = html.getIntent().getStringExtra("repFile");
        assertEquals("file:///" + repFile, shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl());
        // A copy named after the report title sits in the outbox folder under getFilesDir,
        // identical to the report.
        assertEquals(text(html), read(new File(html.getFilesDir(), "outbox/" + name + ".html")));

        // Saving writes to public external storage, so the state is set to mounted before the
        // click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        html.findViewById(R.id.butSave).performClick();
        // The saved copy lands at Documents/MWCloud/Report/<title>.html.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "MWCloud/Report/" + name + ".html");
        assertEquals(text(html), read(saved));

        html.findViewById(R.id.butPrintToPrinter).performClick();
        // The job name is the app name followed directly by the report title, with no separator.
        assertEquals(html.getString(R.string.app_name) + name, RecordingPrintManager.jobName);

        html.findViewById(R.id.butPrev).performClick();
        // The back button closes the viewer.
        assertTrue(html.isFinishing());
    }

    @Test
    public void mailCarriesAddressSubjectTextAndTheReportThroughTheFileProvider() throws Exception {
        books();
        HtmlRep html = run(report(R.id.butRep1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sending uses public storage, so it is mounted here; noSendWhenThePublicCopyFails covers
        // the unmounted case.
        html.findViewById(R.id.butSend).performClick();
        SendMail mail = open(html);
        // SendMail builds the subject from stLabRep29, then " : ", then the report title.
        String subject = mail.getString(R.string.stLabRep29) + " : " + mail.getString(R.string.stLabRep34_1);
        assertEquals(subject, ((EditText) mail.findViewById(R.id.editMailSub)).getText().toString());
        ((EditText) mail.findViewById(R.id.editMail)).setText("boss@mail.example");
        mail.findViewById(R.id.butRun).performClick();
        assertTrue(mail.isFinishing());

        // The send goes through a chooser, and the actual ACTION_SEND intent is carried as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"boss@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject line also serves as the mail body.
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI whose authority is the package name and whose path
        // mirrors the outbox file, so the receiving app reads it through the app's FileProvider
        // and not through a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("ru.dorvevio.botancosts", stream.getAuthority());
        assertEquals("/outbox/" + mail.getString(R.string.stLabRep34_1) + ".html", stream.getPath());
    }

    @Test
    public void noSendWhenThePublicCopyFails() throws Exception {
        books();
        HtmlRep html = run(report(R.id.butRep1));
        // Permissions are granted, so the unmounted storage is the only thing in the way.
        shadowOf(html.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        html.findViewById(R.id.butSend).performClick();
        // Both butSend and butSendDropBox show stMes06 and start nothing.
        html.findViewById(R.id.butSendDropBox).performClick();
        assertTrue(ShadowToast.showedToast(html.getString(R.string.stMes06)));
        assertNull(shadowOf(html).getNextStartedActivity());
    }

    @Test
    public void mailWithoutTheOutboxFileGoesWithoutIt() throws Exception {
        // Built directly with a repFileOutBox that names no existing file.
        SendMail mail = Robolectric.buildActivity(SendMail.class, new Intent().putExtra("repName", "r")
                .putExtra("repFileOutBox", "data/none.html")).setup().get();
        mail.findViewById(R.id.butRun).performClick();
        // A missing attachment gives the stMes23 toast, but the chooser still starts with a send
        // intent that has no stream.
        assertTrue(ShadowToast.showedToast(mail.getString(R.string.stMes23)));
        Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
