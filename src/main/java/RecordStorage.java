/*
 * Saves or loads one byte array as the first record of a named record store, creating the store if
 * it does not exist.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
   // Writes data to record 1 when write is true; otherwise reads record 1 into data and returns it.
   public static byte[] accessRecord(boolean write, String storeName, byte[] data) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         // With no records, a read returns null and a write adds the data as a new record.
         if(store.getNumRecords() <= 0) {
            if(write) {
               store.addRecord(data, 0, data.length);
            }
         } else {
            if(write) {
               store.setRecord(1, data, 0, data.length);
            } else {
               // The caller's array is filled in place and returned, so it must be at least as
               // long as the stored record.
               store.getRecord(1, data, 0);
               store.closeRecordStore();
               return data;
            }
         }

         store.closeRecordStore();
         return null;
      } catch (Exception e) {
         e.printStackTrace();
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
         return null;
      }
   }
}
