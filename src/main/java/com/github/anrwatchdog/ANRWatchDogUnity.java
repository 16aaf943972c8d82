/*
 * Connects a host such as a Unity game to ANRWatchDog. instance() returns one shared object,
 * initialize builds the watchdog with a listener and an interceptor, and startWatchDog starts it.
 * When an ANR is reported, the listener makes a timestamped folder under the app's external files
 * directory. It writes the error as JSON, the host's report and controller tree dump, and a copy
 * of logs.log into that folder. Every setter and getter except setThrowExceptionWhenAnrDetected
 * reads _anrWatchDog or _unityProxy, so initialize must run first.
 */
package com.github.anrwatchdog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ANRWatchDogUnity {

    private static ANRWatchDogUnity single;

    /**
     * Creates the shared object on the first call and returns that same object afterwards.
     */
    public static ANRWatchDogUnity instance() {
        if(single == null)
            single = new ANRWatchDogUnity();
        return single;
    }

    private static final String CONTROLLER_TREE_DUMP_FILE_NAME = "controller_tree_dump.txt";
    private static final String REPORT_FILE_NAME = "report.txt";
    private static final String ERROR_FILE_NAME = "error.txt";
    private static final String DEFAULT_FILE_PATTERN = "yyyy_MM_dd_HH_mm_ss";
    private static final String LOGS_FILE_NAME = "logs.log";

    /**
     * Minimum ANR length in seconds that the interceptor lets through.
     */
    private int _duration = 4;
    private ANRWatchDog _anrWatchDog;
    private boolean _throwExceptionWhenAnrDetected = false;
    private ANRWatchDogProxy _unityProxy;
    private Context _unityContext;
    /**
     * Uses the host app's package name as the log tag, so it needs initialize to have set
     * _unityContext.
     */
    private static String LOG_TAG() {
        if(instance() != null)
            return instance()._unityContext.getPackageName();
        else
            return "ANRWatchDogUnity";
    }

    /**
     * timeoutInterval goes straight to the ANRWatchDog constructor. An empty or null anrRootFolder
     * falls back to "ANR" later, when an ANR is handled.
     */
    public void initialize(Context context, final String anrRootFolder, int timeoutInterval, ANRWatchDogProxy unityProxy) {
        _unityContext = context;
        _unityProxy = unityProxy;

        Log.d(LOG_TAG(), String.format("initialize watchdog with timeout = %d", timeoutInterval));

        _anrWatchDog = new ANRWatchDog(timeoutInterval);
        _anrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {

                String anrPath = prepareRootDirectoryForAnr(anrRootFolder);
                // External storage can be unavailable, and then nothing about this ANR is written.
                if(anrPath == null)
                    return;
                // The folder name has a resolution of one second, so two ANRs within the same
                // second share a folder and overwrite each other's files.
                String anrFolderName = combine(anrPath, String.format("anr_%s", getCurrentDateTime()));
                File anrFolder = new File(anrFolderName);
                if (!anrFolder.exists()) {
                    anrFolder.mkdirs();
                }
                String errorFilePath = combine(anrFolderName, ERROR_FILE_NAME);
                // Failures here are swallowed so that the report, the dump and the logs are still
                // attempted.
                try{
                    writeAnrErrorToFile(error, errorFilePath);
                } catch (Exception ex) {}

                // write report and controller_tree_dump files
                String reportFilePath = combine(anrFolderName, REPORT_FILE_NAME);
                String controllerTreeDumpFilePath = combine(anrFolderName, CONTROLLER_TREE_DUMP_FILE_NAME);
                // The report and the dump share one try block, so if GetAnrReport or its write
                // throws, the controller tree dump is skipped.
                try{
                    String report = unityProxy.GetAnrReport();
                    writeDataToFile(report, reportFilePath);
                    String controllerTreeDump = unityProxy.GetControllerTreeDump();
                    writeDataToFile(controllerTreeDump, controllerTreeDumpFilePath);
                } catch (Exception ex) {}

                // copy logs if exists
                copyLogsFileToAnrFolder(anrFolderName);

                // The error is thrown only after all files are written, so the ANR folder is
                // complete before the exception leaves the listener.
                if(_throwExceptionWhenAnrDetected)
                    throw error;
            }
        });

        _anrWatchDog.setANRInterceptor(new ANRWatchDog.ANRInterceptor() {
            @Override
            public long intercept(long duration) {
                // Returns the time still missing to reach _duration. For example, 4000 − 2500 ms
                // gives 1500, which is logged as a postponement. A 5000 ms ANR gives −1000 and is
                // not logged.
                long delay = _duration*1000 - duration;
                if (delay > 0) {
                    Log.w(LOG_TAG(), "Intercepted ANR that is too short (" + duration + " ms), postponing for " + delay + " ms.");
                }
                return delay;
            }
        });
    }

    public void setIgnoreDebugger(boolean ignoreDebugger)
    {
        _anrWatchDog.setIgnoreDebugger(ignoreDebugger);
    }

    public void setReportMainThreadOnly()
    {
        _anrWatchDog.setReportMainThreadOnly();
    }

    public void setReportAllThreads()
    {
        _anrWatchDog.setReportAllThreads();
    }

    public void setReportThreadNamePrefix(String threadNamePrefix)
    {
        _anrWatchDog.setReportThreadNamePrefix(threadNamePrefix);
    }

    public void setLogThreadsWithoutStackTrace(boolean logThreadsWithoutStackTrace)
    {
        _anrWatchDog.setLogThreadsWithoutStackTrace(logThreadsWithoutStackTrace);
    }

    public int getTimeoutInterval()
    {
        return _anrWatchDog.getTimeoutInterval();
    }

    public void setThrowExceptionWhenAnrDetected(boolean enable) {
        _throwExceptionWhenAnrDetected = enable;
    }

    public void startWatchDog()
    {
        _anrWatchDog.start();
    }

    /**
     * Runs InvokeTimerCallback on the main thread after delay milliseconds, so the host callback
     * shares the UI thread's queue.
     */
    public void setDelayTimer(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> _unityProxy.InvokeTimerCallback(),
                delay);
    }

    private String prepareRootDirectoryForAnr(final String anrRootFolder) {
        String fileDir = "ANR";
        if(anrRootFolder != null && !anrRootFolder.isEmpty())
            fileDir = anrRootFolder;

        // Resolves to a subfolder of the app-specific external files directory. This is null when
        // shared storage is not available.
        File directory = _unityContext.getExternalFilesDir(fileDir);
        if(directory == null)
            return null;

        if (!directory.exists()) {
            directory.mkdir();
        }
        return directory.getAbsolutePath();
    }

    private void writeAnrErrorToFile(ANRError error, final String filePath) throws IOException {
        Gson gson = new Gson();
        String errorJson = gson.toJson(error);
        writeDataToFile(errorJson, filePath);
    }

    /**
     * FileWriter truncates any existing file at filePath, so each write replaces the earlier
     * contents.
     */
    private void writeDataToFile(final String data, final String filePath) throws IOException {
        BufferedWriter bufferedWriter = null;
        try{
            bufferedWriter = new BufferedWriter(new FileWriter(filePath));
            bufferedWriter.append(data);
            bufferedWriter.close();
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG(), "FileNotFoundException while writing anr to file");
        } catch (IOException ioe) {
            Log.e(LOG_TAG(), "Exception while writing anr to file " + filePath);
            ioe.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }
    }

    /**
     * Copies logs.log from the root of the external files directory. Returns true when there is no
     * such file, and false only when the copy throws.
     */
    private boolean copyLogsFileToAnrFolder(final String destinationFileFolder) {
        String currentLogsFileName = combine(_unityContext.getExternalFilesDir("").getAbsolutePath(), LOGS_FILE_NAME);
        String anrLogsFileName = combine(destinationFileFolder, LOGS_FILE_NAME);
        File src = new File(currentLogsFileName);
        if(src.exists()) {
            File dst = new File(anrLogsFileName);
            try
            {
                copyFile(src, dst);
            } catch(IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static String getCurrentDateTime() {
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_FILE_PATTERN);
        return dateFormat.format(now);
    }

    /**
     * Both streams are closed by try-with-resources, even when read or write throws.
     */
    private static void copyFile(File src, File dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read reports end of stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Joins with the platform separator through File, so combine("/x", "report.txt") gives
     * "/x/report.txt" without manual slash handling.
     */
    private static String combine(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }
}
