/*
 * Lists the names of ".db" files found in one of two folders and returns the tapped name to the
 * caller as selFileName. flagInt 1, the default, reads the folder given by
 * ComMod.getDirBackUpDB(). Any other value reads MWCloud/Backup under the public Documents folder
 * when external storage is mounted. Only the bare file name is returned, so the caller has to know
 * which folder it came from.
 */
package ru.dorvevio.botancosts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class ListBackUp extends AppCompatActivity {
    private ListView listB;
    private Integer flagInt = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_backup);
        this.setTitle(getString(R.string.stLab10));

        Bundle extras = getIntent().getExtras();
        // When the key is missing, flagInt falls back to 1 and the local backup folder is used.
        flagInt = extras.getInt("flagInt", 1);

        listB = findViewById(R.id.listFiles);
        loadB();
        listB.requestFocus();
    }

    private void loadB() {
        ArrayList<HashMap<String, Object>> listFile = new ArrayList<HashMap<String, Object>>();
        String sdPath = "";
        File srcDir;
        if (flagInt == 1) {
            srcDir = new File(ComMod.getDirBackUpDB());
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                srcDir = new File(path + "/MWCloud/Backup");
            } else srcDir = new File(sdPath);
        }
        // A missing folder or a failed listing leaves the list empty instead of failing.
        if (srcDir.isDirectory()) {
            File[] filesList = srcDir.listFiles();
            if (filesList != null) {
                for (File f : filesList) {
                    // The suffix check is case-sensitive, so "copy.DB" is not shown.
                    if (f.exists() && f.getName().endsWith(".db")) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("Name", f.getName());
                        listFile.add(map);
                    }
                }
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(this, listFile, R.layout.name_row,
                new String[]{"Name"}, new int[]{R.id.textNameFile});
        listB.setAdapter(adapter);
        listB.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
            // Each row map holds only the file name under "Name", the same key the adapter
            // displays.
            String fileName = ((HashMap<String, Object>) parent
                    .getItemAtPosition(position)).get("Name").toString();
            Intent intent = new Intent();
            intent.putExtra("selFileName", fileName);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
