/*
 * Describes one goods item as read from JSON: id, deletion flag, name, upname, note, pack,
 * barcode, price, code and first character. A JSON array of items is converted into a list in a
 * single Gson call.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class GoodRec {
    @SerializedName("id")
    public Integer id = 0;
    @SerializedName("flag_del")
    public Integer flag_del = 0;
    @SerializedName("name")
    public String  name = "" ;
    @SerializedName("upname")
    public String  upname = "" ;
    @SerializedName("prim")
    public String  prim = "" ;
    @SerializedName("pack")
    public Double   pack = 0.0 ;
    @SerializedName("barcode")
    public String  barcode = "" ;
    @SerializedName("pcen")
    public Double   pcen = 0.0 ;
    @SerializedName("code")
    public String  code = "" ;
    @SerializedName("first_char")
    public String  first_char = "";

    public GoodRec(){
        this.id = 0;
        this.flag_del = 0;
        this.name = "" ;
        this.upname = "" ;
        this.prim = "" ;
        // The field initializer above gives 0.0, but pack is set to 1.0 here. Gson creates items
        // through this constructor, so an item sent without "pack" gets 1.0, not 0.0.
        this.pack = 1.0;
        this.barcode = "" ;
        this.pcen = 0.0 ;
        this.code = "" ;
        this.first_char = "";
    };

    /**
     * Each array element becomes one GoodRec, in order. An explicit JSON null for a key sets that
     * boxed field to null instead of keeping its default.
     */
    public static ArrayList<GoodRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<GoodRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<GoodRec>>(){}.getType());
        return listRec;
    };

}
