/*
 * Builds and queries the app's SQLite catalogue of paintings, tags, artists and painting-tag
 * links, and fills it from three text assets when the database is first created. getInstance hands
 * out one shared helper. Opening the database runs onCreate, which makes the tables and then loads
 * tags, then artists with their countries, then paintings, because each later load looks up rows
 * and ids written by the earlier ones. onUpgrade drops everything and repeats onCreate, so any
 * version change rebuilds the data from the assets. The query methods open the database through
 * the helper and return ids, counts, or a Painting read by column position.
 */
package com.melvara.artpiece;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ArtDatabaseHelper extends SQLiteOpenHelper {

    // database: artDatabase with the 4 tables
    private static ArtDatabaseHelper sInstance;
    /**
     * Any change to this number makes the framework call onUpgrade on the next open, which wipes
     * all four tables and reloads them from the assets.
     */
    private static final int DATABASE_VERSION = 35;
    private static final String ART_DATABASE = "ArtDatabase";
    private static final String ART_TABLE = "ArtTable";
    private static final String TAG_TABLE = "TagTable";
    private static final String ART_TAG_TABLE = "ArtTagTable";
    private static final String ARTIST_TABLE = "ArtistTable";

    private Context context;

    /**
     * Synchronized lazy singleton, so every caller shares one helper. The first caller's context
     * is reduced to the application context before it is stored.
     */
    public static synchronized ArtDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new ArtDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private ArtDatabaseHelper(Context context) {
        super(context, ART_DATABASE, null, DATABASE_VERSION);
        // Kept only for asset access by the initialize methods, which run inside onCreate.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the positions getPainting reads: id is 0, title is 1, and so on
        // through museum at 9. id is an INTEGER PRIMARY KEY, so SQLite numbers rows 1, 2, 3 and
        // onward as they are inserted into an empty table, and initializeArt relies on that.
        String CREATE_ART_TABLE = "CREATE TABLE " + ART_TABLE +
            " (id INTEGER PRIMARY KEY," + // Define a primary key
            "title TEXT," +
            "artist TEXT REFERENCES artistTable," +
            "year INTEGER," +
            "yearText String," +
            "medium String," +
            "height REAL," +
            "width REAL," +
            "dimensionText String," +
            "museum TEXT" +
            ")";

        db.execSQL(CREATE_ART_TABLE);

        String CREATE_TAG_TABLE = "CREATE TABLE " + TAG_TABLE +
            " (id INTEGER PRIMARY KEY," + // Define a primary key
            "tag STRING" +
            ")";

        db.execSQL(CREATE_TAG_TABLE);

        // The composite primary key makes each artId and tagId pair unique. Inserting the same
        // pair twice makes insertOrThrow throw, and the callers catch and log it.
        String CREATE_ART_TAG_TABLE = "CREATE TABLE " + ART_TAG_TABLE +
            " (artId INTEGER REFERENCES " + ART_TABLE + "," +
            "tagId INTEGER REFERENCETagTable," +
            "PRIMARY KEY (artId, tagId)" +
            ")";

        db.execSQL(CREATE_ART_TAG_TABLE);

        String CREATE_ARTISTS_TABLE = "CREATE TABLE " + ARTIST_TABLE +
            " (artist STRING PRIMARY KEY," + // Define a primary key
            "country STRING" +
            ")";

        db.execSQL(CREATE_ARTISTS_TABLE);

        // Order matters here. Tags from tags.txt must take ids 1 onward in file order to match the
        // numeric tag lists in the painting file. initializeArtists then appends country tags
        // after them. initializeArt needs both the artists and the country tags in place to link
        // each painting to its country.
        initializeTags(db);
        initializeArtists(db);
        initializeArt(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion and newVersion are, so nothing written at run
        // time survives an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + ART_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ART_TAG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ARTIST_TABLE);
        onCreate(db);
    }

    /**
     * Returns the ids of paintings linked to the named tag, sorted by artist descending and then
     * by title descending. The name is first turned into a tag id from the first matching TagTable
     * row, so the name must exist there.
     */
    public ArrayList <Integer> getPaintingsWithTag(String tag) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM TagTable WHERE tag = ?", new String[]{tag});
        cursor.moveToFirst();
        int tagId = cursor.getInt(0);
        cursor.close();
        // The join to ArtTable is needed only for ordering by artist and title; only artId is
        // returned.
        cursor = db.rawQuery("SELECT artId FROM ArtTagTable A LEFT JOIN ArtTable B ON A.artId = B.id WHERE A.tagId = " + tagId + " ORDER BY B.artist DESC, B.title DESC", null);

        cursor.moveToFirst();

        // When no painting carries the tag, the cursor is already past the end after moveToFirst,
        // and the list comes back empty.
        while(!cursor.isAfterLast()) {
            result.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();

        Cursor tester = db.rawQuery("SELECT COUNT(*) FROM ArtTagTable", null);
        tester.moveToFirst();
        tester.close();

        return result;
    }

    /**
     * Inserts one painting row in its own transaction. SQLite assigns the id; nothing in the
     * Painting supplies it. An insert failure is caught and logged, so the caller gets no signal.
     */
    public void addPainting(Painting painting, SQLiteDatabase db) {
        Log.d("PRINT OUT", painting.toString());
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("title", painting.title);
            values.put("artist", painting.artist);
            values.put("year", painting.year);
            values.put("yearText", painting.yearText);
            values.put("medium", painting.medium);
            values.put("height", painting.height);
            values.put("width", painting.width);
            values.put("dimensionText", painting.dimensionText);
            values.put("museum", painting.museum);

            db.insertOrThrow(ART_TABLE, null, values);


            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to add painting to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Links artId to the tag named after the artist's country. It reads the country from
     * ArtistTable, finds that country's tag id in TagTable, and inserts the pair into ArtTagTable.
     * A missing artist, a missing country tag or an existing link throws inside the try and is
     * logged, and no link is added.
     */
    public void addCountryTag(int artId, String artist, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            Cursor cursor = db.rawQuery("SELECT country FROM ArtistTable WHERE artist = ?", new String[]{artist});
            cursor.moveToFirst();
            String country = cursor.getString(0);
            cursor.close();

            cursor = db.rawQuery("SELECT id FROM TagTable WHERE tag = ?", new String[]{country});
            cursor.moveToFirst();
            int tagId = cursor.getInt(0);
            cursor.close();

            values.put("artId", artId);
            values.put("tagId", tagId);

            db.insertOrThrow(ART_TAG_TABLE, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ContentValues", "Error while trying to add painting to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts each line of tags.txt as a tag in its own transaction, so in a fresh table line n
     * receives id n.
     */
    public void initializeTags(SQLiteDatabase db) {
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open("tags.txt");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line;
            while((line = reader.readLine()) != null) {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("tag", line);

                db.insertOrThrow(TAG_TABLE, null, values);

                db.setTransactionSuccessful();
                db.endTransaction();
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * artistInfo.txt is read as blocks separated by empty lines. A block's first line names a
     * country and is added as a tag; each later line is an artist stored with that country. For
     * example, the block France, Monet, Degas gives one tag, France, and two artist rows with
     * country France. Later lines reading China or Japan are not stored as artists.
     */
    public void initializeArtists(SQLiteDatabase db) {
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open("artistInfo.txt");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line, currCountry = null;

            while((line = reader.readLine()) != null) {
                if(line.isEmpty()) {
                    // An empty line ends the block, so the next non-empty line is read as a
                    // country.
                    currCountry = null;
                    continue;
                } else {
                    ContentValues values = new ContentValues();
                    if(currCountry == null) {
                        currCountry = line;
                        db.beginTransaction();
                        values.put("tag", currCountry);
                        db.insertOrThrow(TAG_TABLE, null, values);

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    } else if(!line.equals("China") && !line.equals("Japan")) {
                        db.beginTransaction();
                        values.put("artist", line);
                        values.put("country", currCountry);

                        db.insertOrThrow(ARTIST_TABLE, null, values);

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int countPaintings() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT COUNT(*) FROM " + ART_TABLE;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Together with smallestId, gives the highest and lowest painting ids present in ArtTable.
     */
    public int largestId() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT MAX(id) FROM " + ART_TABLE;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    public int smallestId() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT MIN(id) FROM " + ART_TABLE;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Reads one row by id into a new Painting using the column positions fixed in onCreate. The id
     * must exist, because the cursor is read straight after moveToFirst.
     */
    Painting getPainting(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + ART_TABLE + " WHERE id = " + Integer.toString(id);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        Painting currPainting = new Painting();
        currPainting.title = cursor.getString(1);
        currPainting.artist = cursor.getString(2);
        currPainting.year = cursor.getInt(3);
        currPainting.yearText = cursor.getString(4);
        currPainting.medium = cursor.getString(5);
        currPainting.height = cursor.getFloat(6);
        currPainting.width = cursor.getFloat(7);
        currPainting.dimensionText = cursor.getString(8);
        currPainting.museum = cursor.getString(9);
        cursor.close();

        return currPainting;
    }

    /**
     * Splits a date line into a year to parse and an optional label. A single word that doesn't
     * end in s is a bare year with no label. "circa 1880" gives 1880 with the label circa. Each
     * listed phrase maps to a fixed year with the phrase as its label, so "1860s" gives 1865. Any
     * other input leaves both entries null.
     */
    String[] readDate(String date) {
        String[] result = new String[2];
        String[] words = date.split(" ");
        if(words.length == 1 && date.charAt(date.length()-1) !='s') { //if the date is just a year
            result[0] = date;
        } else { //if the date is in one of a specific list.
            if(words[0].equals("circa")) { //if circa, ignore and find just the year
                result[0] = words[1];
                result[1] = "circa";
            } else if (date.equals("early 19th century")) {
                result[0] = "1820";
                result[1] = date;
            } else if(date.equals("early 20th century")) {
                result[0] = "1920";
                result[1] = date;
            } else if(date.equals("late 1720s")) {
                result[0] = "1728";
                result[1] = date;
            } else if(date.equals("early 7th century")) {
                result[0] = "1620";
                result[1] = date;
            } else if(date.equals("1860s")) {
                result[0] = "1865";
                result[1] = date;
            } else if(date.equals("1300s")) {
                result[0] = "1350";
                result[1] = date;
            } else if(date.equals("15th century")) {
                result[0] = "1450";
                result[1] = date;
            } else if(date.equals("Late 16th century")) {
                result[0] = "1575";
                result[1] = date;
            } else if(date.equals("Late 1700s")) {
                result[0] = "1775";
                result[1] = date;
            }
        }

        return result;
    }

    /**
     * Splits a size line into height, width and label. "60 80" gives 60 and 80 with no label.
     * "diameter 30" gives 30 with the label diameter and no width. "each 20 30" gives 20 and 30
     * with the label each.
     */
    String[] readDimension(String dimension) {
        String[] result = new String[3];
        String[] words = dimension.split(" ");
        if(words[0].equals("diameter")) {
            result[2] = "diameter";
            result[0] = words[1];
        } else if(words[0].equals("each")) {
            result[2] = "each";
            result[0] = words[1];
            result[1] = words[2];
        } else {
            result[0] = words[0];
            result[1] = words[1];
        }
        return result;
    }

    /**
     * tagList is comma-separated tag ids such as "3,12"; a non-numeric entry, or a link that
     * already exists, is logged and skipped.
     */
    private void parseTags(String tagList, int artId, SQLiteDatabase db) {
        // Entries are not trimmed, so in "3, 12" the entry " 12" fails to parse and is skipped.
        String words[] = tagList.split(",");
        for(String x : words) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("artId", artId);
                values.put("tagId", Integer.parseInt(x));

                db.insertOrThrow(ART_TAG_TABLE, null, values);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d("ContentValues", "Error while trying to add tag to database");
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * paintingFile.txt holds one block per painting, separated by exactly one empty line. Each
     * block has title, artist, date, medium, size and museum, then one line of comma-separated tag
     * ids; any further lines in the block are ignored. index counts blocks from 1 and serves as
     * the painting's id. It matches the id SQLite assigns because paintings go into a fresh table
     * in file order.
     */
    private void initializeArt(SQLiteDatabase db) {
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open("paintingFile.txt");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            String s;
            int lineNum = 0, index = 1;
            String[] result;
            Painting currPainting = new Painting();
            while((s = reader.readLine()) != null) {
                if(lineNum == 0) { //set title
                    currPainting.title = s;
                } else if(lineNum == 1) { //set artist
                    currPainting.artist = s;
                } else if(lineNum == 2) { //read the date
                    result = readDate(s);
                    // parseInt needs readDate to have recognised the date line, since an
                    // unrecognised date leaves result[0] null.
                    currPainting.year = Integer.parseInt(result[0]);
                    currPainting.yearText = result[1];
                } else if (lineNum == 3) { //set medium
                    currPainting.medium = s;
                } else if (lineNum == 4) { //read the size
                    result = readDimension(s);
                    // A null entry from readDimension leaves that field at its default of 0, as
                    // for the width of a diameter size.
                    if(result[0] != null) {
                        currPainting.height = Float.parseFloat(result[0]);
                    }
                    if(result[1] != null) {
                        currPainting.width = Float.parseFloat(result[1]);
                    }
                    currPainting.dimensionText = result[2];
                } else if(lineNum == 5) { //set museum
                    currPainting.museum = s;
                }
                // The painting is stored as soon as its sixth line is read, before its tag line,
                // so the country link and the parsed tags can refer to its id.
                if(lineNum == 5) { //add the painting to the database
                    addPainting(currPainting, db);
                    addCountryTag(index, currPainting.artist, db);
                    currPainting = new Painting();
                }
                // This check comes after the store step, so a block whose museum line is empty is
                // still stored. Each empty line advances index, so an extra blank line would shift
                // every later id.
                if(s.isEmpty()) {
                    lineNum = 0;
                    index++;
                    continue;
                }
                // For example, a tag line "3,12" in the fourth block links painting 4 to tags 3
                // and 12.
                if(lineNum == 6) { // 6 is the index where tags start
                    parseTags(s, index, db);
                }
                lineNum++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
