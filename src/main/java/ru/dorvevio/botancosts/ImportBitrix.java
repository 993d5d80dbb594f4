/*
 * Lets the user pick a start date and asks a server script for Bitrix deals from that date onward.
 * The calendar starts ten days before today, and each selection is written back with setDate so
 * runStart can read it through getDate. runStart disables the start button and posts the date as
 * the form field start, in yyyy-MM-dd form, to ComMod.host plus /Bitrix/list-deal.php. Either
 * callback re-enables the button and shows the response body or the error text.
 */
package ru.dorvevio.botancosts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImportBitrix extends AppCompatActivity {

    private TextView textInfo;
    private Button butStart;
    /**
     * Shared by the status text and the request parameter, so both show the same yyyy-MM-dd date.
     */
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private CalendarView calendarView;
    // One queue for the screen's requests, stopped when the screen is destroyed.
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_bitrix);
        queue = Volley.newRequestQueue(this);

        calendarView = findViewById(R.id.calendarViewBegin);
        // Defaults the picker to ten days back, keeping the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -10);
        calendarView.setDate(cal.getTimeInMillis());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                // month arrives zero-based, which is what Calendar.set expects; hour and minute
                // stay at the current time.
                Calendar cal = Calendar.getInstance();
                cal.set(year,month,dayOfMonth);
                calendarView.setDate(cal.getTimeInMillis());

            }
        });

        butStart = findViewById(R.id.butStart);
        butStart.setOnClickListener(listStart);
        textInfo = findViewById(R.id.textInfoBitrix);
        textInfo.setText("");

    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers when the screen is destroyed.
        queue.stop();
        super.onDestroy();
    }

    private View.OnClickListener listStart = new View.OnClickListener() {
        public void onClick(View v) {
            runStart();
        }
    };

    protected void runStart(){
        Date beginDat = new Date();
        beginDat.setTime(calendarView.getDate());
        // The status text shows the chosen date while the request is running.
        textInfo.setText("Идет загрузка данных " + dbDF.format(beginDat));
        // The button stays disabled until one of the callbacks runs, so a single tap sends only
        // one request at a time.
        butStart.setEnabled(false);
        String url = ComMod.host + "/Bitrix/list-deal.php";
        StringRequest sr = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        butStart.setEnabled(true);
                        textInfo.setText(response);
                        Log.i("zzz Ok ", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        butStart.setEnabled(true);
                        textInfo.setText(error.toString());
                        Log.i("zzz ", error.toString());
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, after runStart has returned.
                // beginDat was fixed when runStart ran, so a date picked afterwards does not
                // change this request.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("start", dbDF.format(beginDat));

                return params;
            }
        };

        queue.add(sr);
    }
}
