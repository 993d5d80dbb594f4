package ru.dorvevio.botancosts;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base for screens that talk to Dropbox. The access token lives in the "dropbox" preferences under
 * "access-token"; once it is there, the shared client and Picasso are set up and loadData runs.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("dropbox", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            // Coming back from the sign-in screen, Auth holds the token it was given.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
            }
        }
        if (accessToken != null) {
            DropboxClientFactory.init(accessToken);
            PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient());
            loadData();
        }
    }

    protected abstract void loadData();

    protected boolean hasToken() {
        return getSharedPreferences("dropbox", MODE_PRIVATE).getString("access-token", null) != null;
    }
}
