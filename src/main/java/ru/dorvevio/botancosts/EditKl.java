/*
 * Edits an existing record or creates a new one on a remote server through Volley POST requests.
 * onCreate reads the record id, account type and parent id from the launching Intent, sets the
 * title and shows the partner or group selector by type, then calls loadKl to fill the fields from
 * list-klients-json.v2.php. The partner and group buttons open the Klients screen, and its result
 * updates parentID. Saving posts to update-klient.v2.php when an id was passed and to
 * insert-klient.v2.php otherwise. Only a successful response closes the screen with RESULT_OK, and
 * all requests share the one queue created in onCreate.
 */
package ru.dorvevio.botancosts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.botancosts.rec.KlientRec;

public class EditKl extends AppCompatActivity {

    private EditText edName;
    private EditText edPrim;
    private EditText edSyncName;
    private Button butCancel;
    private Button butSave;
    private Button butPart;
    private Button butGroup;
    private TextView labPart;
    private TextView labGroup;

    /**
     * A value of -1 means no existing record, so saveKl inserts instead of updating; loadKl still
     * sends it as the id.
     */
    private Integer selID = -1;
    /**
     * Chooses the title and which selector is visible. Any value of 10 or more sets flagFolder to
     * 1: 11 gives 1, while 4 gives 0.
     */
    private Integer accountType = 1;
    private Integer flagFolder = 0;
    /**
     * Parent sent on save. It starts from the Intent and is then replaced by whichever picker
     * returned last.
     */
    private Integer parentID = 0;

    private String namePart = "";
    private String nameGroup = "";

    /**
     * Request codes that onActivityResult uses to tell a partner pick from a group pick.
     */
    final int REQUEST_CODE_SEL_PART = 10;
    final int REQUEST_CODE_SEL_GROUP = 11;

    private ArrayList<KlientRec> arrayKl;
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_kl);
        // The queue must exist before the loadKl call at the end of onCreate adds a request to it.
        requestQueue = Volley.newRequestQueue(this);

        edName = findViewById(R.id.editNameKl);
        edPrim = findViewById(R.id.editPrimKl);
        edSyncName = findViewById(R.id.editSyncName);
        butCancel = findViewById(R.id.labFind);
        butSave = findViewById(R.id.butSave);
        butPart = findViewById(R.id.but_part);
        butGroup = findViewById(R.id.but_group);
        labPart = findViewById(R.id.textLabPart);
        labGroup = findViewById(R.id.textLabGroup);

        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);
        butPart.setOnClickListener(listPart);
        butGroup.setOnClickListener(listGroup);

        Intent intent = getIntent();
        selID = intent.getIntExtra("SelID", -1);
        accountType =  intent.getIntExtra("accountType", 1);
        if (accountType>=10) flagFolder = 1; else flagFolder = 0;
        parentID = intent.getIntExtra("parentID", 0);

        // Types 1, 3 and 4 show the partner selector, type 2 shows the group selector, and types
        // 10 and 11 show neither. Any other type keeps the layout's default visibility and title.
        if (accountType==1)
        {
            butPart.setVisibility(View.VISIBLE);
            labPart.setVisibility(View.VISIBLE);
            butGroup.setVisibility(View.GONE);
            labGroup.setVisibility(View.GONE);
        }

        if (accountType==2)
        {
            this.setTitle(getString(R.string.stLab33));
            butPart.setVisibility(View.GONE);
            labPart.setVisibility(View.GONE);
            butGroup.setVisibility(View.VISIBLE);
            labGroup.setVisibility(View.VISIBLE);
        }

        if (accountType==3)
        {
            this.setTitle(getString(R.string.stLab55));
            butPart.setVisibility(View.VISIBLE);
            labPart.setVisibility(View.VISIBLE);
            butGroup.setVisibility(View.GONE);
            labGroup.setVisibility(View.GONE);
        }

        if (accountType==4)
        {
            this.setTitle(getString(R.string.stLab61));
            butPart.setVisibility(View.VISIBLE);
            labPart.setVisibility(View.VISIBLE);
            butGroup.setVisibility(View.GONE);
            labGroup.setVisibility(View.GONE);
        }

        if (accountType==10)
        {
            this.setTitle(getString(R.string.stLab51));
            butPart.setVisibility(View.GONE);
            labPart.setVisibility(View.GONE);
            butGroup.setVisibility(View.GONE);
            labGroup.setVisibility(View.GONE);
        }

        if (accountType==11)
        {
            this.setTitle(getString(R.string.stLab53));
            butPart.setVisibility(View.GONE);
            labPart.setVisibility(View.GONE);
            butGroup.setVisibility(View.GONE);
            labGroup.setVisibility(View.GONE);
        }

        // Loading runs only after the views and ids are set, since the request and its response
        // use them.
        loadKl();
        edName.requestFocus();
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    // Слушаем кнопку Сохранить
    private View.OnClickListener listSave = new View.OnClickListener() {
        public void onClick(View v) {
            saveKl();
        }
    };

    // Слушаем кнопку Отмена
    private View.OnClickListener listCancel = new View.OnClickListener() {
        public void onClick(View v) {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        }
    };

    // Слушаем кнопку Выбор Партнер
    private View.OnClickListener listPart = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(EditKl.this, Klients.class);
            // Opens the list in type 10 mode; the pick comes back through onActivityResult under
            // REQUEST_CODE_SEL_PART.
            intent.putExtra("accountType", 10);
            startActivityForResult(intent, REQUEST_CODE_SEL_PART);
        }
    };

    // Слушаем кнопку Выбор Группа
    private View.OnClickListener listGroup = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(EditKl.this, Klients.class);
            // Same picker in type 11 mode, answered under REQUEST_CODE_SEL_GROUP.
            intent.putExtra("accountType", 11);
            startActivityForResult(intent, REQUEST_CODE_SEL_GROUP);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that is not OK, such as a cancelled pick, leaves parentID and the button labels
        // unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_SEL_PART) {
                // The picker returns a long code, and intValue keeps only its low 32 bits. Both
                // branches write the same parentID, so picking a partner and then a group saves
                // the group's id.
                parentID = Long.valueOf(intent.getLongExtra("selKlCode", 0)).intValue();
                namePart = intent.getStringExtra("selKlName");
                butPart.setText(namePart);
            }

            if (requestCode == REQUEST_CODE_SEL_GROUP) {
                parentID = Long.valueOf(intent.getLongExtra("selKlCode", 0)).intValue();
                nameGroup = intent.getStringExtra("selKlName");
                butGroup.setText(nameGroup);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Clears the three text fields, then asks the server for the record with id selID and fills
     * the form from the reply on the main thread.
     */
    private void loadKl()
    {
        // The fields are cleared first, so they stay empty when the reply is empty, has no rows or
        // fails.
        edName.setText("");
        edPrim.setText("");
        edSyncName.setText("");
        String url = ComMod.host+"list-klients-json.v2.php";
        Log.i("zzz ","start "+url);

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equalsIgnoreCase(""))
                {
                    // Only the first parsed record is used; any further rows are ignored.
                    arrayKl = KlientRec.getListFromJSON(response);
                    if (arrayKl.size()>0)
                    {
                        edName.setText(arrayKl.get(0).name);
                        edPrim.setText(arrayKl.get(0).prim);
                        edSyncName.setText(arrayKl.get(0).syncname);
                        // The parent name goes to both buttons, and the type decides which of them
                        // is visible.
                        butPart.setText(arrayKl.get(0).parentname);
                        butGroup.setText(arrayKl.get(0).parentname);
                    }
                }
                Log.i("zzz Ok ",response );
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("zzz ",error.toString());
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, not when loadKl runs.
                params.put("id", selID.toString());
                return params;
            }
        };

        requestQueue.add(sr);
    }

    /**
     * Picks update or insert by whether selID is still -1. The form values are read when Volley
     * builds each body.
     */
    private void saveKl()
    {
        if (selID!=-1) {
            String url = ComMod.host+"update-klient.v2.php";
            Log.i("zzz ","start "+url);

            StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("zzz Update Ok ",response );
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    // Only success closes the screen with RESULT_OK. An error is only logged, so
                    // the form stays open with its values.
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("zzz ",error.toString());
                }
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("id", selID.toString());
                    params.put("name", edName.getText().toString());
                    params.put("prim", edPrim.getText().toString());
                    params.put("syncname", edSyncName.getText().toString());
                    // A folder record, flagFolder 1, sends its own id as parent_id; any other
                    // record sends the picked or passed parentID.
                    if (flagFolder==1) params.put("parent_id", selID.toString());
                    else params.put("parent_id", parentID.toString());
                    Log.i("zzz ","parentID "+parentID.toString());
                    return params;
                }
            };

            requestQueue.add(sr);
        }
        else
        {
            String url = ComMod.host+"insert-klient.v2.php";
            Log.i("zzz ","start "+url);

            StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("zzz Insert Ok ",response );
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("zzz Insert Error",error.toString());
                }
            }){
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    params.put("name", edName.getText().toString());
                    params.put("prim", edPrim.getText().toString());
                    params.put("syncname", edSyncName.getText().toString());
                    // Only the insert sends type_kl and flag_folder, and it sends parentID as it
                    // stands, 0 when nothing was passed or picked.
                    params.put("type_kl", accountType.toString());
                    params.put("flag_folder", flagFolder.toString());
                    params.put("parent_id", parentID.toString());
                    return params;
                }
            };

            requestQueue.add(sr);
        }
    }

}
