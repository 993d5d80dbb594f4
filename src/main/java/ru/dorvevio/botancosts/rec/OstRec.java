/*
 * Describes the stock balance of one goods item in one store. It holds ids, purchase price,
 * received and remaining quantities, name and upname, pack, barcode, code, price and note, plus a
 * link with no annotation. A JSON array of rows becomes a list through a single Gson call.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class OstRec {
    @SerializedName("id_goods")
    public Integer  id_goods = 0;
    @SerializedName("zcen")
    public Double   zCen     = 0.0;
    /**
     * This field is package-private, unlike the others, but Gson still sets it by reflection. It
     * is 1 when the key is absent.
     */
    @SerializedName("id_stores")
    Integer id_stores        = 1;
    @SerializedName("prh_kol")
    public Double   prhKol   = 0.0;
    @SerializedName("name")
    public String   name     = "";
    @SerializedName("upname")
    public String    upname  = "" ;
    @SerializedName("pack")
    public Double   pack     = 1.0 ;
    @SerializedName("barcode")
    public String   barcode  = "" ;
    @SerializedName("code")
    public String   code     = "" ;
    @SerializedName("pcen")
    public Double   pCen    = 0.0 ;
    @SerializedName("prim")
    public String  prim      = "" ;
    @SerializedName("_id")
    public Long     _id      = 0L;
    @SerializedName("ost_kol")
    public Double   ostKol   = 0.0;
    /**
     * This field has no annotation, so Gson reads a JSON key named "link" into it if present.
     */
    public String   link     = "";


    public OstRec() {
        this.id_goods = 0;
        this.zCen = 0.0;
        this.id_stores = 1;
        this.prhKol = 0.0;
        this.name = "";
        this.upname = "";
        this.pack = 1.0;
        this.barcode = "";
        this.code = "";
        this.pCen = 0.0;
        this.prim = "";
        this._id = 0L;
        this.ostKol = 0.0;
        this.link = "";
    }

    /**
     * Missing keys keep the constructor defaults, such as pack 1.0 and id_stores 1. Malformed JSON
     * throws JsonSyntaxException.
     */
    public static ArrayList<OstRec> getListFromJSON(String json){
        Gson gson =  new GsonBuilder().create();
        ArrayList<OstRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<OstRec>>(){}.getType());
        return listRec;
    };
}
