/*
 * Carries one client movement row from JSON (id, client id and name, a date and a sum). An array
 * of such rows is parsed with Gson.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MoveKlRec {
    @SerializedName("id")
    public Long id = 0L;
    @SerializedName("id_klient")
    public Integer id_klient = 0;
    /**
     * This field has no initializer, but the constructor sets it to "" and Gson creates rows
     * through that constructor. A missing key therefore gives "", not null. The same holds for
     * nameKl and docSum.
     */
    @SerializedName("sel_docdate")
    public String dat;
    @SerializedName("name_klient")
    public String nameKl ;
    @SerializedName("sel_docsum")
    public Double docSum;

    public MoveKlRec() {
        id = 0L;
        id_klient = 0;
        dat = "";
        nameKl = "";
        docSum = 0.0;
    };

    public static ArrayList<MoveKlRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<MoveKlRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<MoveKlRec>>(){}.getType());
        return listRec;
    };

}
