/*
 * Debug logging that only acts while the static enabled flag is on. Each log method then writes a
 * line to Android logcat under one tag, prefixed with the formatted time, and appends a copy to an
 * in-memory buffer. The buffered copy also carries the process and thread ids. flushLogBuffer and
 * sendLogByEmail append that buffer to PlacerSDK.txt in the public Downloads directory and then
 * empty it, and sendLogByEmail offers the file through a mail chooser. With logging off, the log
 * methods return 0 or do nothing, but sendLogByEmail still opens the chooser and deleteLogFile
 * still deletes.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.android.volley.VolleyError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes detailed logs to a file which can be viewed.
 */
public final class LogHelper
{
    private static String TAG = "PlacerSDK";
    private static final String LOG_FILE_NAME = "PlacerSDK.txt";
    /**
     * The pattern ends in a space, so text appended right after the formatted time stays separated
     * from it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US)
    {
        // Shared by every thread that logs; SimpleDateFormat itself is not thread-safe.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
        {
            return super.format(date, toAppendTo, pos);
        }
    };
    /**
     * Off by default; only setLoggingEnabled changes it, and almost every method checks it first.
     */
    private static boolean enabled = false;
    /**
     * Accessed through class-synchronized methods; it is replaced by a new builder, not cleared,
     * on each reset.
     */
    private static StringBuilder logBuffer = new StringBuilder();
    /**
     * One shared start time: a second startTimer call overwrites the first, so timings cannot be
     * nested.
     */
    private static long startTimeMillis;

    /**
     * Logs the HTTP status and the response body, decoded with the platform charset, when there is
     * a response; otherwise it logs only the error's message.
     */
    private static int logNetworkError(VolleyError error)
    {
        if (error.networkResponse != null) {
            return LogHelper.logError("Network error. statusCode=" + error.networkResponse.statusCode + " data=" + new String(error.networkResponse.data));
        } else {
            return LogHelper.logError(error.getMessage());
        }
    }

    /**
     * Temporary debug marker.
     */
    @Deprecated
    private static int logTempMarker()
    {
        if (!enabled)
        {
            return 0;
        }

        // Writes to both the shared tag and "TEMP", and never touches the buffer.
        Log.e(TAG, "TEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMP");
        return Log.e("TEMP", "TEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMPTEMP");
    }

    /**
     * Temporary debug output.
     * @param praw message to log
     * @return result of the last log call
     */
    @Deprecated
    private static int logErrorTempMessage(String praw)
    {
        if (!enabled)
        {
            return 0;
        }

        Log.e(TAG, praw);
        return Log.e("TEMP", praw);
    }

    /**
     * Temporary debug output.
     * @param praw message to log
     * @return result of the last log call
     */
    @Deprecated
    private static int logErrorTemp(CharSequence praw)
    {
        if (!enabled)
        {
            return 0;
        }

        Log.e(TAG, praw.toString());
        return Log.e("TEMP", praw.toString());
    }

    /**
     * Each log method follows this pattern: return 0 when disabled, otherwise buffer the message
     * and return the result of the logcat call with the time prefix added.
     */
    private static int logDebugMessage(String message)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);

        final Date now = new Date();
        return Log.d(TAG, dateFormat.format(now) + message);
    }
    
    private static int logDebug(String message, Throwable tr)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);

        final Date now = new Date();
        return Log.d(TAG, dateFormat.format(now) + message, tr);
    }
    /**
     * The message is formatted twice, once for the buffer and once for logcat; if the format is
     * bad, both copies fall back to the raw format text.
     */
    private static int logDebugFormatted(String format, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.d(TAG, dateFormat.format(now) + formatMessage(format, args));
    }
    private static int logDebugWithThrowable(String format, Throwable tr, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.d(TAG, dateFormat.format(now) + formatMessage(format, args), tr);
    }
    
    private static int logInfo(String message, Throwable tr)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);
        
        final Date now = new Date();
        return Log.i(TAG, dateFormat.format(now) + message, tr);
    }
    private static int logInfoFormatted(String format, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.i(TAG, dateFormat.format(now) + formatMessage(format, args));
    }
    private static int logInfoWithThrowable(String format, Throwable tr, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.i(TAG, dateFormat.format(now) + formatMessage(format, args), tr);
    }

    private static int logWarning(String message)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);
        
        final Date now = new Date();
        return Log.w(TAG, dateFormat.format(now) + message);
    }
    private static int logWarningFormatted(String format, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.w(TAG, dateFormat.format(now) + formatMessage(format, args));
    }
    private static int logWarningWithThrowable(String message, Throwable tr)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);
        
        final Date now = new Date();
        return Log.w(TAG, dateFormat.format(now) + message, tr);
    }
    private static int logWarningWithThrowableFormatted(String format, Throwable tr, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.w(TAG, dateFormat.format(now) + formatMessage(format, args), tr);
    }

    private static int logError(String message)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);
        
        final Date now = new Date();
        return Log.e(TAG, dateFormat.format(now) + message);
    }
    private static int logErrorFormatted(String format, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.e(TAG, dateFormat.format(now) + formatMessage(format, args));
    }
    private static int logErrorWithThrowable(String message, Throwable tr)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(message);
        
        final Date now = new Date();
        return Log.e(TAG, dateFormat.format(now) + message, tr);
    }
    /**
     * The buffer gets only the exception's message, while logcat gets the time prefix with the
     * full stack trace.
     */
    private static int logException(Exception e)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(e.getMessage());

        final Date now = new Date();
        return Log.e(TAG, dateFormat.format(now), e);
    }

    /**
     * Depth 4 counts frames from the top of Thread.getStackTrace, including getStackTrace's own
     * frames and getCallerName's, so adding a wrapper between a caller and this method would
     * change which method gets named. Entry lines are not buffered.
     */
    private static int logMethodEnter()
    {
        if (!enabled)
        {
            return 0;
        }

        final Date now = new Date();
        final String exact = getCallerName(4);
        return Log.d(TAG, dateFormat.format(now) + exact + "() enter");
    }
    private static int logMethodEnterWithArgs(String argDesc)
    {
        if (!enabled)
        {
            return 0;
        }

        final Date now = new Date();
        final String exact = getCallerName(4);
        return Log.d(TAG, dateFormat.format(now) + exact + "() enter. Arguments:" + argDesc);
    }
    
    /**
     * Unlike the other methods, this one takes the timestamp before buffering the message.
     */
    private static int logVerbose(String message, Throwable tr)
    {
        if (!enabled)
        {
            return 0;
        }

        final Date now = new Date();

        LogHelper.appendToLogBuffer(message);

        return Log.v(TAG, dateFormat.format(now) + message, tr);
    }
    private static int logVerboseFormatted(String format, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        final Date now = new Date();

        LogHelper.appendToLogBuffer(formatMessage(format, args));

        return Log.v(TAG, dateFormat.format(now) + formatMessage(format, args));
    }
    private static int logVerboseWithThrowable(String format, Throwable tr, Object...args)
    {
        if (!enabled)
        {
            return 0;
        }

        LogHelper.appendToLogBuffer(formatMessage(format, args));
        
        final Date now = new Date();
        return Log.v(TAG, dateFormat.format(now) + formatMessage(format, args), tr);
    }

    ////////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////////

    private static String getCurrentMethodName()
    {
        // Calls getCallerName directly, just as logMethodEnter does, so the same depth names
        // whoever called this method.
        return getCallerName(4);
    }
    /**
     * Returns "Class.method" for the frame at the given depth; a stack shallower than depth+1
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String getCallerName(int depth) {
        final StackTraceElement[] e = Thread.currentThread().getStackTrace();
        return new StringBuilder()
                .append(e[depth].getClassName())
                .append(".")
                .append(e[depth].getMethodName())
                .toString();
    }

	private static void startTimer()
	{
		startTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Example: startTimer at 1000 ms and logElapsed("load") at 1250 ms log "load took 250 ms".
	 */
	private static void logElapsed(String label) {
		long endTimeMillis = System.currentTimeMillis();
		logDebugMessage(label + " took " + (endTimeMillis - startTimeMillis) + " ms");
	}

	/**
     * Emails the log file to the given address.
     * @param c context used to start the chooser
     * @param label mail subject
     * @param email recipient address
     */
    private static void sendLogByEmail(Context c, String label, String email)
    {
        // The buffer is flushed only while logging is on; the mail part below runs either way.
        if (enabled)
        {
            try
            {
                // This message is appended to the buffer, so it ends up in the file written just
                // after it.
                logDebugMessage("Closing log file");

                final File f = getLogFile(true);
                if (f != null)
                {
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, true))) // true=append
                    {
                        bw.write(getLogBuffer());
                    }
                }
            }
            catch (Exception ex)
            {
                System.err.println("Error: " + ex.getMessage());
            }
            finally
            {
                // Runs even when writing fails, so buffered lines are dropped rather than written
                // twice by a later flush.
                resetLogBuffer();
            }
        }
        
        // Built whether or not logging is enabled.
        final Intent mailer = new Intent(Intent.ACTION_SEND);
        mailer.setType("message/rfc822");
        mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        mailer.putExtra(Intent.EXTRA_SUBJECT, label);
        
        // With doCreate false, getLogFile never returns null, so the chooser opens even when no
        // file exists.
        File f = getLogFile(false);
        if (f != null)
        {
            mailer.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(Intent.createChooser(mailer, "Send mail..."));
        }
    }
    
    private static void setLoggingEnabled(boolean enable)
    {
        // The flag is set before logging, so the "Logs turned on" message passes the enabled
        // check.
        enabled = enable;

        if (enable)
        {
        	logDebugMessage("Logs turned on");
        }
    }
    
    private static boolean isLoggingEnabled()
    {
        return enabled;
    }
    
    /**
     * Does not check the enabled flag, so it deletes the file even while logging is off.
     */
    private static void deleteLogFile()
    {
    	File f = getLogFile(false);
    	if (f != null)
    	{
			f.delete();
    	}
    }
    
	/**
	 * Swallows any exception from the delete, such as a storage permission failure.
	 */
	private static void deleteLogFileQuietly()
	{
		try
		{
			deleteLogFile();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Example: with a 1000-byte limit, a 1001-byte file is deleted; a missing file has length 0
	 * and is left alone.
	 */
	private static void deleteLogIfLarger(long maxSizeInBytes)
	{
		if (enabled)
		{
			File f = getLogFile(false);
			if (f != null && f.length() > maxSizeInBytes)
			{
				f = getLogFile(false);
				if (f != null)
				{
					f.delete();
				}
			}
		}
	}

    /**
     * Returns the log file object.
     * If it doesn't exist, it will be created if flag is set.
     * 
     * @param doCreate whether to create a missing file
     * @return the log file, or null if it could not be created
     */
    private static File getLogFile(boolean doCreate)
    {
        // The location is always Downloads/PlacerSDK.txt. A missing file is created only when
        // doCreate is set, and null is returned only if creating it throws IOException.
        File f = null;

        final String rootPath;
        
        rootPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();

        f = new File(rootPath, LOG_FILE_NAME);
        
        if (!f.exists() && doCreate)
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException e1)
            {
                PlacerLogger.e(TAG, "Failed to create logfile '%s': %s", f.getAbsolutePath(), e1);
                f = null;
            }
        }

        return f;
    }
    
    private static synchronized void resetLogBuffer()
    {
        logBuffer = new StringBuilder();
    }

    private static synchronized String getLogBuffer()
    {
        return logBuffer.toString();
    }

    /**
     * Each entry is the formatted time, then "(pid/tid): ", the message and a newline. An
     * exception here is reported to logcat and never reaches the caller.
     */
    private static synchronized void appendToLogBuffer(String plog)
    {
        if (!enabled)
        {
            return;
        }

        try
        {
            final Calendar cal = Calendar.getInstance();
            
            logBuffer.append(dateFormat.format(cal.getTime()) + " (" + android.os.Process.myPid() + "/" + android.os.Process.myTid() + ")" + ": " + plog);
            logBuffer.append("\n");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Logging exception during append: " + ex.getMessage());
        }
    }

    /**
     * Synchronized, so appends from other threads wait until the write and reset finish; the
     * nested logDebugMessage call re-enters the same class lock.
     */
    private static synchronized void flushLogBuffer()
    {
        if (!enabled)
        {
            return;
        }

		try
		{
			logDebugMessage("Closing log file");
			File f = getLogFile(true);
			if (f == null)
			{
				return;
			}
			
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, true))) // true=append
			{
				// FileWriter is opened in append mode, so each flush adds to the existing file
				// rather than replacing it.
				bw.write(logBuffer.toString());
			}
		}
		catch (Exception ex)
		{
			System.err.println("Error: " + ex.getMessage());
		}
		finally
		{
			// The buffer is reset even when the file could not be created or written.
			resetLogBuffer();
		}
    }

    /**
     * Bypasses the buffer and opens the file for each call, stamping the line with Date.toString
     * instead of dateFormat.
     */
    private static void writeLogLine(String plog)
	{
		if (!enabled)
		{
			return;
		}

		Calendar cal = Calendar.getInstance();

		final String line = cal.getTime().toString() + " : " + plog;
		File f = getLogFile(true);
		if (f != null)
		{
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(f, true)))
			{
				buf.append(line);
				buf.newLine();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
        
    ////////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////////
    private static final String EMPTY_STRING = "";
    /**
     * A null format is treated as an empty string. If formatting throws, for example "%d" with a
     * String argument, a warning is logged and the raw format is returned. The warning's own
     * format uses only %s, which accepts any argument, so that second formatting does not fail
     * again.
     */
    private static String formatMessage(String format, Object...args)
    {
    	String message;
        try
        {
            // Passing null as format is allowed. It will be treated as empty string.
            message = String.format((format == null ? EMPTY_STRING : format), args);
        }
        catch (RuntimeException e)
        {
        	logWarningFormatted(dateFormat.format(new Date()) + "format error. reason=%s, format=%s", e.getMessage(), format);
            message = format;
        }
        return message;
    }
}
