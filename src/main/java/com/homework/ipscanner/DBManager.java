package com.homework.ipscanner;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the vendor database macdb.db, table mac(_id, _mac, _name), into the app's data folder,
 * where the activities open it as DB_PATH + "/macdb.db".
 */
public class DBManager {
    private static final String TAG = "Home_work_IPScanner";
    private static final String DB_NAME = "macdb.db";

    public static String DB_PATH;

    private final Context context;

    public DBManager(Context context) {
        this.context = context;
        DB_PATH = context.getApplicationInfo().dataDir;
    }

    /** Copies the database shipped in res/raw into DB_PATH unless it is there already. */
    public void openDatabase() {
        File target = new File(DB_PATH, DB_NAME);
        if (target.exists()) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.macdb);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + DB_NAME, e);
        }
    }
}
