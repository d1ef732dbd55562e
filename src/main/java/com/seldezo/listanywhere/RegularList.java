/*
 * Edits one regular list held as a row of the listdata table, with its items serialized into one
 * string where each entry is "|~|", then the encoded text, "|*|" and a flag of "plain" or "lined".
 * onCreate inserts a fresh row and keeps its id in my_id. Each change to the items (typing or
 * speaking one, undo, strikethrough toggle, move, edit, delete, clear) rewrites the in-memory
 * strListContent, writes it to that row and calls loadAdapter, which re-parses the string into
 * m_parts for ItemAdapter. Voice input starts in speak and returns in onActivityResult, where
 * fromTitle decides whether the words become the title or a new item, and an accelerometer
 * listener registered between onResume and onPause can start it on a shake. Leaving through the
 * home button or the back key with an empty title and no items deletes the inserted row.
 */
package com.seldezo.listanywhere;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements SensorEventListener so the activity itself receives the accelerometer events used for
 * shake-to-speak.
 */
public class RegularList extends ListActivity implements SensorEventListener {

	/**
	 * Request code matched in onActivityResult to recognize results from the speech recognizer
	 * started by speak.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
	private EditText titleEdit;
	private EditText itemEdit;
	/**
	 * Routes the next recognized phrase: true sends it to the title field, false appends it as an
	 * item. Set by the mic buttons before speak and cleared once a spoken title is accepted.
	 */
	private boolean fromTitle = true;
	/**
	 * In-memory copy of the row's listContent, e.g. "|~|A|*|plain|~|B|*|lined" for two items, and
	 * empty when the list has none; every change is written back with an update on row my_id.
	 */
	private String strListContent = "";
	/**
	 * Makes the first loadAdapter call show only blank rows and skip parsing; undo sets it again
	 * when the list is emptied.
	 */
	private boolean firstTime = true;
	int textlength = 0;
	/**
	 * Backing list of the adapter: the parsed items in storage order followed by 35 blank entries.
	 */
	private ArrayList<Item> m_parts = new ArrayList<Item>();
	/**
	 * Number of "|~|" pieces from the last parse, counting the empty piece before the first
	 * delimiter, so it is items plus one, or 0 when the content has no delimiter. Example: two
	 * items give 3, and checks use itemCount - 1 as the real item count.
	 */
	public int itemCount;
	/**
	 * Row id returned by the insert in createBlankList; every update and delete targets this row.
	 */
	private long my_id = 0;
	ArrayList<String> items = new ArrayList<String>();
	/**
	 * Current shake toggle state, seeded from the ShakeEnabled preference and flipped by the shake
	 * button.
	 */
	private boolean shakeOn = true;
	/**
	 * Shared handle; each helper opens a fresh writable or readable database into it and closes it
	 * before returning.
	 */
	private SQLiteDatabase database;
	private ItemAdapter m_adapter;
	ProgressDialog pDialog;
	private boolean amIRegistered;
	private boolean hasPremium;
	/**
	 * Threshold for the squared acceleration in units of g; an empty preference falls back to "2".
	 */
	private String shakeSens = "2";
	private String languagePref = "";
	private boolean hasVoiceRecognition;
	/**
	 * Time in milliseconds of the last shake that passed the threshold, used for the 200 ms
	 * debounce.
	 */
	private long lastUpdate;
	private SensorManager sensorManager;
	private boolean shakeEnabled;
	/**
	 * When set, loadAdapter prefixes each item with its 1-based number, such as "1. ".
	 */
	private boolean numberAllLists;
	/**
	 * When set, getView shows the real items in reverse storage order so the newest appears first.
	 */
	private boolean addToTop;

	/**
	 * Order matters here: loadAdapter runs while firstTime is true so the screen starts with 35
	 * blank rows, and createBlankList runs before the title watcher is attached so the setText
	 * from the extras does not fire an update while my_id is still 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regular_list);
		// Keeps the screen on while the list is open.
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final Context context = this;
		String titleToSend = "untitled";
		
		// ---Read preferences
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		amIRegistered = prefMgr.getBoolean("Registered", false);
		hasPremium = prefMgr.getBoolean("HasPremium", false);
		languagePref = prefMgr.getString("LanguagePref", "");
		hasVoiceRecognition = prefMgr.getBoolean("HasVoice", false);
		shakeSens = prefMgr.getString("ShakeSensitivity", "");
		// The preference is stored as text; an unset value becomes "2", which getAccelerometer
		// parses as a double.
		shakeSens = shakeSens.equals("") ? "2" : shakeSens;
		shakeEnabled = prefMgr.getBoolean("ShakeEnabled", false);
		numberAllLists = prefMgr.getBoolean("NumberAllLists", false);
		addToTop = prefMgr.getBoolean("AddToTop", false);
		String appTitle = getResources().getString(R.string.app_name);
		// Premium users see the app name with " +" appended in the title bar.
		if (hasPremium) {
			String premiumTitle = appTitle + " +";
			setTitle(premiumTitle);
		}
		else {
			setTitle(appTitle);
		}

		// ---Shake listener setup
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// First call, with firstTime true: fills m_parts with 35 blank items only.
		loadAdapter();

		m_adapter = new ItemAdapter(context, R.layout.listview_regular_list,
				m_parts);
		setListAdapter(m_adapter);

		titleEdit = (EditText) findViewById(R.id.editTextTitle);
		itemEdit = (EditText) findViewById(R.id.editTextItem);

		final ImageButton launchShare = (ImageButton) findViewById(R.id.btnShare);
		final ImageButton toggleShake = (ImageButton) findViewById(R.id.btnShake);
		if (shakeEnabled) {
			shakeOn = true;
			toggleShake.setBackgroundResource(R.drawable.phone_shake);
		}
		else {
			shakeOn = false;
			toggleShake.setBackgroundResource(R.drawable.phone_dim);
		}
		
		// ---Set the list title from an existing list passed in
		Bundle extras = getIntent().getExtras();
		// An incoming list_id extra is treated as an encoded title: it is decoded, capitalized,
		// shown in the title field and used as the title of the newly inserted row, and fromTitle
		// is cleared so the next voice result becomes an item.
		if (extras != null) {
			String passedTitle = extras.getString("list_id");
			passedTitle = capitalize(decodeFromUnicodeName(passedTitle));
			titleEdit.setText(passedTitle);
			titleToSend = passedTitle;
			fromTitle = false;
		}
		// ---Create a new blank list
		createBlankList(titleToSend);

		// ---Save the list title
		titleEdit.addTextChangedListener(new TextWatcher() {
			// Runs after every edit of the title field, so each keystroke writes the encoded title
			// to listTitle of row my_id, with its own open and close of the database.
			public void afterTextChanged(Editable s) {
				String title = titleEdit.getText().toString();
				title = encodeToUnicodeName(title);

				DatabaseHelper dbHelper = new DatabaseHelper(context);
				database = dbHelper.getWritableDatabase();

				String strFilter = "_id=" + my_id;
				ContentValues updatedValues = new ContentValues();
				updatedValues.put("listTitle", title);
				database.update("listdata", updatedValues, strFilter, null);

				database.close();

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// ---Warn of empty title field
		itemEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Fires only when the item field gains focus while the title is blank or whitespace.
			public void onFocusChange(View v, boolean hasFocus) {
				if (titleEdit.getText().toString().trim().length() < 1
						&& hasFocus) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							RegularList.this);
					String alerttitle = getResources().getString(
							R.string.alert_empty_title);
					String alertmessage = getResources().getString(
							R.string.alert_empty_title_mess);
					alert.setTitle(alerttitle);
					alert.setMessage(alertmessage);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.show();
				}
			}
		});
		
		final ImageButton voiceTitle = (ImageButton) findViewById(R.id.btnMic);
		final ImageButton voiceItem = (ImageButton) findViewById(R.id.btnMic2);
		// Without voice recognition the two mic buttons and the shake toggle are hidden, since a
		// shake only ever leads to speak.
		if (!hasVoiceRecognition) {
			voiceTitle.setVisibility(View.GONE);
			voiceItem.setVisibility(View.GONE);
			toggleShake.setVisibility(View.GONE);
		}
		
		// ---Listener for voice concerning title
		voiceTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the coming result as a title before the recognizer starts.
				fromTitle = true;
				speak();
			}
		});

		// ---Listener for voice concerning an item
		voiceItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refuses spoken items until the title holds a non-blank value; otherwise routes
				// the result to an item.
				if (titleEdit.getText().toString().trim().length() < 1) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							RegularList.this);
	            	    String alerttitle = getResources().getString(R.string.alert_empty_title);
	            	    String alertmessage = getResources().getString(R.string.alert_empty_title_mess);
	            	    alert.setTitle(alerttitle);
	            	    alert.setMessage(alertmessage);
	            		alert.setPositiveButton("OK", 
	                		new DialogInterface.OnClickListener() { 
	                      public void onClick(DialogInterface dialog, int whichButton) { 
	                    	  dialog.dismiss(); 
	                      }
	                });
	            		alert.show();
				}
				else {
					fromTitle = false;
					speak();
				}
			}
		});

		// ---Undo last list entry
		ImageButton undoLast = (ImageButton) findViewById(R.id.btn_undo);
		undoLast.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Splitting "|~|A|*|plain|~|B|*|plain" gives "", "A|*|plain" and "B|*|plain", so
				// three or more pieces mean at least two items and the last "|~|" entry can be cut
				// off. With one item or none the list is reset to empty instead.
				String[] splitToCheck = strListContent.split("\\|\\~\\|");
				if (splitToCheck.length >= 3) {
					strListContent = strListContent.substring(0,
							strListContent.lastIndexOf("|~|"));
				} else {
					// Setting firstTime again makes the loadAdapter call below show the 35 blank
					// rows without parsing.
					itemCount = 0;
					firstTime = true;
					strListContent = "";
				}

				DatabaseHelper dbHelper = new DatabaseHelper(context);
				database = dbHelper.getWritableDatabase();

				ContentValues args = new ContentValues();
				args.put("listContent", strListContent);
				database.update("listdata", args,
						" _id = '" + my_id + "'", null);

				database.close();

				// loadAdapter refills m_parts in place; setting the adapter again makes the
				// ListView redraw from the refilled list.
				loadAdapter();
				setListAdapter(m_adapter);
			}
		});

		// ---Adds typed item(s) to list
		ImageButton addItem = (ImageButton) findViewById(R.id.btnToAddItem);
		addItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the other checks, this tests for an exactly empty title, so a title of
				// spaces passes.
				if (titleEdit.getText().toString().equals("")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							RegularList.this);
					String alerttitle = getResources().getString(
							R.string.alert_empty_title);
					String alertmessage = getResources().getString(
							R.string.alert_empty_title_mess);
					alert.setTitle(alerttitle);
					alert.setMessage(alertmessage);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
					alert.show();
				} else if (itemEdit.getText().toString().equals("")) {
					// An empty item field adds nothing; it toggles the soft keyboard and moves
					// focus to the field.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);
					itemEdit.requestFocus();
				} else {
					String newListItem = itemEdit.getText().toString();
					newListItem = encodeToUnicodeName(newListItem);
					// New items are appended after the existing ones with the "plain" (not struck)
					// flag; "|~|A|*|plain" becomes "|~|A|*|plain|~|B|*|plain" where B is the
					// encoded text.
					strListContent = strListContent + "|~|" + newListItem
							+ "|*|" + "plain";

					DatabaseHelper dbHelper = new DatabaseHelper(context);
					database = dbHelper.getWritableDatabase();

					ContentValues args = new ContentValues();
					args.put("listContent", strListContent);
					database.update("listdata", args, " _id = '" + my_id
							+ "'", null);
					database.close();

					loadAdapter();
					setListAdapter(m_adapter);
					// Clearing the field after the write leaves it ready for the next item.
					itemEdit.setText("");
				}
			}
		});

		// ---Toggle shaking off/on
		toggleShake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without voice recognition the toggle does nothing; the button is hidden then as
				// well.
				if (hasVoiceRecognition) {
					if (shakeOn) {
						shakeOn = false;
						toggleShake.setBackgroundResource(R.drawable.phone_dim);
					} else {
						shakeOn = true;
						toggleShake.setBackgroundResource(R.drawable.phone_shake);
					}
				}
			}
		});

		
		// --Open up the share dialog if list title has been entered and user
		// is registered and premium, else purchase or register
		launchShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a non-empty title the branches are tried in order: registered premium users
				// open ShareDialog with the encoded title, a non-premium user goes to ActivityMain
				// with tryingToPurchase, and a premium but unregistered user goes to
				// RegisterActivity with registerStatus "new". An empty title only shows the alert.
				if (titleEdit.getText().toString().length() > 0 && amIRegistered && hasPremium) {
					Intent intent = new Intent(RegularList.this, ShareDialog.class);
					String encodedTitle = encodeToUnicodeName(titleEdit.getText().toString());
					intent.putExtra("list_title", encodedTitle);
					intent.putExtra("from", "RegularList");
					startActivity(intent);
				}
				else if (titleEdit.getText().toString().length() > 0 && !hasPremium) {
					Intent intent = new Intent(RegularList.this, ActivityMain.class);
					intent.putExtra("tryingToPurchase", true);
					startActivity(intent);
				}
				else if (titleEdit.getText().toString().length() > 0 && !amIRegistered) {
					Intent intent = new Intent(RegularList.this, RegisterActivity.class);
					String encodedTitle = encodeToUnicodeName(titleEdit.getText().toString());
					intent.putExtra("list_title", encodedTitle);
					intent.putExtra("from", "RegularList");
					intent.putExtra("registerStatus", "new");
					startActivity(intent);
				}
				else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							RegularList.this);
					String alerttitle = getResources().getString(
							R.string.alert_empty_title);
					String alertmessage = getResources().getString(
							R.string.alert_empty_title_mess);
					alert.setTitle(alerttitle);
					alert.setMessage(alertmessage);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
					alert.show();
				}
			}
		});
		
		ImageButton goToHomeList = (ImageButton)findViewById(R.id.btn_home_list);
		goToHomeList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// An empty title field and no parsed items means nothing was entered, so the row
            	// inserted in onCreate is removed before going home; onKeyDown applies the same
            	// rule to the back key.
            	if (titleEdit.getText().length() < 1 && itemCount < 1) {
    				deleteUntitledList();
    			}
    			
   	        	Intent i = new Intent(RegularList.this, ActivityMain.class);
   				startActivity(i);
            }
            });
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listsmenu, menu);
		return true;
	}

	/**
	 * Handles only the clear-all menu entry; other ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = false;
		switch (item.getItemId()) {
		case R.id.menu_clearall:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String deleteTitle = getResources().getString(R.string.delete_all_title);
			String deleteMessage = getResources().getString(R.string.delete_all_message);
			alert.setTitle(deleteTitle);
			alert.setMessage(deleteMessage);
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirming empties the content and saves it; the next loadAdapter
							// finds no delimiter and sets itemCount to 0.
							strListContent = "";
							updateValueInDatabase("listContent",
									strListContent);
							loadAdapter();
							setListAdapter(m_adapter);
						}
					});
			String cancel = getResources().getString(R.string.cancel);
			alert.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			alert.setIcon(R.drawable.alert);
			alert.show();
			found = true;
			break;
		default:
			found = super.onOptionsItemSelected(item);
		}
		return found;
	}

	
	/**
	 * Draws one row per entry of m_parts, maps screen positions to storage indices when addToTop
	 * is set, and attaches click and long-click handlers that carry the storage index.
	 */
	public class ItemAdapter extends ArrayAdapter<Item> {

		/**
		 * Same list object as m_parts, passed in by onCreate, so changes made by loadAdapter show
		 * through it.
		 */
		private ArrayList<Item> objects;

		public ItemAdapter(Context context, int textViewResourceId,
				ArrayList<Item> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows are recycled: convertView is reused when given, otherwise a new row is
			// inflated.
			if (row == null) {
				LayoutInflater li = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = li.inflate(R.layout.listview_regular_list, null);
			}
			
			int toUse = position;
			// With addToTop, real items occupy positions 0 to itemCount - 2 and are shown newest
			// first, while the trailing blanks stay in place. Example with three items (itemCount
			// 4): position 0 maps to index 2, 1 to 1, and 2 to 0.
			if (addToTop && position < (itemCount-1)) {
				toUse = (itemCount - position) - 2;
			}

			Item i = objects.get(toUse);
			if (i != null) {
				TextView textview = (TextView) row.findViewById(R.id.tv_regular_list);
				ImageView imageview = (ImageView) row.findViewById(R.id.iv_regular_list);
				TextView textview2 = (TextView) row
						.findViewById(R.id.tv_regular_list2);
				
				textview.setText(i.getText());
				textview2.setText(i.getText());
				// The tags and the listeners below carry the storage index toUse, not the screen
				// position, so the handlers edit the matching entry of strListContent.
				textview.setTag(toUse);
				textview2.setTag(toUse);
				imageview.setTag(toUse);
				
				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				Integer theDrawable = null;
				// A "lined" entry gets the dim background and strikethrough on the second text
				// view; any other flag, including the " " of blank rows, gets the normal look.
				if (i.getLined().equals("lined")) {
					theDrawable = R.drawable.list_element_dim;
					textview2.setPaintFlags(textview2.getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					theDrawable = R.drawable.list_element;
					// The strike flag is cleared explicitly because a recycled row may still carry
					// it from a struck item.
					textview2.setPaintFlags(textview2.getPaintFlags()
							& (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				imageview.setImageResource(theDrawable);
			}
			String linedOrNot = i.getLined();
			// Blank rows get listeners too; the handlers ignore indices at or past itemCount - 1.
			row.setOnClickListener(new OnItemClickListener(toUse, linedOrNot));
			row.setOnLongClickListener(new OnItemLongClickListener(toUse));
			return row;
		}
	}

	
	// ------------------------------------------------------------------------
	// Helpers
	//
	
	// Loads regular list adapter, inflating the lined and plain strings
	public void loadAdapter() {

		// The first call only lays down blank rows and returns before the trailing fill, so
		// m_parts then holds exactly 35 entries.
		if (firstTime) {
			firstTime = false;
			// ---Fill adapter with 35 blank list items
			m_parts.clear();
            for (int i = 0; i < 35; i++) {
        	        Item toAdd = new Item(" ", " ");
        	    m_parts.add(toAdd);
            }
            return;
		} else {
			m_parts.clear();
			String appendTo = "";
			
			// Content without any "|~|", such as the empty string, has no items, so itemCount is 0
			// and only the blank rows follow.
			if (strListContent == null
					|| !(strListContent.indexOf("|~|") > -1)) {
				itemCount = 0;
			} else {
				// The string is decoded first so each item's text is readable; the split keeps the
				// empty piece before the first delimiter, which is why the loop starts at 1 and
				// itemCount is items plus one.
				String[] contentSplit = decodeDelimitedStr(strListContent).split("\\|\\~\\|");
				itemCount = contentSplit.length;
				for (int i = 1; i < itemCount; i++) {

					if (numberAllLists) {
						// Numbering uses the loop index, which starts at 1 because of the skipped
						// empty piece.
						appendTo = i + ". ";
					}

					String[] itemSplit = contentSplit[i].split("\\|\\*\\|");
					// itemSplit[1] is the plain or lined flag that getView uses for the
					// strikethrough.
					Item toAdd = new Item(appendTo + itemSplit[0], itemSplit[1]);
					m_parts.add(toAdd);
				}
			}
		}
		// ---Fill remaining adapter with 35 blank list items
		for (int i = 0; i < 35; i++) {
			// Blank entries pad the list after the real items; their indices are at or past
			// itemCount - 1, so the click and long-click handlers ignore them.
			Item toAdd = new Item(" ", " ");
			m_parts.add(toAdd);
		}
	}

	// Dismisses the progress dialog and closes the database
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.cancel();
		}
		// The helpers close the handle themselves; this covers a handle still open when the
		// activity ends.
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	// Creates the voice prompt dialog
	public void speak() {
		// Define Voice recognition Intent
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		
		// Grabs strings to let the user choose the prompt
		String thePromptItem = getResources().getString(R.string.item_prompt);
		String thePromptTitle = getResources().getString(R.string.item_prompt);
		String thePrompt = titleEdit.getText().toString().length() < 1 ? thePromptTitle : thePromptItem;

		// Specify package
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		// Give a hint to the recognizer about what the user is going to say
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Specify how many results you want to receive. The results will be sorted
		// where the first result is the one with higher confidence
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		// Prompt shown to the user in the recognizer dialog
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, thePrompt);
		// Recognition language taken from the user's preference
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
	    // If not already specified by EXTRA_LANGUAGE, specifies a user preference
		// for the recognition language. 
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePref);
	    // Specifies a language preference for recognition. If the recognizer cannot
	    // handle the preferred language, an alternative may be used.
	    intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, languagePref);
		// Start the Voice recognizer activity for the result.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	// ---When the speech engine is complete, this method is called
	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for other request codes pass straight to the superclass call at the end.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Collect the strings the recognition engine thought it heard
				ArrayList<String> textMatchList = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first, most confident match is used; the recognizer was asked for at
				// most one.
				if (!textMatchList.isEmpty()) {
					DatabaseHelper dbHelper = new DatabaseHelper(this);
					database = dbHelper.getWritableDatabase();

					if (fromTitle == true) {
						String suggestedTitle = capitalize(textMatchList.get(0));
						
						// ---Convert string into unicode
						String escapedVersion = suggestedTitle;
						escapedVersion = encodeToUnicodeName(escapedVersion);
						
						// The spoken title is rejected if any row in listdata already has the same
						// encoded title.
						Cursor c = database.rawQuery(
								"SELECT * FROM listdata WHERE listTitle = ?",
								new String[] { escapedVersion });
						// Accepting the title sets the field, which fires the title watcher and
						// saves it to row my_id; fromTitle is cleared so later results, including
						// those started by a shake, become items.
						if (c != null && c.getCount() <= 0) {
							fromTitle = false;
							titleEdit.setText(suggestedTitle);
							c.close();
							database.close();
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									RegularList.this);
							String alertTitle = getResources().getString(
									R.string.alert_dup_title);
							String alertMessage = getResources().getString(
									R.string.alert_dup_title_mess);
							alert.setTitle(alertTitle);
							alert.setMessage(alertMessage);
							alert.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									});
							alert.show();
							c.close();
							database.close();
						}
					} else {
						
						// An item cannot be added while the title is blank. The database opened
						// above is closed before the early return.
						if (titleEdit.getText().toString().trim().length() < 1) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									RegularList.this);
		            	    String alerttitle = getResources().getString(R.string.alert_empty_title);
		            	    String alertmessage = getResources().getString(R.string.alert_empty_title_mess);
		            	    alert.setTitle(alerttitle);
		            	    alert.setMessage(alertmessage);
		            		alert.setPositiveButton("OK", 
		                		new DialogInterface.OnClickListener() { 
		                      public void onClick(DialogInterface dialog, int whichButton) { 
		                    	  dialog.dismiss(); 
		                      }
		                });
		            		alert.show();
		            		database.close();
		                	return;
						}
						// Only the first character is upper-cased, so "milk and eggs" becomes
						// "Milk and eggs" before encoding.
						String str = textMatchList.get(0);
						// ---Modify the string before encoding
						str = str.substring(0, 1).toUpperCase() + str.substring(1);
						str = encodeToUnicodeName(str);
						// Appended after the existing items with the plain flag, in the same
						// layout as typed items.
						strListContent = strListContent + "|~|" + str + "|*|"
								+ "plain";

						ContentValues args = new ContentValues();
						args.put("listContent", strListContent);
						database.update("listdata", args, " _id = '" + my_id
								+ "'", null);
						database.close();

						loadAdapter();
						setListAdapter(m_adapter);
					}
				}
			} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
				// Each recognizer error code maps to its own string resource shown as a short
				// toast; a cancelled recognition (RESULT_CANCELED) matches none of these and shows
				// nothing.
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
	}

	// Create database record of the new list using a default title
	private void createBlankList(String titleSent) {

		// Inserts the row for this screen; it is called once from onCreate before any content
		// exists, so listContent is stored as the empty strListContent.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		database = dbHelper.getWritableDatabase();

		// Month and day are written without padding in the US locale, so month 3 and day 7 give
		// "3/7/" followed by the four-digit year.
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("M/d/yyyy", Locale.US); // specify type of date
																					// representation
		String currentDate = sdfDateTime.format(new Date(System
				.currentTimeMillis()));
		String type = "R";
		// The "untitled" marker from onCreate becomes the stored title "Untitled List"; any other
		// title is kept as passed.
		String title = titleSent.equals("untitled") ? "Untitled List" : titleSent;
		
		// --Encode the list title into its escaped unicode form
		title = encodeToUnicodeName(title);

		ContentValues values = new ContentValues();
		values.put("listTitle", title);
		values.put("listType", type);
		values.put("listContent", strListContent);
		values.put("sharedWith", "notShared");
		values.put("dateCreated", currentDate);
		values.put("dateModified", currentDate);

		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, in which case
		// later updates and deletes match no row.
		my_id = database.insert("listdata", null, values);

		database.close();
	}

	// Delete an untitled list for which no action has been saved/taken to it,
	// triggered on back or home button press
	private void deleteUntitledList() {

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		database = dbHelper.getWritableDatabase();

		// Removes only the row created by this screen.
		database.delete("listdata", "_id =" + my_id, null);
		database.close();
	}

	// A helper method to display toast messages to user
	void showToastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// Capitalize string passed in, except for common articles
	private static String capitalize(String string) {
		String result = null;

		// A null input returns null.
		if (string != null) {
			String[] wordArray = string.split(" ");
			int counter = 0;
			for (String w : wordArray) {
				// Reference comparison: on the first pass w is wordArray[0] itself, so the first
				// word is title-cased even when it is an article, and later words are checked
				// against the list. Example: "the list of milk" becomes "The List of Milk".
				if (w != wordArray[0]) {
					String[] articles = { "a", "an", "as", "and", "although",
							"at", "because", "but", "by", "for", "in", "is",
							"nor", "of", "on", "or", "so", "the", "up", "yet",
							"en", "la", "el", "de", "del", "dela", "y", "o" };
					boolean articleHit = false;
					for (String a : articles) {
						if (w.equals(a)) {
							articleHit = true;
							// counter tracks the array slot of w, so each word is written back in
							// place.
							wordArray[counter] = w;
							counter++;
							break;
						}
					}
					if (articleHit) {
						continue;
					}
				}
				// toTitleCase changes only the first character; the rest of the word is kept as
				// given.
				char[] array = w.toCharArray();
				array[0] = Character.toTitleCase(array[0]);
				wordArray[counter] = new String(array);

				counter++;
			}
			// Words are rejoined with single spaces.
			result = TextUtils.join(" ", wordArray);
		}
		return result;
	}

	// Used to retrieve the content of the list based on the DB row id
	public ArrayList<String> getItemInfo() {

		// Reads listContent of row my_id from the database rather than from strListContent; the
		// result holds one string when the row exists and is empty otherwise.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		database = dbHelper.getReadableDatabase();

		Cursor cursor = database.rawQuery(
				"SELECT * FROM listdata WHERE _id ='" + my_id + "'", null);
		ArrayList<String> result = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result.add(cursor.getString(cursor
						.getColumnIndex("listContent")));
			}
		}
		cursor.close();
		database.close();

		return result;
	}

	// Display the dialog concerning the long click of a list item
	// Options include moving the item up or down, editing the item's text, and
	// deleting the item.
	// position corresponds to the location of the item in the list - for
	// example the 3rd item in the list would be 2 on the zero-index based.
	private void showDialogOnLongClick(final int position) {

		// ---Make sure its not an empty string
		if (position < (itemCount - 1)) {

			// Only real items, at a storage index below itemCount - 1, open the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String[] itemSplit = null;

			ArrayList<String> listInfo = getItemInfo();
			String content = listInfo.get(0);

			if (content != null) {
				if (content.indexOf("|~|") > -1) {
					String[] contentSplit = content.split("\\|\\~\\|");
					// The stored string starts with "|~|", so the item at index position is piece
					// position + 1 after the split.
					itemSplit = contentSplit[position + 1].split("\\|\\*\\|");
				}
			}
			
			String delete = getResources().getString(R.string.delete);
			String edit = getResources().getString(R.string.edit);
			String moveUp = getResources().getString(R.string.move_up);
			String moveDown = getResources().getString(R.string.move_down);

			// The order of this array fixes the which values handled below: 0 move up, 1 move
			// down, 2 edit, 3 delete.
			final CharSequence[] items = { moveUp, moveDown, edit, delete };

			alert.setTitle(decodeFromUnicodeName(itemSplit[0]));
			alert.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

					case 0:

						String newContent = "";
						// substring(3) drops the leading "|~|" so the pieces line up with item
						// indices from 0.
						String[] splitContent = strListContent.substring(3)
								.split("\\|\\~\\|");

						// Needs at least two items and a non-first item. Example: items A,B,C
						// with position 2 gives A,C,B, so C moves up.
						if (splitContent.length >= 2 && position != 0) {

							// Rebuilds the string, writing the item at position into slot position
							// - 1 and the item above it into slot position; every other entry is
							// copied unchanged.
							for (int u = 0; u < splitContent.length; u++) {
								if (u != position && u != position - 1) {
									newContent += "|~|" + splitContent[u];
								} else if (u == position - 1) {
									newContent += "|~|"
											+ splitContent[position];
								} else {
									newContent += "|~|"
											+ splitContent[position - 1];
								}
							}
							strListContent = newContent;
							
							updateValueInDatabase("listContent", strListContent);

							loadAdapter();
							setListAdapter(m_adapter);
						}
						break;
					case 1:

						String newContents = "";
						String[] splitContents = strListContent.substring(3)
								.split("\\|\\~\\|");

						// Needs at least two items, and the item must not be the last one.
						// Position and position+1 swap places.
						if (splitContents.length >= 2
								&& position < splitContents.length - 1) {

							// Example: items A,B,C with position 0 give B,A,C, so A moves down;
							// entries outside the pair are copied unchanged.
							for (int u = 0; u < splitContents.length; u++) {
								if (u != position && u != position + 1) {
									newContents += "|~|" + splitContents[u];
								} else if (u == position) {
									newContents += "|~|"
											+ splitContents[position + 1];
								} else {
									newContents += "|~|"
											+ splitContents[position];
								}
							}
							strListContent = newContents;
							
							updateValueInDatabase("listContent",strListContent);

							loadAdapter();
							setListAdapter(m_adapter);
						}
						break;
					case 2:
						String editTitle = getResources().getString(
								R.string.edit_entry);
						String cancelText = getResources().getString(
								R.string.cancel);

						String[] splitStrListContent = strListContent
								.substring(3).split("\\|\\~\\|");

						// The current text is decoded to prefill the edit box.
						String[] twoParts = splitStrListContent[position]
								.split("\\|\\*\\|");

						AlertDialog.Builder alert = new AlertDialog.Builder(
								RegularList.this);
						final EditText input = new EditText(RegularList.this);
						alert.setView(input);
						alert.setTitle(editTitle);

						input.setText(decodeFromUnicodeName(twoParts[0]));

						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										String newStrContent = "";
										String[] splitStrListContent = strListContent
												.substring(3).split(
														"\\|\\~\\|");

										// The typed value is trimmed and encoded, and the rebuilt
										// entry keeps the item's existing plain or lined flag.
										String value = input.getText()
												.toString().trim();

										value = encodeToUnicodeName(value);

										// The string is split again from strListContent when OK is
										// pressed rather than reusing the split taken when the
										// dialog opened.
										for (int i = 0; i < splitStrListContent.length; i += 1) {

											if (i != position) {
												newStrContent += "|~|"
														+ splitStrListContent[i];
											} else {
												String[] twoParts = splitStrListContent[i]
														.split("\\|\\*\\|");
												newStrContent += "|~|" + value
														+ "|*|" + twoParts[1];
											}
										}
										strListContent = newStrContent;

										updateValueInDatabase("listContent",
												strListContent);

										loadAdapter();
										setListAdapter(m_adapter);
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
						// deleteItem returns true on every call, so the list is reloaded after
						// each delete.
						if (deleteItem(position)) {
							loadAdapter();
							setListAdapter(m_adapter);
						}
						break;
					}
				}
			});
			// The OK button just closes the menu without changing anything.
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}

	// Generic listener updater helper
	private void updateValueInDatabase(String field, String value) {
		// Writes one column of row my_id, opening and closing the database for this single update.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		database = dbHelper.getWritableDatabase();

		String strFilter = "_id=" + my_id;
		ContentValues arg = new ContentValues();
		arg.put(field, value);

		database.update("listdata", arg, strFilter, null);
		database.close();
	}
	
	// Deletes a specific list item
	private boolean deleteItem(int position) {
		// Rebuilds the string from every item except the one at position; A,B,C with position 1
		// leaves "|~|A…|~|C…". Removing the only item leaves an empty string, which loadAdapter
		// treats as no items.
		String newStrContent = "";
		String[] splitStrListContent = strListContent.substring(3).split(
				"\\|\\~\\|");

		for (int i = 0; i < splitStrListContent.length; i += 1) {

			if (i != position) {
				newStrContent += "|~|" + splitStrListContent[i];
			}
			// strListContent and the stored row are rewritten on every pass, so the value left
			// after the last pass is the complete result.
			strListContent = newStrContent;
			updateValueInDatabase("listContent", strListContent);
		}
		return true;
	}

	
	//
	// ------------------------------------------------------------------------
	// Accelerometer and Sensory Methods
	//
	
	// Used to keep track of a shake movement
	private void getAccelerometer(SensorEvent event) {
		double shakeSensitivity = Double.parseDouble(shakeSens);

		float[] values = event.values;
		float x = values[0];
		float y = values[1];
		float z = values[2];
		// Squared magnitude of the acceleration in units of g squared, about 1 at rest. Example:
		// readings (0, 0, 14) give 196 / 96.17 ≈ 2.04, which meets the default threshold of 2,
		// roughly 1.41 g.
		float accelerationSquared = (x * x + y * y + z * z)
				/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
		long actualTime = System.currentTimeMillis();

		if (accelerationSquared >= shakeSensitivity) {
			// A reading within 200 ms of the last accepted shake is ignored, so one shake gesture
			// does not start several recognizers.
			if (actualTime - lastUpdate < 200) {
				return;
			}
			// The timestamp updates even when shakeOn is off, so the debounce runs regardless of
			// the toggle.
			lastUpdate = actualTime;
			if (shakeOn) {
				if (hasVoiceRecognition) {
					speak();
				}
			}
		}
	}

	// Called when the accuracy of the registered sensor has changed
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Called when the sensor values have changed
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are handled, matching the single sensor registered in
		// onResume.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
		}
	}
	
	// Register sensor event listener on resume
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause so shake detection runs only while the activity is
		// in the foreground.
		sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	// Unregister sensor event listener on pause
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	
	//
	// ------------------------------------------------------------------------
	// Miscellaneous - Custom Objects and Methods
	//
	
	// Handle the back button pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			// Back with an empty title field and no items deletes the untouched row before going
			// home; returning true consumes the key, so the default back handling does not run.
			if (titleEdit.getText().length() < 1 && itemCount < 1) {
				deleteUntitledList();
			}
			
			Intent i = new Intent(getApplicationContext(), ActivityMain.class);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Used to handle proper unicode encoding and decoding
	private String decodeFromUnicodeName(String unicodeName) {
		// Splitting on "Z" leaves any text before the first Z at index 0, which is skipped; each
		// later piece is read as a hexadecimal character code. Example: "Z41Z42" splits into "",
		// "41" and "42" and becomes "AB". A piece that is not hexadecimal makes parseInt throw
		// NumberFormatException.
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

	private String decodeDelimitedStr(String encodedStr) {

		String readableStr = "";
		// Expects the string to begin with the three characters "|~|"; empty pieces are dropped,
		// and each remaining item has its text decoded while its flag is copied, keeping the same
		// delimited layout.
		String[] contentSplit = encodedStr.substring(3).split("\\|\\~\\|");
		for (int i = 0; i < contentSplit.length; i++) {
			if (!contentSplit[i].isEmpty()) {
				String[] theItem = contentSplit[i].split("\\|\\*\\|");
				String value = decodeFromUnicodeName(theItem[0]);
				readableStr += "|~|" + value + "|*|" + theItem[1];
			}
		}
		return readableStr;
	}

	// An object used for the list
	public class Item {
		public Item() {

		}

		public Item(String t, String l) {
			text = t;
			lined = l;
		}

		/**
		 * text is the display string; lined holds "lined" for a struck item, "plain" otherwise,
		 * and " " for blank padding rows.
		 */
		private String text;
		private String lined;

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

	// A click listener to handle strikethrough option of a list item and specifies
	// which points to draw a strike and which not 
	private class OnItemClickListener implements View.OnClickListener {

		/**
		 * Storage index of the item, as mapped by getView.
		 */
		private int mPosition;

		OnItemClickListener(int position, String type) {
			mPosition = position;
		}


		public void onClick(View v) {
			// Only real items react; padding rows at index itemCount - 1 or more are ignored.
			if (itemCount - 1 > mPosition) {

				String[] contentSplit = strListContent.substring(3).split("\\|\\~\\|");
				String[] itemSplit = contentSplit[mPosition].split("\\|\\*\\|");
				// Flips the flag: plain becomes lined and any other value becomes plain.
				itemSplit[1] = itemSplit[1].equals("plain") ? "lined" : "plain";
				contentSplit[mPosition] = itemSplit[0] + "|*|" + itemSplit[1];

				// The string is rebuilt with a "|~|" before each piece, matching the stored
				// layout.
				strListContent = "";
				for (int i = 0; i < contentSplit.length; i++) {
					strListContent = strListContent + "|~|" + contentSplit[i];
				}

				updateValueInDatabase("listContent", strListContent);
				loadAdapter();
				setListAdapter(m_adapter);
			}
		}
	}

	// A long click listener to handle editing an item
	private class OnItemLongClickListener implements View.OnLongClickListener {

		private int mPosition;

		OnItemLongClickListener(int position) {
			mPosition = position;
		}

		public boolean onLongClick(View v) {
			// This lets padding index itemCount - 1 through; showDialogOnLongClick applies the
			// stricter check.
			if (itemCount > mPosition) {
				showDialogOnLongClick(mPosition);
			}
			// Returning true consumes the long press, so the row's click listener does not also
			// fire.
			return true;
		}
	}

}
