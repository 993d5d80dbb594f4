/*
 * Uploads one report file, whose path comes in the "repFile" extra, to the user's Dropbox account.
 * The login button starts Dropbox OAuth with the app key. onResume shows either the login button
 * or the account fields depending on hasToken, and upload is enabled only when a token is present.
 * loadData fills the account email, name and type from GetCurrentAccountTask. Upload shows a
 * non-cancelable spinner, runs UploadFileTask and deletes the local file only after success. The
 * menu item removes the stored access token.
 */
package ru.dorvevio.botancosts;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public class SendToDropBox extends DropboxActivity {

    private static final String TAG = "DropBox ";

    private ArrayList<FileMetadata> fileList = new ArrayList<>();
    private ListView listB;

    /**
     * Path of the file to upload; an empty string makes upload do nothing.
     */
    private String repFile = "";

    private String replaceGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to_drop_box);

        Button buttonActive = findViewById(R.id.login_button);
        buttonActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens Dropbox's authorization flow with the app key from the string resources.
                Auth.startOAuth2Authentication(SendToDropBox.this, getString(R.string.app_key));
            }
        });

        Button buttonActive2 = findViewById(R.id.upload_file);
        buttonActive2.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 Log.i(TAG, "repFile " + repFile);
                                                 uploadFileRep();
                                             }
                                         }

        );

        Intent intent = getIntent();
        repFile = intent.getStringExtra("repFile");

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Upload stays disabled until a token is held, so uploadFileRep is only reachable once the
        // user is logged in.
        if (hasToken()) {
            findViewById(R.id.login_button).setVisibility(View.GONE);
            findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            findViewById(R.id.type_text).setVisibility(View.VISIBLE);
            findViewById(R.id.upload_file).setEnabled(true);
        } else {
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.email_text).setVisibility(View.GONE);
            findViewById(R.id.name_text).setVisibility(View.GONE);
            findViewById(R.id.type_text).setVisibility(View.GONE);
            findViewById(R.id.upload_file).setEnabled(false);
        }
    }

    @Override
    protected void loadData() {
        // The callback fills the three account fields that onResume makes visible when a token
        // exists; on failure it only logs and leaves them unchanged.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                ((TextView) findViewById(R.id.email_text)).setText(result.getEmail());
                ((TextView) findViewById(R.id.name_text)).setText(result.getName().getDisplayName());
                ((TextView) findViewById(R.id.type_text)).setText(result.getAccountType().name());
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).execute();

    }

    private void uploadFileRep() {

        final String selFile = repFile;
        Log.i(TAG,"selFile "+selFile);
        // With an empty path, nothing is uploaded and nothing is shown to the user.
        if (!selFile.equalsIgnoreCase("")) {
            Uri uri = Uri.fromFile(new File(selFile));
            Log.i(TAG,"URI "+uri.toString());
            uploadFile(uri.toString());
        }
    }

    private void deleteTempFile() {

        Log.i(TAG,"repFile 2 "+repFile);
        new File(repFile).delete();

    }

    private void uploadFile(String fileUri) {
        // Not cancelable, so the spinner stays until one of the callbacks dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Uploading");
        dialog.show();
        new UploadFileTask(SendToDropBox.this, DropboxClientFactory.getClient(),
                new UploadFileTask.Callback() {
                    @Override
                    public void onUploadComplete(FileMetadata result) {
                        dialog.dismiss();
                        String message = result.getName() + " size " + result.getSize() + " modified " +
                                DateFormat.getDateTimeInstance().format(result.getClientModified());
                        Toast.makeText(SendToDropBox.this, message, Toast.LENGTH_SHORT).show();
                        // The local report is deleted only after a successful upload; on error it
                        // is kept, so the user can retry.
                        deleteTempFile();
                    }
                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        Log.e(TAG, "Failed to upload file.", e);
                        // The user sees only a generic message; the exception details go to the
                        // log.
                        Toast.makeText(SendToDropBox.this,"An error has occurred",Toast.LENGTH_SHORT).show();
                    }
                })
                .execute(fileUri, "");

    }

    private void delToken() {
        AlertDialog.Builder alertDelToken = new AlertDialog.Builder(SendToDropBox.this);
        alertDelToken.setTitle(getString(R.string.stLab47));
        alertDelToken.setMessage(getString(R.string.stMes29));
        alertDelToken.setCancelable(false);
        alertDelToken.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("access-token").apply();
                        SendToDropBox.this.finish();
                        dialog.cancel();
                    }
                });
        alertDelToken.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDelToken.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drop_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Removes the "access-token" key from the private "dropbox" preferences and stays on this
        // screen; the login controls are shown again only when onResume next runs.
        if (id == R.id.menu_del_token) {
            SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("access-token").apply();
            Toast.makeText(this,"Delete access token.",Toast.LENGTH_LONG).show();
            return true;
        }

        // Other menu items are passed to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
