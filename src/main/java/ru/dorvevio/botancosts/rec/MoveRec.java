/*
 * Holds one goods movement row: an id, a document id, a client id and name, a date, two quantity
 * columns and a link. Rows come either from a JSON array via getListFromJSON, which keeps the date
 * text as sent, or from the five-argument constructor, which reformats a year-month-day date for
 * display.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MoveRec {
    @SerializedName("id")
    public Integer id = 0;
    @SerializedName("doc_id")
    public Integer doc_id = 0;
    @SerializedName("id_klients")
    public Integer id_klients = 0;
    @SerializedName("docdate")
    public String dat = "";
    @SerializedName("name_klients")
    public String nameKl = "";
    @SerializedName("kol_prh")
    public Double kolPrh = 0.0;
    @SerializedName("kol_nkl")
    public Double kolNkl = 0.0;
    public String link = "";

    public MoveRec() {
        id = 0;
        doc_id = 0;
        id_klients = 0;
        dat = "";
        nameKl = "";
        kolPrh = 0.0;
        kolNkl = 0.0;
        link = "";

    }

    ;

    /**
     * Parses dat as year-month-day and rewrites it in the default locale's medium date style. If
     * it cannot be parsed, the date becomes "". SimpleDateFormat is lenient by default, so an
     * out-of-range month or day rolls over instead of failing. The three id fields are set to 0.
     */
    public MoveRec(String dat, String nameKl, Double kolPrh, Double kolNkl, String link) {
        id = 0;
        doc_id = 0;
        id_klients = 0;
        SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dbDF.parse(dat));
            this.dat = localDF.format(calendar.getTime());
        } catch (ParseException e) {
            this.dat = "";
        }
        this.nameKl = nameKl;
        this.kolPrh = kolPrh;
        this.kolNkl = kolNkl;
        this.link = link;
    }



    /**
     * Gson fills rows through the no-arg constructor and never calls the reformatting one, so dat
     * stays in whatever format the JSON holds.
     */
    public static ArrayList<MoveRec> getListFromJSON(String json) {
        Gson gson = new GsonBuilder().create();
        ArrayList<MoveRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<MoveRec>>() {
        }.getType());
        return listRec;
    }
}
