/*
 * Buffers log events in memory in one lazily created shared instance and, on commit, writes them
 * as a single XML document to a timestamped file in an app folder on external storage. Callers add
 * events; commit builds a DOM by letting each buffered Event append itself under a common root
 * element, then writes it with a Transformer. removeOldLogs runs a daemon thread that deletes the
 * oldest files in the same folder until their total size is within a byte cap. getFolder resolves
 * and creates that folder for both paths.
 */
package com.Mivolin.notifications;

import android.os.Environment;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MivoLinLogWriter
{
    private static final String TAG = "1m_WriteLogger";

    /**
     * CopyOnWriteArrayList lets commit iterate over a snapshot while other threads keep adding
     * events, with no extra locking. commit does not empty this buffer, so a later commit writes
     * the same events again unless clearLogs runs in between.
     */
    private CopyOnWriteArrayList<com.Mivolin.notifications.log.Event> log = new CopyOnWriteArrayList<com.Mivolin.notifications.log.Event>();

    private static MivoLinLogWriter writer = null;
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    synchronized public static MivoLinLogWriter getInstance()
    {
        if (writer == null)
        {
            writer = new MivoLinLogWriter();
        }

        return writer;
    }

    private MivoLinLogWriter()
    {
    }

    public void add(com.Mivolin.notifications.log.Event event)
    {
        log.add(event);
    }

    /**
     * Replaces the list instead of clearing it, so a commit already iterating keeps its snapshot
     * of the old list.
     */
    public void clearLogs()
    {
        log = new CopyOnWriteArrayList<com.Mivolin.notifications.log.Event>();
    }

    /**
     * Byte cap checked against getFolderSize. For example, ten files of 1,200,000 bytes total
     * 12,000,000, so the two oldest are deleted, leaving 9,600,000.
     */
    private static long MAX_LOGS_FOLDER_SIZE = 10000000L;
    /**
     * The folder is resolved on the caller's thread, and any exception or null result skips
     * cleanup. Deletion runs on a daemon thread, so the caller is not blocked and the thread does
     * not keep the process alive.
     */
    public void removeOldLogs()
    {
        File temp = null;
        try
        {
            temp = getFolder();
        }
        catch (Exception e)
        {
            return;
        }

        if (temp == null)
        {
            return;
        }

        final File sdPath = temp;

        Runnable start = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null listing, meaning the path is not a readable directory, skips cleanup.
                    if (sdPath.listFiles() != null)
                    {
                        while (getFolderSize(sdPath) > MAX_LOGS_FOLDER_SIZE)
                        {
                            // Each pass re-reads the listing and deletes the entry with the oldest
                            // modification time, repeating until the total drops to the limit or a
                            // deletion fails. Any exception, including an index of -1 from an empty
                            // listing, ends the cleanup silently.
                            if (!sdPath.listFiles()[getOldestFile(sdPath.listFiles())].delete())
                            {
                                return;
                            }
                        }
                    }
                }
                catch (Exception e1)
                {
                    return;
                }
            }
        };

        Thread t = new Thread(start);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Does nothing when the buffer is empty. The file name is "log " plus the time as
     * year_month_day hour_minute_second plus ".xml", so two commits within the same second use the
     * same name.
     */
    public void commit()
    {
        if (log.size() > 0)
        {
           String logName = "log ";

            // получим дату
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss");
            java.util.Date curDate = new Date();
            logName += format.format(curDate);
            logName += ".xml";

            DocumentBuilderFactory documentBuilderFactory;
            javax.xml.parsers.DocumentBuilder documentBuilder;
            Document document;

            try
            {
                documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilder = documentBuilderFactory.newDocumentBuilder();

                document = documentBuilder.newDocument();

                // The root exists before the events are added, because each Event's addToDoc
                // attaches its nodes to it. Only then is the root appended as the document
                // element.
                Element root = document.createElement("root");

                for (com.Mivolin.notifications.log.Event e : log)
                {
                    e.addToDoc(document, root);
                }

                document.appendChild(root);

                // запись
                // проверка наличия карты памяти
                String sdState = android.os.Environment.getExternalStorageState();
                // Without mounted external storage, the built document is dropped silently.
                if (!sdState.equals(android.os.Environment.MEDIA_MOUNTED))
                {
                    return;
                }

                File sdPath = getFolder();

                if (sdPath == null)
                {
                    return;
                }

                if (sdPath.exists())
                {
                    sdPath.mkdirs();
                }

                File sdFile = new File(sdPath, logName);

                try
                {
                    App.printDebugLogToConsole(TAG, "commit() call createNewFile() sdFile = " + sdFile.getAbsolutePath());
                    // The boolean result is ignored. If the file already exists, FileOutputStream
                    // truncates and overwrites it.
                    sdFile.createNewFile();
                    App.printDebugLogToConsole(TAG, "commit() file has been created");
                    // Используем TransformerFactory для получения объекта Transformer
                    javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
                    javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();

                    javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(document);
                    FileOutputStream outputStream = new FileOutputStream(sdFile);
                    try
                    {
                        javax.xml.transform.stream.StreamResult streamResult = new javax.xml.transform.stream.StreamResult(outputStream);

                        // Выполняем преобразования для записи в файл
                        transformer.transform(domSource, streamResult);
                    }
                    finally
                    {
                        // The stream is closed even when transform throws, and the exception then
                        // reaches the catches below. Every failure here is only logged, and the
                        // buffer stays unchanged.
                        outputStream.close();
                    }
                }
                catch (IOException exception)
                {
                    App.printDebugLogToConsole(TAG, "commit() IOException = " + exception);
                    exception.printStackTrace();
                }
                catch (javax.xml.transform.TransformerConfigurationException e)
                {
                    App.printDebugLogToConsole(TAG, "commit() TransformerConfigurationException = " + e);
                    e.printStackTrace();
                }
                catch (javax.xml.transform.TransformerException e)
                {
                    App.printDebugLogToConsole(TAG, "commit() TransformerException = " + e);
                    e.printStackTrace();
                }
            }
            catch (javax.xml.parsers.ParserConfigurationException exception)
            {
                App.printDebugLogToConsole(TAG, "commit() ParserConfigurationException = " + exception);
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sums File.length of the direct children only, so a subdirectory counts as its own entry
     * length, not its contents. A null or non-directory argument gives 0.
     */
    private long getFolderSize(File dir)
    {
        long size = 0;
        if (dir == null)
        {
            return size;
        }
        if (dir.isDirectory())
        {
            for (int i = 0; i < dir.listFiles().length; i++)
            {
                File subDir = dir.listFiles()[i];
                size += subDir.length();
            }
        }

        return size;
    }

    /**
     * Linear scan for the smallest lastModified value, where ties keep the lower index. Both a
     * null array and an empty array return -1.
     */
    private int getOldestFile(File[] files) {
        if (files == null) return -1;
        long curLastModified = Long.MAX_VALUE;
        int curIndex = -1;
        for (int i = 0; i < files.length; i++) {
            if (files[i].lastModified() < curLastModified) {
                curLastModified = files[i].lastModified();
                curIndex = i;
            }
        }

        return curIndex;
    }

    /**
     * Builds the path from the external storage root plus a folder name from a string resource. It
     * creates the folder if it is missing and asks for read and write access for all users. Those
     * boolean results are ignored, so the File is returned even if creation failed.
     */
    private File getFolder()
    {
        File sdPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + App.getContext().getResources().getString(R.string.prefAppFolder));

        App.printDebugLogToConsole(TAG, "getFolder() sdPath " + sdPath + " exists = " + sdPath.exists());

        if (!sdPath.exists())
        {
            sdPath.mkdirs();
        }

        sdPath.setWritable(true, false);
        sdPath.setReadable(true, false);

        try
        {
            // getCanonicalPath can throw IOException, which is caught here and only logged.
            App.printDebugLogToConsole(TAG, "getFolder() sdPath " + sdPath + " canWrite = " + sdPath.canWrite() + " canonical = " + sdPath.getCanonicalPath());
        }
        catch (IOException e)
        {
            App.printDebugLogToConsole(TAG, "getFolder() IOException " + e);
            e.printStackTrace();
        }

        return sdPath;
    }
}
