/*
 * Writes log lines to AIReport.log in logDir and, when the date changes, renames that file to
 * AIReport.<date>.log and starts a new one. log() calls rotate(), which at most once a second
 * compares today's date with dateStamp and, on a change, closes, renames and reopens the file.
 * start() first moves aside a live file left from an earlier day. Each open() raises
 * checkForOldLogs, so the next backgroundProcess() call deletes expired files; that call also
 * flushes the buffered writer. After construction, the shared fields are changed only under this
 * object's lock.
 */
package valtator.server.logging;

import valtator.server.util.FastDateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

class FileLogger
{
   //------------------------------------------------------------

    /**
     * The as-of date for the currently open log file, or a zero-length
     * string if there is no open log file.
     */
    private volatile String dateStamp = "";

    /**
     * Time of the last rotation check in ms; starting at 0 makes the first rotate() call check.
     */
    private volatile long rotationLastChecked = 0;

    /**
     * Raised by open() and cleared after the sweep, so old files are scanned once for each opened
     * file.
     */
    private volatile boolean checkForOldLogs = false;

    private static final String info = "org.apache.catalina.valves.AccessLogValve/2.2";

    //------------------------------------------------------------

    private File logDir;
    private int maxDays;
    private final boolean buffered = true;
    private String prefix;
    /**
     * The value is trimmed first, so " 7 " gives 7; null, unparsable or below-1 values all give 31
     * days, so "0" gives 31.
     */
    FileLogger(File logDir, String maxDaysValue)
    {
        this.logDir = logDir;
        this.prefix = "AIReport.";
        int maxDays = 31;
        if(maxDaysValue != null)
        {
            maxDaysValue = maxDaysValue.trim();
            try
            {
                maxDays = Integer.parseInt(maxDaysValue);
                if(maxDays < 1)
                    maxDays = 31;
            }
            catch(NumberFormatException e)
            {
            }
        }
        this.maxDays = maxDays;
        this.fileDateFormatter = FastDateFormat.getInstance("yyyy-MM-dd", Locale.US);
    }

    private final boolean renameOnRotate = true;
    private final String fileDateFormat = "yyyy-MM-dd";
    private final String suffix = ".log";
    private final String liveSuffix = "log";
    private final String encoding = "UTF-8";

    /**
     * The current log file we are writing to.
     */
    private File currentLogFile = null;
    private PrintWriter writer = null;
    synchronized void backgroundProcess() {
    	rotate();
        if (writer != null) {
            writer.flush();
        }
        if (checkForOldLogs){
        	if (this.maxDays > 0)
        	{
                // The long cast stops int overflow: 31 days is 2,678,400,000 ms, which is more
                // than Integer.MAX_VALUE.
                long newDaysCutoff = (System.currentTimeMillis() - ((long)this.maxDays)*24*60*60*1000);
                File dir = this.logDir;
                if(dir.isDirectory())
                {
                	String[] files = dir.list();
                	if(files != null)
                	{
                	    for (String file : files)
                        {
                            // The live AIReport.log also matches this filter, so it too is removed
                            // once it has gone unmodified for maxDays; age is judged by
                            // last-modified time.
                            if (file.startsWith(this.prefix) && file.endsWith(this.suffix))
                            {
                                File f = new File(dir, file);
                                if (f.isFile() && f.lastModified() < newDaysCutoff)
                                {
                                    if(!f.delete()) {
                                    }
                                }
                            }
                        }
                	}
                }
        	}
        	checkForOldLogs = false;
        }
    }

    private void rotate(){
        long systime = System.currentTimeMillis();
        // Tested once without the lock so most calls skip locking, then again inside it so only
        // one thread per second does the date check.
        if ( (systime - rotationLastChecked) > 1000) {
            synchronized(this){
                if ( (systime - rotationLastChecked) > 1000) {
                	rotationLastChecked = systime;
                	String tsDate;
                    tsDate = fileDateFormatter.format(new Date(systime));
                    // close(true) runs before dateStamp changes because it names the dated file
                    // from the old stamp, so the live file becomes AIReport.<previous date>.log.
                    if (!dateStamp.equals(tsDate)) {
                        close(true);
                        dateStamp = tsDate;
                        open();
                    }
                }
            }
        }
    }

    private File getLogFile(boolean useDateStamp)
    {
        // Calculate the current log file to which we should write
        File pathname;
        if(useDateStamp)
        	pathname = new File(logDir.getAbsoluteFile(), prefix + dateStamp + suffix);
        else
        	pathname = new File(logDir.getAbsoluteFile(), prefix + liveSuffix);
        return pathname;
    }

    /**
     * If a dated file for dateStamp exists and there is no live file, it is renamed back to the
     * live name so the day's lines continue in one file.
     */
    private void restore()
    {
        File liveFile = getLogFile(false);
        File datedFile = getLogFile(true);
        if(datedFile.exists() && !liveFile.exists() && !datedFile.equals(liveFile))
        {
            try
            {
                if(!datedFile.renameTo(liveFile))
                {
                }
            }
            catch(Throwable t)
            {
            }
        }
    }

    /**
     * Only rotate() passes rename=true; stop() keeps the live name for the next start().
     */
    private synchronized void close(boolean rename){
        if (writer == null)
            return;
        writer.flush();
        writer.close();
    	
        // Rename the closed log file to its dated name, dropping it if empty
        if (rename) {
            File fileDate = getLogFile(true);
            // An existing dated file is never overwritten; in that case the live file stays where
            // it is and open() appends to it.
            if( ! fileDate.exists() ) {
               try {
           		   if(currentLogFile.renameTo(fileDate)) {
           			   if(fileDate.length() == 0) {
           				   fileDate.delete();
           			   }
                  }
        	   } catch(Throwable t) {
        	   }
            }
        }
        writer = null;
        // An empty dateStamp makes the next due rotate() see a date change and reopen the file.
        dateStamp = "";
        currentLogFile = null;
    }
    
    /**
     * Lines are dropped while no writer is open, for example after open() failed; the writer does
     * not auto-flush, so lines wait in its buffer until something flushes it.
     */
    void log(String message, Throwable ex) {    	
    	this.rotate();
    	if (message == null) return;
    	synchronized(this) {
    		if (writer != null) {
	    		writer.println(message);
	        	if (ex != null) {
	        		ex.printStackTrace(writer);
	        	}
            }
    	}
    }
    
   private synchronized void open(){
       // A writer that log() reopened after stop() is closed first, so its lines are kept
       if (writer != null) {
           writer.close();
       }
       // Open the current log file
       File pathname = getLogFile(false);
       Charset charset = null;
       if (encoding != null) {
           try {
               charset = Charset.forName(encoding);
           } catch (Exception e) {
           }
       }
       if (charset == null) {
           charset = Charset.defaultCharset();
       }
       try {
           FileOutputStream fos = new FileOutputStream(pathname,true);
           OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
           writer = new PrintWriter(new BufferedWriter(osw, 128000),false);
           currentLogFile = pathname;
       } catch (IOException e) {
           writer = null;
           currentLogFile = null;
       }
       // Set even when opening failed, so the next backgroundProcess() still sweeps.
       checkForOldLogs = true;
    }
    
    /**
     * Start this logging component.
     */
    synchronized void start() {
        // Calculate the current timestamp information for this log file
    	String tsDate = fileDateFormatter.format(new Date());

        // A live file last modified on an earlier day moves to that day's dated name, unless a
        // file with that name already exists.
        File f = new File(this.logDir, prefix + liveSuffix);
        if(f.exists())
        {
        	String fDate = fileDateFormatter.format(new Date(f.lastModified()));
            if(!fDate.equals(tsDate))
            {
            	File g = new File(this.logDir, prefix + fDate + suffix);
                if(!g.exists())
                    f.renameTo(g);
            }
        }
        dateStamp = tsDate;
        restore();
        open();
    }

    /**
     * Stop this logging component.
     */
    synchronized void stop()
    {
       close(false);
    }

    private final FastDateFormat fileDateFormatter;
    
    synchronized void flushBuffer()
    {
        if (writer != null) {
            writer.flush();
        }
    }
}
