/*
 * Loads records from a text file on external storage, one per line, with fields split on '|', into
 * a list of MapBean objects. onGetAll first counts the lines with getTotalFileLines, then asks
 * onReadLogFileByLines for each line by index. That method reopens the file and skips from the top
 * every time, so n lines cost about n²/2 line reads. Any exception during loading gives back an
 * empty list rather than propagating.
 */
package com.landeren.sbridge;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class MapRouter {

    /**
     * Resolves to "Logger", the simple name of java.util.logging.Logger, and serves only as the
     * tag passed to LogUtil.d.
     */
    private final static String TAG = Logger .class.getSimpleName();
    /**
     * Computed once at class initialization from the external storage root, so the path cannot
     * change while the process runs.
     */
    private static final String snFilePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/router/mapping.txt";
    /**
     * Parses each line of the mapping file as date|index1|index2|kcv.
     */
    public static List<MapBean> onGetAll() throws Exception{
        System.out.println("ON MapRouter snFilePath LIB----> "+snFilePath);
        List<MapBean> list = null;
        try {
            File file = new File(snFilePath);
            list = new LinkedList<>();
            System.out.println("ON MapRouter length NEW LIB----> "+file.length());
            // File.length() is 0 for a missing file as well as an empty one, so both cases take
            // the else branch and return an empty list instead of throwing.
            if (file.length() > 0) {
                long total = getTotalFileLines(file);
                System.out.println("ON MapRouter NEW LIB----> ");
                for (long index = 0; index < total; index++) {
                    String msg = onReadLogFileByLines(file, index);
                    System.out.println("ON MapRouter msg LIB----> "+msg);
                    // The line arrives with a trailing "\n", which trim removes. Example:
                    // "a|3|5|K1" splits into four fields. Fewer fields leave the later setters
                    // uncalled, and fields past the fourth are ignored. split drops trailing empty
                    // strings, so "a|3||" yields only two fields.
                    String[] arrays = msg.trim().split("\\|");
                    MapBean mapBean = new MapBean();
                    for (int i = 0; i < arrays.length; i++) {
                        switch (i) {
                            case 0:
                                mapBean.setDate(arrays[i]);
                                break;
                            case 1:
                                mapBean.setIndex1(arrays[i]);
                                break;
                            case 2:
                                mapBean.setIndex2(arrays[i]);
                                break;
                            case 3:
                                mapBean.setKcv(arrays[i]);
                        }
                    }
                    list.add(mapBean);
                }
            }else {
                System.out.println("ON MapRouter EMPTY !!!!!!!!!! LIB----> ");

                System.out.println("ON MapRouter list size 0 LIB----> ");
            }
            System.out.println("ON MapRouter list size  LIB----> "+list.size());
        } catch (Exception e) {
            System.out.println("ON EXCEPTION MAPROUTER LIB----> NEW ");
            e.printStackTrace();
            // Replaces any partly filled list, so a failure never returns a partial result.
            list = new LinkedList<>();
        }
        return list;

    }
    /**
     * Reads to the end so that getLineNumber equals the number of lines read; a last line without
     * a terminator still counts. The int result is widened to long by the caller.
     */
    private static int getTotalFileLines(File file) throws Exception {
        System.out.println("ON getTotalFileLines LIB----> ");
        long start = System.currentTimeMillis();
        FileReader fileReader = new FileReader(file);
        LineNumberReader numberReader = new LineNumberReader(fileReader);
        while (numberReader.readLine() != null);
        int lines = numberReader.getLineNumber();
        numberReader.close();
        long end = System.currentTimeMillis();
        // Logs the elapsed milliseconds and the line count.
        System.out.println("ON getTotalFileLines LIB----> " +  "统计文件行数运行时间： " + (end - start) + "ms Lines:" + lines);
        return lines;
    }
    /**
     * Returns line number start (zero-based) followed by "\n". Example: for start 2, the first two
     * lines only raise currLines to 2 and the third line is returned. If the file cannot be
     * opened, the line does not exist, or a read fails, the result is "".
     */
    private static String onReadLogFileByLines(File file, long start) {
        System.out.println("ON onReadLogFileByLines LIB----> ");
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = null;
        long currLines =0L;
        try {
            isr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (null == isr) {
            return sb.toString();
        } else {
            BufferedReader br = new BufferedReader(isr);
            try {
                String line = "";
                while ((line = br.readLine()) != null) {
                    if( start > currLines ){
                        currLines++;
                        continue;
                    }
                    LogUtil.d(TAG, line);
                    sb.append(line).append("\n");
                    // Returns on the first line not skipped; the finally block still closes the
                    // reader.
                    return  sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached only when the file has fewer than start+1 lines or the read failed.
            return sb.toString();
        }
    }

}
