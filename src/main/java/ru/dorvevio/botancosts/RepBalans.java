package ru.dorvevio.botancosts;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.dorvevio.botancosts.rec.DolgRec;
import ru.dorvevio.botancosts.rec.KlientRec;

/**
 * Builds a client turnover report for a chosen date range and client group. The date buttons and
 * spinner set beginDat, endDat and indGroup. Run POSTs the dates to the server and parses the JSON
 * reply into KlientRec objects, keeping only clients of the selected group. These records are
 * re-keyed by upper-cased name plus id so they print in name order. The records are then written
 * as an HTML table with opening balance, income, expense and closing balance per client plus a
 * totals row. The file is opened in HtmlRep, and the working maps are cleared after each run.
 */
public final class RepBalans extends AppCompatActivity {

    /**
     * localDF formats dates in the device's medium style for buttons and the report header. dbDF
     * produces the yyyy-MM-dd strings sent to the server.
     */
    private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    private ArrayList<KlientRec> arrayKl;
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat = Calendar.getInstance();

    private Button butBeginDat;
    private Button butEndDat;
    private ImageButton butHelp;
    private Button butRun;

    private Spinner spinIndGroup;

    private ComMod comMod = new ComMod();
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;

    /**
     * A 1-based client group. The spinner position plus one is compared with each client's
     * type_kl, and indGroup-1 indexes arrayIndType for the report title.
     */
    private Integer indGroup = 1;

    //-----------------------------------
    private class RecordDolg {

        /**
         * code holds the client id, sumDolg the opening balance, and sumPlus and sumMinus the
         * period's income and expense.
         */
        public Integer code = 1;
        public Double sumDolg = 0.00D;
        public Double sumPlus = 0.00D;
        public Double sumMinus = 0.00D;
        public String nameKlient = "";
        public Integer group = 1;

        public RecordDolg(Integer code, Double sumDolg) {
            this.code = code;
            this.sumDolg = sumDolg;
            this.sumPlus = 0.00D;
            this.sumMinus = 0.00D;
            this.nameKlient = "";
            this.group = 1;
        }

        /**
         * Copies every field into a new record so that repMapSort gets its own entries, separate
         * from repMap.
         */
        public RecordDolg( RecordDolg rec ) {
            this.code     	= rec.code;
            this.sumDolg    = rec.sumDolg;
            this.sumPlus    = rec.sumPlus;
            this.sumMinus   = rec.sumMinus;
            this.nameKlient = rec.nameKlient;
            this.group   = rec.group;
        }

        public RecordDolg(DolgRec rec, Double sumDolg) {
            this.code = rec.idKlient;
            this.sumDolg = sumDolg;
            this.sumPlus = 0.00D;
            this.sumMinus = 0.00D;
            this.nameKlient = rec.nameKl;
            this.group = rec.groupKl;
        }

        /**
         * The form used by runRepNext. It takes the opening balance, income, expense, name and
         * group straight from the parsed client.
         */
        public RecordDolg(KlientRec rec) {
            this.code = rec.id;
            this.sumDolg = rec.ost_begin();
            this.sumPlus = rec.plus();
            this.sumMinus = rec.minus();
            this.nameKlient = rec.name;
            this.group = rec.type_kl;
        }
    }
    //-----------------------------------

    private TreeMap<Integer, RecordDolg> repMap = new TreeMap<>();
    /**
     * Keys like "ALPHA[(7)]" sort clients alphabetically regardless of case. The appended id keeps
     * two clients with the same name as separate rows.
     */
    private TreeMap<String, RecordDolg>	repMapSort = new TreeMap<>();

    //---------------------------------------------------------
    final int   REQUEST_CODE_HELP = 20;
    final int   REQUEST_CODE_HTML = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_balans);
        // Every report request goes through this queue, and onDestroy stops it so no response
        // arrives after the screen is gone.
        requestQueue = Volley.newRequestQueue(this);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);
        butRun = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        //----

        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        // The period starts at midnight on the 1st of the current month. Opening the screen on the
        // 15th gives the 1st 00:00 to the 16th 00:00.
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);

        // The end is midnight tomorrow, so the current day falls inside the period.
        endDat.add(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);

        //-----------------------
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        spinIndGroup = findViewById(R.id.spinIndGroup);
        spinIndGroup.setOnItemSelectedListener(itemSelectedListener);
    } // onCreate

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    //---------------------------------------------------------------
    private View.OnClickListener listEnd =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEndDD();
                }
            };

    private void showEndDD() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change; the time stays midnight from onCreate. The
                // picker's 0-based month matches Calendar.MONTH.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, callback,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab12));
        dialog.show();
    }

    private View.OnClickListener listBegin =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBeginDD();
                }
            };

    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, callback,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }

    //---------------------------------------------------------------
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            // Position 0 maps to group 1. Until a selection arrives, the initial value 1 is used.
            indGroup = 1 + selectedItemPosition;
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    //---------------------------------------------------------------
    private View.OnClickListener listHelp =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentHelp = new Intent().setClass( getApplicationContext(), HelpInfo.class);
                    intentHelp.putExtra("codeHelp", 150);
                    startActivityForResult(intentHelp, REQUEST_CODE_HELP);
                }
            };

    //---------------------------------------------------------------
    private View.OnClickListener listRun =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runRep();
                }
            };

    private void runRep() {
        // On failure no report appears, and a message says why.
        String url = ComMod.host + "list-klients-oborot-json.php";

        // Volley calls both listeners on the main thread, so runRepNext can write the file and
        // start activities directly.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        runRepNext(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RepBalans.this, getString(R.string.stMes40), Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("dat_begin", dbDF.format(beginDat.getTime()));
                params.put("dat_end",   dbDF.format(endDat.getTime()));
                return params;
            }
        };
        requestQueue.add( request);
    }

    private void runRepNext(String response) {
        // An empty reply skips parsing. The report is still written, holding only the header and a
        // totals row of zeros.
        if(!response.equalsIgnoreCase("")) {
            arrayKl = KlientRec.getListFromJSON(response);

            for (KlientRec rec : arrayKl ) {
                Log.i("oborot kl", rec.ost_begin().toString() + " " + rec.id);
                // Only clients whose type_kl equals the selected group are kept. A repeated id
                // overwrites the earlier entry, since repMap is keyed by id.
                if(rec.type_kl.equals(indGroup)) {
                    repMap.put(rec.id, new RecordDolg(rec));
                    Log.i("oborot kl", rec.ost_begin().toString() + " " + repMap.get(rec.id).sumDolg);
                }
            }
        }

        //--------------сортировка
        for (Map.Entry<Integer, RecordDolg> entry : repMap.entrySet()) {
            RecordDolg rec = entry.getValue();
            repMapSort.put(rec.nameKlient.toUpperCase() + "[("+rec.code.toString()+")]", new RecordDolg(rec));
        }
        //-------------------
        runRepHTML_1();
        repMap.clear();
        repMapSort.clear();
    }

    private void runRepHTML_1() {
        // A fixed name, so each run overwrites the previous report.
        String nameFileFin = ComMod.getDirReports() + "/balans.html";

        // try-with-resources closes the writer even when a write fails. Android's default charset
        // is UTF-8, which matches the meta tag.
        try (FileWriter fw = new FileWriter(nameFileFin)) {

            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"></head>");

            fw.write("<body>");
            //-------------
            fw.write("<table border=\"1\" width=\"95%\" >");
            fw.write("<p>" + getString(R.string.stLabRep55) + "<br/>");
            fw.write(getResources().getStringArray(R.array.arrayIndType)[indGroup-1] + "<br/>");

            fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");
            //-------------
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td>" + getString(R.string.stLabRep37) + "</td>");
            fw.write("<td>" + getString(R.string.stLabRep56) + "</td>");                   	//остаток на начало
            fw.write("<td>" + getString(R.string.stLabRep41) + "</td>");               		//приход
            fw.write("<td>" + getString(R.string.stLabRep42) + "</td>");            		//расход
            fw.write("<td>" + getString(R.string.stLabRep57) + "</td>");                   	//остаток на конец
            fw.write("</tr>");
            fw.write("</thead>");
            //----------------------------
            Double sumTotal = 0.00D;
            Double sumOst = 0.00D;
            Double sumPlus = 0.00D;
            Double sumMinus = 0.00D;
            //---------------------
            for (Map.Entry<String, RecordDolg> entry : repMapSort.entrySet()) {
                RecordDolg rec = entry.getValue();

                sumOst = 0.00D;
                // A client with opening balance, income and expense all zero gets no row. Because
                // all three values are zero, the totals are unaffected.
                if((rec.sumDolg.compareTo(0.00D) != 0) || (rec.sumPlus.compareTo(0.00D) != 0) || (rec.sumMinus.compareTo(0.00D) != 0)) {
                    fw.write("<tr align=\"right\">");
                    // The name is HTML-escaped so characters like < or & display literally, and
                    // null prints as an empty cell.
                    fw.write("<td align=\"left\">" + TextUtils.htmlEncode(rec.nameKlient == null ? "" : rec.nameKlient) + "</td>");

                    sumTotal += rec.sumDolg;
                    sumOst += rec.sumDolg;
                    sumPlus += rec.sumPlus;
                    sumMinus += rec.sumMinus;
                    fw.write("<td width=\"10%\">" + ComMod.fSum.format(rec.sumDolg.doubleValue()) + "</td>");
                    fw.write("<td width=\"10%\">" + ComMod.fSum.format(rec.sumPlus.doubleValue()) + "</td>");
                    fw.write("<td width=\"10%\">" + ComMod.fSum.format(rec.sumMinus.doubleValue()) + "</td>");

                    // Closing balance = opening + income − expense. For example, 100 + 30 − 20
                    // prints 110.
                    fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumOst.doubleValue() + rec.sumPlus.doubleValue() - rec.sumMinus.doubleValue()) + "</td>");

                    fw.write("</tr>");
                }
            }
            fw.write("<tr align=\"right\">");
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumTotal.doubleValue()) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumPlus.doubleValue()) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumMinus.doubleValue()) + "</td>");

            // The totals row applies the same formula to the summed columns, so it equals the sum
            // of the printed closing balances.
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(sumTotal.doubleValue() + sumPlus.doubleValue() - sumMinus.doubleValue()) + "</td>");

            fw.write("</tr>");
            fw.write("</table>");
            //-------------
            fw.write("</body>");
            fw.write("</html>");

            // The file is closed before HtmlRep opens it, so the viewer reads complete content. On
            // IOException the file is closed all the same, no viewer is opened and a message says so.
            fw.flush();
            fw.close();

            // HtmlRep receives the file path plus a display name for the report.
            Intent intentViewRep = new Intent().setClass(this, HtmlRep.class);
            intentViewRep.putExtra("repFile", nameFileFin);
            intentViewRep.putExtra("repFileUserName", getString(R.string.stLabRep53));
            startActivityForResult(intentViewRep, REQUEST_CODE_HTML);

        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent oData) {
        super.onActivityResult( requestCode, resultCode, oData);
        if (resultCode != RESULT_OK)//если коды успеха и удачного возврата данных не совпадают, то
            super.onActivityResult( requestCode, resultCode, oData);
    }
}
