/*
 * Stores and reads one text value in a named file at the external storage root through static
 * methods. read first creates an absent file holding 0.00 via write, then returns its first line;
 * write replaces the file's whole content. Errors are printed, not thrown.
 */
package com.elveria.tsscale;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

class FileService {

    public static String read(String filename){
        // Returned unchanged if opening or reading fails.
        String readline = "0.00";
        try {
            File appFile = new File(Environment.getExternalStorageDirectory(), filename);
            if (!appFile.exists()){
                // 没有文件默认为0，并创建这个0文件
                write(filename, readline);
            }
            try (BufferedReader bf = new BufferedReader(new FileReader(appFile))) {
                // 只读取第一行
                readline = bf.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("File", "Read:" + readline);
        return readline;
    }

    public static void write(String filename, String text){
        try {
            File appFile = new File(Environment.getExternalStorageDirectory(), filename);
            // Append false truncates, so each write overwrites earlier text.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(appFile, false))) {
                bw.write(text);
                bw.flush();
            }
            Log.d("File", "Write:" + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
