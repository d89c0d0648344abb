/*
 * Copies two database files, voicetags.db and controllers.db, between the app's private databases
 * folder and a folder on external storage named by the prefAppFolder string resource. Every export
 * and import first requires mounted external storage, and each import also requires the external
 * file to exist; otherwise an IOException with no message is thrown. All four operations go
 * through copyFile, which writes over any existing target file.
 */
package com.Mivolin.utils;

import android.os.Environment;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExportImportManager {

  private static final String DB_FOLDER = "/databases/";

  public static void exportVoiceDb() throws IOException {

    String extState = Environment.getExternalStorageState();
    
    if (!extState.equals(Environment.MEDIA_MOUNTED)) {
      
      throw new IOException();
    }
    
    String externalPath = getVoiceDbExternalPath();

    // Creates the app folder on external storage; if that fails, opening the output in copyFile
    // throws and the error comes back as an IOException.
    new File(externalPath).mkdirs();
    
    copyFile(App.getContext().getApplicationInfo().dataDir
        + DB_FOLDER, "voicetags.db", externalPath,
        getVoiceDbExternalFileName());
  }

  public static String getVoiceDbExternalPath() {
    
    // Both path getters build the same folder, so the two exported databases sit side by side and
    // differ only by file name.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
        + App.getContext().getResources().getString(R.string.prefAppFolder) + "/";
  }

  public static void importVoiceDb() throws IOException {

    String extState = Environment.getExternalStorageState();
    
    if (!extState.equals(Environment.MEDIA_MOUNTED)) {
      
      throw new IOException(); 
    }
    
    String externalPath = getVoiceDbExternalPath();
    
    File externalPathFile = new File(externalPath);
    File externalFile = new File(externalPath + "voicetags.db");
    
    // Checking both the folder and the file keeps an import from replacing the app's database when
    // there is no exported copy.
    if (!externalPathFile.exists() || !externalFile.exists()) {
      
      throw new IOException();
    }
    
    // Import overwrites the private database file in place, since FileOutputStream truncates it
    // before the copy.
    copyFile(externalPath, getVoiceDbExternalFileName(),
        App.getContext().getApplicationInfo().dataDir
            + DB_FOLDER, "voicetags.db");
  }

  public static void exportDirectControlDb() throws IOException {

    String extState = Environment.getExternalStorageState();
    
    if (!extState.equals(Environment.MEDIA_MOUNTED)) {
      
      throw new IOException();
    }
    
    String externalPath = getDirectControlDbExternalPath();

    new File(externalPath).mkdirs();
    
    copyFile(App.getContext().getApplicationInfo().dataDir
        + DB_FOLDER, "controllers.db", externalPath,
        getDirectControlDbExternalFileName());
  }

  public static String getDirectControlDbExternalPath() {

    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
        + App.getContext().getResources().getString(R.string.prefAppFolder) + "/";
  }

  public static void importDirectControlDb() throws IOException {

    String extState = Environment.getExternalStorageState();
    
    if (!extState.equals(Environment.MEDIA_MOUNTED)) {
      
      throw new IOException();
    }
    
    String externalPath = getDirectControlDbExternalPath();
    
    File externalPathFile = new File(externalPath);
    File externalFile = new File(externalPath + "controllers.db");
       
    if (!externalPathFile.exists() || !externalFile.exists()) {
      
      throw new IOException();
    }
    
    copyFile(externalPath, getDirectControlDbExternalFileName(),
        App.getContext().getApplicationInfo().dataDir
            + DB_FOLDER, "controllers.db");

  }

  private static void copyFile(String src, String srcFileName, String dst, String dstFileName)
      throws IOException {
    
    try {
      
      File dstFile = new File(dst);
      
      // Created when missing so that a copy works even before the target folder exists.
      if (!dstFile.exists()) {
        
        dstFile.mkdirs();
      }
      
      InputStream in = new FileInputStream(src + srcFileName);
      // The nested finally blocks close the output before the input, and close the input even when
      // opening the output fails.
      try {
        OutputStream out = new FileOutputStream(dst + dstFileName);
        try {

          // Copy the bits from input stream to output stream
          byte[] buf = new byte[1024];
          int len;
          
          // read returns -1 at end of file; only len bytes of each chunk are written, since the
          // last read may fill less than the 1024-byte buffer.
          while ((len = in.read(buf)) != -1) {
            
            out.write(buf, 0, len);
          }
          
          out.flush();
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {

      e.printStackTrace(); 
      
      // Every failure is rethrown as an IOException carrying the original exception's text, so
      // callers handle one exception type.
      throw new IOException(e.toString());      
      
    } catch (Exception e) {
      
      e.printStackTrace();
      
      throw new IOException(e.toString());
    }
  }
  
  public static String getDirectControlDbExternalFileName() {

    return "controllers.db";
  }
  
  
  public static String getVoiceDbExternalFileName() {

    return "voicetags.db";
  }
  
}
