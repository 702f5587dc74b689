/*
 * Records a run log in the working file Log.txt and lets the user save it elsewhere. initializeLog
 * truncates the file and writes a header line, writeData appends one timestamped line per call,
 * and writeLogFile copies the file to a location chosen in a JavaFX save dialog and then deletes
 * it. Each write reopens the file, so after a save the next writeData creates a fresh file without
 * the header unless initializeLog is called again.
 */
package com.ixvovia.importExportUtility.manager;

import com.ixvovia.importExportUtility.utils.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser;

public class LogManager {

    /**
     * Set both by getInstance and by the constructor, so any later new LogManager() replaces the
     * shared instance.
     */
    private static LogManager instance = null;

    /**
     * The user-level preference node that remembers the last save directory under DEFAULT_PATH.
     */
    Preferences pref = Preferences.userRoot();
    private PrintWriter pw;
    /**
     * A relative path, so the file lives in the process's working directory.
     */
    private String filepath = "Log.txt";

    public LogManager() {
        instance = this;
    }

    /**
     * Singleton implementation for getting only single instance for LogManager
     *
     * @return LogManager Object
     */
    public static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Initilizing Log file
     */
    public void initializeLog() {

        try {
            // Opening with append false empties any earlier log before the header is written.
            pw = new PrintWriter(new FileWriter(filepath, false));
            pw.println("QMetry Test Manager For JIRA");		   //Printing Header for Log File
            pw.close();
        } catch (IOException e) {
            MyLogger.error("Error", e);
        }
    }

    /**
     * Method to write logs on File
     *
     * @param Log data to write
     */
    public synchronized void writeData(String Log) {
        //log,written in the file
        try {
            // Synchronized on the instance so that concurrent callers do not interleave their
            // lines, since pw is shared.
            pw = new PrintWriter(new FileWriter(filepath, true));
            Timestamp currentTimestamp = new java.sql.Timestamp(Calendar.getInstance().getTime().getTime());		//Getting timestamp
            // Left-justifies the timestamp to 40 characters before the message, so a 23-character
            // timestamp is followed by 17 spaces.
            String format = "%-40s%s%n";
            pw.printf(format, currentTimestamp.toString(), Log);
            pw.close();
        } catch (IOException e) {
            MyLogger.error("Error", e);
        }
    }

    /**
     * Method to save Log.txt at user's choice of location
     *
     * @return boolean value after saving a file
     */
    public boolean writeLogFile() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify a file to save");
        String path = pref.get("DEFAULT_PATH", "");
        // The remembered directory is used only if it still exists; otherwise the dialog opens at
        // its default location.
        if (path != null && !path.isEmpty() && new File(path).exists()) {
            fileChooser.setInitialDirectory(new File(path));
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String logFileName = "QTM_" + df.format(new Date()) + "_log.log";
        fileChooser.setInitialFileName(logFileName);
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Log Files", "*.log"));
        // Passing null as the owner gives a dialog with no parent window; a null result means the
        // user cancelled, and the method returns false.
        File userSelection = fileChooser.showSaveDialog(null);
        File log = new File(filepath);

        if (userSelection != null) {
            try {
                // The chosen directory is remembered before the copy, so it is kept even if the
                // copy fails.
                pref.put("DEFAULT_PATH", userSelection.getParent());
                FileInputStream is = new FileInputStream(log);
                FileOutputStream os = new FileOutputStream(userSelection);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.close();
                is.close();
                // The working log is deleted only after the copy has finished.
                Files.delete(log.toPath());
            } catch (IOException e) {
                MyLogger.error("Error", e);
                return false;
            }

            MyLogger.debug("Save as file: " + userSelection.getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }
}
