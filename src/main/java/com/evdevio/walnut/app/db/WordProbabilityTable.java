/*
 * Stores one probability per word in the SQLite table walnutWordProbability, where the word itself
 * is the primary key. One shared instance holds the writable database taken from the first
 * DBHelper it is given. Two bulk methods accept either Word or WalnutMPWordProbability lists and
 * write every entry in a single transaction. getAllWords reads all rows back as Word objects.
 */
package com.evdevio.walnut.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbability;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.prioritysms.components.Word;

import java.util.ArrayList;
import java.util.List;

public class WordProbabilityTable
{
    private static WordProbabilityTable sInstance = null;
    private static String TAG = WordProbabilityTable.class.getSimpleName();
    private DBHelper dbHelper;
    private SQLiteDatabase database = null;

    /**
     * Only these two columns exist; the table has no _id column.
     */
    private String[] allColumns =
            {"word", "probability"};

    private WordProbabilityTable(DBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    public static WordProbabilityTable getInstance(DBHelper dbHelper)
    {
        if (sInstance == null)
        {
            sInstance = new WordProbabilityTable(dbHelper);
            sInstance.database = dbHelper.getWritableDatabase();
        }
        return sInstance;
    }

    public static void onCreate(SQLiteDatabase database)
    {
        // Because word is the primary key, writing a word that already exists replaces its
        // probability instead of adding a row.
        String DATABASE_CREATE = "create table if not exists walnutWordProbability(word text primary key, probability real );";
        Log.i(TAG, "Creating Table : " + DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

    public void refreshTable(SQLiteDatabase database)
    {
        database.beginTransaction();
        try
        {
            database.execSQL("drop table if exists walnutWordProbability");
            onCreate(database);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Writes all words in one transaction. If any replace throws, setTransactionSuccessful is
     * skipped and the finally block rolls back the whole batch. When a word appears more than once
     * in the list, its last probability wins. An empty list commits nothing and logs 0.
     */
    public void createOrUpdateWordList(List<Word> wordList)
    {
        database.beginTransaction();
        try
        {
            for(Word w : wordList)
            {
                ContentValues userSmsRegexValues = new ContentValues();
                userSmsRegexValues.put("word", w.getWord());
                userSmsRegexValues.put("probability", w.getProbability());
                database.replaceOrThrow("walnutWordProbability", null, userSmsRegexValues);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
        Log.d(TAG, "Insert or replaced in all total words = " +wordList.size());
    }

    /**
     * Same single-transaction upsert as createOrUpdateWordList, but reading word and probability
     * from WalnutMPWordProbability objects.
     */
    public void createOrUpdateWordList2(List<WalnutMPWordProbability> wordList) {
        database.beginTransaction();
        try
        {
            for(WalnutMPWordProbability w : wordList)
            {
                ContentValues userSmsRegexValues = new ContentValues();
                userSmsRegexValues.put("word", w.getWord());
                userSmsRegexValues.put("probability", w.getProbability());
                database.replaceOrThrow("walnutWordProbability", null, userSmsRegexValues);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
        Log.d(TAG, "Insert or replaced in all total words = " +wordList.size());
    }


    /**
     * The cursor must be positioned on a row; the word and probability columns are read by name.
     */
    private Word cursorToWord(Cursor cursor)
    {
        Word word = new Word();
        word.setWord(cursor.getString(cursor.getColumnIndexOrThrow("word")));
        word.setProbability(cursor.getDouble(cursor.getColumnIndexOrThrow("probability")));
        return word;
    }

    /**
     * Returns every stored word with its probability, in the order the unordered query yields
     * them, or an empty list when the table is empty.
     */
    public ArrayList<Word> getAllWords(){

        ArrayList<Word> wordList = new ArrayList<>();
        Cursor cursor = database.query("walnutWordProbability", allColumns, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                wordList.add(cursorToWord(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return wordList;


    }

}
