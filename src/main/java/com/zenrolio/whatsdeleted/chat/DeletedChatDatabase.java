/*
 * Stores captured message text and chat titles in a local SQLite database named WhatsDeleted.db at
 * schema version 2, and reads them back as ChatMessage and DeletedEntry lists. AllChat_Deleted
 * holds one row per message tagged with a chat Title. ChatTitle_Deleted holds one row per chat
 * with a date string that updateChatTitleDate can overwrite, and the Other_Apps tables use the
 * same title, text and date columns. Each method fetches the helper's database itself, and several
 * close it afterwards, so the next getWritableDatabase call reopens it. Dates are stored as
 * preformatted TEXT, not as numbers.
 */
package com.zenrolio.whatsdeleted.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeletedChatDatabase extends SQLiteOpenHelper {

    /**
     * The pattern gives month/day/year, an hour from 00 to 11 (KK), minutes and an AM/PM marker:
     * 13:05 formats as 01:05 PM, and noon as 00:00 PM.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM/dd/yyyy KK:mm aa");
    private Date timestamp = new Date();
Context context;
    /**
     * Opening the database here creates or upgrades the file at construction, running onCreate on
     * a fresh install or onUpgrade when a version 1 file is on disk, so schema work happens before
     * any query.
     */
    public DeletedChatDatabase(Context context) {
        super(context, "WhatsDeleted.db", null, 2);
        getWritableDatabase();
        this.context=context;
    }

    /*for storing individual messages in this format:
     * ID (autoincrement) | Title (Individual chat title) | Text (individual Message)| Date (current date and time)
     *
     *  ID | Title  | Text  | Date
     *  ---------------------------
     *
     * */
    public boolean insertDeletedMessage(String title, String text) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Formats the current time in the device's default locale and medium date-time style, not
        // with the dateFormat pattern, and this local string shadows the timestamp field.
        String timestamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        /*format the parameters into contentValues*/
        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("Text", text);
        cv.put("Date", timestamp);

        // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing, and
        // that result becomes false here.
        if (db.insert("AllChat_Deleted", null, cv) == -1) {
            //insertDeletedMessage failed
            return false;
        } else {
            return true;
        }
    }


    /*for storing Chat titles in this format:
     *
     *  ID | Title | Date
     * --------------------------*/
    public boolean insertChatTitle(String title, String time) {
        // The time string is stored as given, so the caller picks its format. Title has no UNIQUE
        // constraint, so a repeated title adds a second row, and callers can check hasChatTitle
        // first.
        SQLiteDatabase db = this.getWritableDatabase();

        /*format the parameters into contentValues*/
        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        cv.put("Date", time);
        if (db.insert("ChatTitle_Deleted", null, cv) == -1) {
            //insertChatTitle failed
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns one ChatMessage per AllChat_Deleted row whose Title equals the argument exactly, in
     * cursor order, or an empty list when none match. String.valueOf turns a null title into the
     * text "null", which matches only rows stored with that literal title.
     */
    public List<ChatMessage> getDeletedMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();

        List<ChatMessage> messages = new ArrayList<>();

        String query = "SELECT * FROM AllChat_Deleted WHERE Title= ?";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(title)});

        if (cursor != null) {
            cursor.moveToFirst();

            // moveToFirst returns false for an empty result, so the do-while body never runs on
            // zero rows.
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name because SELECT * returns them in
                    // table-definition order, which includes ID and Title before Text.
                    String message = cursor.getString(cursor.getColumnIndex("Text"));
                    String date = cursor.getString(cursor.getColumnIndex("Date"));
                    ChatMessage entry = new ChatMessage(message, date);
                    messages.add(entry);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messages;
    }


    /**
     * Works like getDeletedMessages but reads Other_Apps_Messages, with the same exact-title match
     * and the same empty-list result.
     */
    public List<ChatMessage> getOtherAppsMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();

        List<ChatMessage> messages = new ArrayList<>();

        String query = "SELECT * FROM Other_Apps_Messages WHERE Title= ?";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(title)});

        if (cursor != null) {
            cursor.moveToFirst();

            if (cursor.moveToFirst()) {

                do {
                    String message = cursor.getString(cursor.getColumnIndex("Text"));
                    String date = cursor.getString(cursor.getColumnIndex("Date"));
                    ChatMessage entry = new ChatMessage(message, date);
                    messages.add(entry);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messages;
    }


    /**
     * Reads every row of ChatTitle_Deleted without a filter and keeps each stored title and date
     * string together in a DeletedEntry.
     */
    public List<DeletedEntry> getChatTitles() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<DeletedEntry> titles = new ArrayList<>();

        String query = "SELECT * FROM ChatTitle_Deleted";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();

            if (cursor.moveToFirst()) {

                do {
                    String title = cursor.getString(cursor.getColumnIndex("Title"));
                    String date = cursor.getString(cursor.getColumnIndex("Date"));
                    DeletedEntry entry = new DeletedEntry(title, date);
                    titles.add(entry);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return titles;
    }


    /**
     * moveToLast takes the final row of the cursor. The query has no ORDER BY, so which row that
     * is follows SQLite's scan order: rows "hi" then "bye" for one title, read in ID order, give
     * "bye". A title with no messages returns "".
     */
    public String getLastDeletedText(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        String text;
        String query = "SELECT Text FROM AllChat_Deleted WHERE Title= ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(title)});
        if (cursor.moveToLast()) {
            text = cursor.getString(cursor.getColumnIndex("Text"));
        } else {
            text = "";
        }
        cursor.close();

        return text;
    }

    /**
     * Runs the same query and row choice as getLastDeletedText, so for any title both methods
     * return the same string.
     */
    public String getLatestDeletedText(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        String text;
        String query = "SELECT Text FROM AllChat_Deleted WHERE Title= ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(title)});
        if (cursor.moveToLast()) {
            text = cursor.getString(cursor.getColumnIndex("Text"));
        } else {
            text = "";
        }
        cursor.close();

        return text;
    }


    /**
     * Deletes every ChatTitle_Deleted row with this title, duplicates included. The chat's
     * messages in AllChat_Deleted are left in place.
     */
    public void deleteChatTitle(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ChatTitle_Deleted WHERE Title= ?", new Object[]{String.valueOf(title)});
        db.close();
    }

    public void deleteOtherAppsTitle(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Other_Apps_Title WHERE Title= ?", new Object[]{String.valueOf(title)});
        db.close();
    }


    /**
     * Arguments come date first, then title, the reverse of insertChatTitle. Every row carrying
     * the title takes the new date.
     */
    public void updateChatTitleDate(String date, String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(" UPDATE ChatTitle_Deleted SET Date=? WHERE Title = ?",
                new Object[]{String.valueOf(date), String.valueOf(title)});
        db.close();
    }


    /**
     * Returns true when at least one row matches. getCount walks the whole result, so duplicate
     * rows are counted too.
     */
    public Boolean hasChatTitle(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT Title FROM ChatTitle_Deleted WHERE Title= ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(title)});
        int checkRow = cursor.getCount();
        cursor.close();
        if (checkRow > 0) {

            return true;

        } else {
            return false;
        }
    }


    /**
     * Removes all rows but keeps the table, so AUTOINCREMENT carries on from the highest ID used
     * so far.
     */
    public void clearChatTitles() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ChatTitle_Deleted");
        db.close();
    }


    public void clearAllChats() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM AllChat_Deleted");
        db.close();
    }


    /**
     * Empties DeletedMessage, a table that no insert or read in this class touches.
     */
    public void clearDeletedMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM DeletedMessage");
        db.close();
    }


    /**
     * Unlike the clear methods above, this one and clearOtherAppsMessages leave the database open
     * afterwards.
     */
    public void clearOtherAppsTitles() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Other_Apps_Title");
    }

    public void clearOtherAppsMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Other_Apps_Messages");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. AUTOINCREMENT on each ID keeps
        // SQLite from reusing the IDs of deleted rows.
        db.execSQL("CREATE TABLE AllChat_Deleted (ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE DeletedMessage (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE ChatTitle_Deleted (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Other_Apps_Title (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Other_Apps_Messages (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table and rebuilds the empty schema, so moving from version 1 to 2 discards
        // all stored messages and titles.
        db.execSQL("DROP TABLE IF EXISTS AllChat_Deleted");
        db.execSQL("DROP TABLE IF EXISTS DeletedMessage");
        db.execSQL("DROP TABLE IF EXISTS ChatTitle_Deleted");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Title");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Messages");
        onCreate(db);
    }


    /**
     * Removes only the chat's messages. Its title row is removed separately by deleteChatTitle.
     */
    public void deleteChatMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM AllChat_Deleted WHERE Title= ?", new Object[]{String.valueOf(title)});
        db.close();
    }

    public void deleteOtherAppsMessages(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Other_Apps_Messages WHERE Title= ?", new Object[]{String.valueOf(title)});
        db.close();
    }
}
