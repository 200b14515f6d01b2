/*
 * Appends text to a log file in the public Documents directory on external storage, and can delete
 * that file. Both methods return quietly when storage is not mounted and print the stack trace of
 * any exception they catch.
 */
package com.jalrevex.mmconnectorapp;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class _cExtFileTextLog {
	protected String flogname = "mmconnectorapp.log"; // name of our log text file

	public  _cExtFileTextLog() {
	}
	
	public void deleteLogFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;
        
        // Same path as appendToLog builds.
        String sourceFile =
            Environment.getExternalStoragePublicDirectory(
            		Environment.DIRECTORY_DOCUMENTS) + "/" + flogname;
        
        File file;
        try {
        	file = new File(sourceFile);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
	    }
        // The result is ignored, so a missing file is not an error.
        file.delete();

	    return;
	}

	public void appendToLog(String data) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;
        
        String sourceFile =
            Environment.getExternalStoragePublicDirectory(
            		Environment.DIRECTORY_DOCUMENTS) + "/" + flogname;
        
        File file;
        try {
        	file = new File(sourceFile);
        } catch (Exception e1) {
        	e1.printStackTrace();
        	return;
        }
        
        try {
	        if (!file.exists()) {
	            file.createNewFile();
	        }
	
	        // true opens in append mode, so each call adds after the existing content;
	        // try-with-resources closes the stream even if write throws.
	        try (FileOutputStream out = new FileOutputStream(file, true)) {//append
	            // Uses the platform default charset and adds no newline, so callers must include
	            // their own separators.
	            out.write(data.getBytes());
	            out.flush();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    return;
	}

}
