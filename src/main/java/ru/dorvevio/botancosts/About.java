/*
 * Shows an about screen built from string resources plus the installed version name, and wires a
 * button that opens the app's store page through an ACTION_VIEW intent on a market URI.
 */
package ru.dorvevio.botancosts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public final class About extends AppCompatActivity{
    /**
     * Handles a tap on the new-version button, whether or not the store page opened; finish() then
     * closes the about screen.
     */
    private View.OnClickListener listNew = new View.OnClickListener(){
        public void onClick(View v){
            Intent _inNew = new Intent(Intent.ACTION_VIEW);
            _inNew.setData(Uri.parse("market://details?id=ru.dorvevio.botancosts"));

            try {
                startActivity(_inNew);
            } catch (ActivityNotFoundException e) {
                // No store app on the device takes the link.
                Toast.makeText(About.this, getString(R.string.stMes41), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    };

    public void onCreate(Bundle s){
        Log.i("about_test ", "1-1");
        super.onCreate(s);
        Log.i("about_test ", "1-2");
        // setContentView must run before the findViewById calls, or they find no views.
        setContentView(R.layout.about);
        Log.i("about_test ", "1-3");
        TextView _txtOption =  findViewById(R.id.textAbout);
        Log.i("about_test ", "1-4");
        String _txt = getString(R.string.app_label) + " " + getString(R.string.ver_string) + "\n" +
                getString(R.string.stVer) + " " + getVersionName() +
                "\nCopyright 2020,2021 Example Author\nE-mail: author@mail.example\n";
        Log.i("about_test ", "2");
        _txtOption.setText(_txt);
        Log.i("about_test ", "3");

        Button _butNewVer = findViewById(R.id.butNewVer);
        _butNewVer.setOnClickListener(listNew);
    }

    /**
     * Reads this package's own info from PackageManager; any exception is swallowed and the empty
     * string is returned, leaving nothing after the version label.
     */
    private String getVersionName(){
        String _ver = "";
        try{
            PackageManager _mang = getPackageManager();
            PackageInfo _info = _mang.getPackageInfo(getPackageName(), 0);
            _ver = _info.versionName;
        }
        catch (Exception e){}

        return _ver;
    }
}
