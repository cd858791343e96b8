/*
 * Keeps a pipe-delimited mapping file, router/mapping.txt, under external storage. onCreateFileMap
 * rewrites the file from an array of lines. onGetAll counts its lines, then fetches each one by
 * index and turns it into a MapBean. Every line fetch reopens the file and skips forward to the
 * wanted index.
 */
package com.mirerix.injectorbridge;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class MapRouter {


    /**
     * This resolves to "Logger", the simple name of java.util.logging.Logger, and it is used only
     * as the LogUtil tag.
     */
    private static final String TAG = Logger.class.getSimpleName();
    private static final String snFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/router/mapping.txt";
    private static final String snFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/router/";

    /**
     * Returns an empty list when the file is absent or empty, since File.length() is 0 for both,
     * and null if any exception is thrown. Each line yields one bean, blank ones included:
     * "d|1|2|AB" sets date d, index1 1, index2 2 and kcv AB, while "" sets only the date, to "".
     */
    public static List<MapBean> onGetAll() throws Exception{
        System.out.println("ON MapRouter snFilePath LIB----> "+snFilePath);
        List<MapBean> list = null;
        try {
            File file = new File(snFilePath);
            list = new LinkedList<>();
            System.out.println("ON MapRouter length NEW LIB----> "+file.length());
            if (file.length() > 0) {

                // The int line count widens to long here, and each index from 0 to totals-1 is
                // then read by onReadLogFileByLines.
                long totals = MapRouter.getTotalFileLines(file);
                System.out.println("ON MapRouter NEW LIB----> ");
                for (long i = 0; i < totals; i++) {
                    String msg = MapRouter.onReadLogFileByLines(file, i);
                    System.out.println("ON MapRouter msg LIB----> "+msg);
                    // The pipe is escaped because split takes a regex. Fields past the fourth are
                    // ignored, and missing ones leave their setters uncalled. The "\n" the
                    // reader adds is trimmed so it does not stay on the kcv.
                    String[] arr = msg.trim().split("\\|");
                    MapBean beans = new MapBean();
                    for (int j = 0; j < arr.length; j++){

                        switch(j){
                            case 0:
                                beans.setDate(arr[j]);
                                break;
                            case 1:
                                beans.setIndex1(arr[j]);
                                break;
                            case 2:
                                beans.setIndex2(arr[j]);
                                break;
                            case 3:
                                beans.setKcv(arr[j]);
                                break;
                        }
                    }
                    list.add(beans);
                }
            } else {
              System.out.println("ON MapRouter list size 0 LIB----> ");
            }
            System.out.println("ON MapRouter list size  LIB----> "+list.size());
        } catch (Exception e) {
            System.out.println("ON EXCEPTION MAPROUTER LIB----> ");
            e.printStackTrace();
            // Callers get null instead of a partial list when any line fails.
            list = null;
        }
        return list;
    }

    /**
     * 获取日志文件总行数
     */
    private static int getTotalFileLines( File file) throws Exception {
        // The count comes from getLineNumber() after reading to the end. For example, "a\nb" and
        // "a\nb\n" both give 2, and an empty file gives 0.
        System.out.println("ON getTotalFileLines LIB----> ");
        long startTime = System.currentTimeMillis();
        FileReader in = new FileReader(file);
        LineNumberReader reader = new LineNumberReader(in);
        // Each line read is counted, a final line without "\n" included.
        while (reader.readLine() != null);
        int lines = reader.getLineNumber();
        reader.close();
        long endTime = System.currentTimeMillis();
        System.out.println("ON getTotalFileLines LIB----> "+"统计文件行数运行时间： " + (endTime - startTime) + "ms Lines:" + lines);
        return lines;
    }

    /**
     * Returns the line at zero-based index start with "\n" appended. It returns "" when start is
     * at or past the line count or the file cannot be opened. For example, start = 2 skips two
     * lines and returns the third.
     */
    private static String onReadLogFileByLines(File file, long start) {

        System.out.println("ON onReadLogFileByLines LIB----> ");
        StringBuilder sb = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        long currLines = 0;
        try {
            inputStreamReader = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStreamReader == null) {
            return sb.toString();
        }

        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (start > currLines) {
                    currLines++;
                    continue;
                }

                LogUtil.d(TAG, line);
                sb.append(line).append("\n");
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Replaces the mapping file with the given lines. Each non-empty entry is written followed by
     * "\n", so the file reads back in the format onGetAll splits. Returns false if a write throws
     * IOException, and true otherwise.
     */
    public static boolean onCreateFileMap(String[] cards) throws IOException {
        boolean ok = false;

        System.out.println("ON onCreateFileMap NEW VERSION bLIB----> "+snFilePath);
        String newFilePath = snFilePath;
        File folder = new File(snFolderPath);
        File f = new File(newFilePath);

        if(f.exists()) {
            System.out.println("ON onCreateFileMap 0 ----> ");
            f.delete();
            f.createNewFile();
        }else {
            System.out.println("ON onCreateFileMap 1 ----> ");
            if (!folder.exists()) {
                System.out.println("ON onCreateFolder ----> ");
                // mkdir creates only the last directory, router, under the storage root.
                folder.mkdir();
            }
            System.out.println("ON onCreateFileMap 2 ----> ");
            f.createNewFile();
        }



        System.out.println("ON onCreateFileMap 2 bLIB----> ");
        FileOutputStream fOut = new FileOutputStream(f);
        // No charset is given, so the text is written in the platform default encoding.
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

        //ONCreate Cards in File txt
        System.out.println("ON onCreateFileMap 3 bLIB----> ");
        try {
            for (String line: cards) {
                System.out.println("ON onCreateFileMap line bLIB----> "+ line);
                if (!"".equals(line)) {
                    myOutWriter.append(line);
                    myOutWriter.append("\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still closes both streams before this false is returned.
            return ok;
        } finally {
            // Closing the writer flushes its buffered text, and an IOException from closing
            // propagates out of the method.
            myOutWriter.close();
            fOut.close();
        }

        return true;
    }

}
