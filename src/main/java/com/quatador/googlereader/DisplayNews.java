/*
 * Shows cached news rows and fetches further pages on demand. onCreate empties the cache and opens
 * a cursor on it that DBhelper shares statically. onPostCreate then runs load(), whose background
 * step is the subclass's doCacheInBackground, which feeds getMessages. The continuation code of
 * each page decides whether a load-more footer is shown, and tapping the footer loads again.
 * Opening a row starts DisplaySummary, and the status changes queued in mRequest are sent on
 * resume and written to that row.
 */
package com.quatador.googlereader;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quatador.google.api.ReaderCalls;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list of news rows, filled page by page from the server into DBhelper's cache. Subclasses say
 * what to load (doCacheInBackground) and how to mark it all read (markAllRead).
 */
public abstract class DisplayNews extends ListActivity {
	/**
	 * Articles asked for per request; the footer stays only while the server returns a
	 * continuation.
	 */
	static final int PAGE_SIZE = 20;

	/** The status changes DisplaySummary records for the article opened from this list. */
	public static ArrayList<String> mRequest = new ArrayList<String>();
	/**
	 * onResume acts only when this is "yes", and it sets the value back to "no" at once.
	 */
	public static String updateRequested = "no";

	protected String feedUrl;
	protected String feedTitle;
	protected String feedTitleComplete;
	protected String label;
	protected int listName;
	protected ProgressDialog pDialog;
	protected DBhelper mDB;

	/** -1 and 0 from markAllRead: close the dialog and redraw the rows. */
	protected final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			redraw();
		}
	};

	/**
	 * Continuation from the last page fetched. It is null before the first page and after the
	 * last, which hides the footer.
	 */
	private String continueCode;
	/**
	 * Written by getMessages on the background thread and shown in onPostExecute; cleared before
	 * each load.
	 */
	private String error;
	private TextView footer;
	/**
	 * Row id, server item id and feed URL of the article last opened, for onResume; -1 means none
	 * has been opened yet.
	 */
	private long openedRow = -1;
	private String openedItemId;
	private String openedFeedUrl;

	protected abstract void doCacheInBackground();

	protected abstract void markAllRead();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_titles);

		mDB = new DBhelper(this);
		mDB.Reset();
		// Ordered by KEY_ID. The same cursor is shared through DBhelper and requeried by redraw.
		DBhelper.cursor = mDB.getHandle().query(DBhelper.TABLE_NAME, null, null, null, null, null, DBhelper.KEY_ID);
		DBhelper.lView = getListView();

		footer = new TextView(this);
		footer.setText(R.string.load_more_footer);
		footer.setPadding(20, 20, 20, 20);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.row, DBhelper.cursor,
				new String[] { DBhelper.KEY_HEADER, DBhelper.KEY_DESCRIPTION, DBhelper.KEY_FEED_TITLE, DBhelper.KEY_DATE,
						DBhelper.KEY_IMG, DBhelper.KEY_READ, DBhelper.KEY_STAR, DBhelper.KEY_SHARE, DBhelper.KEY_LIKE },
				new int[] { R.id.News_Title, R.id.Short_Description, R.id.News_Source, R.id.News_Date,
						R.id.News_Logo, R.id.Read, R.id.Starred, R.id.Shared, R.id.like }, 0);
		// Columns for which bindRow returns false fall back to the adapter's default binding.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				return bindRow(view, cursor, column);
			}
		});
		setListAdapter(adapter);
	}

	/** Loading begins once the subclass's onCreate has read its extras. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!isFinishing())
			load();
	}

	private boolean bindRow(View view, Cursor cursor, int column) {
		// The logo column holds image bytes; a null blob shows the bundled news icon.
		if (view.getId() == R.id.News_Logo) {
			byte[] icon = cursor.getBlob(column);
			if (icon == null)
				((ImageView) view).setImageResource(R.drawable.news);
			else
				((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
			return true;
		}
		String value = cursor.getString(column);
		switch (view.getId()) {
		case R.id.News_Title:
			// The title's colour comes from the row's read column, so that column is looked up
			// separately.
			boolean read = "read".equals(cursor.getString(cursor.getColumnIndex(DBhelper.KEY_READ)));
			((TextView) view).setText(Html.fromHtml(value == null ? "" : value).toString());
			((TextView) view).setTextColor(getResources().getColor(read ? R.color.read : R.color.unread));
			return true;
		// Html.fromHtml turns each image into the U+FFFC object character, which is removed so the
		// summary shows only text.
		case R.id.Short_Description:
			((TextView) view).setText(Html.fromHtml(value == null ? "" : value).toString().replace("\uFFFC", "").trim());
			return true;
		// The column holds milliseconds since the epoch as text, formatted in the device's locale;
		// text that is not a number throws NumberFormatException.
		case R.id.News_Date:
			((TextView) view).setText(value == null ? "" : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(value))));
			return true;
		case R.id.Read:
			((ImageView) view).setImageResource("read".equals(value) ? R.drawable.read_icon : R.drawable.read_icon_not);
			return true;
		case R.id.Starred:
			((ImageView) view).setImageResource("starred".equals(value) ? R.drawable.starred_icon : R.drawable.starred_not_icon);
			return true;
		case R.id.Shared:
			((ImageView) view).setImageResource("broadcast".equals(value) ? R.drawable.shared_icon : R.drawable.shared_not_icon);
			return true;
		case R.id.like:
			((ImageView) view).setImageResource("like".equals(value) ? R.drawable.like_icon : R.drawable.like_not_icon);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Fetches one page of articles, the next one when a continuation is kept, stores each in the
	 * cache and starts downloading their icons.
	 */
	protected void getMessages(String src, int srcMode, int state) {
		ReaderCalls rc = new ReaderCalls();
		// READ_ARTICLES_STATE is passed as the exclusion filter, so unread-only mode drops read
		// articles.
		int exfilter = DisplayListOfLabelsAndFeeds.unreadOnly ? ReaderCalls.READ_ARTICLES_STATE : ReaderCalls.NONE_STATE;
		// Example: after a page that returned continuation abc, the next request passes &c=abc,
		// while the first request passes null.
		if (rc.getArticles(src, srcMode, state, exfilter, PAGE_SIZE, continueCode == null ? null : "&c=" + continueCode)) {
			continueCode = rc.continueCode;
			List<Long> rowIds = new ArrayList<Long>();
			for (Message m : rc.messages)
				rowIds.add(mDB.createNewsEntry(m));
			// Row ids are in the same order as rc.messages, so each icon can be matched to its
			// row.
			mDB.makeImageInBackgroud(rowIds, rc.messages, this);
		} else {
			error = rc.error;
		}
	}

	/** Runs doCacheInBackground off the UI thread behind the progress dialog. */
	private void load() {
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				error = null;
				// Shown before doInBackground runs, so pDialog is set by the time onPostExecute
				// dismisses it.
				pDialog = ProgressDialog.show(DisplayNews.this, "Please wait", "Downloading ...", true);
			}

			protected Void doInBackground(Void... params) {
				doCacheInBackground();
				return null;
			}

			protected void onPostExecute(Void result) {
				if (pDialog.isShowing())
					pDialog.dismiss();
				if (error != null)
					Toast.makeText(DisplayNews.this, error, Toast.LENGTH_LONG).show();
				ListView list = getListView();
				// The footer is removed first so repeated loads never add it twice.
				list.removeFooterView(footer);
				if (continueCode != null)
					list.addFooterView(footer);
				redraw();
			}
		}.execute();
	}

	private void redraw() {
		// The requery picks up the rows written on the background thread.
		DBhelper.cursor.requery();
		getListView().invalidateViews();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The footer is a list row too, so a tap on it means load the next page rather than open
		// an article.
		if (v == footer) {
			load();
			return;
		}
		Cursor c = DBhelper.cursor;
		// The footer only ever sits after the rows, so position matches the cursor position.
		c.moveToPosition(position);
		openedRow = id;
		openedItemId = c.getString(c.getColumnIndex(DBhelper.KEY_ITEM_ID));
		openedFeedUrl = c.getString(c.getColumnIndex(DBhelper.KEY_FEED_URL));
		Intent intent = new Intent(this, DisplaySummary.class);
		intent.putExtra("TITLE", c.getString(c.getColumnIndex(DBhelper.KEY_HEADER)));
		intent.putExtra("DESCRIPTION", c.getString(c.getColumnIndex(DBhelper.KEY_DESCRIPTION)));
		intent.putExtra("HTML", c.getString(c.getColumnIndex(DBhelper.KEY_SOURCE)));
		startActivity(intent);
	}

	/** Applies the status changes recorded on the article that was opened, on the server and in its row. */
	@Override
	protected void onResume() {
		super.onResume();
		if (!"yes".equals(updateRequested) || openedRow == -1)
			return;
		// Copied and cleared on the UI thread before the worker starts, so changes recorded
		// afterwards are kept for the next resume and none are sent twice.
		final List<String> requests = new ArrayList<String>(mRequest);
		final int row = (int) openedRow;
		final String itemId = openedItemId;
		final String itemFeedUrl = openedFeedUrl == null ? null : openedFeedUrl.replaceFirst("^feed/", "");
		mRequest.clear();
		updateRequested = "no";
		new Thread() {
			public void run() {
				ReaderCalls rc = new ReaderCalls();
				for (String status : requests)
					if (rc.setNewsItemStatus(itemFeedUrl, itemId, status))
						mDB.updateNewsEntryStatus(row, status);
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_items_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mark_all_read:
			markAllRead();
			return true;
		case R.id.refresh:
			// Refresh clears the continuation as well, so fetching starts again from the first
			// page.
			mDB.Reset();
			continueCode = null;
			load();
			return true;
		case R.id.return_to_sub_list:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
