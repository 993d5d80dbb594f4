/*
 * Builds a client movement report: the user picks a period and a client, two POST requests fetch
 * that client's money records, and the result is written as an HTML table with a running balance
 * for another screen to show. runRep sends both requests, and each callback stores its body and
 * sets a flag. runRepNext goes on only once both flags are set. Records dated before the begin
 * date are folded into an opening balance, and the rest go into a sorted map that runRepHTML_1
 * walks to write the file. The chosen client's code, name and group come back through
 * onActivityResult and are read on the next run.
 */
package ru.dorvevio.botancosts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.dorvevio.botancosts.rec.MoveKlRec;

public final class RepMoveKl extends AppCompatActivity {

    private Button butBeginDat, butEndDat, butRun, butSelKl;
    private ImageButton butHelp;
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Both are trimmed to midnight in onCreate. The pickers change only year, month and day, so
     * the time of day stays at midnight.
     */
    private Calendar beginDat = Calendar.getInstance(), endDat = Calendar.getInstance();
    private ComMod comMod = new ComMod();
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;
    /**
     * Selected client: codeKl stays 0 and nameKl stays "(not)" until a client comes back from the
     * selection screen. groupKl picks the sign of displayed sums: 1 shows them as stored, and any
     * other value shows them negated.
     */
    private String nameKl = "(not)";
    private Long codeKl = 0L;
    private Integer groupKl = 1;
    /**
     * Balance of all records dated before the begin date. It is reset at the start of each run.
     */
    private Double beginOst = 0.0;

    /**
     * Keys are date, then source digit, then id, so iteration runs by date text, then source ("3"
     * before "4"), then id compared as text.
     */
    private TreeMap<String,Object> repMap = new TreeMap<>();

    /**
     * Raw response bodies, shared between the two request callbacks and runRepNext.
     */
    private String  respStMoneyI = "", respStMoneyP = "";
    /**
     * Each flag turns true when its request finishes, with a body or with an error, so runRepNext
     * can tell when both have returned.
     */
    private Boolean flagMoneyI = false, flagMoneyP = false;

    /**
     * Request codes for startActivityForResult. Only the client selection code is acted on in
     * onActivityResult.
     */
    final int REQUEST_CODE_SEL_KL = 10, REQUEST_CODE_HELP = 20, REQUEST_CODE_HTML = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_kl);
        requestQueue = Volley.newRequestQueue(this);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);
        butSelKl = findViewById(R.id.butSelKl);
        butRun = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelKl.setOnClickListener(listSelKl);
        butRun.setOnClickListener(listRun);

        // The default period runs from the first day of the current month at midnight to the first
        // day of the next month. For any day in a month, that gives the 1st of that month to the
        // 1st of the following one.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0); beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0); beginDat.set(Calendar.MILLISECOND, 0);

        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0); endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0); endDat.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries into the year, so the last month of a year rolls over to the first
        // month of the next.
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        butSelKl.setText(getString(R.string.stLabRep47));
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    private View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            it.putExtra("codeHelp", 103);
            startActivityForResult(it, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) { runRep(); }
    };

    private View.OnClickListener listSelKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent().setClass(RepMoveKl.this, Klients.class);
            // Opens the client list, whose answer returns under REQUEST_CODE_SEL_KL with the
            // selected code, name and group.
            it.putExtra("accountType", 1);
            startActivityForResult(it, REQUEST_CODE_SEL_KL);
        }
    };

    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
                endDat.set(Calendar.YEAR,year); endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                beginDat.set(Calendar.YEAR,year); beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }

    private void runRep() {
        // Results of the previous run are cleared before the requests go out, since the callbacks
        // add to them.
        beginOst = 0.0;
        repMap.clear();

        String url_money_i = ComMod.host + "rep-movekl-moneyi-json.php";
        // Resetting the flag here keeps runRepNext from going on with a flag left over from the
        // previous run.
        respStMoneyI = ""; flagMoneyI = false;
        StringRequest request_moneyi = new StringRequest(Request.Method.POST, url_money_i,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String st) {
                        respStMoneyI = st;
                        flagMoneyI = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request counts as answered with an empty body, so the report is
                        // still built, just without these records.
                        respStMoneyI = "";
                        flagMoneyI = true;
                        runRepNext();
                    }
                }) { @Override   protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Both requests send the end date, not the begin date, along with the client code.
                // The begin date is applied locally in runRepNext. codeKl is 0 when no client was
                // picked.
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("code_kl", codeKl.toString());
                return params; }
        };
        requestQueue.add(request_moneyi);

        String url_money_p = ComMod.host + "rep-movekl-moneyp-json.php";
        respStMoneyP = ""; flagMoneyP = false;
        StringRequest request_moneyp = new StringRequest(Request.Method.POST, url_money_p,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String st) {
                        respStMoneyP = st;
                        flagMoneyP = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStMoneyP = "";
                        flagMoneyP = true;
                        runRepNext();
                    }
                }) { @Override   protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("code_kl", codeKl.toString());
                return params; }
        };
        requestQueue.add(request_moneyp);
    }

    private void runRepNext() {
        // Volley delivers both callbacks on the main thread, so they run one after the other, and
        // only the second to arrive gets past this check.
        if (!(flagMoneyI && flagMoneyP)) return; // получены не все ответы

        ArrayList<MoveKlRec> listRec;
        Long idRec;
        // This local nameKl hides the field. The HTML header reads the field, the selected
        // client's name, not a record's name.
        String datRec, nameKl, docName = "";

        // An empty body, from an error or an empty reply, skips this block entirely.
        if (!respStMoneyI.equalsIgnoreCase("")) {
            docName = getString(R.string.stLabRep45);
            listRec = MoveKlRec.getListFromJSON(respStMoneyI);
            for (MoveKlRec r : listRec){
                idRec = r.id;
                datRec = r.dat;
                Double r_sum = r.docSum;
                nameKl = r.nameKl;
                // Dates compare as yyyy-MM-dd text, which orders like the calendar. A record on
                // the begin date itself falls inside the period, and earlier records from this
                // response lower the opening balance.
                if (datRec.compareTo(dbDF.format(beginDat.getTime())) >= 0)
                    repMap.put(datRec+"4"+idRec.toString(),
                           new RecordMoveKl(datRec, nameKl, docName, 0.0, r_sum, "http://money/"+idRec.toString()));
                else beginOst = beginOst - r_sum;
            }
        }

        if (!respStMoneyP.equalsIgnoreCase("")) {
            docName = getString(R.string.stLabRep45);
            listRec = MoveKlRec.getListFromJSON(respStMoneyP);
            for (MoveKlRec r : listRec){
                idRec = r.id;
                datRec = r.dat;
                Double r_sum = r.docSum;
                nameKl = r.nameKl;
                // Rows here are stored as sumP and add to the opening balance when dated before
                // the period. For example, an earlier record here of 50 and an earlier one from
                // the other response of 20 give beginOst 30.
                if (datRec.compareTo(dbDF.format(beginDat.getTime())) >= 0)
                    repMap.put(datRec+"3"+idRec.toString(),
                           new RecordMoveKl(datRec, nameKl, docName, r_sum, 0.0, "http://money/"+idRec.toString()));
                else beginOst = beginOst + r_sum;
            }
        }

        // Reached only after both responses have been processed.
        runRepHTML_1();
    }

    private void runRepHTML_1() {
        String lPath = ComMod.getDirReports();
        // The same report path is used on every run.
        String fileName = lPath + "/move_kl.html";
        try (FileWriter writer = new FileWriter(fileName)) {
            // Each run overwrites the same file. On an IOException the file is closed and a
            // message is shown.
            writer.write("<!DOCTYPE html>");
            writer.write("<html>");
            writer.write("<head><meta charset=\"utf-8\"></head>");
            writer.write("<body>");
            writer.write("<table border=\"1\" width=\"95%\" >");
            // The client name is HTML-encoded, and String.valueOf turns a null name into the text
            // "null".
            writer.write("<p>" + getString(R.string.stLabRep35_1) + " " + TextUtils.htmlEncode(String.valueOf(nameKl)) + "<br/>");
            writer.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime())
                    + " " + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");

            writer.write("<thead>");
            writer.write("<tr>");
            writer.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
            writer.write("<td>" + getString(R.string.stLabRep49) + "</td>");
            writer.write("<td width=\"10%\">" + getString(R.string.stLabRep16) + "</td>");
            writer.write("</tr>");
            writer.write("</thead>");

            // The total starts from the balance before the period, which gets its own first row.
            Double sumOst = beginOst;
            writer.write("<tr align=\"right\">");
            writer.write("<td width=\"10%\"></td>");
            writer.write("<td align=\"left\">"+getString(R.string.stLabRep56)+"</td>");
            // Written as 0.0 - sumOst, so that a zero balance shows as 0.00, not -0.00.
            writer.write("<td width=\"10%\">"+ComMod.fSum.format(groupKl == 1 ? sumOst : 0.0 - sumOst)+"</td>");
            writer.write("</tr>");

            Iterator iter = repMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry)iter.next();
                RecordMoveKl rec = (RecordMoveKl) pairs.getValue();

                // Example: starting at 100, a row with sumP 50 gives 150, then a row with sumR 30
                // gives 120.
                sumOst = sumOst + rec.sumP - rec.sumR;

                writer.write("<tr align=\"right\">");
                writer.write("<td width=\"10%\">" + rec.dat + "</td>");
                // The document name is a link built from the record id, and the client name beside
                // it is HTML-encoded.
                writer.write("<td align=\"left\"><a href=\""+rec.link+"\">"+rec.docName+"</a> "+TextUtils.htmlEncode(String.valueOf(rec.nameKl))+"</td>");

                // With group 1 a row shows sumP as positive or sumR as negative, and other groups
                // flip both signs. In the example above, group 1 prints 50 and -30, while other
                // groups print -50 and 30.
                if (groupKl == 1) {
                    if (rec.sumP != 0.0)
                        writer.write("<td width=\"10%\">"+ComMod.fSum.format(rec.sumP)+"</td>");
                    else writer.write("<td width=\"10%\">"+ComMod.fSum.format(-rec.sumR)+"</td>");
                } else {
                    if (rec.sumP != 0.0)
                        writer.write("<td width=\"10%\">"+ComMod.fSum.format(-rec.sumP)+"</td>");
                    else
                        writer.write("<td width=\"10%\">"+ComMod.fSum.format(rec.sumR)+"</td>");
                }
                writer.write("</tr>");
            }

            writer.write("<tr align=\"right\">");
            writer.write("<td width=\"10%\"></td>");
            writer.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");
            // The closing balance follows the same sign rule: 120 for group 1 and -120 otherwise
            // in the running example.
            if (groupKl == 1)
                writer.write("<td width=\"10%\">"+ComMod.fSum.format(sumOst)+"</td>");
            else writer.write("<td width=\"10%\">"+ComMod.fSum.format(-sumOst)+"</td>");
            writer.write("</tr>");

            writer.write("</table>");
            writer.write("</body>");
            writer.write("</html>");
            writer.flush(); // принудительно выталкиваем все из буфера
            writer.close();

            // The report screen gets the file path and a display name for the report.
            Intent it = new Intent().setClass(this, HtmlRep.class);
            it.putExtra("repFile", fileName);
            it.putExtra("repFileUserName", getString(R.string.stLabRep35_1));
            startActivityForResult(it, REQUEST_CODE_HTML);
        } catch (IOException e) {
            // On any write failure a message is shown and the report screen is not opened.
            Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled here, and any other result code goes to the superclass. OK
        // results from the help and report screens fall through without effect.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_SEL_KL:
                        // Missing extras fall back to code 0 and group 1, and the button then
                        // shows the selected name.
                        codeKl = data.getLongExtra("selKlCode", 0);
                        nameKl = data.getStringExtra("selKlName");
                        groupKl = data.getIntExtra("selKlGroup", 1);
                        butSelKl.setText(getString(R.string.stLabRep46)+": "+nameKl);
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data); break;
        }
    }

    /**
     * An inner, non-static class, so it can use the activity's dbDF and localDF for date
     * conversion.
     */
    private class RecordMoveKl {
        public String dat = "";
        public String nameKl = "";
        public String docName = "";
        public Double sumP = 0.0;
        public Double sumR = 0.0;
        public String link = "";

        public RecordMoveKl(String dat1, String nameKl1, String docName1,
                            Double sump1, Double sumr1, String link1) {
            // The database date is parsed and reformatted in the device's medium style. If parsing
            // fails, dat is left empty, but the map key still holds the raw date, so row order is
            // not affected.
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(dbDF.parse(dat1));
                dat = localDF.format(cal.getTime());
            } catch (ParseException e) {
                dat = "";
            }
            nameKl = nameKl1;
            docName = docName1;
            sumP = sump1;
            sumR = sumr1;
            link = link1;
        }
    }

}
