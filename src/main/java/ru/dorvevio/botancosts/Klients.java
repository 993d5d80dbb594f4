/*
 * Shows a server-loaded list of account records of one type, filtered by a search text, and lets
 * the user return one to the caller, open it for editing or delete it. Every reload (start, search
 * edit, type change, a RESULT_OK coming back, a finished deletion) goes through loadKlients, which
 * posts the search text and type with Volley and, on a non-empty answer, replaces arrayKl and the
 * list adapter. accountType and defAction arrive in the launching intent. accountType decides
 * which rows are active (white, clickable) and which are gray. defAction 2 turns row clicks into
 * editing and shows the bottom navigation. The spinner, the bottom navigation, the request
 * parameters and the adapter all read or change the shared accountType field.
 */
package ru.dorvevio.botancosts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.botancosts.rec.KlientRec;

public final class Klients extends AppCompatActivity {
    /**
     * Replaced by each non-empty server answer; KlientAdapter and getSumDolg both read whatever
     * list is current.
     */
    private ArrayList<KlientRec> arrayKl;
    /**
     * Row position under the open context menu, written in onCreateContextMenu and read in
     * onContextItemSelected.
     */
    private Integer selPosKl;
    private ListView listKl;
    private Spinner spinType;
    private EditText edFind;
    /**
     * Spinner positions map to 1 and 2 (position + 1); values of 10 and above hide the spinner and
     * select a title instead.
     */
    private Integer accountType = 1;
    /**
     * 2 means row clicks open the editor and the bottom navigation is shown; any other value makes
     * a row click return the record to the caller.
     */
    private Integer defAction = 1;
    private BottomNavigationView navMenu;
    private ComMod comMod = new ComMod();
    /**
     * Holds the id between runDel and the confirm button's callback, which reads it when the user
     * agrees.
     */
    private Integer delID = 0;
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;
    /**
     * onActivityResult never checks this code, so any RESULT_OK from any launched screen reloads
     * the list.
     */
    final int REQUEST_CODE_EDIT = 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosKl = info.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows of a type other than accountType get no action from the menu; the event is still
        // reported as handled.
        if (!arrayKl.get(selPosKl).type_kl.equals(accountType)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.kl_select:
                Integer selID = arrayKl.get(selPosKl).id;
                // Sent as a Long while the editor gets an Integer id, so the receiver has to read
                // selKlCode as a long extra.
                Long id_klient = (long) arrayKl.get(selPosKl).id;
                Integer selGroup = arrayKl.get(selPosKl).type_kl;
                String selName = arrayKl.get(selPosKl).name;
                Intent intent = new Intent();
                intent.putExtra("selKlCode", id_klient);
                intent.putExtra("selKlName", selName);
                intent.putExtra("selKlGroup", selGroup);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.kl_info:
                selID = arrayKl.get(selPosKl).id;
                if (selID != null) runEdit(selID, arrayKl.get(selPosKl).parent_id);
                return true;
            case R.id.kl_del:
                selID = arrayKl.get(selPosKl).id;
                if (selID != null) runDel(selID);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klients);
        requestQueue = Volley.newRequestQueue(this);

        listKl = findViewById(R.id.listKlients);
        edFind = findViewById(R.id.edFind);
        Button   butAdd = findViewById(R.id.butAdd);
        spinType = findViewById(R.id.spinType);
        navMenu = findViewById(R.id.nav_menu_2);
        registerForContextMenu(listKl);

        listKl.setOnItemClickListener(myItemClickListener);
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);

        Intent intent = getIntent();
        // Missing extras default to type 1 and defAction 1, which is the pick-and-return mode.
        accountType = intent.getIntExtra("accountType", 1);
        defAction = intent.getIntExtra("defAction", 1);
        // When false, the spinner stays on the type given by the caller and the user cannot switch
        // types.
        Boolean flagAll = intent.getBooleanExtra("flagAll", true);

        if (accountType >= 10) {
            spinType.setVisibility(View.GONE);
            if (accountType == 10) this.setTitle(getString(R.string.stLab50));
            if (accountType == 11) this.setTitle(getString(R.string.stLab52));
        } else {
            // Spinner position is one less than the type, e.g. accountType 2 selects position 1.
            spinType.setSelection(accountType - 1);
            spinType.setEnabled(flagAll);
        }

        loadKlients();
        listKl.requestFocus();

        spinType.setOnItemSelectedListener(itemSelectedListener);

    }

    private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            accountType = selectedItemPosition + 1;
            loadKlients();

            if ((accountType < 10) && (defAction==2)) {
                // The navigation listener fired by this call finds accountType already equal and
                // leaves the spinner alone, so no loop starts.
                if (accountType == 1) navMenu.setSelectedItemId(R.id.action_balans_menu);
                if (accountType == 2) navMenu.setSelectedItemId(R.id.action_costs_menu);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private TextWatcher myTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            loadKlients();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if ((accountType < 10) && (defAction==2)) {
            navMenu.setVisibility(View.VISIBLE);
            if (accountType == 1) navMenu.setSelectedItemId(R.id.action_balans_menu);
            if (accountType == 2) navMenu.setSelectedItemId(R.id.action_costs_menu);
        } else {
            navMenu.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue means no answer arrives after the screen is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadKlients();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadKlients() {
        getListKlients();
    }

    private void videoKlients(String result) {
        // An empty answer keeps the previous list and adapter on screen.
        if (!result.equalsIgnoreCase("")) {
            arrayKl = KlientRec.getListFromJSON(result);
            listKl.setAdapter(new KlientAdapter(this));
        }
    }

    /**
     * Adds up dolg() of every record whose parent_id equals the given id, e.g. two children with
     * 100 and 50 give 150. Every parent_id must be non-null because equals is called on it.
     */
    private Double getSumDolg(Integer idParent) {
        Double sumD = 0.0;
        for (KlientRec item : arrayKl) {
            if (item.parent_id.equals(idParent)) sumD = sumD + item.dolg();
        }
        return sumD;
    }

    private OnClickListener listAdd = new OnClickListener() {
        public void onClick(View v) {
            // An id of -1 with parent 0 opens the editor for a new record.
            runEdit(-1, 0);
        }
    };

    private OnItemClickListener myItemClickListener = new OnItemClickListener() {
        // Clicks on rows of another type are ignored. Otherwise defAction 2 opens the editor; any
        // other value returns the same three extras as the context menu's select item and closes
        // the screen.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (arrayKl.get(position).type_kl.equals(accountType)) {
                if (defAction == 2) {
                    Integer selID = arrayKl.get(position).id;
                    if (selID != null) runEdit(selID, arrayKl.get(position).parent_id);
                } else {
                    Long id_klient = (long) arrayKl.get(position).id;
                    Integer selGroup = arrayKl.get(position).type_kl;
                    String selName = arrayKl.get(position).name;
                    Intent intent = new Intent();
                    intent.putExtra("selKlCode", id_klient);
                    intent.putExtra("selKlName", selName);
                    intent.putExtra("selKlGroup", selGroup);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_list_pay_menu:
                    Intent intent = new Intent().setClass(Klients.this, ListPay.class);
                    startActivity(intent);
                    return true;
                case R.id.action_rep_menu:
                    if (comMod.testOrgID()) {
                        intent = new Intent().setClass(Klients.this, ListRep.class);
                        startActivity(intent);
                    }
                    return true;
                case R.id.action_plus_menu:
                    if (comMod.testOrgID()) runEdit(-1, 0);
                    return true;
                case R.id.action_balans_menu:
                    if (comMod.testOrgID()) {
                        if (accountType != 1) {
                            accountType = 1;
                            // Changing the spinner selection lets itemSelectedListener reload the
                            // list for the new type.
                            spinType.setSelection(accountType - 1);
                        }
                    }
                    return true;
                case R.id.action_costs_menu:
                    if (comMod.testOrgID()) {
                        if (accountType != 2) {
                            accountType = 2;
                            spinType.setSelection(accountType - 1);
                        }
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Builds rows from the arrayKl current when the adapter is made; a new adapter is created on
     * every non-empty load.
     */
    private class KlientAdapter extends ArrayAdapter<KlientRec> {
        public KlientAdapter(Context context) {
            super(context, R.layout.klient_row, arrayKl);
        }

        /**
         * Rows of the current type are white with a normal name followed by a bracketed amount:
         * dolg() for types 1 and 3, minus() for 4, plus() for 2, and the bare name otherwise. Rows
         * of other types are gray and bold; type 10 rows show the summed dolg() of their children.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            KlientRec item = getItem(position);
            // Recycled rows are safe to reuse because every branch below resets background,
            // typeface and both texts.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.klient_row, null);
            if (!item.type_kl.equals(accountType)) {
                convertView.setBackgroundColor(Color.LTGRAY);
                ((TextView) convertView.findViewById(R.id.textName)).setTypeface(null, Typeface.BOLD);
                if (item.type_kl.equals(10)) {
                    ((TextView) convertView.findViewById(R.id.textName)).setText(item.name + "   [" + ComMod.fSum.format(getSumDolg(item.id)) + "]");
                } else {
                    ((TextView) convertView.findViewById(R.id.textName)).setText(item.name);
                }
                ((TextView) convertView.findViewById(R.id.textInfo)).setText(item.prim);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) convertView.findViewById(R.id.textName)).setTypeface(null, Typeface.NORMAL);
                switch (item.type_kl) {
                    case 1:
                        ((TextView) convertView.findViewById(R.id.textName)).setText(item.name + "   [" + ComMod.fSum.format(item.dolg()) + "]");
                        break;
                    case 3:
                        ((TextView) convertView.findViewById(R.id.textName)).setText(item.name + "   [" + ComMod.fSum.format(item.dolg()) + "]");
                        break;
                    case 4:
                        ((TextView) convertView.findViewById(R.id.textName)).setText(item.name + "   [" + ComMod.fSum.format(item.minus()) + "]");
                        break;
                    case 2:
                        ((TextView) convertView.findViewById(R.id.textName)).setText(item.name + "   [" + ComMod.fSum.format(item.plus()) + "]");
                        break;
                    default:
                        ((TextView) convertView.findViewById(R.id.textName)).setText(item.name);
                        break;
                }
                ((TextView) convertView.findViewById(R.id.textInfo)).setText(item.prim);
            }
            return convertView;
        }
    }

    private void getListKlients() {
        // Posts form parameters to the list script; the response is handed as a string to
        // videoKlients.
        String urlLocalAll = ComMod.host + "list-klients-dolg-json.v2.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlLocalAll,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        videoKlients(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Klients.this, getString(R.string.stMes40), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The search text is trimmed and upper-cased, e.g. " ivan " becomes "IVAN".
                params.put("upname", edFind.getText().toString().trim().toUpperCase());
                params.put("type_kl", accountType.toString());
                // A second type is requested alongside the chosen one: 10 with type 1, 11 with
                // type 2, and 0 for any other type.
                switch (accountType) {
                    case 1:
                        params.put("dop_type_kl", "10");
                        break;
                    case 2:
                        params.put("dop_type_kl", "11");
                        break;
                    default:
                        params.put("dop_type_kl", "0");
                        break;
                }
                return params;
            }
        };
        // Loads still waiting are cancelled, so a late answer to an older search or type cannot
        // replace the list.
        postRequest.setTag(this);
        requestQueue.cancelAll(this);
        requestQueue.add(postRequest);
    }

    private void runEdit(Integer selID, Integer parentID) {
        // SelID -1 asks the editor for a new record; the current accountType and parent id go with
        // it, and a RESULT_OK back reloads the list.
        Intent intent = new Intent().setClass(Klients.this, EditKl.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("accountType", accountType);
        intent.putExtra("parentID", parentID);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    private void runDel(Integer idDel) {
        // The id is stored in a field because the dialog's button callback runs later and reads it
        // from there.
        delID = idDel;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.stLab09));
        adb.setMessage(getString(R.string.stMes08) + "\n" + getString(R.string.stMes09));
        // Back and outside touches do not close the dialog, so the user has to pick one of the two
        // buttons.
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // Deletion is a GET to update-klient.php with flag_del=1. Any response
                        // triggers a reload; a failure is shown.
                        String textUrl = ComMod.host + "update-klient.php?id=" + delID.toString() + "&flag_del=1";
                        StringRequest postRequest = new StringRequest(Request.Method.GET, textUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        loadKlients();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(Klients.this, getString(R.string.stMes40), Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                        requestQueue.add(postRequest);
                        // The dialog closes straight after the request is queued; it does not wait
                        // for the server.
                        dialog.cancel();
                    }
                });
        adb.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        adb.show();
    }
}
