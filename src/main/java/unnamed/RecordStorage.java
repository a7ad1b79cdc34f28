/*
 * Persists integer settings in record 1 of an RMS record store named "record", kept in memory as
 * one string of "<key/value>" entries. open builds the single shared instance, creating the store
 * with a placeholder record when opening it fails, then loads the text. getInt and setInt read and
 * edit only the in-memory string, save writes it back, and close closes the store and drops the
 * instance, so getInstance returns null before open and after close.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Values are kept in a single record as a string of "<key/value>" entries.
public final class RecordStorage
{

    public RecordStorage()
    {
        // "NULL" is the placeholder for an empty record: open writes it as the first record and
        // maps it back to "" on load.
        text = "NULL";
    }

    public static void open()
    {
        if(instance == null)
        {
            instance = new RecordStorage();
            try
            {
                try
                {
                    instance.store = RecordStore.openRecordStore("record", false);
                }
                catch(Exception notFound)
                {
                    // Opening without create failed, so the store is created and the placeholder
                    // added, which becomes record 1.
                    instance.store = RecordStore.openRecordStore("record", true);
                    byte empty[] = instance.text.getBytes();
                    instance.store.addRecord(empty, 0, empty.length);
                }
                byte record[] = instance.store.getRecord(1);
                instance.text = new String(record);
                instance.text = instance.text.equals("NULL") ? "" : instance.text;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public static RecordStorage getInstance()
    {
        return instance;
    }

    public final int getInt(String key, int defaultValue)
    {
        String tag = "<" + key + "/";
        int start = text.indexOf(tag);
        String value = "NULL";
        if(start != -1)
        {
            // The value ends at the first ">" after the tag; for text "<lvl/3><hi/90>" and key
            // "lvl" the tag is "<lvl/" and the value is "3".
            int end = text.indexOf(">", start + tag.length());
            if(end != -1)
            {
                value = text.substring(start + tag.length(), end);
            }
        }
        // A missing key falls back to the default; a stored value that is not a number makes
        // parseInt throw NumberFormatException.
        if(value.equals("NULL"))
        {
            value = "" + defaultValue;
        }
        return Integer.parseInt(value);
    }

    public final void setInt(String key, int value)
    {
        String valueText = "" + value;
        if(text.indexOf("<" + key + "/") == -1)
        {
            text += "<" + key + "/" + valueText + ">";
        } else
        {
            // Keeps everything up to and including the tag and the rest from the entry's closing
            // ">", so setInt("lvl", 12) on "<lvl/3><hi/90>" gives "<lvl/12><hi/90>".
            String before = text.substring(0, text.indexOf("<" + key + "/")) + "<" + key + "/";
            String entry = text.substring(text.indexOf("<" + key + "/"));
            String after = entry.substring(entry.indexOf(">"));
            text = before + valueText + after;
        }
    }

    public final void save()
    {
        byte bytes[] = text.getBytes();
        System.out.println(text);
        try
        {
            // Overwrites record 1 with the whole string; edits made by setInt stay in memory until
            // this runs.
            store.setRecord(1, bytes, 0, bytes.length);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void close()
    {
        if(instance != null)
        {
            try
            {
                instance.store.closeRecordStore();
            }
            catch(RecordStoreNotOpenException notOpen)
            {
                notOpen.printStackTrace();
            }
            catch(RecordStoreException exception)
            {
                exception.printStackTrace();
            }
            // Cleared even when closing throws, so the next open starts with a new instance.
            instance = null;
        }
    }

    private static RecordStorage instance;
    private String text;
    private RecordStore store;
}
