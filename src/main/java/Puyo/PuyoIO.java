/*
 * Saves and loads one byte array per named MIDP record store, kept as record id 1, and closes the
 * store after each call whether or not the access succeeded.
 */
package Puyo;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps one record per record store, named by the caller.
 */
public class PuyoIO
{
    /**
     * Replaces what the store held with data.
     */
    public static void write(String recordName, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);
            // A new store is empty, and its first added record gets id 1, the id that read and
            // every later write use.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        }
        catch (RecordStoreException ex)
        {
            System.out.println(ex.toString());
        }
        close(rs);
    }

    /**
     * Returns null when nothing has been stored under recordName yet.
     */
    public static byte[] read(String recordName)
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            // Opened without creating, so a name never written throws RecordStoreNotFoundException
            // and read returns null.
            rs = RecordStore.openRecordStore(recordName, false);
            data = rs.getRecord(1);
        }
        catch (RecordStoreNotFoundException ex)
        {
            // nothing stored yet
        }
        catch (RecordStoreException ex)
        {
            System.out.println(ex.toString());
        }
        close(rs);
        return data;
    }

    /**
     * rs is null when opening threw, and then there is nothing to close.
     */
    private static void close(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
            System.out.println(ex.toString());
        }
    }
}
