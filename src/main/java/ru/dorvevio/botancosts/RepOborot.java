/*
 * Builds a per-client balance report for a chosen date range and one chosen group, and writes it
 * as an HTML file. Pressing run sends two POST requests with the same dates in yyyy-MM-dd form.
 * Each callback, whether it succeeds or fails, stores its response text and sets its flag, and
 * runRepNext does the work only once both flags are set. Amounts from the first response are
 * subtracted and those from the second are added into a map keyed by client code. That map is
 * re-keyed by upper-cased name for alphabetical order, rendered to dolg.html and opened in
 * HtmlRep. Both maps are shared fields, cleared before and after each run.
 */
package ru.dorvevio.botancosts;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.dorvevio.botancosts.rec.DolgRec;

public final class RepOborot extends AppCompatActivity {

	private Button butBeginDat, butEndDat; // кнопки выбора дат периода
	private ImageButton butHelp; // кнопка запуска справки
	private Button butRun; // кнопка запуска расчета
	private Spinner spinIndGroup;		//спинер для выбора группы

	/**
	 * Formats dates in the device locale's medium style for the button captions and the report
	 * header, while dbDF formats the same dates for the request parameters.
	 */
	private DateFormat localDF =
			DateFormat.getDateInstance(DateFormat.MEDIUM);
	private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Both calendars start at "now" and are trimmed to midnight in onCreate, so the date dialogs
	 * only ever change their year, month and day.
	 */
	private Calendar beginDat = Calendar.getInstance();
	private Calendar endDat = Calendar.getInstance();
	private ComMod comMod = new ComMod();
	// One queue for the screen's requests, stopped when the screen is destroyed.
	private RequestQueue requestQueue;
	/**
	 * One-based group number, taken as the spinner position plus one; it is compared to
	 * RecordDolg.group and, minus one, indexes the arrayIndType string array.
	 */
	private Integer indGroup = 1;

	/**
	 * Raw response text of each request; an empty string means there is no data, either because
	 * the request failed or because the body was empty.
	 */
	private String respStMoneyI = "";
	private String respStMoneyP = "";
	/**
	 * A flag turns true when its request has finished, whether it succeeded or failed; runRepNext
	 * waits until both are true.
	 */
	private Boolean flagMoneyI = false,flagMoneyP = false;

	/**
	 * Accumulates one record per client code while both responses are folded together.
	 */
	private TreeMap<Integer,RecordDolg> repMap = new TreeMap<>();
	/**
	 * Keyed by "NAME[(code)]" so that TreeMap iteration is alphabetical by upper-cased name, while
	 * the code suffix keeps two clients with the same name as separate rows.
	 */
	private TreeMap<String,RecordDolg> repMapSort = new TreeMap<>();

	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not branch on them.
	 */
	final int
	REQUEST_CODE_HELP = 20;
	final int
	REQUEST_CODE_HTML = 30;

	// внутренний класс
	private class RecordDolg {
		public Integer code = 1;	// код клиента
		public  Integer group = 1; // группа
		/**
		 * Running balance, equal to sumPlus minus sumMinus; for example, 200 added and 150
		 * subtracted gives 50.
		 */
		public Double sumDolg = 0.; // сумма по долгу
		public Double sumPlus = 0.;
		public Double sumMinus = 0.;
		public String nameKlient = "";	// наименование клиента
		/**
		 * Starts both turnover sums at zero; the caller then sets whichever side the first amount
		 * belongs to.
		 */
		public RecordDolg(Integer pCod, Double pSum) {
			code = pCod;
			sumDolg = pSum;
			sumPlus = 0.;
			sumMinus = 0.;
			nameKlient = "";
			group = 1;
		}

		/**
		 * Copy used when moving records into repMapSort, so the sorted map does not share objects
		 * with repMap.
		 */
		public RecordDolg(RecordDolg pRec) {
			code = pRec.code;
			sumDolg = pRec.sumDolg;
			sumPlus = pRec.sumPlus;
			sumMinus = pRec.sumMinus;
			nameKlient = pRec.nameKlient;
			group = pRec.group;
		}

		/**
		 * Takes the client id, name and group from the incoming row, with the balance given
		 * separately so the caller can pass it as negative or positive.
		 */
		public RecordDolg(DolgRec pRec, Double pSum) {
			code = pRec.idKlient;
			sumDolg = pSum;
			sumPlus = 0.;
			sumMinus = 0.;
			nameKlient = pRec.nameKl;
			group = pRec.groupKl;
		}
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
			// Opens the help screen for topic code 150.
			Intent intent = new Intent().setClass(getApplicationContext(),HelpInfo.class);
			intent.putExtra("codeHelp",150); // запуск с кодом 150
			startActivityForResult(intent,REQUEST_CODE_HELP);
		}
	};

	private View.OnClickListener listRun = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			runRep();
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_oborot);
		// One queue for both report requests; it is stopped in onDestroy.
		requestQueue = Volley.newRequestQueue(this);

		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		butHelp = findViewById(R.id.butHelp);
		butRun = findViewById(R.id.butRun);

		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);
		butRun.setOnClickListener(listRun);

		// Period start defaults to the first of the current month at 00:00:00.000; on the 17th,
		// for example, it becomes the 1st of the same month.
		beginDat.set(Calendar.DAY_OF_MONTH,1);
		beginDat.set(Calendar.HOUR_OF_DAY,0);
		beginDat.set(Calendar.MINUTE,0);
		beginDat.set(Calendar.SECOND,0);
		beginDat.set(Calendar.MILLISECOND,0);
		// Period end defaults to tomorrow at midnight: the 17th gives the 18th, and the 31st rolls
		// over to the 1st of the next month through Calendar.add.
		endDat.add(Calendar.DAY_OF_MONTH,1);
		endDat.set(Calendar.HOUR_OF_DAY,0);
		endDat.set(Calendar.MINUTE,0);
		endDat.set(Calendar.SECOND,0);
		endDat.set(Calendar.MILLISECOND,0);

		butBeginDat.setText(localDF.format(beginDat.getTime()));
		butEndDat.setText(localDF.format(endDat.getTime()));

		// The selected position is read only when both responses have arrived, so a change made
		// after pressing run still affects that run.
		spinIndGroup = findViewById(R.id.spinIndGroup);


    }

	@Override
	protected void onDestroy() {
		requestQueue.stop();
		super.onDestroy();
	}

	// вывод диалога даты
	private void showEndDD() {
		// The dialog opens on the current end date; the callback replaces only year, month and
		// day, so the midnight time set in onCreate is kept.
		DatePickerDialog.OnDateSetListener callBack =
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						endDat.set(Calendar.YEAR,year);
						endDat.set(Calendar.MONTH,monthOfYear);
						endDat.set(Calendar.DATE,dayOfMonth);
						butEndDat.setText(localDF.format(endDat.getTime()));
					}
				};
		DatePickerDialog dpDialog = new DatePickerDialog(RepOborot.this,
				callBack,
				endDat.get(Calendar.YEAR),
				endDat.get(Calendar.MONTH),
				endDat.get(Calendar.DAY_OF_MONTH));
		dpDialog.setTitle(getString(R.string.stLab12));
		dpDialog.show();
	}

	// вывод диалога даты
	private void showBeginDD() {
		// Same as the end-date dialog, but for the start of the period and with its own title.
		DatePickerDialog.OnDateSetListener callBack =
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						beginDat.set(Calendar.YEAR,year);
						beginDat.set(Calendar.MONTH,monthOfYear);
						beginDat.set(Calendar.DATE,dayOfMonth);
						butBeginDat.setText(localDF.format(beginDat.getTime()));
					}
				};
		DatePickerDialog dpDialog = new DatePickerDialog(RepOborot.this,
				callBack,
				beginDat.get(Calendar.YEAR),
				beginDat.get(Calendar.MONTH),
				beginDat.get(Calendar.DAY_OF_MONTH));
		dpDialog.setTitle(getString(R.string.stLab11));
		dpDialog.show();
	}

	// запуск расчета отчета
	private void runRep() {
		String reqURL = ComMod.host + "rep-oborot-moneyi-json.php";
		// Reset before queueing, so that runRepNext cannot act on a previous run's response.
		respStMoneyI = "";
		flagMoneyI = false;
		// The error listener also sets the flag, so a failed request does not stall the report; it
		// leaves the text empty, and runRepNext then skips that side.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, reqURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						respStMoneyI = response;
						flagMoneyI = true;
						runRepNext();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						respStMoneyI = "";
						flagMoneyI = true;
						runRepNext();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("dat_begin",dbDF.format(beginDat.getTime()));
				params.put("dat_end",dbDF.format(endDat.getTime()));
				return params;
			}
		};
		requestQueue.add(stringRequest);
		// The second request is queued right away, without waiting for the first, so the two can
		// finish in either order; the shared flags handle that.
		reqURL = ComMod.host + "rep-oborot-moneyp-json.php";
		respStMoneyP = "";
		flagMoneyP = false;
		stringRequest = new StringRequest(Request.Method.POST, reqURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						respStMoneyP = response;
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
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("dat_begin",dbDF.format(beginDat.getTime()));
				params.put("dat_end",dbDF.format(endDat.getTime()));
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	// продолжение расчета, когда получены оба ответа
	private void runRepNext() {
		// The first callback to arrive returns here and does nothing; the second one builds the
		// report.
		if (flagMoneyI && flagMoneyP) {
			//ищем номер выбранной группы
			indGroup = spinIndGroup.getSelectedItemPosition() + 1;
			repMap.clear();
			repMapSort.clear();
			// обрабатываем расходы - строим карту долгов
			List<DolgRec> listRecMon;
			// For clients already in the map, the amount is subtracted from the balance and added
			// to sumMinus; a new client starts with the negated amount. For example, client 7 with
			// rows of 100 and 50 ends at sumDolg -150 and sumMinus 150.
			if (!respStMoneyI.equalsIgnoreCase("")) {
				listRecMon = DolgRec.getListFromJSON(respStMoneyI);
				for (DolgRec tempRec:listRecMon) {
					if (repMap.containsKey(tempRec.idKlient)) {
						repMap.get(tempRec.idKlient).sumDolg -= tempRec.docSum;
						repMap.get(tempRec.idKlient).sumMinus += tempRec.docSum;
						Log.i("oborot minus",tempRec.docSum.toString() +
								" " + repMap.get(tempRec.idKlient).sumMinus);
					} else {
						repMap.put(tempRec.idKlient,new RecordDolg(tempRec,-tempRec.docSum));
						repMap.get(tempRec.idKlient).sumMinus = tempRec.docSum;
						Log.i("oborot minus",tempRec.docSum.toString() +
						" " + repMap.get(tempRec.idKlient).sumMinus);
					}
				} // for
			} // if
			// обрабатываем приходы
			if (!respStMoneyP.equalsIgnoreCase("")) {
				listRecMon = DolgRec.getListFromJSON(respStMoneyP);
				for (DolgRec tempRec:listRecMon) {
					if (repMap.containsKey(tempRec.idKlient)) {
						repMap.get(tempRec.idKlient).sumDolg += tempRec.docSum;
						repMap.get(tempRec.idKlient).sumPlus += tempRec.docSum;
						Log.i("oborot plus",tempRec.docSum.toString() +
						" " + repMap.get(tempRec.idKlient).sumPlus);
					} else {
						repMap.put(tempRec.idKlient,new RecordDolg(tempRec,tempRec.docSum));
						repMap.get(tempRec.idKlient).sumPlus = tempRec.docSum;
						Log.i("oborot plus",tempRec.docSum.toString() +
								" " + repMap.get(tempRec.idKlient).sumPlus);
					}
				} // for
			} // if

			//пересохраняем в сортированную карту
			for (Map.Entry<Integer, RecordDolg> me : repMap.entrySet()) {
				RecordDolg cr = me.getValue();
				repMapSort.put(cr.nameKlient.toUpperCase()+"[("+cr.code.toString()+")]",
						new RecordDolg(cr));
			}
			// вывод отчета
			runRepHTML_1();
			// The maps are emptied after output, so records live only for the duration of one run.
			repMap.clear();
			repMapSort.clear();
		} // if

	}

	// формирование отчета HTML формат вывода (1)
	private void runRepHTML_1() {
		// Each run overwrites the same dolg.html file in the reports directory.
		String repFileName = ComMod.getDirReports()+"/dolg.html";
		try (FileWriter repFile = new FileWriter(repFileName)) {
			repFile.write("<!DOCTYPE html>");
			repFile.write("<html>");
			repFile.write("<head>");
			repFile.write("<meta charset=\"utf-8\">");
			repFile.write("</head>");
			repFile.write("<body>");
			repFile.write("<table border=\"1\" width=\"95%\" >");
			repFile.write("<p>"+getString(R.string.stLabRep34_1)+"<br/>");
			// Group name for the header: spinner position 0 gives indGroup 1, which gives array
			// index 0.
			repFile.write(getResources().
					getStringArray(R.array.arrayIndType)[indGroup-1]+"<br/>");
			repFile.write(getString(R.string.stLabRep02)+" "+
					localDF.format(beginDat.getTime())+" "+
					getString(R.string.stLabRep03)+" "+
					localDF.format(endDat.getTime())+"</p>");
			repFile.write("<thead>");
			repFile.write("<tr>");
			repFile.write("<td>"+getString(R.string.stLabRep37)+"</td>");
			repFile.write("<td>"+getString(R.string.stLabRep16)+"</td>");
			repFile.write("</tr>");
			repFile.write("</thead>");
			String linecurr;
			Double totalSum = 0.,totalSumG = 0.;
			Double totalPlus = 0., totalMinus = 0.;
			for (Map.Entry<String,RecordDolg> rMap: repMapSort.entrySet()) {
				RecordDolg cRec = rMap.getValue();
				// строки с нулевым долгом пропускаем
				if (cRec.sumDolg.compareTo(0.) != 0) {
					// Only clients of the selected group are written; the others are still in the
					// maps but produce no row.
					if (cRec.group == indGroup) {
						repFile.write("<tr align=\"right\">");
						// колонка 1
						linecurr = TextUtils.htmlEncode(cRec.nameKlient);
						repFile.write("<td align=\"left\">"+linecurr+"</td>");
						totalSum += cRec.sumDolg;
						totalSumG += cRec.sumDolg;
						totalPlus += cRec.sumPlus;
						totalMinus += cRec.sumMinus;
						// колонка 2
						linecurr = ComMod.fSum.format(cRec.sumDolg);
						repFile.write("<td width=\"10%\">"+linecurr+"</td>");
						repFile.write("</tr>");
					}
				} // if
			} // for
			repFile.write("<tr align=\"right\">");
			repFile.write("<td align=\"left\">"+getString(R.string.stLabRep10)+"</td>");
			// The total row shows totalSumG, the sum of the balances of the rows actually written.
			linecurr = ComMod.fSum.format(totalSumG);
			repFile.write("<td width=\"10%\">"+linecurr+"</td>");
			repFile.write("</tr>");
			repFile.write("</table>");
			repFile.write("</body>");
			repFile.write("</html>");
			repFile.flush();
			repFile.close();
			// запускаем просмотр отчета
			Intent intent = new Intent().setClass(this,HtmlRep.class);
			intent.putExtra("repFile",repFileName);
			intent.putExtra("repFileUserName",getString(R.string.stLabRep34_1));
			startActivityForResult(intent,REQUEST_CODE_HTML);
		} catch (IOException  ex) {
			Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

}
