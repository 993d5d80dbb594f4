/*
 * Holds one summary row from JSON with an id, name, pack, a count and two sums. A JSON array of
 * such rows is converted into a list through Gson.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class StRec {
    @SerializedName("id")
    public  Integer   id     = 0;
    @SerializedName("name")
    public  String    name   = "";
    @SerializedName("pack")
    public  Double    pack   = 1.0;
    @SerializedName("kol")
    public  Double    kol    = 0.0;
    @SerializedName("zsum")
    public  Double    zsum   = 0.0;
    @SerializedName("rsum")
    public  Double    rsum   = 0.0;

    public StRec() {
        id     = 0;
        name   = "";
        // This runs after the field initializer, so it keeps the same default: an item sent without
        // "pack" ends up with 1.0.
        pack   = 1.0;
        kol    = 0.0;
        zsum   = 0.0;
        rsum   = 0.0;
    }

    /**
     * Each element is created through the constructor above, then Gson overwrites only the keys
     * present in the JSON. Absent keys keep 0, "", 0.0 or the pack default, and an explicit null
     * sets the field to null.
     */
    public static ArrayList<StRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<StRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<StRec>>(){}.getType());
        return listRec;
    };
}
