/*
 * Maps each JSON object of an array onto a date, two bound dates, week, month, count and two sum
 * fields, plus a link field. The whole array is parsed in one Gson call.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DynamRec {
    @SerializedName("docdate")
    public String docdate = "";
    @SerializedName("min_docdate")
    public String min_docdate = "";
    @SerializedName("max_docdate")
    public String max_docdate = "";
    @SerializedName("w")
    public String w = "";
    @SerializedName("m")
    public String m = "";
    @SerializedName("kol")
    public Double kol = 0.0;
    @SerializedName("zsum")
    public Double zsum = 0.0;
    @SerializedName("rsum")
    public Double rsum = 0.0;
    /**
     * This field has no annotation, so Gson matches it by its own name: a "link" key in the JSON
     * still fills it.
     */
    public String link = "";

    public DynamRec() {
        kol = 0.0;
        zsum = 0.0;
        rsum = 0.0;
        link = "";
        docdate = "";
        min_docdate = "";
        max_docdate = "";
        w = "";
        m = "";
        kol = 0.0;
        zsum = 0.0;
        rsum = 0.0;
    }

    /**
     * Malformed JSON throws Gson's unchecked JsonSyntaxException. A null string returns null, not
     * an empty list.
     */
    public static ArrayList<DynamRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<DynamRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<DynamRec>>(){}.getType());
        return listRec;
    }
    ;
}
