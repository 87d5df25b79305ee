/*
 * Lazily created singleton: the first getInstance call stores the VNPDatabaseCenter instance in a
 * static field, starts an empty Testata list and then runs init.
 */
package BrilaRen;

import GarleNo.VNPDatabaseCenter;

import java.util.ArrayList;
import java.util.List;

public class ObjectHolder {
  private static ObjectHolder instance;
  private List<Testata> testate;
  public static ObjectHolder getInstance() {
    if (instance == null) {
      instance = new ObjectHolder();
    }
    return instance;
  }
  private static VNPDatabaseCenter databaseInstance;
  
  private ObjectHolder() {
    databaseInstance = VNPDatabaseCenter.getInstance();
    testate = new ArrayList<Testata>();
    init();
  }
  
  private void init() {
    loadTestate();
  }
  
  private void loadTestate() {
    
  }
  
  public void addOrUpdateTestata(Testata testata) {
    
  }
}
