/*
 * Lists money documents of one period from the server and lets the user search, create, view, edit
 * and delete them. loadListDoc posts the search text and the beginDat–endDat period, and
 * videoListMoney turns the reply into arrayDoc and a new DocAdapter. The date pickers, each search
 * edit, a return from the editor and a finished delete all call loadListDoc again. Creating,
 * editing and viewing go to DocPay, while deletion asks first in runDel(Long, Calendar) and then
 * runDel(Long) posts the id. arrayDoc is shared by the adapter, item clicks and the context menu,
 * which index it by list position kept in selPosListDoc.
 */
package ru.dorvevio.botancosts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.botancosts.rec.MoneyRec;

public final class ListPay extends AppCompatActivity {

    private BottomNavigationView navMenu;
    private ListView listDoc;
    private EditText edFind;
    private Button butAdd, butBeginDat, butEndDat;
    private ImageButton butHelp;

    /**
     * localDF formats dates for the user. dbDF is the year-month-day form used on this thread to
     * parse each document's docdate; the list request formats its period with its own copy.
     */
    private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Start of the period sent as dat_begin. onCreate sets it to the first of the current month at
     * 00:00, and the begin date picker changes only its year, month and day.
     */
    private Calendar beginDat = Calendar.getInstance();
    /**
     * End of the period sent as dat_end, one month after beginDat's default. The end picker
     * changes only its date, so its time stays 00:00.
     */
    private Calendar endDat = Calendar.getInstance();

    /**
     * Documents shown in the list. It is null until the first non-empty reply, and each later
     * reply replaces it whole. List positions index it directly.
     */
    private ArrayList<MoneyRec> arrayDoc;
    /**
     * Per-screen ComMod whose testOrgID() gates most actions here. onCreate gives it the user code
     * and org id from the options preferences.
     */
    private ComMod comMod = new ComMod();
    /**
     * One queue for the screen's requests, stopped when the screen is destroyed.
     */
    private RequestQueue requestQueue;
    /**
     * List position of the row whose context menu was opened last. It is null until one is opened,
     * and onContextItemSelected reads it.
     */
    private Integer selPosListDoc;
    /**
     * Only REQUEST_CODE_EDIT results reload the list in onActivityResult, and the video and help
     * codes fall through to super. REQUEST_SD tags the storage permission request.
     */
    final int REQUEST_CODE_EDIT = 1;
    final int REQUEST_CODE_VIDEO = 2;
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_SD = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_pay_2020);
        requestQueue = Volley.newRequestQueue(this);

        // Mode 0 is private mode. The preferences go into a static ComMod field before the next
        // two lines read from it.
        ComMod.setOptions = this.getSharedPreferences("options", 0);
        // The user code falls back to "1" when the options hold no code_sv.
        comMod.setUserCode(ComMod.setOptions.getString("code_sv", ComMod.setOptions.getString("code_sv", "1")));
        comMod.setOrgID(ComMod.setOptions.getString("orgid", ""));

        listDoc = findViewById(R.id.listD);
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        butHelp = findViewById(R.id.butHelp);

        navMenu = findViewById(R.id.nav_menu);

        // Long-pressing a row now opens the menu built in onCreateContextMenu.
        registerForContextMenu(listDoc);

        listDoc.setOnItemClickListener(myItemClickListener);

        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        edFind.addTextChangedListener(myTextWatcher);

        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);

        // Default period: any day of month M gives beginDat as day 1 of M at 00:00:00.000 and
        // endDat as day 1 of M+1 at the same time. add(MONTH, 1) carries December into January of
        // the next year.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND,0);

        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.MONTH, 1);

        // The buttons show the period in the user's medium date format, and the pickers update
        // them the same way.
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        // First load, which sends a request only if comMod.testOrgID() passes.
        loadListDoc();
        listDoc.requestFocus();

        // Asked on every creation of the screen while either storage permission is missing.
        testPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the list tab as current on each return. The navigation listener's case for this
        // tab opens nothing, so selecting it here only changes the highlight.
        navMenu.setSelectedItemId(R.id.action_list_pay_menu);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    //  выводим контекстное меню для изменения данных выбранного документа
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_doc_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Saved for onContextItemSelected, which reads arrayDoc at this position for the view,
        // edit and delete items.
        selPosListDoc = info.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long SelID;
        switch (item.getItemId()) {
            // A new document needs no selected row, so this item ignores selPosListDoc.
            case R.id.doc_new:
                if (comMod.testOrgID()) {
                    runEdit(-1L);
                }
                break;
            case R.id.doc_video:
                SelID = arrayDoc.get(selPosListDoc).id;
                // A row whose id is null gets no action, and the same holds for edit and delete.
                if (SelID != null) {
                    runVideo(SelID);
                }
                break;
            case R.id.doc_edit:
                SelID = arrayDoc.get(selPosListDoc).id;
                if (SelID != null) {
                    runEdit(SelID);
                }
                break;
            case R.id.doc_del:
                SelID = arrayDoc.get(selPosListDoc).id;
                Calendar curDate = Calendar.getInstance();
                try {
                    // An unparsable or missing date falls back to now, so runDel computes an age
                    // of zero and shows no age warning.
                    curDate.setTime(dbDF.parse(arrayDoc.get(selPosListDoc).docdate));
                } catch (Exception ex) {
                    curDate.setTime(Calendar.getInstance().getTime());
                }

                if (SelID != null) {
                    runDel(SelID, curDate);
                }
                break;
            default:
                // Items not handled here go to super, and the handled ones return true after the
                // switch.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Создаем главное меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    // Выбор пунктов главного меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item except options and about opens its screen only when comMod.testOrgID()
        // passes.
        switch (item.getItemId()) {

            case R.id.menu_list_group_costs:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(this, Klients.class);
                    intent.putExtra("accountType", 11);
                    intent.putExtra("defAction", 2);
                    startActivity(intent);
                }
                break;
            case R.id.menu_import_bitrix:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(getApplicationContext(), ImportBitrix.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_rep_dolg:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(getApplicationContext(), RepOborot.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_list_part:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(this, Klients.class);
                    intent.putExtra("accountType", 10);
                    intent.putExtra("defAction", 2);
                    startActivity(intent);
                }
                break;

            case R.id.menu_rep_balans:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(getApplicationContext(), RepBalans.class);
                    startActivity(intent);
                }

                break;

            case R.id.menu_rep_move:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(getApplicationContext(), RepMoveKl.class);
                    startActivity(intent);
                }
                break;

            case R.id.menu_list_kl:
                if (comMod.testOrgID()) {
                    Intent intent = new Intent().setClass(this, Klients.class);
                    intent.putExtra("accountType", 1);
                    intent.putExtra("defAction", 2);
                    startActivity(intent);
                }
                break;

            case R.id.menu_options:
                // This intent is declared at switch scope, so the menu_about case below assigns to
                // it instead of declaring its own. Wrapping this case in braces would break that
                // case.
                Intent intent = new Intent().setClass(this, Options.class);
                startActivity(intent);
                break;

            case R.id.menu_about:
                intent = new Intent().setClass(this, About.class);
                startActivity(intent);
                break;

            default:
                break;
        }
        // Handled items still return super's result rather than true.
        return super.onOptionsItemSelected(item);
    }

    // адаптер для доков
    private class DocAdapter extends ArrayAdapter<MoneyRec> {

        /**
         * The adapter holds the arrayDoc list that is current at construction, so videoListMoney
         * builds a new adapter after each reassignment.
         */
        public DocAdapter(Context context) {
            super(context, R.layout.doc_row, arrayDoc);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoneyRec doc = getItem(position);
            // Rows are inflated only when the list offers no recycled view, and a recycled one is
            // refilled below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_row, null);
            }
            // Same fallback as in deletion: a missing or unparsable docdate is shown as today.
            Calendar curDate = Calendar.getInstance();
            try {
                curDate.setTime(dbDF.parse(doc.docdate));
            } catch (Exception ex) {
                curDate.setTime(Calendar.getInstance().getTime());
            }

            // First line of the row: the document date, a label and the sum formatted by
            // ComMod.fSum.
            String msgLine = getString(R.string.stLab38) + " " + ComMod.fSum.format(doc.sum_m);

            ((TextView) convertView.findViewById(R.id.textName)).setText(localDF.format(curDate.getTime()) + " " + msgLine);

            // The second line shows name_klient_i and name_klient_p joined by an arrow.
            msgLine = doc.name_klient_i + " ➞ " + doc.name_klient_p;

            ((TextView) convertView.findViewById(R.id.textInfo)).setText(msgLine);
            ((TextView) convertView.findViewById(R.id.textPrim)).setText("[" + doc.work_code + "]   " + doc.prim);

            return convertView;
        }

    }

    // меняем дату начального периода списка документов
    private void showBeginDD() {
        // The picker opens on beginDat's current date. Picking sets only year, month and day, is
        // not checked against endDat, and reloads the list.
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, callBack, beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }

    //  меняем дату конечного периода списка документов
    private void showEndDD() {
        // Works as showBeginDD does, but for endDat. An end before the begin is sent as picked.
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, callBack, endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab12));
        dialog.show();
    }

    //  вернулись из редактора
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the editor reloads, whatever resultCode says, so a cancelled edit also
        // fetches the list again.
        if (requestCode == REQUEST_CODE_EDIT) {
            loadListDoc(); // загружаем масив docs
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

//  загружаем список из базы
    private void loadListDoc() {
        // Without a passing comMod.testOrgID() no request is sent and the list keeps its contents.
        if (comMod.testOrgID()) {
            String urlPath = ComMod.host + "list-money-json.v2.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPath,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            videoListMoney(response);
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed load is dropped silently, and the previous list stays on
                        // screen.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    //  формирование запроса
                    Map<String, String> params = new HashMap<String, String>();
                    SimpleDateFormat sendDF = new SimpleDateFormat("yyyy-MM-dd");
                    // The search mask is trimmed and upper-cased before sending, so the server
                    // gets it in one letter case.
                    params.put("find", edFind.getText().toString().trim().toUpperCase()); // строка поиска по маске
                    // Both bounds go as yyyy-MM-dd in local time, and the time of day is dropped.
                    params.put("dat_begin", sendDF.format(beginDat.getTime())); // начало периода
                    params.put("dat_end", sendDF.format(endDat.getTime())); // конец периода
                    return params;
                }
            };
            // Every text change and date pick sends its own request. The earlier ones still waiting
            // are cancelled, so a late answer to an older search cannot replace the list.
            stringRequest.setTag(this);
            requestQueue.cancelAll(this);
            requestQueue.add(stringRequest);
        }
    }

    private void videoListMoney(String vResponse) {
        // An empty reply keeps the current list and adapter.
        if (!vResponse.equalsIgnoreCase("")) {
            arrayDoc = MoneyRec.getListFromJSON(vResponse);
            listDoc.setAdapter(new DocAdapter(this));
        }
    }

    // событие по нажатию кнопки "Добавить"
    private View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same entry as the context menu's new item and the plus tab: runEdit(-1L) opens the
            // operation chooser.
            if (comMod.testOrgID()) {
                runEdit(-1L);
            }
        }
    };

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Returning true marks the tapped tab as selected. The default case returns false, so
            // unknown ids are not selected.
            switch (item.getItemId()) {
                case R.id.action_list_pay_menu:
                    // This screen's own tab does nothing.
                    break;
                case R.id.action_costs_menu:
                    if (comMod.testOrgID()) {
                        Intent intent = new Intent().setClass(ListPay.this, Klients.class);
                        // The costs and balance tabs open Klients with accountType 2 and 1
                        // respectively, and both pass defAction 2.
                        intent.putExtra("accountType", 2);
                        intent.putExtra("defAction", 2);
                        startActivity(intent);
                    }
                    break;
                case R.id.action_balans_menu:
                    if (comMod.testOrgID()) {
                        Intent intent = new Intent().setClass(ListPay.this, Klients.class);
                        intent.putExtra("accountType", 1);
                        intent.putExtra("defAction", 2);
                        startActivity(intent);
                    }
                    break;
                case R.id.action_plus_menu:
                    if (comMod.testOrgID()) {
                        runEdit(-1L);
                    }
                    break;
                case R.id.action_rep_menu:
                    if (comMod.testOrgID()) {
                        Intent intent = new Intent().setClass(ListPay.this, ListRep.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

//    обработчик изменения строки поиска
    private TextWatcher myTextWatcher = new TextWatcher() {
        // Fires after every change, including each typed character, so one search is sent per
        // keystroke.
        public void afterTextChanged(Editable s) {
            loadListDoc();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    // событие по щелчку на строке списка - запускаем редактор
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A tap opens the editor for the row's document, and a row with a null id does
            // nothing.
            Long SelID = arrayDoc.get(position).id;
            if (SelID != null) {
                runEdit(SelID);
            }
        }
    };

    private View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();
        }
    };

    private View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    /**
     * Id awaiting delete confirmation. Each runDel(Long, Calendar) call overwrites it, and the Yes
     * button reads it back.
     */
    private Long delID = 0L;
    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // Its result is not used, since only REQUEST_CODE_EDIT reloads the list.
            intent.putExtra("codeHelp", 10);
            startActivityForResult(intent, REQUEST_CODE_HELP);

        }
    };

    //  запускаем редактор на исправление документа
    private void runEdit(final Long SelID) {
        // -1 means a new document. The user first picks one of four operations, and the picked
        // index, 0 to 3, becomes operType with SelID still -1. An existing document opens with
        // operType 0.
        if (SelID.compareTo(-1L) == 0) { // выбираем операцию документа
            CharSequence[] items = {getString(R.string.stLab56), getString(R.string.stLab57), getString(R.string.stLab58),getString(R.string.stLab62)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.stLab59));
            builder.setCancelable(true);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = new Intent().setClass(ListPay.this, DocPay.class);
                    intent.putExtra("SelID", SelID); // они и есть
                    intent.putExtra("modeInd", 0L); // видео или редактирование
                    intent.putExtra("operType", item); // операция документа
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            });
            builder.create();
            builder.show(); // и срабатывает при onClick
        } else {
            Intent intent = new Intent().setClass(this, DocPay.class);
            intent.putExtra("SelID", SelID); // они и есть
            intent.putExtra("modeInd", 0L); // видео или редактирование
            intent.putExtra("operType", 0); // операция документа
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        }
    }

    //  просмотр документа
    private void runVideo(Long SelID) {
        // Opens DocPay with modeInd 1L and no operType. Under REQUEST_CODE_VIDEO its return does
        // not reload the list.
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", SelID); // они и есть
        intent.putExtra("modeInd", 1L); // видео или редактирование
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    //  вызов запроса на удаление документа из базы
    private void runDel(final Long SelID, Calendar pDocDate) {
        // Today at 00:00 local time, which matches the midnight of a docdate parsed by dbDF, so
        // the difference comes out in whole days.
        Calendar now = Calendar.getInstance();
        now.setTime(Calendar.getInstance().getTime());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        delID = SelID;
        // Integer division by 86,400,000 ms truncates. A document from 3 days ago gives 3 and a
        // warning, yesterday gives 1 and no warning, and today or a later date gives 0 or less and
        // no warning.
        Long eqDat = (now.getTimeInMillis()- pDocDate.getTimeInMillis()) / (1000L * 60 * 60 * 24);
        String tx1 = "";

        if (eqDat > 1L) tx1 = "\n" +  getString(R.string.stMes30) + " " + eqDat.toString() + " " + getString(R.string.stMes14);

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this); // новая конструкция для диалога Да/Нет
        ad.setTitle(getString(R.string.stLab15)); //заголовок 0
        // The message holds the question, then the age line only when eqDat exceeds 1, then the
        // closing line.
        ad.setMessage(getString(R.string.stMes31) + tx1 + "\n" + getString(R.string.stMes09)); // 2

        ad.setCancelable(false); // недоступность кнопки BACK

        ad.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() { // кнопка ДА
            public void onClick(DialogInterface dialog, int arg1) {
                // Deletes the id held in delID through the overload that sends the request.
                runDel(delID);
                dialog.cancel();
            }
        });
        ad.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() { // кнопка Нет
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });

        ad.show();
    }

    //    удаляем документ из базы
    private void runDel(Long SelID) {
        String urlPath = ComMod.host + "delete-money.php";
        final String selID = SelID.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any successful response reloads the list, and its content is not checked. Errors
                // leave the list as it is and say so.
                loadListDoc();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(ListPay.this, getString(R.string.stMes40), Toast.LENGTH_LONG).show();
                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                //  формирование запроса
                Map<String, String> params = new HashMap<String, String>();
                // The id goes as its decimal string.
                params.put("id", selID); // ID удаляемого документа
                return params;
            }
        };
        // This request has no tag, so a later cancelAll(this) in loadListDoc does not cancel it.
        requestQueue.add(stringRequest);
    }

    //  запрашиваем разрешения на чтение и запись внешней памяти
    private void testPermission() {
            // Both permissions are requested together when either one is missing.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,}, REQUEST_SD);
            }
    }

}
