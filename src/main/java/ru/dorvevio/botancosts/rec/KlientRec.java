/*
 * Holds one client row from JSON, with its place in a tree (parent id, folder flag) and several
 * sum columns, and derives balances from those sums. getListFromJSON fills the rows through Gson.
 * dolg, ost_begin, plus and minus each replace a null sum with 0.0 before using it, and ost_end
 * combines three of them. Callers can therefore ask for balances even when the JSON sent explicit
 * nulls.
 */
package ru.dorvevio.botancosts.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class KlientRec {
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
    @SerializedName("type_kl")
    public Integer type_kl = 0 ;
    @SerializedName("parent_id")
    public Integer parent_id = 0 ;
    @SerializedName("flag_folder")
    public Integer flag_folder = 0 ;
    @SerializedName("syncname")
    public String  syncname = "" ;
    @SerializedName("parentname")
    public String parentname = "";
    @SerializedName("m1_sum")
    public Double m1_sum = 0.0;
    @SerializedName("m2_sum")
    public Double m2_sum = 0.0;
    @SerializedName("nkl_sum")
    public Double nkl_sum = 0.0;
    @SerializedName("prh_sum")
    public Double prh_sum = 0.0;
    @SerializedName("sum_begin_minus")
    public Double sum_begin_minus = 0.0;
    @SerializedName("sum_begin_plus")
    public Double sum_begin_plus = 0.0;
    @SerializedName("sum_minus")
    public Double sum_minus = 0.0;
    @SerializedName("sum_plus")
    public Double sum_plus = 0.0;

    public KlientRec(){
        this.id = 0 ;
        this.flag_del = 0 ;
        this.name = "" ;
        this.upname = "" ;
        this.prim = "" ;
        this.type_kl = 0 ;
        this.parent_id = 0 ;
        this.flag_folder = 0 ;
        this.syncname = "" ;
        this.parentname = "";
        this.m1_sum = 0.0;
        this.m2_sum = 0.0;
        this.nkl_sum = 0.0 ;
        this.prh_sum = 0.0;
        this.sum_begin_minus = 0.0;
        this.sum_begin_plus = 0.0;
        this.sum_minus = 0.0;
        this.sum_plus = 0.0;

    };

    public static ArrayList<KlientRec> getListFromJSON(String json) {
        Gson gson =  new GsonBuilder().create();
        ArrayList<KlientRec> listRec = gson.fromJson(json, new TypeToken<ArrayList<KlientRec>>(){}.getType());
        return listRec;
    };

    /**
     * Returns m2_sum minus m1_sum: for m1_sum 100 and m2_sum 250 the result is 150. A null field
     * is set to 0.0 in place, so the call changes the record as well as reading it.
     */
    public Double dolg(){
        if (m1_sum == null) {m1_sum = 0.0;};
        if (m2_sum == null) {m2_sum = 0.0;};
        return m2_sum - m1_sum;
    };

    /**
     * Returns sum_begin_plus minus sum_begin_minus, and writes 0.0 back into either field if it
     * was null.
     */
    public Double ost_begin(){
        if (sum_begin_minus == null) {sum_begin_minus = 0.0;};
        if (sum_begin_plus == null) {sum_begin_plus = 0.0;};
        return sum_begin_plus - sum_begin_minus;
    };

    public Double plus(){
        if (sum_plus == null) {sum_plus = 0.0;};
        return sum_plus;
    };

    public Double minus(){
        if (sum_minus == null) {sum_minus = 0.0;};
        return sum_minus;
    };

    /**
     * Returns ost_begin plus sum_plus minus sum_minus. For begin sums 500 and 200, sum_plus 50 and
     * sum_minus 30, it gives 300 + 50 - 30 = 320. The three helpers clear nulls first, so no null
     * is ever unboxed here.
     */
    public Double ost_end(){
        return ost_begin() + plus() - minus();
    };
}
