/*
 * Shows an HTML report file in a WebView and lets the user close, save, mail, upload or print it.
 * onCreate reads the report path and the base file name from the launching intent, copies the file
 * into the app's private outbox folder, then loads it. The save, mail and Dropbox buttons each ask
 * for storage permission and copy the report under Documents/MWCloud/Report on shared storage. The
 * three copy helpers return an empty string on failure, and the mail and Dropbox screens open only
 * when their copy returned a non-empty path. Printing hands the WebView's current page to the
 * system print service.
 */
package ru.dorvevio.botancosts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HtmlRep extends AppCompatActivity {
    private WebView mWebView;
    /**
     * Path of the report as passed in the intent; it is the source of every copy and of the
     * WebView URL.
     */
    private String repFile;
    /**
     * Path of the last shared-storage copy made by the mail or Dropbox button, handed to the
     * screen that button opens.
     */
    private String repFileOut;
    private ComMod comMod;
    /**
     * Private outbox copy made once in onCreate, or empty if that copy failed; it is forwarded
     * only to the mail screen.
     */
    private String repFileOutBox;
    private Button butPrev;
    private Button butSave;
    private Button butSend;
    private Button butSendDropBox;
    private Button butPrintToPrinter;
    /**
     * Base file name without extension; every copy, the PDF name and the print job name are built
     * from it.
     */
    private String repFileUserName;
    /**
     * Used by both the mail and the Dropbox launches.
     */
    final int REQUEST_CODE_SEND = 10;
    /**
     * Request code for the storage permission prompt.
     */
    final int REQUEST_SD = 50;
    /**
     * Request code used when a money link opens the payment document.
     */
    final int REQUEST_CODE_VIDEO = 2;

    public HtmlRep () {
        comMod = new ComMod();
        // Replaced in onCreate by the repFileUserName intent extra.
        repFileUserName = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("REP","start 000");
        super.onCreate(savedInstanceState);
        Log.i("REP","start 00");
        setContentView(R.layout.html_rep);
        Log.i("REP","start 0");
        // Zoom controls and JavaScript are turned on and the custom client is set before any page
        // loads, so link taps in the report go through it.
        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        butPrev = findViewById(R.id.butPrev);
        butSave = findViewById(R.id.butSave);
        butSend = findViewById(R.id.butSend);
        butSendDropBox = findViewById(R.id.butSendDropBox);
        butPrintToPrinter = findViewById(R.id.butPrintToPrinter);

        butPrev.setOnClickListener(listPrev);
        butSave.setOnClickListener(listSave);
        butSend.setOnClickListener(listSend);
        butSendDropBox.setOnClickListener(listSendDropbox);
        butPrintToPrinter.setOnClickListener(listPrintToPrinter);

        // Both extras must be read before copyFileToOutBox runs, because it builds its source and
        // target paths from them.
        Intent inte = getIntent();
        repFile     = inte.getStringExtra("repFile");
        repFileUserName = inte.getStringExtra("repFileUserName");
        repFileOutBox = copyFileToOutBox();
        mWebView.loadUrl("file:///" + repFile);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Links of the form http://money/<id> open the payment document; other http links are swallowed.
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView dView, String urlnewString) {
            if (urlnewString != null && urlnewString.startsWith("http://")) {
                Long ind = 0L;
                String[] vv = urlnewString.split("/");
                if (vv.length == 4 && vv[2].equalsIgnoreCase("nkl") ) {
                    ind = Long.parseLong(vv[3]);
                }
                if (vv.length == 4 && vv[2].equalsIgnoreCase("prh") ) {
                    ind = Long.parseLong(vv[3]);
                }
                if (vv.length == 4 && vv[2].equalsIgnoreCase("money") ) {
                    ind = Long.parseLong(vv[3]);
                    // Opens the payment document with the parsed id in SelID and modeInd fixed at
                    // 1.
                    Intent intent = new Intent().setClass(HtmlRep.this, DocPay.class);
                    intent.putExtra("SelID", ind);
                    intent.putExtra("modeInd", 1L);
                    startActivityForResult(intent, REQUEST_CODE_VIDEO);
                }
                return true;
            } else {
                // Non-http links, such as file URLs, are loaded in this same view.
                dView.loadUrl(urlnewString);
                return true;
            }
        }

    }

    private View.OnClickListener listPrev = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes the report screen and returns to the caller.
            finish();
        }
    };

    private View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            // Saves under the plain name, so a later save replaces the earlier file of the same
            // name.
            testPermission();
            copyFileExt();
        }
    };

    private View.OnClickListener listSend = new View.OnClickListener() {
        public void onClick(View v) {
            testPermission();
            // copyFileExt returns an empty string after showing its own failure toast, so the mail
            // screen opens only when the copy exists.
            repFileOut = copyFileExt();
            if(!repFileOut.equalsIgnoreCase("")) {
                runSendMail();
            }
        }
    };

    private View.OnClickListener listSendDropbox = new View.OnClickListener() {
        public void onClick(View v) {
            testPermission();
            // Uses the timestamped copy, so each upload gets its own file name unless two fall in
            // the same second.
            repFileOut = copyFileExtPlus();
            if(!repFileOut.equalsIgnoreCase("")) {
                runSendDropBox();
            }
        }
    };

    /**
     * Asks for read and write storage together whenever either of them is not granted.
     */
    private void testPermission(){
        String[] perms = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE };
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, perms, REQUEST_SD);
        }
    }

    /**
     * Passes the display name, the shared-storage copy and the private outbox copy to the mail
     * screen.
     */
    private void runSendMail(){
        Intent inte = new Intent().setClass(HtmlRep.this, SendMail.class);
        inte.putExtra("repName", repFileUserName);
        inte.putExtra("repFile", repFileOut);
        inte.putExtra("repFileOutBox", repFileOutBox);

        startActivityForResult(inte, REQUEST_CODE_SEND);
    }

    /**
     * Passes the display name and the timestamped copy; the outbox path is not sent to this
     * screen.
     */
    private void runSendDropBox(){
        Intent inte = new Intent().setClass(HtmlRep.this, SendToDropBox.class);
        inte.putExtra("repName", repFileUserName);
        inte.putExtra("repFile", repFileOut);

        startActivityForResult(inte, REQUEST_CODE_SEND);
    }

    /**
     * Copies the report to Documents/MWCloud/Report/<name>.html on shared storage and returns that
     * path. When storage is not mounted, or the copy throws, it shows a toast and returns an empty
     * string. The success toast appears only after copyFile has returned.
     */
    private String copyFileExt(){
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String tf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/MWCloud/Report/";
                File fd = new File(tf);
                if (!fd.exists()) {
                    fd.mkdirs();
                }
                copyFile(repFile, tf + repFileUserName + ".html");
                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
                return tf + repFileUserName + ".html";
            } else {
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    private String copyFileExtPlus(){
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String tf = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/MWCloud/Report/";
                File fd = new File(tf);
                if (!fd.exists()) {
                    fd.mkdirs();
                }
                Date curDate = Calendar.getInstance().getTime();
                // The pattern builds a suffix of an underscore, day-month-year, then 24-hour
                // hours, minutes and seconds, each separated by underscores, so the file name
                // holds no colons and sorts within a day by time.
                SimpleDateFormat dtf = new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
                Log.i("Rep ",dtf.format(curDate));
                copyFile(repFile, tf + repFileUserName + dtf.format(curDate) + ".html");
                Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
                return tf + repFileUserName + dtf.format(curDate) + ".html";
            } else {
                Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG).show();
                return "";
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    /**
     * Copies into the app's private files directory under outbox, with no mounted-storage check,
     * using the same name as the plain shared copy. It returns the target path, or an empty string
     * after a toast if the copy throws.
     */
    private String copyFileToOutBox(){
        try {
            String tf = getFilesDir() + "/outbox/";
            File fd = new File(tf);
            if (!fd.exists()) {
                fd.mkdirs();
            }
            copyFile(repFile, tf + repFileUserName + ".html");
            Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG).show();
            return tf + repFileUserName + ".html";
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return "";
        }
    }

    /**
     * Streams in 8192-byte chunks until read reports end of stream. The output file is created or
     * truncated first. Both files are closed, also when a read or write fails.
     */
    private void copyFile(String inputPath, String outputPath) throws IOException {
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            int size = 8192;
            byte[] bt = new byte[size];
            int len;
            while ((len = in.read(bt)) > 0) {
                out.write(bt, 0, len);
                Log.i("REP", String.valueOf(len));
            }
            out.flush();
        }
    }


    private View.OnClickListener listPrintToPrinter = new View.OnClickListener() {
        public void onClick(View v) {
            // Below API 21 the button does nothing. The adapter prints the page the WebView is
            // showing rather than re-reading the file. The PDF name and the job name both come
            // from repFileUserName, with the job name joined to the app name without a separator.
            // The job is preset to A4, colour, 300 by 300 dpi and no minimum margins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(repFileUserName + ".pdf");
                String jobName = getString(R.string.app_name) + repFileUserName;
                printManager.print(jobName, printAdapter,new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300))
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build());
            }
        }
    };
}
