/*
 * Holds one mobile operator as a DatabaseElement: name, MCC and MNC strings plus a numeric ID and
 * sort order. Only the list constructor saves on creation; the others just set fields.
 */
package BrilaRen;

import garriRel.Database.DatabaseElement;

import java.util.List;

public class MobileOperator extends DatabaseElement {
    private String name = null;
    private String mcc = null;
    private String mnc = null;
    private int ID = 0;
    private int orderBy = 0;
    public MobileOperator(int ID, String name, String mcc, String mnc) {
        this.ID = ID;
        this.name = name;
        this.mcc = mcc;
        this.mnc = mnc;
    }
    private MobileOperator(String name, String mcc, String mnc) {
        this.name = name;
        this.mcc = mcc;
        this.mnc = mnc;
    }
    
    public MobileOperator(List<String> data) {
        // Only a list of exactly three entries is read, as name, mcc, mnc; any other size leaves
        // all three null, yet the save still runs.
        if (data.size() == 3) {
            name = data.get(0);
            mcc = data.get(1);
            mnc = data.get(2);
        }
        super.save();
    }
    
    public int getOrder() {
        return orderBy;
    }
    
    public void setOrder(int order) {
        orderBy = order;
    }

    public String getName() {
        return name;
    }
    public String getMNC() {
        return mnc;
    }
    public String getMCC() {
        return mcc;
    }

    public int getID() {
        return ID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes on name alone, so a null name gives 31 * 1 + 0 = 31.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return getName();
    }
    public void setID(int ID) {
        this.ID = ID;
    }
}
