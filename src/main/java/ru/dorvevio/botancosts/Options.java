/*
 * Lets the user save a numeric setting and switch an organisation ID on or off with an activation
 * code, storing both in the private "options" preferences. onCreate binds the buttons and then
 * calls loadOptions, which copies stored values into the views. activProg reacts only to two exact
 * codes. Each one sets or clears the ID held by ComMod and writes it under "orgid". While no
 * non-blank "orgid" is stored, the Save button stays disabled.
 */
package ru.dorvevio.botancosts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class Options extends AppCompatActivity {

    /**
     * Holds the organisation ID that activProg toggles and loadOptions displays, so the label and
     * the stored "orgid" are both taken from this object.
     */
    private ComMod comMod = new ComMod();

    private SharedPreferences setOptions;
    private EditText codeSV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        // MODE_PRIVATE keeps the "options" file readable only by this app. RepBalans-style screens
        // can reach the same values by opening the same name.
        setOptions = getSharedPreferences("options", Context.MODE_PRIVATE);

        codeSV     = findViewById(R.id.editTextCodeSV);

        //-----------------------
        Button loc_but = findViewById(R.id.butSave);
        loc_but.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveOptions();
                    }
                }
        );
        //-----------------------
        loc_but = findViewById(R.id.butActiv);
        loc_but.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activProg();
                    }
                }
        );

        //-----------------------
        loadOptions();
    }// onCreate

    public void loadOptions() {
        // Both lookups use the same key, so the inner call only provides the default. A missing
        // "code_sv" shows "1".
        codeSV.setText(setOptions.getString("code_sv", setOptions.getString("code_sv", "1")));

        //----------------------
        String s_prog = setOptions.getString("orgid", "");
        Button loc_but = findViewById(R.id.butSave);
        // Save is enabled only when a non-blank "orgid" is stored, so "code_sv" cannot be edited
        // and saved before activation.
        loc_but.setEnabled(!s_prog.trim().equalsIgnoreCase(""));
        //----------------------
        TextView loc_lab = findViewById(R.id.textLInfo);
        loc_lab.setText(comMod.getOrgID());
    }
    //---------------------------------------------------------
    public void saveOptions() {
        SharedPreferences.Editor ed = setOptions.edit();
        ed.putString("code_sv", codeSV.getText().toString().trim());
        // commit writes synchronously on the UI thread, so the value is on disk before the next
        // line runs.
        ed.commit();
    }

    //---------------------------------------------------------
    public void activProg() {
        EditText edActiv = findViewById(R.id.editActivCode);
        // A blank or non-numeric entry makes parseInt throw, leaving -1. Since -1 matches no case,
        // only the field is cleared.
        int 	backCode_s = -1;
        try {
            backCode_s = Integer.parseInt(edActiv.getText().toString());
        } catch (Exception e) {}
        switch (backCode_s) {
            case 20200219:
                // With no ID set, the code activates: the ID is set, "code_sv" is reset to "1" and
                // saved, and loadOptions runs again to enable Save. With an ID already set, the
                // same code clears it.
                if(comMod.getOrgID().equalsIgnoreCase("")) {
                    comMod.setOrgID("Botan");
                    codeSV.setText("1");
                    saveOptions();

                    setOptions.edit().putString("orgid", comMod.getOrgID()).commit();
                    loadOptions();
                } else {
                    comMod.setOrgID("");
                    setOptions.edit().putString("orgid", comMod.getOrgID()).commit();
                }
                break;
            case 20200818:
                if(comMod.getOrgID().equalsIgnoreCase("")) {
                    comMod.setOrgID("Sub1");
                    codeSV.setText("1");
                    saveOptions();

                    setOptions.edit().putString("orgid", comMod.getOrgID()).commit();
                    loadOptions();
                } else {
                    comMod.setOrgID("");
                    setOptions.edit().putString("orgid", comMod.getOrgID()).commit();
                }
                break;
        }

        // The entered code is wiped after every attempt, whether or not it matched.
        edActiv.setText("");
    }
}
