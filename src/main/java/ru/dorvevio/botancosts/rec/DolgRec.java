/*
 * Holds one JSON row with a client's id and name, a group number and a document sum.
 * getListFromJSON turns a JSON array of these rows into a list with one Gson call.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DolgRec {
    @SerializedName("id_klient")
    public Integer idKlient  = 0;
    @SerializedName("name_klient")
    public String nameKl  = "";
    @SerializedName("group_kl")
    public Integer  groupKl = 1;
    @SerializedName("doc_sum")
    public Double   docSum  = 0.0;

    public DolgRec () {
        this.idKlient  = 0;
        this.nameKl  = "";
        this.groupKl  = 1;
        this.docSum  = 0.0;
    };


    /**
     * Gson builds each element through the no-arg constructor, so keys absent from the JSON keep
     * 0, "", 1 and 0.0. A null string gives null back.
     */
    public static ArrayList<DolgRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<DolgRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<DolgRec>>(){}.getType());
        return listRec;
    };

}
