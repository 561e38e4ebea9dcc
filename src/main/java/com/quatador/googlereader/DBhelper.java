/*
 * Stores fetched articles in one SQLite table, news_articles, and updates its per-article status
 * columns. The database is opened lazily through openDB and the opened flag, and each writer does
 * nothing when openDB returns null. Article images are fetched on one background thread per row.
 * Their JPEG bytes go back through mHandler to the thread that built this helper, which stores
 * them and refreshes the static cursor and lView.
 */
package com.quatador.googlereader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.List;

public class DBhelper 
{

  public final static String KEY_ID ="_id";
  public final static String KEY_HEADER ="Header";
  public final static String KEY_DESCRIPTION ="Description";
  //will be used as end user link for title & image links
  public final static String KEY_SOURCE ="Source";
  public final static String KEY_DATE ="Date";

  public final static String KEY_IMG ="Icon";

  public final static String KEY_ITEM_ID ="ItemID";
  public final static String KEY_READ ="Read";
  public final static String KEY_STAR ="Star";
  public final static String KEY_SHARE ="Share";
  public final static String KEY_LIKE ="Like";
  public final static String KEY_FRIENDS ="friends";
  public final static String KEY_FEED_TITLE ="FeedTitle";
  public final static String KEY_FEED_URL ="FeedUrl";
  public final static String KEY_CLEAN ="Clean";

  public final static String TABLE_NAME ="news_articles";

	/**
	 * KEY_ID is the autoincrement primary key that every per-row update matches, while KEY_ITEM_ID
	 * holds the feed entry's id as text.
	 */
	private static final String CREAT_TABLE = 
			"create table " +TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+KEY_HEADER + " TEXT,"
			+KEY_DESCRIPTION + " TEXT,"
			+KEY_SOURCE + " TEXT,"
			+KEY_DATE + " TEXT,"
			+KEY_IMG + " BLOB,"
			+ KEY_ITEM_ID+" TEXT,"
			+ KEY_READ+" TEXT,"
			+ KEY_STAR+" TEXT,"
			+ KEY_SHARE+" TEXT,"
			+ KEY_LIKE+" TEXT,"
			+KEY_FRIENDS + " TEXT,"
			+KEY_CLEAN + " TEXT,"
			+KEY_FEED_TITLE + " TEXT,"
			+KEY_FEED_URL + " TEXT"+");";

	private static final String DATABASE_NAME = "aSimpleGoogleReaderDB";
	/**
	 * onUpgrade drops the table, so raising this number wipes all stored articles.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String COLUMN_HEADER = "Header";
	public static final String COLUMN_DESCRIPTION = "Description";
	public static final String COLUMN_SOURCE = "Source";
	public static final String COLUMN_DATE = "Date";
	public static final String COLUMN_ICON = "Icon";
	/**
	 * Names the ItemID column, not the _id key held in KEY_ID.
	 */
	public static final String COLUMN_ID = "ItemID";
	public static final String COLUMN_READ = "Read";
	public static final String COLUMN_STAR = "Star";
	public static final String COLUMN_SHARE = "Share";
	public static final String COLUMN_LIKE = "Like";
	public static final String COLUMN_FRIENDS = "friends";
	public static final String COLUMN_FEED_TITLE = "FeedTitle";
	public static final String COLUMN_FEED_URL = "FeedUrl";
	public static final String COLUMN_CLEAN = "Clean";
	/**
	 * Static and set each time a DatabaseHelper is built, so it holds the context of the most
	 * recently built DBhelper; mHandler compares image results against it.
	 */
	private static Context ctx;
	  /**
	   * Both must be set before an image result reaches mHandler, which requeries the cursor and
	   * redraws the list after storing an image.
	   */
	  public static Cursor cursor;
	  public static ListView lView;
	private final Context mCtx;
	private SQLiteDatabase mDb;

	/**
	 * True once openDB has a writable database; closeDB clears it so the next openDB asks the
	 * helper again.
	 */
	private boolean opened = false;

	private static class ImageMessage
	{
		byte[] imageInBytes;
		long rowId ;
		Context context;
		ImageMessage(Context c, byte[] i, long r)
		{
			rowId = r;
			context = c;
			imageInBytes = i;
		}
	}
	
	final Handler mHandler = new Handler() {  // binds to the creating thread's looper
		public void handleMessage(android.os.Message msg) {
			if (msg != null && msg.obj != null)
			{
				//Check if we are still in the same context
				Context c = ((ImageMessage)msg.obj).context ;
				byte[] iib = ((ImageMessage)msg.obj).imageInBytes;
				long rowId =((ImageMessage)msg.obj).rowId ;
				// Failure messages carry a null context, and results started under an older
				// context differ from ctx, so neither is written; rowId -1 is skipped too.
				if (c == ctx && rowId != -1)
				{
					ContentValues cv = new ContentValues();
					int i =0;
					cv.put(KEY_IMG, iib);
					try {
						// update returns the count of changed rows, and any exception counts as
						// zero, so the list is not refreshed.
						i =mDb.update(TABLE_NAME, cv, KEY_ID + "=" + rowId, null);
					} catch (Exception e) {
						i = 0;
					}
					//If status was updated refresh the list view
					if (i == 1) 
					{
						// Exactly one row changed, so the shared cursor is requeried and the list
						// redrawn to show the new image.
						cursor.requery(); 
						lView.invalidateViews(); 
						lView.invalidate();
					}
				}
				// else {Old image; ignore, old activity}
			}
			// else {nothing to do no message}
		}
	};

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			ctx = context;
		}
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREAT_TABLE);

		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Drops and recreates the table, losing every stored row.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			onCreate(db);

		}     
	}

	public DBhelper(Context ctx)
	{
		this.mCtx = ctx;
		// Building the helper also sets the static ctx.
		mDbHelper = new DatabaseHelper(mCtx) ;

	} 

	void closeDB ()
	{
		if (opened)
		{
			try {
				mDbHelper.close() ;
			} catch (Exception e) {
				opened = false;
			}
		}
		opened = false;
	}
	private final DatabaseHelper mDbHelper;

	public long createNewsEntry(Message m)
	{
		// Returns 0 for a null message or an unopenable database; otherwise it returns what insert
		// gives, the new row's _id, or -1 if the insert fails.
		long i = 0;
		if (m == null)
			return i;
		if (openDB() == null)
			return i;

		ContentValues cv = new ContentValues();
		cv.put(KEY_HEADER, m.getTitle());
		cv.put(KEY_DESCRIPTION,  m.getDescription());
		// getLink must not be null here, because toString is called on it.
		cv.put(KEY_SOURCE, m.getLink().toString());
		cv.put(KEY_DATE, m.getDate());
		cv.put(KEY_ITEM_ID, m.getItemId());
		cv.put(KEY_READ, m.getItemReadStatus());
		cv.put(KEY_SHARE, m.getItemShareStatus());
		cv.put(KEY_STAR, m.getItemStarStatus());
		cv.put(KEY_LIKE, m.getItemLikeStatus());
		cv.put(KEY_FRIENDS, m.getItemSharedByFriendsStatus());
		// New rows start marked clean.
		cv.put(KEY_CLEAN, "yes");
		cv.put(KEY_FEED_URL, m.getFeedUrl());
		cv.put(KEY_FEED_TITLE, m.getFeedTitle());



		return mDb.insert(TABLE_NAME, null, cv);
	}

	public SQLiteDatabase getHandle ()
	{
		return openDB() ;
	}
	void makeImageInBackgroud(List<Long> rowids,List<Message> m, Context c)
	{
		int i = 0;
		// Row ids and messages are paired by position, so the k-th row id gets the image of the
		// k-th message, and m needs at least as many entries as rowids; one thread starts per row.
		for (long rowId: rowids) {

			final URL imageUrl = m.get(i++).getImageUrl();
			final long r = rowId ;
			final Context context = c;
			new Thread ()
			{
				public void run ()
				{

					// With no image URL the thread ends without sending anything.
					if (imageUrl != null)
					{
						int compression = 100;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// setup the BitmapFactory options, we'll downsample the images a bit
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Ordinary images are decoded at half width and half height; favicons keep
						// full size and are dithered.
						if (!imageUrl.toString().contains("favicon.ico")) {
							options.inSampleSize = 2;
						} else {
							options.inDither=true;
						}
						Bitmap bitmap = null;
						int i = 3;
						// Up to three attempts: a null decode or an exception uses one, and the
						// third failure sends a null-context message and ends the thread.
						while (i > 0) { //3 tries
							try {
								bitmap = BitmapFactory.decodeStream(imageUrl.openStream(),null,options);
								if (bitmap == null) {
									if (--i == 0) {
										android.os.Message msg = new android.os.Message();
										msg.obj = new ImageMessage(null,null,r);
										mHandler.sendMessage(msg);
										return;
									}
								} else {
									// Quality falls with pixel area: 10x10 gives 100/256 = 0, so
									// 100; 16x16 gives 256/256 = 1, so 100/1 = 100; 100x100 gives
									// 10000/256 = 39, then 100/39 = 2, raised to the floor of 50.
									compression = (bitmap.getHeight()*bitmap.getWidth())/256;
									if (compression < 1) {
										compression = 100;
									} else {
										compression = 100/compression;
									}

									if (compression < 50) {
										compression = 50;
									}
									break;
								}
							} catch (Exception e) {
									if (--i == 0) {
										Log.e("Using default logo from since there were issues in the activity "+this.toString()+" The error message was: ", e.getLocalizedMessage());	

										android.os.Message msg = new android.os.Message();
										msg.obj = new ImageMessage(null,null,r);
										mHandler.sendMessage(msg);
										return;
									}
								}

						}
						// Reached only by the break, so bitmap is non-null here.
						bitmap.compress(Bitmap.CompressFormat.JPEG, compression , out);
						android.os.Message msg = new android.os.Message();
						msg.obj = new ImageMessage(context, out.toByteArray(), r);
						mHandler.sendMessage(msg);

					}
				}
			}.start();
		}
	}
	
	
	public void markAllRead()
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_READ, "read");
			// With no where clause every row becomes read.
			mDb.update(TABLE_NAME, cv, null, null);
		}
	}

	public void markNewsEntryClean()
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_CLEAN, "yes");
			// Marks every row clean, while the overload below marks one row by _id.
			mDb.update(TABLE_NAME, cv, null, null);
		}
	}
	public void markNewsEntryClean(int id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_CLEAN, "yes") ;
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

	public void markNewsEntryShared(int id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_SHARE, "share");
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

	public void markNewsEntryStarred(int id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_STAR, "star");
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}
	public void markNewsEntryUnShared(int id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_SHARE, "unshare");
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

	public void markNewsEntryUnStarred(int id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_STAR, "unstar");
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

	private SQLiteDatabase openDB()
	{
		// Only the first call after construction or after closeDB asks the helper; later calls
		// return the cached mDb.
		if (!opened)
			try {
				mDb = mDbHelper.getWritableDatabase();
			} catch (Exception e1) {
				opened = false;
				return null;
			}
		opened = true ;

		return mDb;
	}

	public void Reset()
	{
		if (openDB() != null)
		{
			// Passing the same version twice just drops and recreates the table, deleting every
			// article.
			mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
		}
	}

	protected void updateImage(byte[] iib, long id)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			cv.put(KEY_IMG, iib);
			// Stores image bytes directly, without mHandler's context check or list refresh.
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

	public void updateNewsEntryStatus(int id, String status)
	{
		if (openDB() != null)
		{
			ContentValues cv = new ContentValues();
			// status must not be null. It picks the column: read or unread goes to Read, starred
			// or unstar to Star, broadcast or unshare to Share, broadcast-friends or
			// unshared_by_friends to friends, like or unlike to Like. For example, "unstar" writes
			// "unstar" into Star for the row whose _id equals id.
			if (status.equals("read") || status.equals("unread"))
				cv.put(KEY_READ, status);
			else if (status.equals("starred") || status.equals("unstar"))
				cv.put(KEY_STAR, status);
			else if (status.equals("broadcast") || status.equals("unshare"))
				cv.put(KEY_SHARE, status);
			else if (status.equals("broadcast-friends") || status.equals("unshared_by_friends"))
				cv.put(KEY_FRIENDS, status);
			else if (status.equals("like") || status.equals("unlike"))
				cv.put(KEY_LIKE, status);
			mDb.update(TABLE_NAME, cv, KEY_ID + "=" + id, null);
		}
	}

}
