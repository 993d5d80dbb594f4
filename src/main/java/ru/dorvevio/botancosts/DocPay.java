/*
 * Shows one money-movement document between two accounts. It loads the document's fields from the
 * server by id, lets the user edit the date, both accounts, the sum and the note, and posts the
 * result back as an insert or an update. onCreate reads the launch extras (mode, record id,
 * default account code, operation type), locks the inputs in view-only mode and calls loadDoc. The
 * load response, or its failure, goes to videoDoc, which fills the shared fields and widgets; the
 * account pickers and the date picker then change those same fields. The Yes button runs saveDoc,
 * and only a successful server reply closes the screen with RESULT_OK.
 */
package ru.dorvevio.botancosts;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.botancosts.rec.MoneyRec;

/* класс документа движения денег между двумя счетами */


public class DocPay extends AppCompatActivity {
    /**
     * Request codes for the two account pickers and the help screen; onActivityResult tells the
     * two account results apart by these values, so they must stay distinct.
     */
    final int REQUEST_CODE_SEL_KL_I = 10;
    final int REQUEST_CODE_SEL_KL_P = 15;
    final int REQUEST_CODE_HELP = 20;

    private Button butYes;
    private Button butNo;
    private ImageButton butHelp;
    private Button but_kl_i;
    private Button but_kl_p;
    private Button butDocDat;
    private EditText editSum;
    private EditText editPrim;

    private SQLiteDatabase MyDB;

    /**
     * Document date shared by videoDoc, the date picker and both save requests; only its date part
     * reaches the server, through dbDF.
     */
    private Calendar docD = Calendar.getInstance();
    /**
     * Account codes of the two sides. defKlCode comes from the launch extra selKlCode (0 if
     * absent) and seeds both sides in videoDoc. saveDoc accepts a document only when both codes
     * are greater than 1, so the initial value 1 counts as not chosen.
     */
    private Long defKlCode = 1L, klient_i = 1L, klient_p = 1L;

    private String name_kl_i = "", name_kl_p = "";
    /**
     * Sum and note sent to the server; saveDoc copies them from the text fields just before
     * posting, so edits reach these fields only at save time.
     */
    private Double sumM = 0.0;
    private String prim = "";
    /**
     * selMode 1 means view-only and is also the default when the extra is missing; selID -1 marks
     * a new document and decides insert versus update in saveDoc.
     */
    private Long selMode = 1L, selID = -1L;
    /**
     * Operation type from the launch extra; it selects the accountType sent to each picker and the
     * placeholder labels in videoDoc, and 0 or any value other than 1 to 3 takes the default
     * branch.
     */
    private Integer operType = 0;
    /**
     * videoDF formats the date shown on the date button, while dbDF both parses the date from the
     * server and formats the date sent to it.
     */
    private SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    private ComMod comMod = new ComMod();
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_doc);
        // The queue must exist before loadDoc runs, because loadDoc adds its request to it at the
        // end of onCreate.
        requestQueue = Volley.newRequestQueue(this);

        butYes = findViewById(R.id.butYes);
        butNo = findViewById(R.id.butNo);
        butHelp = findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        but_kl_i = findViewById(R.id.but_kl_i);
        but_kl_p = findViewById(R.id.but_kl_p);
        butDocDat = findViewById(R.id.butDD);
        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);

        editSum = findViewById(R.id.editSum);
        editPrim = findViewById(R.id.editPrim);

        //selMode передаваемый режим, 1 - только просмотр
        Intent intent = getIntent();
        // Missing extras fall back to view-only mode, id -1 (new document), account code 0 and
        // operation type 0.
        selMode = intent.getLongExtra("modeInd", 1);
        selID = intent.getLongExtra("SelID", -1);
        defKlCode = intent.getLongExtra("selKlCode", 0);
        operType = intent.getIntExtra("operType", 0);
        // In view-only mode every input and the Yes button are disabled, leaving only No and Help
        // active; the document is still loaded for display.
        if (selMode == 1) {
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }

        // Runs after the widgets are looked up, because the response handler writes straight into
        // them.
        loadDoc();


    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy so queued requests are no longer dispatched once the
        // screen is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * кнопка ДА
     */
    private View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A false result shows the general error message; when an account is missing, saveDoc
            // has already shown its own message as well. A true result only means a request was
            // queued.
            if (!saveDoc()) Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * кнопка НЕТ
     */
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Returns RESULT_CANCELED with an empty intent and closes without sending anything.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    /**
     * кнопка помощь
     */
    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Help code 10 picks the help text for this screen; onActivityResult has no branch for
            // REQUEST_CODE_HELP.
            intent.putExtra("codeHelp", 10);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
    /**
     * кнопка для дата документа
     */
    private View.OnClickListener listDocDat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDocDat();
        }
    };
    /**
     * выбор первого счёта (klient_i), вид счетов зависит от типа операции
     */
    private View.OnClickListener list_kl_i = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            // Type 3 asks the picker for accountType 4 accounts on the first side; types 1, 2 and
            // any other value ask for accountType 1.
            switch (operType) {
                case 1: {
                    intent.putExtra("accountType", 1);
                }
                break;
                case 2: {
                    intent.putExtra("accountType", 1);
                }
                break;
                case 3: {
                    intent.putExtra("accountType", 4);
                }
                break;
                default:
                    intent.putExtra("accountType", 1);
                    break;
            }
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_I);
        }


    };
    /**
     * выбор второго счёта (klient_p), вид счетов зависит от типа операции
     */
    private View.OnClickListener list_kl_p = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            // On the second side, types 1 and 3 ask for accountType 1, type 2 for accountType 3,
            // and any other type for accountType 2.
            switch (operType) {
                case 1: {
                    intent.putExtra("accountType", 1);
                }
                break;
                case 2: {
                    intent.putExtra("accountType", 3);
                }
                break;
                case 3: {
                    intent.putExtra("accountType", 1);
                }
                break;
                default:
                    intent.putExtra("accountType", 2);
                    break;
            }
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_P);
        }
    };

    /**
     * пашет с сервером получаем реквизиты и выводим на экран
     */
    private void loadDoc() {
        //дергаем с сервера данные
        String url = ComMod.host + "list-money-json.v2.php";
        // Both outcomes end in videoDoc: a response fills the screen from the record, and a
        // network error passes an empty string so the defaults are shown instead.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //отдаем обработчику
                videoDoc(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //выведем значения по умолчанию
                videoDoc("");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A new document sends id -1; if the server's answer parses to an empty list,
                // videoDoc keeps its defaults.
                params.put("id", selID.toString());
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    /**
     * вставить на экран
     */
    public void videoDoc(String input) {
        // Defaults are set first and overwritten only when the input parses into at least one
        // record, so empty input, a load error or an empty list all show the current date,
        // defKlCode on both sides and the placeholder names.
        docD.setTime(Calendar.getInstance().getTime());
        klient_i = defKlCode;
        klient_p = defKlCode;
        // Placeholder names follow the same operation types as the picker filters: type 3 changes
        // the first label, type 2 the second, and the default branch uses yet another second
        // label.
        switch (operType) {
            case 1: {
                name_kl_i = getString(R.string.stLab41);
                name_kl_p = getString(R.string.stLab41);
            }
            break;
            case 2: {
                name_kl_i = getString(R.string.stLab41);
                name_kl_p = getString(R.string.stLab43);
            }
            break;
            case 3: {
                name_kl_i = getString(R.string.stLab44);
                name_kl_p = getString(R.string.stLab41);
            }
            break;
            default:
                name_kl_i = getString(R.string.stLab41);
                name_kl_p = getString(R.string.stLab42);
                break;
        }
        sumM = 0.0;
        prim = "";


        // An empty string is what the load error path passes in.
        if (!input.equalsIgnoreCase("")) {
            ArrayList<MoneyRec> list = MoneyRec.getListFromJSON(input);

            // Only the first record is used; any further records are ignored.
            if (list.size() > 0) {
                try {
                    // The server date must be yyyy-MM-dd. A parse failure or a missing date falls
                    // back to now instead of rejecting the record.
                    docD.setTime(dbDF.parse(list.get(0).docdate));
                } catch (Exception exception) {
                    docD.setTime(Calendar.getInstance().getTime());
                }
                // The record's ids replace defKlCode on both sides and its names replace the
                // placeholders on the buttons.
                klient_i = (long) list.get(0).id_klient_i;
                klient_p = (long) list.get(0).id_klient_p;
                name_kl_i = list.get(0).name_klient_i;
                name_kl_p = list.get(0).name_klient_p;
                sumM = list.get(0).sum_m;
                prim = list.get(0).prim;
            }
        }

        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);
        butDocDat.setText(videoDF.format(docD.getTime()));
        // A zero sum, which is also the default, shows an empty field rather than a formatted
        // zero.
        if (sumM.compareTo(0.0) == 0)
            editSum.setText("");
        else {
            editSum.setText(ComMod.fInput.format(sumM));
            // Puts the cursor after the last character of the formatted sum.
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);


    }


    /**
     * Inserts a new record. On success the caller gets RESULT_OK. On error the failure is logged
     * and shown, and the screen stays open.
     */
    private void addNewDoc() {
        // The insert sends every document field except id.
        String url = ComMod.host + "insert-money.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("zzz Error ", error.toString());
                Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //здесь запрос который открываем и передаем параметры
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams while sending, after saveDoc has copied the current sum
                // and note; the sum goes out via Double.toString, for example 12.5 as "12.5".
                params.put("dat", dbDF.format(docD.getTime()));
                params.put("prim", prim);
                // work_code is the user code from ComMod and is sent with both insert and update.
                params.put("work_code", comMod.getUserCode());
                params.put("sum_m", sumM.toString());
                params.put("klient_i", klient_i.toString());
                params.put("klient_p", klient_p.toString());
                return params;
            }
        };
        requestQueue.add(postRequest);

    }

    /**
     * Works like addNewDoc but posts to the update script and also sends the record id. Success
     * closes the screen with RESULT_OK; failure logs the error, shows a message and keeps the
     * screen open.
     */
    private void saveOldDoc() {
        String url = ComMod.host + "update-money.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("zzz Error ", error.toString());
                Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //здесь запрос который открываем и передаем параметры
                Map<String, String> params = new HashMap<>();
                params.put("id", selID.toString());
                params.put("dat", dbDF.format(docD.getTime()));
                params.put("prim", prim);
                params.put("work_code", comMod.getUserCode());
                params.put("sum_m", sumM.toString());
                params.put("klient_i", klient_i.toString());
                params.put("klient_p", klient_p.toString());
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    /**
     * сохранее документ если ошибка то показываем окно ошибка
     */
    private Boolean saveDoc() {
        // Both account codes must be above 1. The initial value 1 and the 0 read when a picker
        // returns no code both fail this check and show a separate message.
        if (klient_i > 1 && klient_p > 1) {
            prim = editPrim.getText().toString().trim();
            try {
                // An empty sum saves as 0. A comma is accepted as the decimal separator, so
                // "12,50" becomes 12.5; text that still does not parse throws
                // NumberFormatException, which is caught below and returns false.
                if (editSum.getText().toString().trim().equalsIgnoreCase(""))
                    sumM = 0.0;
                else
                    sumM = Double.parseDouble(editSum.getText().toString().replace(",", "."));
                // selID -1, the launch default, means insert; any other id updates that record.
                if (selID == -1)
                    addNewDoc();
                else {
                    saveOldDoc();
                }
                // True means the request was queued, not that the server accepted it; the screen
                // closes only in the request's success handler.
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            Toast.makeText(this, getString(R.string.stMes27), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK from a picker changes an account. The picker returns its code and name in
        // selKlCode and selKlName, and a missing code becomes 0, which saveDoc then rejects.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                klient_i = intent.getLongExtra("selKlCode", 0);
                name_kl_i = intent.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
            }
            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = intent.getLongExtra("selKlCode", 0);
                name_kl_p = intent.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
            }
        } else {
            // Any result other than RESULT_OK is passed to the superclass handler.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void showDocDat() {
        // The chosen year, month and day are written into docD, keeping its time of day; the
        // picker's month is zero-based like Calendar.MONTH, so no offset is needed.
        DatePickerDialog.OnDateSetListener dR = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };
        // The dialog opens on the current document date.
        DatePickerDialog dpd = new DatePickerDialog(DocPay.this, dR,
                docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle("Дата документа");
        dpd.show();
    }
}
