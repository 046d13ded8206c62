/*
 * Thread that logs, asks the JVM for a garbage collection with System.gc, which is only a request,
 * then logs again.
 */
package COM.landevan.jca;

public class ARJCA_gc extends Thread {
    public ARJCA_Log Log;

    public ARJCA_gc(ARJCA_Log nLog) {
        Log = nLog;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void run( ) {
        Log.Log("Garbage Thread started..", 1);
        System.gc();
        Log.Log("Garbage collection finised, ending the thread", 1);
    }
}
