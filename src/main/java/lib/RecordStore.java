package lib;

import javax.microedition.rms.RecordStoreException;

public final class RecordStore {
  private RecordStore() {
  }

  public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create)
      throws RecordStoreException {
    return javax.microedition.rms.RecordStore.openRecordStore(name, create);
  }

  /** The names of the suite's record stores, or null when it has none. */
  public static String[] aistRecordStores() {
    return javax.microedition.rms.RecordStore.listRecordStores();
  }
}
