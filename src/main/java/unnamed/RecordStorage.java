package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Values are kept in a single record as a string of "<key/value>" entries.
public final class RecordStorage
{

    public RecordStorage()
    {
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
                catch(Exception exception)
                {
                    instance.store = RecordStore.openRecordStore("record", true);
                    byte abyte0[] = instance.text.getBytes();
                    instance.store.addRecord(abyte0, 0, abyte0.length);
                }
                byte abyte1[] = instance.store.getRecord(1);
                instance.text = new String(abyte1);
                instance.text = instance.text.equals("NULL") ? "" : instance.text;
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }

    public static RecordStorage getInstance()
    {
        return instance;
    }

    public final int getInt(String s, int i)
    {
        String s2 = "" + i;
        String s3 = this.text;
        String s4 = "<" + s + "/";
        String s5 = ">";
        String s6 = s4;
        String s7 = s3;
        int j = s7.indexOf(s6);
        String s1 = "NULL";
        if(j != -1)
        {
            int k = s7.indexOf(s5, j + s6.length());
            if(k != -1)
            {
                s1 = s7.substring(j + s6.length(), k);
            }
        }
        String s8 = s1;
        if(s8.equals("NULL"))
        {
            s8 = s2;
        }
        return Integer.parseInt(s8);
    }

    public final void setInt(String s, int i)
    {
        String s1 = "" + i;
        if(text.indexOf("<" + s + "/") == -1)
        {
            text += "<" + s + "/" + s1 + ">";
        } else
        {
            String s2 = text.substring(0, text.indexOf("<" + s + "/")) + "<" + s + "/";
            String s3 = text.substring(text.indexOf("<" + s + "/"));
            String s4 = s3.substring(s3.indexOf(">"));
            text = s2 + s1 + s4;
        }
    }

    public final void save()
    {
        byte abyte0[] = text.getBytes();
        System.out.println(text);
        try
        {
            store.setRecord(1, abyte0, 0, abyte0.length);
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
            RecordStorage recordstorage = instance;
            try
            {
                recordstorage.store.closeRecordStore();
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception)
            {
                recordstorenotopenexception.printStackTrace();
            }
            catch(RecordStoreException recordstoreexception)
            {
                recordstoreexception.printStackTrace();
            }
            instance = null;
        }
    }

    private static RecordStorage instance;
    private String text;
    private RecordStore store;
}
