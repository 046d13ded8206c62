/*
 * Writes time-stamped lines to a file opened in append mode, filtered by a numeric level. The
 * stream and the level are static, so every ARJCA_Log instance writes to the file and level set by
 * the most recently constructed one, and ChangeLogLevel affects all of them. Log compares the
 * caller's required level. The function markers and exception dumps need level 1 or more, and the
 * slot list needs 2 or more.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.AR_JPKCS11SlotInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

//..Trivial object to handle logging
public class ARJCA_Log {
    /**
     * Shared by all instances and replaced, the old one closed, each time the constructor opens a
     * file; a stream that writes nowhere when the first file can't be opened.
     */
    private static PrintStream Stream;
    private static int LogLevel;

    //..Constructor, opens the log file in append mode
    public ARJCA_Log( String Name, int NewLogLevel) {
        try {
            FileOutputStream aFOS = null;
            aFOS = new FileOutputStream(Name, true);
            if( Stream != null)  Stream.close();
            // Autoflush true makes each println reach the file at once.
            Stream = new PrintStream(aFOS, true);
        }
        catch( FileNotFoundException FNFe) {
            if( Stream == null)  Stream = new PrintStream(OutputStream.nullOutputStream());
        }
        LogLevel = NewLogLevel;
    }

    //..Current time as HH:MM:SS
    public String GetTimeString() {
        String HoursStr;
        String MinsStr;
        String SecsStr;
        Calendar now = new GregorianCalendar();
        int Hours   = now.get(Calendar.HOUR_OF_DAY);
        int Minutes = now.get(Calendar.MINUTE);
        int Seconds = now.get(Calendar.SECOND);
        // Each field is padded to two digits on the 24-hour clock, e.g. 9:05:03 becomes
        // "09:05:03".
        if( Hours < 10)     HoursStr = "0" + String.valueOf(Hours);
        else            HoursStr = String.valueOf(Hours);
        if( Minutes < 10)   MinsStr = "0" + String.valueOf(Minutes);
        else            MinsStr = String.valueOf(Minutes);
        if( Seconds < 10)   SecsStr = "0" + String.valueOf(Seconds);
        else            SecsStr = String.valueOf(Seconds);
        return HoursStr + ":" + MinsStr + ":" + SecsStr;
    }

    //..Allows you to change logging level
    public void ChangeLogLevel( int NewLogLevel) {
        LogLevel = NewLogLevel;
    }

    //..Private
    private void LogOutLine(String Data) {
        Stream.println( Data);
    }

    //..Private
    private void LogOut(String Data) {
        Stream.print( Data);
    }

    //..Logs a message when the current level allows it
    public void Log( String Msg, int RequiredLogLevel) {
        // A message is written only when its required level is at most the configured level, e.g.
        // a level 2 message is dropped at level 1.
        if( RequiredLogLevel <= LogLevel)   LogOutLine(GetTimeString() + " : " + Msg);
    }

    //..Start of a func log
    public void LogFuncStart( String Class, String Func) {
        String Message;
        if( LogLevel >= 1) {
            Message = Class + ", " + Func;
            LogOutLine(GetTimeString() + " : " + "ENTER : Class " + Message);
        }
    }

    //..End of a func log
    public void LogFuncEnd( String Class, String Func) {
        String Message;
        if( LogLevel >= 1) {
            Message = Class + ", " + Func;
            LogOutLine(GetTimeString() + " : " + "EXIT  : Class " + Message);
        }
    }

    //..Exceptions here
    public void ExceptionLog( Exception Ex) {
        if( LogLevel >= 1) {
            LogOutLine(GetTimeString() + "Exception :");
            // The stack trace goes to the same file stream, after the time line.
            Ex.printStackTrace(Stream);
        }
    }

    //..Logging of a byte array
    public void LogByteArray( String Description, byte[] aArray, int RequiredLogLevel) {
        if( RequiredLogLevel <= LogLevel) {
            Stream.println(Description);
            for( int i = 0; i < aArray.length; i++) {
                // Bytes are signed, so negatives are shifted into 0..255, e.g. -1 becomes 255 and
                // prints as "ff", while 10 prints as "0a" after padding.
                int aInt = aArray[i];
                if( aArray[i] < 0)    aInt += 256;
                String hexString = Integer.toHexString(aInt);
                if( hexString.length() == 1) hexString = "0" + hexString;
                // Thirty bytes per output line: each index that ends a group of thirty (29, 59,
                // ...) ends the line instead of adding a space.
                if( (i % 30) != 29)  Stream.print(hexString + " ");
                else                 Stream.println(hexString);
            }
            // Closing newline; when the length is a multiple of 30 this leaves a blank line.
            Stream.println();
        }
    }

    //..Logging of an array of slots
    public void LogSlotList( AR_JPKCS11Slot[] SlotList) {
        AR_JPKCS11SlotInfo   SlotInfo;

        // Slot lists need level 2 or above, unlike the other logging methods.
        if( LogLevel <= 1)  return;

        LogOutLine("SLOT LIST : ");
        try {
            for( int i = 0; i < SlotList.length; i++) {
                SlotInfo = SlotList[i].getInfo();
                // Slots are numbered from 1; an exception from getInfo stops the listing and
                // prints ERROR instead.
                LogOutLine( Integer.toString( i + 1) + ") " + SlotInfo.getDescription());
            }
        }
        catch( Exception e) {
            LogOutLine("ERROR");
        }
    }
}
