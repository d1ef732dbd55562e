/*
 * Shows and edits one list stored as a row of the listdata table. The row's listContent column
 * holds the items as one delimited string: "|~|" comes before each item and "|*|" separates an
 * item's encoded text from its "plain" or "lined" state. onCreate picks the row from the launching
 * intent and loads it into strListContent. Each edit (add, undo, voice input, tap, move, edit,
 * delete, clear all) rewrites strListContent, saves it to the database, refills m_parts through
 * loadAdapter and resets the adapter. For a shared list, most edits are also posted to a web
 * service on an AsyncTask. An "UpdateList" broadcast carrying a row id reloads the list, and a
 * strong enough shake starts voice recognition.
 */
package com.seldezo.listanywhere;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShowARegularList extends ListActivity implements SensorEventListener {

	/**
	 * Reassigned and closed by each method that touches the database; onDestroy closes it only if
	 * it is still open.
	 */
	private SQLiteDatabase database;
	/**
	 * Wraps m_parts. It is built once in onCreate; later reloads refill m_parts in place and call
	 * setListAdapter again so the view redraws.
	 */
	private ItemAdapter m_adapter;
	/**
	 * Most flags come from default shared preferences in onCreate. isSharing is set when
	 * sharedWith is not "notShared". fromTitle tells onActivityResult whether recognised speech
	 * becomes the title or a new item.
	 */
	private boolean hasPremium, amIRegistered, shakeEnabled, 
	numberAllLists, fromTitle, hasVoiceRecognition,
	isSharing, addToTop;
	private EditText titleEdit, itemEdit;
	/**
	 * Matched in onActivityResult so only speech results are handled there.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;

	private SensorManager sensorManager;
	/**
	 * Time in milliseconds of the last accepted shake; getAccelerometer ignores shakes closer than
	 * 200 ms to it.
	 */
	private long lastUpdate;

	/**
	 * Number of pieces from splitting the content on "|~|", counting the empty piece before the
	 * first delimiter, so the real items number itemCount - 1. It is 0 for an empty list.
	 */
	public int itemCount;
	ListView listview;
	ProgressDialog pDialog;

	/**
	 * In-memory copy of the listContent column in its stored, encoded form; every edit path
	 * changes this and then writes it back.
	 */
	private String strListContent = "";
	/**
	 * One-shot flag set by undo when the list is emptied; the next loadAdapter fills only
	 * placeholder rows and clears it.
	 */
	private boolean firstTime = false;
	int textlength = 0;
	/**
	 * Backing list for the adapter: decoded items first, then 35 blank padding rows.
	 */
	private ArrayList<Item> m_parts = new ArrayList<Item>();
	private long my_id = 0;
	/**
	 * Parsed as a double in getAccelerometer and compared with squared acceleration in units of g
	 * squared; "2" is the fallback.
	 */
	private String shakeSens = "2";
	private String languagePref = "", defaultLocale = "";

	/**
	 * Static, so these values are shared by every instance of this activity. shareList holds the
	 * comma-separated sharedWith value used as the recipients of postMessage.
	 */
	private static String listTitle = "", strToPost = "", myName = "",
			shareList = "";
	/**
	 * set marks that a long-click dialog action changed the content, so the change is posted for a
	 * shared list. shakeOn is this screen's shake toggle.
	 */
	private boolean set = false, shakeOn = true;
	private String titleFromShare = null, myRowNumber = "";

	/**
	 * Reloads the list when an "UpdateList" intent arrives with a row id in its MESSAGE extra. It
	 * is registered with the context in onCreate and with LocalBroadcastManager between onResume
	 * and onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String theRow = intent
					.getStringExtra("com.seldezo.listanywhere.GCMIntentService.MESSAGE");
			String theQuery = "SELECT * FROM listdata WHERE _id = ?";

			// Only this action triggers a reload; any other action that reaches the receiver is
			// ignored.
			if (intent.getAction().equals("com.seldezo.listanywhere.UpdateList")) {
				// Execute database
				DatabaseHelper helper = new DatabaseHelper(context);
				database = helper.getReadableDatabase();

				// The row id is bound as a query argument; only the title and content columns are
				// read.
				Cursor cursor = database.rawQuery(theQuery, new String[] { theRow });
				ArrayList<String> listInfo = new ArrayList<String>();

				// Loop through cursor values and add to array
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						listInfo.add(cursor.getString(cursor
								.getColumnIndex("listTitle")));
						listInfo.add(cursor.getString(cursor
								.getColumnIndex("listContent")));
					}
				}

				cursor.close();
				database.close();

				// Assign values from array to variables
				my_id = Integer.parseInt(theRow.trim());
				// listInfo holds the title at index 0 and the content at index 1. The broadcast's
				// row id becomes my_id, so later writes go to that row. Escaped apostrophes "\'"
				// are turned back into plain ones.
				strListContent = listInfo.get(1).trim();
				strListContent = strListContent.replace("\\'", "'");
				listTitle = listInfo.get(0);

				// Change version for display
				listTitle = decodeFromUnicodeName(listTitle);
				// Titles are stored encoded, so the title is decoded before it fills the field.
				titleEdit.setText(listTitle);

				// Do necessary list things
				loadAdapter();
				// loadAdapter rebuilds m_parts from the new content; resetting the adapter makes
				// the list redraw.
				setListAdapter(m_adapter);

				// Vibrate phone briefly to let user know content changed
				Vibrator v = (Vibrator) getBaseContext().getSystemService(
						Context.VIBRATOR_SERVICE);
				// A 50 ms vibration signals that another device changed the list.
				if (v != null) {
					v.vibrate(50);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_a_regular_list);
		// Keeps the screen on while this list is in the foreground.
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		registerReceiver(receiver, new IntentFilter(
				"com.seldezo.listanywhere.UpdateList"));

		titleEdit = (EditText) findViewById(R.id.editTextTitle);
		itemEdit = (EditText) findViewById(R.id.editTextItem);

		ArrayList<String> listInfo;
		String theQuery = "";
		String[] queryArgs = null;

		// Restore preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// These preferences control premium features, sharing identity, voice input, shake,
		// numbering and display order.
		amIRegistered = preferences.getBoolean("Registered", false);
		myName = preferences.getString("Username", "");
		myRowNumber = preferences.getString("UserRowId", "");
		hasPremium = preferences.getBoolean("HasPremium", false);
		languagePref = preferences.getString("LanguagePref", "");
		defaultLocale = preferences.getString("DefaultLocale", "");
		hasVoiceRecognition = preferences.getBoolean("HasVoice", false);
		shakeSens = preferences.getString("ShakeSensitivity", "");
		// An empty sensitivity setting falls back to "2", so parseDouble in getAccelerometer gets
		// a number.
		shakeSens = shakeSens.equals("") ? "2" : shakeSens;
		shakeEnabled = preferences.getBoolean("ShakeEnabled", false);
		numberAllLists = preferences.getBoolean("NumberAllLists", false);
		addToTop = preferences.getBoolean("AddToTop", false);

		// An empty language preference falls back to the stored default locale. changeLocale runs
		// before app_name is read, so the title appears in that language.
		languagePref = languagePref.equals("") ? defaultLocale : languagePref;
		changeLocale(languagePref);
		String appTitle = getResources().getString(R.string.app_name);

		// Premium users see " +" after the app name in the title bar.
		if (hasPremium) {
			String premiumTitle = appTitle + " +";
			setTitle(premiumTitle);
		} else {
			setTitle(appTitle);
		}

		Bundle extras = getIntent().getExtras();

		// list_id is either "something|id" or a plain number. For "x|7" the split has two parts
		// and row _id 7 is loaded. For "3" the value is a 1-based position: OFFSET 2 in _id order
		// picks the third row.
		if (extras != null) {
			titleFromShare = extras.getString("list_title");
			String received = extras.getString("list_id");

			// The regex "\\|" splits on a literal pipe; without the escape, "|" would match empty
			// strings.
			String[] split = received.split("\\|");
			String listIDstr;

			if (split.length < 2) {
				listIDstr = split[0];
			} else {
				listIDstr = split[1];
			}

			if (split.length > 1) {
				theQuery = "SELECT * FROM listdata WHERE _id = ?";
				queryArgs = new String[] { listIDstr };
			} else {
				Integer thisListID = Integer.parseInt(listIDstr);

				theQuery = "SELECT * FROM listdata ORDER BY _id LIMIT 1 OFFSET '"
						+ (thisListID - 1) + "'";
			}
		}

		DatabaseHelper helper = new DatabaseHelper(this);
		database = helper.getWritableDatabase();

		Cursor cursor = database.rawQuery(theQuery, queryArgs);
		listInfo = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Fixed order relied on below: 0 title, 1 content, 2 created, 3 modified, 4 _id, 5
				// sharedWith.
				listInfo.add(cursor.getString(cursor.getColumnIndex("listTitle")));
				listInfo.add(cursor.getString(cursor.getColumnIndex("listContent")));
				listInfo.add(cursor.getString(cursor.getColumnIndex("dateCreated")));
				listInfo.add(cursor.getString(cursor.getColumnIndex("dateModified")));
				listInfo.add(cursor.getString(cursor.getColumnIndex("_id")));
				listInfo.add(cursor.getString(cursor.getColumnIndex("sharedWith")));
			}
		}
		cursor.close();
		database.close();

		// my_id is taken from the row itself, so later updates target it even when the row was
		// chosen by position.
		my_id = Integer.parseInt(listInfo.get(4).trim());
		strListContent = listInfo.get(1).trim();
		strListContent = strListContent.replace("\\'", "'");
			
		// A title passed from the share screen takes precedence over the stored one.
		if (titleFromShare == null) {
			listTitle = listInfo.get(0);
		} else {
			listTitle = titleFromShare;
		}

		// Change version for display
		listTitle = decodeFromUnicodeName(listTitle);
		titleEdit.setText(listTitle);

		ImageButton launchShare = (ImageButton) findViewById(R.id.btnShare);
		ImageButton toggleShake = (ImageButton) findViewById(R.id.btnShake);
		TextView numShares = (TextView) findViewById(R.id.tv_share_number);

		// The starting shake state and icon come from the ShakeEnabled preference.
		if (shakeEnabled) {
			shakeOn = true;
			toggleShake.setBackgroundResource(R.drawable.phone_shake);
		} else {
			shakeOn = false;
			toggleShake.setBackgroundResource(R.drawable.phone_dim);
		}

		// Any sharedWith value other than "notShared" marks the list as shared and becomes the
		// recipient string for postMessage.
		if (!listInfo.get(5).equals("notShared")) {
			shareList = listInfo.get(5);
			isSharing = true;
		}

		// Set up icon display depending on sharing status
		if (isSharing) {
			// sharedWith is comma-separated. The badge shows one less than the entry count, so
			// "a,b,c" shows 2. With more than one entry the row's listType becomes "RS"; otherwise
			// it becomes "R".
			String[] sharingArray = shareList.split(",");
			if (sharingArray.length > 1) {
				launchShare.setBackgroundResource(R.drawable.btn_shared);

				String numberOfShares = String.valueOf((sharingArray.length - 1));
				numShares.setText(numberOfShares);

				setSharedOrNot(true);
			} else {
				launchShare.setBackgroundResource(R.drawable.btn_share);
				numShares.setText("");
				setSharedOrNot(false);
			}
		}

		// Create sensor manager for the shake feature
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Get list items for display
		loadAdapter();

		// The adapter is created after loadAdapter has filled m_parts, and it shares that list
		// with the activity.
		m_adapter = new ItemAdapter(ShowARegularList.this,
				R.layout.listview_regular_list, m_parts);
		setListAdapter(m_adapter);

		ImageButton voiceTitle = (ImageButton) findViewById(R.id.btnMic);
		ImageButton voiceItem = (ImageButton) findViewById(R.id.btnMic2);

		// Without voice recognition, both mic buttons and the shake toggle are hidden, because a
		// shake only starts speech input.
		if (!hasVoiceRecognition) {
			voiceTitle.setVisibility(View.GONE);
			voiceItem.setVisibility(View.GONE);
			toggleShake.setVisibility(View.GONE);
		}

		// Records that the recognised text should become the list title before speech starts.
		voiceTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fromTitle = true;
				speak();
			}
		});

		// Records that the recognised text should be appended as a new item.
		voiceItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fromTitle = false;

				speak();
			}

		});

		// Without internet, an alert is shown. With a non-empty title: a registered premium user
		// opens ShareDialog; a non-premium user goes to ActivityMain in purchase mode; a premium
		// user who is not registered goes to RegisterActivity. An empty title does nothing.
		launchShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if internet is present or not
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				boolean isInternetPresent = cd.isConnectingToInternet();

				if (isInternetPresent == false) {
					// Alert the user that an internet connection is needed to use the sharing feature

					String noInternet = getResources().getString(R.string.alert_no_internet);
					String noInternetMessage = getResources().getString(R.string.alert_no_internet_mess);

					AlertDialog.Builder alert = new AlertDialog.Builder(ShowARegularList.this);

					alert.setTitle(noInternet);
					alert.setMessage(noInternetMessage);

					alert.show();

				} else if (titleEdit.getText().toString().length() > 0
						&& amIRegistered && hasPremium) {

					Intent intent = new Intent(ShowARegularList.this,
							ShareDialog.class);
					String encodedTitle = encodeToUnicodeName(titleEdit.getText()
							.toString());
					intent.putExtra("list_title", encodedTitle);
					intent.putExtra("from", "ShowARegularList");
					ShowARegularList.this.startActivity(intent);
				} else if (titleEdit.getText().toString().length() > 0
						&& !hasPremium) {

					Intent intent = new Intent(ShowARegularList.this,
							ActivityMain.class);
					intent.putExtra("tryingToPurchase", true);
					ShowARegularList.this.startActivity(intent);
				} else if (titleEdit.getText().toString().length() > 0
						&& !amIRegistered) {

					// If user is not registered, send them to the
					// registration
					// page - also passing info so registerActivity knows
					Intent intent = new Intent(ShowARegularList.this,
							RegisterActivity.class);
					String encodedTitle = encodeToUnicodeName(titleEdit.getText()
							.toString());
					intent.putExtra("list_title", encodedTitle);
					intent.putExtra("from", "ShowARegularList");
					intent.putExtra("registerStatus", "new");
					ShowARegularList.this.startActivity(intent);
				}
			}
		});

		// Flips shake listening for this screen only; the ShakeEnabled preference is not written.
		toggleShake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shakeOn) {
					shakeOn = false;
					toggleShake.setBackgroundResource(R.drawable.phone_dim);
				} else {
					shakeOn = true;
					toggleShake.setBackgroundResource(R.drawable.phone_shake);
				}
			}

		});

		ImageButton undoLast = (ImageButton) findViewById(R.id.btn_undo);
		// Removes the last item. "|~|A|*|plain|~|B|*|plain" splits into 3 pieces, so it is cut at
		// the last "|~|" to give "|~|A|*|plain". With only one item, the content is emptied and
		// firstTime set, so loadAdapter shows placeholder rows.
		undoLast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Get all possible items so we can think of how to handle the
				// content string
				String[] splitToCheck = strListContent.split("\\|\\~\\|");

				// Take the last item and everything before it
				if (splitToCheck.length >= 3) {
					strListContent = strListContent.substring(0,
							strListContent.lastIndexOf("|~|"));
				} else {
					// Assuming they just deleted something and they want it all
					// gone
					itemCount = 0;
					firstTime = true;
					strListContent = "";
				}

				// Execute database
				DatabaseHelper helper = new DatabaseHelper(ShowARegularList.this);
				database = helper.getWritableDatabase();

				// Update the content
				ContentValues values = new ContentValues();
				values.put("listContent", strListContent);

				// Update the database
				database.update("listdata", values, " _id = '" + my_id + "'",
						null);
				database.close();

				loadAdapter();
				setListAdapter(m_adapter);
				
				if (isSharing) {
					postMessage(shareList);
				}
			}

		});

		// Set up the add item button and functionality
		ImageButton addItem = (ImageButton) findViewById(R.id.btnToAddItem);
		// An empty item field toggles the soft keyboard and focuses the field. Otherwise the text
		// is encoded and appended as a plain item.
		addItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (itemEdit.getText().toString().equals("")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
					itemEdit.requestFocus();
				} else {
					String newListItem = itemEdit.getText().toString();
					newListItem = encodeToUnicodeName(newListItem);

					// New items always start unstruck ("plain"); a tap in OnItemClickListener
					// switches them to "lined".
					strListContent += "|~|" + newListItem + "|*|plain";

					// Execute database
					DatabaseHelper helper = new DatabaseHelper(ShowARegularList.this);
					database = helper.getWritableDatabase();

					// Set up the date/time
					SimpleDateFormat sdfDateTime = new SimpleDateFormat(
							"M/d/yyyy", Locale.US);
					Date now = new Date(System.currentTimeMillis());
					String currentDate = sdfDateTime.format(now);

					// Update the content
					ContentValues values = new ContentValues();
					values.put("listContent", strListContent);
					values.put("dateModified", currentDate);

					// Update the database
					database.update("listdata", values, " _id = '" + my_id
							+ "'", null);
					database.close();

					// Create and load adapter
					loadAdapter();
					setListAdapter(m_adapter);

					// Blank out the item text field
					itemEdit.setText("");
					
					if (isSharing) {
						postMessage(shareList);
					}

				}

			}

		});

		ImageButton goToHomeList = (ImageButton) findViewById(R.id.btn_home_list);

		goToHomeList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts ActivityMain; this screen is not finished here.
				Intent i = new Intent(ShowARegularList.this, ActivityMain.class);
				startActivity(i);

			}
		});

	}

	/**
	 * -------------------------------------------------------------- List item sharing section --
	 */
	public void postMessage(String toWhom) {

		// Every field starts as an empty string, so the posted record still has all nine parts if
		// no row matches.
		String listtype = "", listcontent = "", locationaddress = "", locationnumbers = "", sharedwith = "", datecreated = "", datemodified = "";

		DatabaseHelper helper = new DatabaseHelper(this);
		database = helper.getReadableDatabase();

		String encodedTitle = encodeToUnicodeName(listTitle);
		// The row is found by encoded title, not by my_id, so the title must match the stored
		// encoding exactly.
		Cursor cursor = database.rawQuery(
				"Select * from listdata where listTitle = ?",
				new String[] { encodedTitle });

		Integer lt = cursor.getColumnIndex("listType");
		Integer lc = cursor.getColumnIndex("listContent");
		Integer la = cursor.getColumnIndex("locationAddress");
		Integer ln = cursor.getColumnIndex("locationNumbers");
		Integer sw = cursor.getColumnIndex("sharedWith");
		Integer dc = cursor.getColumnIndex("dateCreated");
		Integer dm = cursor.getColumnIndex("dateModified");

		if (cursor.moveToFirst()) {
			listtype = cursor.getString(lt);
			listcontent = cursor.getString(lc);
			locationaddress = cursor.getString(la);
			locationnumbers = cursor.getString(ln);
			sharedwith = cursor.getString(sw);
			datecreated = cursor.getString(dc);
			datemodified = cursor.getString(dm);
		} // end if
		cursor.close();
		database.close();

		// Nine fields are joined with "|%|": sender name, encoded title, listType, listContent,
		// locationAddress, locationNumbers, sharedWith, dateCreated and dateModified.
		strToPost = myName + "|%|" + encodeToUnicodeName(listTitle) + "|%|"
				+ listtype + "|%|" + listcontent + "|%|" + locationaddress
				+ "|%|" + locationnumbers + "|%|" + sharedwith + "|%|"
				+ datecreated + "|%|" + datemodified;

		// The network call runs on a background thread; params[0] is the record and params[1] the
		// recipients.
		new MyAsyncTask().execute(new String[] { strToPost, toWhom });

	}

	/**
	 * Posts one list record as a form to the list server and reports failures as a toast on the UI
	 * thread.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> {

		String status = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost;
			httppost = new HttpPost(
					"https://www.list-host.example/list_update_post.php");

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Form fields: listSent is the record, fromUser is the stored UserRowId, and
				// toUser is the recipients string.
				nameValuePairs.add(new BasicNameValuePair("listSent", params[0]));
				nameValuePairs.add(new BasicNameValuePair("fromUser",
						myRowNumber));
				nameValuePairs.add(new BasicNameValuePair("toUser", params[1]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// BasicResponseHandler returns the body as a string and throws for error statuses.
				// Those exceptions are caught below, leaving status as "".
				status = httpclient.execute(httppost, new BasicResponseHandler());

				int counter = 0;

				// For an empty body, sleeps one second at a time up to five times before
				// returning.
				while (status.equals("") && counter < 5) {
					counter++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}



			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Releases the client's connections whether or not the request succeeded.
			httpclient.getConnectionManager().shutdown();

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// A response containing "OK" stays silent. An empty status shows the localized network
			// error; any other body is shown as-is.
			if (result.indexOf("OK") <= -1) {
				if (status.equals("")) {
					String networkError = getResources().getString(R.string.network_error);
					Toast.makeText(ShowARegularList.this,
							networkError, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(ShowARegularList.this, result,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * ----------------------------------------------------------------- List item loading section
	 * --
	 */
	public void loadAdapter() {
		// The firstTime branch fills 35 single-space rows and clears the flag, so it applies to
		// one reload only.
		if (firstTime == true) {
			firstTime = false;
			m_parts.clear();

			for (int i = 0; i < 35; i++) {
				m_parts.add(new Item(" ", " "));
			}

		} else {
			m_parts.clear();
			String appendTo = "";

			// Check if it's a blank list
			if (strListContent != null
					&& strListContent.indexOf("|~|") > (-1)) {

				// Texts are decoded before splitting. Example: "|~|X|*|plain|~|Y|*|lined" gives
				// itemCount 3 and adds X as plain and Y as lined, prefixed "1. " and "2. " when
				// numberAllLists is on.
				String[] contentSplit = decodeDelimitedStr(strListContent).split("\\|\\~\\|");
				itemCount = contentSplit.length;

				for (int i = 1; i < itemCount; i++) {
					if (numberAllLists) {
						appendTo = i + ". ";
					}

					String[] itemSplit = contentSplit[i].split("\\|\\*\\|");

					// itemSplit[0] is the decoded text and itemSplit[1] the plain/lined state.
					m_parts.add(new Item(appendTo + itemSplit[0], itemSplit[1]));

				}
			} else {
				// Content with no "|~|" counts as empty, so click handlers treat no row as a real
				// item.
				itemCount = 0;
			}

			// 35 blank rows pad the list after the real items; the click handlers check itemCount
			// so these rows do nothing.
			for (int j = 0; j < 35; j++) {
				m_parts.add(new Item("", ""));
			}

		}
	} // End loadAdapter

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);

		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	// Start the voice recognition
	public void speak() {
		// Launched from both mic buttons and a shake; the result returns to onActivityResult under
		// VOICE_RECOGNITION_REQUEST_CODE.
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		String thePrompt = getResources().getString(R.string.item_prompt);

		// Specify the calling package to identify your application
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());

		// Display an hint to the user about what he should say.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Only the best match is requested, and onActivityResult uses index 0.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, thePrompt);

		// The same language setting is passed as the recognition language, the preference and the
		// only-return-preference extra.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
				languagePref);
		intent.putExtra(
				RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
				languagePref);

		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	// Handle the results from the voice recognition activity.
	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// fromTitle decides the branch. For a title, the spoken text is title-cased and rejected
		// with an alert if another row already has that encoded title; otherwise it only fills the
		// title field. For an item, a title must already be present.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			// Populate the wordsList with the String values the recognition
			// engine thought it heard
			if (resultCode == RESULT_OK) {
				ArrayList<String> textMatchList = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (!textMatchList.isEmpty()) {

					// Database
					DatabaseHelper helper = new DatabaseHelper(this);
					database = helper.getWritableDatabase();

					if (fromTitle) {

						// IS THERE ANOTHER LIST WITH THIS NAME?
						String suggestedTitle = capitalize(textMatchList.get(0));

						String escapedVersion = suggestedTitle;
						escapedVersion = encodeToUnicodeName(escapedVersion);

						Cursor c = database.rawQuery(
								"SELECT * FROM listdata WHERE listTitle = ?",
								new String[] { escapedVersion });

						// Any existing row with this title counts as a duplicate, including the
						// list being shown.
						if (c == null || c.getCount() > 0) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									this);

							// Set up the needed strings and populate dialog
							// values
							String alertTitle = getResources().getString(R.string.alert_dup_title);
							String alertMessage = getResources().getString(R.string.alert_dup_title_mess);

							alert.setTitle(alertTitle);
							alert.setMessage(alertMessage);
							alert.setPositiveButton("OK",
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

							alert.show();
							c.close();
							database.close();
						} else {
							titleEdit.setText(suggestedTitle);
							c.close();
							database.close();
						}
					} else {

						// An item cannot be added by voice while the title field is blank; the
						// alert returns before anything is written.
						if (titleEdit.getText().toString().trim().length() < 1) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									this);

							String alerttitle = getResources().getString(R.string.alert_empty_title);
							String alertmessage = getResources().getString(R.string.alert_empty_title_mess);

							alert.setTitle(alerttitle);
							alert.setMessage(alertmessage);
							alert.setPositiveButton("OK",
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

							alert.show();
							return;
						} else {
							String str = textMatchList.get(0);

							// Only the first letter is uppercased, for example "milk" becomes
							// "Milk".
							str = str.substring(0, 1).toUpperCase()
									+ str.substring(1);

							str = encodeToUnicodeName(str);

							strListContent += "|~|" + str + "|*|plain";
							// Unlike the add button, this path also stamps dateModified through
							// updateValueInDatabase.
							updateValueInDatabase("listContent", strListContent);
							loadAdapter();
							setListAdapter(m_adapter);
							
							if (isSharing) {
								postMessage(shareList);
							}
						}

					}
				}
				// Result code for various error.
			} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
				// Each recognizer error code maps to its own localized toast; other codes, such as
				// a cancel, show nothing.
				String error = getResources().getString(R.string.audio_error);
				showToastMessage(error);
			} else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
				String error = getResources().getString(R.string.client_error);
				showToastMessage(error);
			} else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
				String error = getResources().getString(R.string.network_error);
				showToastMessage(error);
			} else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
				String error = getResources().getString(R.string.no_match_error);
				showToastMessage(error);
			} else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
				String error = getResources().getString(R.string.server_error);
				showToastMessage(error);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	} // END onActivitResult

	// Helper method to show the toast message
	void showToastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Title-cases a phrase. Each word gets a title-case first letter, except listed small words
	 * after the first, which stay as spoken. Example: "trip to the store" becomes "Trip to the
	 * Store". Null returns null.
	 */
	private static String capitalize(String string) {
		if (string != null) {
			String[] wordArray = string.split(" ");
			int i = 0;
			outer: for (String word : wordArray) {

				// Compares references, so only the first element itself skips the small-word
				// check.
				if (word != wordArray[0]) {
					String[] lowercaseWords = { "a", "an", "as", "and",
							"although", "at", "because", "but", "by", "for",
							"in", "is", "nor", "of", "on", "or", "so", "the",
							"to", "up", "yet", "en", "la", "el", "de", "del",
							"dela", "y", "o" };

					for (String word2 : lowercaseWords) {
						if (word.equals(word2)) {
							// Small words stay lowercase
							wordArray[i] = word;
							i++;
							continue outer;
						}
					}
				}

				char[] characterArray = word.toCharArray();
				characterArray[0] = Character.toTitleCase(characterArray[0]);
				wordArray[i] = new String(characterArray);
				i++;
			}
			return TextUtils.join(" ", wordArray);
		} else {
			return null;
		}
	}

	/**
	 * Reads the current row's listContent fresh from the database. Returns an empty list when no
	 * row has my_id.
	 */
	public ArrayList<String> getItemInfo() {

		// Execute database
		DatabaseHelper helper = new DatabaseHelper(this);
		database = helper.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM listdata WHERE _id ='"
				+ my_id + "'", null);
		ArrayList<String> result = new ArrayList<String>();

		// Loop through cursor values and add to array
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result.add(cursor.getString(cursor.getColumnIndex("listContent")));
			}
		}

		cursor.close();
		database.close();

		return result;
	}

	// Dialog for long click
	private void showDialogOnLongClick(int position) {
		// Verify there is an item at that location
		if (position < itemCount - 1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			String[] itemSplit = null;

			ArrayList<String> listInfo = getItemInfo();
			String content = listInfo.get(0);

			if (content != null
					&& content.indexOf("|~|") > (-1)) {

				String[] contentSplit = content.split("\\|\\~\\|");
				// contentSplit[0] is the empty piece before the first "|~|", hence position + 1.
				itemSplit = contentSplit[position + 1].split("\\|\\*\\|");
			}

			String delete = getResources().getString(R.string.delete);
			String edit = getResources().getString(R.string.edit);
			String moveUp = getResources().getString(R.string.move_up);
			String moveDown = getResources().getString(R.string.move_down);

			final String[] items = { moveUp, moveDown, edit, delete };

			alert.setTitle(decodeFromUnicodeName(itemSplit[0]));

			alert.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The menu order matches items: 0 move up, 1 move down, 2 edit, 3 delete.
					switch (which) {
					case 0:
						// Move up
						set = true;
						String newContent = "";
						String[] splitContent = strListContent.substring(3)
								.split("\\|\\~\\|");

						// Check position in array isn't at the top
						if (splitContent.length >= 2 && position != 0) {

							// Swap the 2 items position in array
							for (int u = 0; u < splitContent.length; u++) {
								if (u != position && u != position - 1) {
									newContent += "|~|" + splitContent[u];
								} else {
									if (u == position - 1) {
										newContent += "|~|"
												+ splitContent[position];
									} else {
										newContent += "|~|"
												+ splitContent[position - 1];
									}
								}
							}
						} else {
							// It's the top item - can't change it
							return;
						}

						strListContent = newContent;
						updateValueInDatabase("listContent", strListContent);
						loadAdapter();
						setListAdapter(m_adapter);

						break;
					case 1:
						// Move down
						set = true;

						String newContents = "";
						String[] splitContents = strListContent.substring(3)
								.split("\\|\\~\\|");

						// Check that it's not the bottom item
						if (splitContents.length >= 2
								&& position < splitContents.length - 1) {

							// Swap the 2 items position in array
							for (int u = 0; u < splitContents.length; u++) {
								if (u != position && u != position + 1) {
									newContents += "|~|" + splitContents[u];
								} else {
									if (u == position) {
										newContents += "|~|"
												+ splitContents[position + 1];
									} else {
										newContents += "|~|"
												+ splitContents[position];
									}
								}
							}
						} else {
							// It's the bottom item - can't change it
							return;
						}

						strListContent = newContents;
						updateValueInDatabase("listContent", strListContent);
						loadAdapter();
						setListAdapter(m_adapter);

						break;
					case 2:
						// Edit
						String editTitle = getResources().getString(R.string.edit_entry);
						String cancelText = getResources().getString(R.string.cancel);

						String[] splitStrListContent = strListContent
								.substring(3).split("\\|\\~\\|");
						// twoParts[0] is the stored encoded text, decoded to prefill the editor.
						String[] twoParts = splitStrListContent[position]
								.split("\\|\\*\\|");

						AlertDialog.Builder alert = new AlertDialog.Builder(
								ShowARegularList.this);
						final EditText input = new EditText(
								ShowARegularList.this);
						alert.setView(input);

						alert.setTitle(editTitle);

						input.setText(decodeFromUnicodeName(twoParts[0]));

						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										set = true;

										String newStrContent = "";
										// The content is split again when OK is pressed, because
										// strListContent may have changed while the dialog was
										// open.
										String[] splitStrListContent = strListContent
												.substring(3).split(
														"\\|\\~\\|");

										String value = input.getText()
												.toString().trim();
										value = encodeToUnicodeName(value);

										for (int i = 0; i < splitStrListContent.length; i++) {
											if (i != position) {
												newStrContent += "|~|"
														+ splitStrListContent[i];
											} else {
												String[] twoParts = splitStrListContent[i]
														.split("\\|\\*\\|");
												// Only the text is replaced; the item's plain/lined
												// state is kept.
												newStrContent += "|~|" + value
														+ "|*|" + twoParts[1];
											}
										}

										strListContent = newStrContent;
										updateValueInDatabase("listContent",
												strListContent);
										loadAdapter();
										setListAdapter(m_adapter);

										// The edit dialog posts its own change because the outer
										// check runs when the menu closes, before OK is pressed.
										if (isSharing && set == true) {
											postMessage(shareList);
										}

										set = false; // Set it back for next run
									}
								});
						alert.setNegativeButton(cancelText,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});

						alert.show();
						break;
					case 3:
						// Delete entry
						if (deleteItem(position)) {
							set = true;
							loadAdapter();
							setListAdapter(m_adapter);
						}
						break;
					}

					// Runs after the chosen menu action; for move and delete, set has just been
					// raised, so the change is sent to the recipients.
					if (isSharing && set == true) {
						postMessage(shareList);
					}
				}

			});
			// This button only closes the menu.
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.show();
		}
	}

	/**
	 * Rebuilds the content without the item at position; for [A,B,C] and position 1 the result is
	 * "|~|A...|~|C..." with states kept. It returns true.
	 */
	private boolean deleteItem(int position) {

		String newStrContent = "";
		String[] splitStrListContent = strListContent.substring(3).split(
				"\\|\\~\\|");

		// Loop through the splittings of the string
		for (int i = 0; i < splitStrListContent.length; i++) {
			// Recreate the new string excluding the position being removed
			if (i != position) {
				newStrContent += "|~|" + splitStrListContent[i];
			}

			strListContent = newStrContent;
			// Writes the partly rebuilt string on each pass; after the last pass the row holds the
			// full result.
			updateValueInDatabase("listContent", strListContent);
		}

		return true; // Return true on successful completion
	}

	/**
	 * Writes one column of the current row and stamps dateModified in US month/day/year form.
	 */
	private void updateValueInDatabase(String field, String value) {
		// Execute database
		DatabaseHelper helper = new DatabaseHelper(ShowARegularList.this);
		database = helper.getWritableDatabase();

		// Get current date for date modified field
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("M/d/yyyy",
				Locale.US);
		Date now = new Date(System.currentTimeMillis());
		String currentDate = sdfDateTime.format(now);

		String strFilter = "_id=" + my_id;
		ContentValues values = new ContentValues();
		values.put(field, value);
		values.put("dateModified", currentDate);

		// Update the database
		database.update("listdata", values, strFilter, null);
		database.close();
	}

	/**
	 * Stores the row's listType as "RS" when the list has recipients and "R" otherwise.
	 */
	private void setSharedOrNot(boolean sharing) {
		if (sharing) {
			// Execute database
			DatabaseHelper helper = new DatabaseHelper(this);
			database = helper.getWritableDatabase();

			// Update the content
			ContentValues values = new ContentValues();
			values.put("listType", "RS");

			// Update the database
			database.update("listdata", values, " _id = '" + my_id + "'", null);
			database.close();
		} else {
			// Execute database
			DatabaseHelper helper = new DatabaseHelper(this);
			database = helper.getWritableDatabase();

			// Update the content
			ContentValues values = new ContentValues();
			values.put("listType", "R");

			// Update the database
			database.update("listdata", values, " _id = '" + my_id + "'", null);
			database.close();
		}

	}

	private void getAccelerometer(SensorEvent event) {

		// Parsed on each event so the setting read in onCreate is used.
		double shakeSensitivity = Double.parseDouble(shakeSens);

		float[] values = event.values;
		// Movement
		float x = values[0];
		float y = values[1];
		float z = values[2];

		// Squared magnitude divided by g squared, so a phone at rest gives about 1. With the
		// default "2", a shake must reach about 1.41 g to count.
		float accelerationSquared = (x * x + y * y + z * z)
				/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
		long actualTime = System.currentTimeMillis();

		if (accelerationSquared >= shakeSensitivity) {
			// Events closer than 200 ms to the last accepted shake are ignored, so one shake gives
			// at most one trigger in that window.
			if (actualTime - lastUpdate >= 200) {
				lastUpdate = actualTime;

				// Listen only if the shake feature is enabled
				if (shakeOn && hasVoiceRecognition) {
					speak();
				} // end shake feature enabled check

			} // end time check
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Only accelerometer events are passed on; onResume registers only that sensor.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			getAccelerometer(event);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens ActivityMain and consumes the key instead of finishing this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(getApplicationContext(), ActivityMain.class);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Sets the JVM default locale and the base context's resource configuration, so later
	 * getString calls use that language.
	 */
	private void changeLocale(String newLocale) {
		Locale locale = new Locale(newLocale);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

	}

	/**
	 * Anything before the first "Z" is dropped, and each later chunk is read as hexadecimal and
	 * turned into one char. Example: "Z48Z69" splits into "", "48", "69" and gives "Hi".
	 */
	private String decodeFromUnicodeName(String unicodeName) {
		String[] nameArray = unicodeName.split("Z");
		String nameToSend = "";

		for (int i = 1; i < nameArray.length; i++) {
			int chunkToInt = Integer.parseInt(nameArray[i], 16);
			nameToSend += Character.toString((char) chunkToInt);
		}

		return nameToSend;
	}

	private String encodeToUnicodeName(String readableName) {
		return UnicodeString.convert(readableName.trim()).replace("\\u", "Z");
	}

	/**
	 * Drops the leading "|~|", decodes each item's text and rebuilds the same "|~|"/"|*|" layout;
	 * empty pieces are skipped.
	 */
	private String decodeDelimitedStr(String encodedStr) {
		String readableStr = "";
		String[] contentSplit = encodedStr.substring(3).split("\\|\\~\\|");

		for (int i = 0; i < contentSplit.length; i++) {
			if (!contentSplit[i].isEmpty()) {
				String[] theItem = contentSplit[i].split("\\|\\*\\|");
				String value = decodeFromUnicodeName(theItem[0]);
				readableStr += "|~|" + value + "|*|" + theItem[1];
			} // end if

		}

		return readableStr;
	}

	@Override
	protected void onStart() {
		super.onStart();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		// RVisibleNow is true while this screen is visible; onStop and onPause set it back to
		// false.
		editor.putBoolean("RVisibleNow", true);

		// Commit the edits
		editor.commit();
	}

	@Override
	protected void onStop() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("RVisibleNow", false);

		// Commit the edits
		editor.commit();

		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.listsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		// After confirmation, empties the content, saves it, posts it if shared and reloads.
		// loadAdapter then finds no "|~|", sets itemCount to 0 and shows only blank rows.
		case R.id.menu_clearall:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			String deleteTitle = getResources().getString(R.string.delete_all_title);
			String deleteMessage = getResources().getString(R.string.delete_all_message);

			alert.setTitle(deleteTitle);
			alert.setMessage(deleteMessage);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					strListContent = "";
					updateValueInDatabase("listContent", strListContent);
					
					if (isSharing) {
						postMessage(shareList);
					}

					loadAdapter();
					setListAdapter(m_adapter);

				}
			});


			String cancel = getResources().getString(R.string.cancel);

			alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.setIcon(R.drawable.alert);
			alert.show();

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer listener and the local receiver are registered only while the activity
		// is resumed; onPause removes both.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.seldezo.listanywhere.UpdateList"));

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("RVisibleNow", true);

		// Commit the edits
		editor.commit();

	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("RVisibleNow", false);

		// Commit the edits
		editor.commit();

	}

	// Event handler for short click
	private class OnItemClickListener implements View.OnClickListener {
		/**
		 * 0-based index of the item among real items; the constructor's type argument is not
		 * stored.
		 */
		private int mPosition;

		OnItemClickListener(int position, String type) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {

			// Taps on padding rows do nothing. A real item flips between "plain" and "lined", the
			// string is rebuilt, then saved, reloaded and posted if shared.
			if (itemCount - 1 > mPosition) {

				String[] contentSplit = strListContent.substring(3).split(
						"\\|\\~\\|");
				String[] itemSplit = contentSplit[mPosition].split("\\|\\*\\|");

				// Switching between plain text and lined
				itemSplit[1] = itemSplit[1].equals("plain") ? "lined" : "plain";

				contentSplit[mPosition] = itemSplit[0] + "|*|" + itemSplit[1];

				strListContent = "";
				for (int i = 0; i < contentSplit.length; i++) {
					strListContent += "|~|" + contentSplit[i];
				}

				updateValueInDatabase("listContent", strListContent);
				loadAdapter();
				setListAdapter(m_adapter);
				
				if (isSharing) {
					postMessage(shareList);
				}
			}
		}
	}

	private class OnItemLongClickListener implements View.OnLongClickListener {
		/**
		 * 0-based index passed to showDialogOnLongClick, which applies its own stricter bounds
		 * check.
		 */
		private int mPosition;

		OnItemLongClickListener(int position) {
			mPosition = position;
		}

		@Override
		public boolean onLongClick(View v) {
			if (itemCount > mPosition) {
				showDialogOnLongClick(mPosition);
			} // end if
			return true;
		} // end onLongClick
	}

	/**
	 * --------------------------------------------------------------------- Private classes section
	 * --
	 */
	public class ItemAdapter extends ArrayAdapter<Item> {
		/**
		 * The same ArrayList as m_parts, so refills done by loadAdapter are seen here.
		 */
		private ArrayList<Item> objects;

		public ItemAdapter(Context context, int textViewResourceId,
				ArrayList<Item> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		} // End constructor

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one and inflates the layout otherwise.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.listview_regular_list, null);

			}

			// Change order list is displayed in if necessary
			int toUse = position;

			// With addToTop, real items show in reverse. For itemCount 4 (3 items), positions 0,
			// 1, 2 map to 2, 1, 0; padding rows keep their position.
			if (addToTop && position < itemCount - 1) {
				toUse = itemCount - position - 2;
			}

			Item i = objects.get(toUse);
			if (i != null) {
				TextView textview = (TextView) row
						.findViewById(R.id.tv_regular_list);
				ImageView imageview = (ImageView) row
						.findViewById(R.id.iv_regular_list);
				TextView textview2 = (TextView) row
						.findViewById(R.id.tv_regular_list2);
				// Both text views get the same text; only textview2 receives the strike-through
				// flag.
				textview.setText(i.getText());
				textview2.setText(i.getText());
				textview.setTag(toUse);
				textview2.setTag(toUse);
				imageview.setTag(toUse);

				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				Integer theDrawable;

				// Plain text or lined item
				if (i.getLined().equals("lined")) {
					theDrawable = R.drawable.list_element_dim;
					textview2.setPaintFlags(textview2.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					theDrawable = R.drawable.list_element;
					textview2.setPaintFlags(textview2.getPaintFlags()
							& (~Paint.STRIKE_THRU_TEXT_FLAG));
				}

				imageview.setImageResource(theDrawable);
			}
			String linedOrNot = i.getLined();

			// Listeners are created with the mapped index, so clicks act on the item shown even
			// when the order is reversed.
			View.OnClickListener listenerClick = new OnItemClickListener(toUse,
					linedOrNot);
			row.setOnClickListener(listenerClick);

			View.OnLongClickListener listenerLongClick = new OnItemLongClickListener(
					toUse);
			row.setOnLongClickListener(listenerLongClick);

			return row;
		} // End getView

	} // end Item adapter

	public class Item {
		/**
		 * text is the display text, possibly with a number prefix; lined is "plain", "lined" or a
		 * blank for padding rows.
		 */
		private String text;
		private String lined;

		public Item() {
		}

		public Item(String t, String l) {
			text = t;
			lined = l;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getLined() {
			return lined;
		}

		public void setLined(String lined) {
			this.lined = lined;
		}
	}

}
