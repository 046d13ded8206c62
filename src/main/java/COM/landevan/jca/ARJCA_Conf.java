/*
 * Reads the provider's INI settings file: "[Section]" lines open a section and "Key=Value" lines
 * give its entries. Lines starting with ';' or '#' are comments. Section and key names are
 * matched as written, and values are trimmed.
 */
package COM.landevan.jca;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ARJCA_Conf
{
    /**
     * One entry per "Section/Key" pair.
     */
    private HashMap Entries = new HashMap();

    //..Constructor with no entries, for the defaults when the file can't be read
    public ARJCA_Conf()
    {
    }

    //..Constructor, reads the whole file; a file that can't be read throws IOException
    public ARJCA_Conf(String Path) throws IOException
    {
        String Section = "";
        String Line;
        BufferedReader Reader = new BufferedReader(new FileReader(Path));
        try
        {
            while((Line = Reader.readLine()) != null)
            {
                Line = Line.trim();
                if(Line.length() == 0 || Line.startsWith(";") || Line.startsWith("#"))
                    continue;
                if(Line.startsWith("[") && Line.endsWith("]"))
                {
                    Section = Line.substring(1, Line.length() - 1).trim();
                    continue;
                }
                int Equal = Line.indexOf('=');
                if(Equal > 0)
                    Entries.put(Section + "/" + Line.substring(0, Equal).trim(), Line.substring(Equal + 1).trim());
            }
        }
        finally
        {
            Reader.close();
        }
    }

    /**
     * The value of the entry, or null when the section or key is absent.
     */
    public String GetObjectStr(String Section, String Key)
    {
        return (String)Entries.get(Section + "/" + Key);
    }

    /**
     * The value of the entry as a number; 0 when it is absent or not a number.
     */
    public int GetObjectInt(String Section, String Key)
    {
        String Value = GetObjectStr(Section, Key);
        if(Value == null)
            return 0;
        try
        {
            return Integer.parseInt(Value);
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }
}
