/*
 * Loads one language's messages from a UTF-8 resource into a shared Hashtable, reading it one
 * character at a time, and answers lookups from that table. Until initLocalizationSupport has run,
 * the table is empty and every lookup gives null.
 */
package Puyo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Messages of one language, read from /Puyo/messages_<language>.txt: UTF-8 lines of KEY=value,
 * where \n in a value stands for a line break.
 */
public class LocalizationSupport
{
    private static Hashtable messages = new Hashtable();

    /**
     * Replaces the messages, so only what is built after this call uses the new language.
     */
    public static void initLocalizationSupport(String language)
    {
        // The new table is filled apart from messages and swapped in only at the end, so lookups
        // keep the old language while the file is read.
        Hashtable table = new Hashtable();
        StringBuffer key = new StringBuffer();
        // Stays null while the key is being read. The first '=' of a line makes it non-null, so a
        // line with no '=' is never stored and any later '=' goes into the value.
        StringBuffer value = null;
        try
        {
            InputStreamReader reader = new InputStreamReader(
                LocalizationSupport.class.getResourceAsStream("/Puyo/messages_" + language + ".txt"), "UTF-8");
            while (true)
            {
                int c = reader.read();
                if (c == '\n' || c == -1)
                {
                    if (value != null)
                        table.put(key.toString(), value.toString());
                    if (c == -1)
                        break;
                    key.setLength(0);
                    value = null;
                }
                else if (value == null)
                {
                    if (c == '=')
                        value = new StringBuffer();
                    else
                        key.append((char)c);
                }
                else if (c == '\\')
                {
                    // Example: the line A=x\ny stores key A with x, a line break, then y. A
                    // backslash before any other character keeps just that character.
                    c = reader.read();
                    value.append(c == 'n' ? '\n' : (char)c);
                }
                else
                    value.append((char)c);
            }
            reader.close();
        }
        catch (IOException ex)
        {
            System.out.println(ex.toString());
        }
        messages = table;
    }

    public static String getMessage(String key)
    {
        return (String)messages.get(key);
    }
}
