package com.zentebex.dignosis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database manager for the local vendor database
 */
public class VendorDatabase extends SQLiteOpenHelper {

    /**
     * The asset file and the installed file share this name; the asset is copied in on first run.
     */
    private static final String DB_NAME = "vendors.db";
    private SQLiteDatabase database = null;

    public VendorDatabase(Context context) {
        super(context, DB_NAME, null, SettingsKeys.DB_VERSION);
        if (isDatabaseInstalled(context)) {
            openDatabase(context);
        } else {
            Logger.logWarning(getClass().getSimpleName(), "Vendor Db doesn't exists");
            // On first run, createDatabase makes the helper create the file, and the asset is then
            // copied over it. The copy is then opened for lookups, as in the branch above.
            createDatabase(context);
            openDatabase(context);
        }
    }

    private String getDatabasePath(Context context) {
        // The path where the helper itself keeps DB_NAME. A null context gives null, and callers then
        // skip their file work.
        return context == null ? null : context.getDatabasePath(DB_NAME).getPath();
    }

    /**
     * check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean isDatabaseInstalled(Context context) {
        boolean status = false;
        try {
            String path = getDatabasePath(context);
            if (StringUtils.isNotEmpty(path))
                status = new File(path).exists();
        } catch (SQLiteException | NullPointerException e) {
            Logger.logException(e);
        }
        return status;
    }

    /**
     * Copies the database from the assets folder to the application's databases folder
     */
    private void copyFromAssets(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String databasePath = getDatabasePath(context);

        // Open the empty db as the output stream
        if(!StringUtils.isNotEmpty(databasePath))
            return;
        OutputStream outputStream = new FileOutputStream(databasePath);
        // Transfer bytes from the input file to the output file
        byte[] buf = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports the end of the stream with -1.
        while ((length = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, length);
        }
        // Close the streams
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    private synchronized void createDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            // Opening through the helper first creates the databases folder and an empty file, so
            // FileOutputStream can write to the path.
            db = getReadableDatabase();
            copyFromAssets(context);
        } catch (IOException | NullPointerException e) {
            Logger.logException(e);
        } finally {
            try {
                // The helper's handle is closed even when the copy fails.
                if (db != null) db.close();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    private void openDatabase(Context context) throws SQLException {
        String databasePath = getDatabasePath(context);
        // Opened read-write directly by path rather than through the helper, so onCreate and
        // onUpgrade play no part here.
        if(StringUtils.isNotEmpty(databasePath))
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void closeDatabase() {
        try {
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public String getVendorName(String macAddress) {
        String vendor = "N/A";
        Cursor cursor = null;
        try {
            // A null MAC throws here and ends up as "N/A" via the catch. The length check runs
            // before the colons are stripped.
            if(macAddress.length() < 6){
                closeDatabase();
                return vendor;
            }
            // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCC". If fewer than six characters
            // remain after stripping, substring throws and the result is "N/A".
            String macPrefix = macAddress.replace(":","").substring(0,6).toUpperCase();
            cursor = database.rawQuery("select vendor_name from vendors where mac_prefix=?", new String[]{macPrefix});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // If a prefix has several rows, the first returned row is used.
                    vendor = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // The database is closed after every lookup, whether it found a vendor or not.
        closeDatabase();
        return vendor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only logs the path; the tables come from the copied asset file.
        Logger.logInfo(getClass().getSimpleName(), db.getPath());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
