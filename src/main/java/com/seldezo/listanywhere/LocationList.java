/*
 * Shows one saved list from the local SQLite table listdata as an editable screen, and keeps the
 * database row, the on-screen rows and any shared copies in step. onCreate loads the row into
 * strListContent, which is the working copy of the list; every edit rewrites that string, saves it
 * with a database update and rebuilds the adapter through loadAdapter. When the list is shared,
 * each change also sends the whole row to a web service on a background task. Items can also be
 * added by voice, which a button or a phone shake starts. A broadcast reloads the list when
 * another device changes it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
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

/**
 * The activity also listens to the accelerometer so that a shake can start voice input; onResume
 * registers the listener and onPause removes it.
 */
public class LocationList extends ListActivity implements SensorEventListener 
{
	/**
	 * Request code passed to startActivityForResult in speak and checked in onActivityResult to
	 * pick out recognizer results.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
	/**
	 * Decoded, readable title of the open list; postMessage encodes it again to find the row by
	 * title.
	 */
	private static String listTitle = "";
	/**
	 * Whole list in its stored form: each item is "|~|" followed by encoded text, "|*|" and either
	 * "plain" or "lined", so it always starts with "|~|" unless empty.
	 */
	private String strListContent = "";
	/**
	 * Last payload built by postMessage: nine fields joined with "|%|".
	 */
	private static String strToPost = "";
	private static String myName = "";
	/**
	 * Raw sharedWith column value, kept only when the list is shared; postMessage passes it as the
	 * recipients.
	 */
	private static String shareList = "";
	private boolean hasPremium;
	private boolean addToTop;
	private boolean hasVoiceRecognition;
	private boolean numberAllLists;
	private SQLiteDatabase database;
	private EditText titleEdit;
	private EditText itemEdit;
	private boolean amIRegistered;
	private boolean isSharing;
	private boolean shakeEnabled;
    /**
     * When true, loadAdapter shows only blank padding rows and then clears the flag; it is set
     * when the stored content is empty or undo removes the last item.
     */
    private boolean firstTime;
    /**
     * Chooses where a voice result goes: true puts it in the title, false appends it as a new
     * item.
     */
    private boolean fromTitle;
    private String listAddress;
    private String listNumbers;
    /**
     * Backing list for m_adapter; loadAdapter clears and refills it in place, so the adapter
     * always shows the same list object.
     */
    private ArrayList<Item> m_parts = new ArrayList<Item>();
    /**
     * _id of the listdata row that every update on this screen targets; the broadcast receiver may
     * replace it.
     */
    private Integer my_id = 0;
    private ItemAdapter m_adapter;
	ListView listview;
    /**
     * Number of pieces from splitting the content on "|~|", counting the empty piece before the
     * leading delimiter, so the real item count is itemCount - 1. Rows at index itemCount - 1 or
     * higher are padding.
     */
    public int itemCount;
    int textlength = 0;
    private String thePlaceInfo;
    /**
     * Shake threshold as text, parsed to a double on every sensor event; it is compared with
     * squared acceleration in units of g squared.
     */
    private String shakeSens = "2";
    private String languagePref = "";
    private String defaultLocale = "";
    private SensorManager sensorManager;
    /**
     * Time in milliseconds of the last shake that passed the threshold, used to ignore shakes less
     * than 200 ms apart.
     */
    private long lastUpdate;
    /**
     * Set by the long-press actions that change the list, so that one share post is sent after the
     * action is chosen.
     */
    private boolean set = false;
    /**
     * Runtime shake toggle, first taken from the ShakeEnabled preference and then flipped by the
     * shake button.
     */
    private boolean shakeOn = true; 
	private String myRowNumber = "";
	ProgressDialog pDialog;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list);
        
        // Keeps the display on while the list is open.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
	    // Application-wide registration of the update receiver; onDestroy removes it. onResume and
	    // onPause also register and remove the same receiver with LocalBroadcastManager.
	    registerReceiver(receiver,new IntentFilter("com.seldezo.listanywhere.UpdateList"));
        
	    titleEdit = (EditText) findViewById(R.id.editTextTitle); //Editable title
	    itemEdit = (EditText) findViewById(R.id.editTextItem); //Field to type item
	    
	    // All user settings come from the default shared preferences; the missing-key defaults
	    // decide the behaviour on a first run.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    amIRegistered = prefs.getBoolean("Registered", false);
	    hasPremium = prefs.getBoolean("HasPremium", false);
	    languagePref = prefs.getString("LanguagePref", "");
	    defaultLocale = prefs.getString("DefaultLocale", "");
	    hasVoiceRecognition = prefs.getBoolean("HasVoice", false);
	    prefs.getBoolean("ShowedVoiceToast", false);
	    shakeSens = prefs.getString("ShakeSensitivity", "");
	    // An empty stored sensitivity falls back to "2", so getAccelerometer always has a number
	    // to parse.
	    shakeSens = (shakeSens.equals("")) ? "2" : shakeSens;
	    shakeEnabled= prefs.getBoolean("ShakeEnabled", false);
	    numberAllLists= prefs.getBoolean("NumberAllLists", false);
	    addToTop= prefs.getBoolean("AddToTop", false);
	    myName = prefs.getString("Username", "");
	    myRowNumber = prefs.getString("UserRowId", "");
	    
	    // The DefaultLocale preference is used when no language was chosen; the locale must change
	    // before any string resource is read below.
	    languagePref = (languagePref.equals("")) ? defaultLocale : languagePref;
	    changeLocale(languagePref);
	    
        String appTitle = getResources().getString(R.string.app_name);
	    // Premium users see " +" appended to the app name in the title bar.
	    if (hasPremium)
		{
        	appTitle = appTitle + " +";
        	setTitle(appTitle);
		}
	    else
        	setTitle(appTitle);
	    
	    ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
	    final ImageButton btnShake = (ImageButton) findViewById(R.id.btnShake);
	    TextView tv_shareNumber = (TextView) findViewById(R.id.tv_share_number);
 
	    // The shake icon shows the starting state of shakeOn: phone_shake when on, phone_dim when
	    // off.
	    if (shakeEnabled)  //Phone shake or not
	    {
	    	shakeOn=true;
			btnShake.setBackgroundResource(R.drawable.phone_shake);
	    }
	    else
	    {
	    	shakeOn=false;
		    btnShake.setBackgroundResource(R.drawable.phone_dim);
	    }
	    
	    if (titleEdit.getText().length() > 0)
	    	fromTitle = false;
	    
	    String theQuery = "";
	    // The list_id extra picks the row. "a|5" (two or more parts) selects _id 5 directly. A
	    // single value such as "3" is a 1-based position in _id order, so the query uses OFFSET 2
	    // to get the third row.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) 
	    {
	    	String received = extras.getString("list_id");
	    	// The pipe has to be escaped because String.split takes a regular expression.
	    	String[] split = received.split("\\|");
	    	String listIDstr;
	    	if (split.length<2)
	    		listIDstr = split[0];
	    	else
	    		listIDstr = split[1];
	    	if (split.length>1)
	    	{
	    		theQuery = "SELECT * FROM listdata WHERE _id ='" + listIDstr + "'";
            }
	    	else
	    	{
	    		// parseInt throws on non-numeric text; with only one part this value must be a row
	    		// position.
	    		Integer thisListID = Integer.parseInt(listIDstr);
	    		theQuery = "SELECT * FROM listdata ORDER BY _id LIMIT 1 OFFSET '" + (thisListID-1) + "'";
	    	}
	    }
	    
	    DatabaseHelper openHelper = new DatabaseHelper(this);
	    database = openHelper.getReadableDatabase();
	    Cursor cursor = database.rawQuery(theQuery, null);
	    ArrayList<String> listInfo = new ArrayList<String>();
	    if (cursor != null)
	    {
		    if (cursor.moveToFirst())
		    {
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("listTitle")));
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("listContent")));
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("locationAddress")));
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("locationNumbers")));
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("_id")));
		    	listInfo.add(cursor.getString(cursor.getColumnIndex("sharedWith")));
		    }
	    }
	    cursor.close();
	    database.close();
	    
	  	// listInfo holds title, content, address, numbers, _id and sharedWith in that order. The
	  	// get calls assume the query found a row; with no row the list is empty and get throws.
	  	if (!listInfo.get(5).equals("notShared"))
	  	{
	  		shareList = listInfo.get(5);
	  		isSharing = true;
	  	}
	  	
	  	listTitle = decodeFromUnicodeName(listInfo.get(0));
	    titleEdit.setText(listTitle);
	    strListContent = listInfo.get(1).toString();
		listAddress = decodeFromUnicodeName(listInfo.get(2).toString());
		listNumbers = listInfo.get(3).toString();
		my_id = Integer.parseInt(listInfo.get(4).toString());
		// Empty stored content means a new list, so loadAdapter shows padding rows only.
		firstTime = (strListContent.length()<1) ? true : false;
		thePlaceInfo = listTitle + "|" + listAddress + "|" + listNumbers;
		
		// Stored content may contain backslash-escaped quotes; they are turned back into plain
		// quotes before use.
		strListContent = strListContent.replace("\\'", "'");
	    
		if (isSharing)
	  	{
			// sharedWith is comma-separated; the badge shows the number of parts minus one, so
			// "x,y,z" shows 2. A single part counts as not shared, and the matching listType is
			// written back through setSharedOrNot.
			String[] sharingArray = shareList.split(",");
			if (sharingArray.length>1)
			{
				btnShare.setBackgroundResource(R.drawable.btn_shared);
				String numberOfShares = String.valueOf(sharingArray.length-1);
				tv_shareNumber.setText(numberOfShares);
				setSharedOrNot(true);
			}
			else
			{
				btnShare.setBackgroundResource(R.drawable.btn_share);
				tv_shareNumber.setText("");
				setSharedOrNot(false);
			}
	  	}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
       
        // loadAdapter must fill m_parts before the adapter wraps it.
        loadAdapter();
        m_adapter = new ItemAdapter(this,R.layout.listview_regular_list, m_parts);
        setListAdapter(m_adapter);

	    // Focusing the item field while the title is blank shows a warning dialog; it does not
	    // block typing.
	    itemEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	    {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) 
	        {
	            if (titleEdit.getText().toString().trim().length() < 1 && hasFocus)
	            {
	                AlertDialog.Builder alert = new AlertDialog.Builder(LocationList.this);
	                String alertTitle = getResources().getString(R.string.alert_empty_title);
	                String alertMessage = getResources().getString(R.string.alert_empty_title_mess);			    
	                alert.setTitle(alertTitle);
	                alert.setMessage(alertMessage);
	                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	            	{
	            		public void onClick(DialogInterface dialog, int which) 
	            		{
	            			dialog.dismiss();
	            		}
	            	});
	                alert.show();
	            }
	        } 
	    });
	    
	    ImageButton voiceTitle = (ImageButton) findViewById(R.id.btnMic);
	    ImageButton voiceItem = (ImageButton) findViewById(R.id.btnMic2);  
	    // Without voice recognition both mic buttons and the shake toggle are hidden;
	    // getAccelerometer also checks hasVoiceRecognition before starting speech.
	    if (!hasVoiceRecognition)
	    {
	    	voiceTitle.setVisibility(View.GONE);
	    	voiceItem.setVisibility(View.GONE);
	    	btnShake.setVisibility(View.GONE);
	    }
	    voiceTitle.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				fromTitle = true;
				speak();
			}
		});
	    voiceItem.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// An item added by voice needs a title first, the same rule as the item field's
				// focus check.
				if (titleEdit.getText().toString().trim().length() < 1)
				{
	                AlertDialog.Builder alert = new AlertDialog.Builder(LocationList.this);
	                String alertTitle = getResources().getString(R.string.alert_empty_title);
	                String alertMessage = getResources().getString(R.string.alert_empty_title_mess);			    
	                alert.setTitle(alertTitle);
	                alert.setMessage(alertMessage);
	                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	            	{
	            		public void onClick(DialogInterface dialog, int which) 
	            		{
	            			dialog.dismiss();
	            		}
	            	});
	                alert.show();
				}
				else
				{
					fromTitle=false;
					speak();
				}
			}
		});
	    
	    // Only flips the in-memory toggle and its icon; the ShakeEnabled preference is not
	    // changed.
	    btnShake.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				if(shakeOn)
		    	{
		    		shakeOn=false;
				    btnShake.setBackgroundResource(R.drawable.phone_dim);
		    	}
		    	else
		    	{
		    		shakeOn=true;
			    	btnShake.setBackgroundResource(R.drawable.phone_shake);
		    	}
			}
		});
	    
	    btnShare.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) {
				// Branches are tried in order, and all of them need a non-empty title. A
				// registered premium user opens ShareDialog, a non-premium user is sent to
				// ActivityMain to buy, and a premium user who is not registered goes to
				// RegisterActivity. The title is passed in its encoded form.
				if (titleEdit.getText().toString().length()>0 && amIRegistered==true && hasPremium)
				{
					Intent intent = new Intent(LocationList.this, ShareDialog.class);
					intent.putExtra("list_title",encodeToUnicodeName(titleEdit.getText().toString()));
					intent.putExtra("from", "LocationList");
					startActivity(intent);
				}
				else if (titleEdit.getText().toString().length()>0 && hasPremium==false)
				{
					Intent intent = new Intent(LocationList.this, ActivityMain.class);
					intent.putExtra("tryingToPurchase", true);
					startActivity(intent);
				}
				else if (titleEdit.getText().toString().length()>0 && amIRegistered==false)
				{
					Intent intent = new Intent(LocationList.this, RegisterActivity.class);
					intent.putExtra("list_title",encodeToUnicodeName(titleEdit.getText().toString()));
					intent.putExtra("from", "LocationList");
					intent.putExtra("registerStatus", "new");
					startActivity(intent);
				}
			}
		});
	    
	    ImageButton undobtn = (ImageButton) findViewById(R.id.btn_undo);  
	    undobtn.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// A length of 3 or more after the split (the empty leading piece plus two items)
				// means at least two items, so only the last "|~|" segment is cut off. With one
				// item or none, the list is reset to empty.
				String[] splitToCheck = strListContent.split("\\|~\\|");
				if (splitToCheck.length>=3)
				{
					//get rid of the last item added
					strListContent = strListContent.substring(0,strListContent.lastIndexOf("|~|"));
				}
				else
				{
					itemCount=0;
					firstTime=true;
					strListContent = "";
				}
			  	// The undone content is written straight to this row; a fresh helper and
			  	// connection are opened and then closed each time.
			  	DatabaseHelper openHelper = new DatabaseHelper(LocationList.this); 
			  	database = openHelper.getWritableDatabase();
			  	ContentValues values = new ContentValues();
				values.put("listContent", strListContent); 
				database.update("listdata", values, 
					" _id = '" + String.valueOf(my_id) + "'", null);
				database.close();
				
		        loadAdapter();
		        setListAdapter(m_adapter);
		        
				// Shared lists push every change so the other devices get the new content.
				if (isSharing)
					postMessage(shareList);
			}
		});
	    
	    ImageButton addbtn = (ImageButton) findViewById(R.id.btn_additem);
		addbtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// An empty field just brings up the keyboard and focuses the field instead of
				// adding a blank item.
				if (itemEdit.getText().toString().equals(""))
				{
					//display keyboard and set focus
				    InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    lManager.toggleSoftInput(0, 0);
				    itemEdit.requestFocus();
				}
				else
				{
					String newListItem = itemEdit.getText().toString();

					newListItem = encodeToUnicodeName(newListItem);

					// New items go at the end of the stored string and always start as "plain";
					// the display order is reversed in getView when AddToTop is set.
					strListContent = strListContent + "|~|" + newListItem + "|*|plain";
					
				  	DatabaseHelper openHelper = new DatabaseHelper(LocationList.this); 
				  	database = openHelper.getWritableDatabase();
				  	ContentValues values = new ContentValues();
					values.put("listContent", strListContent); 
					database.update("listdata", values, 
						" _id = '" + String.valueOf(my_id) + "'", null);
					database.close();
					
			        loadAdapter();
			        setListAdapter(m_adapter);
			        
					// The field is cleared only after the item is saved and the rows are rebuilt.
					itemEdit.setText("");
					
					 if (isSharing)
						 postMessage(shareList);
				}
			}
		});

	    ImageButton showInfoBtn = (ImageButton) findViewById(R.id.btn_i); //Shows the place info
	    showInfoBtn.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				 // Sends the title, address and numbers as one "|"-joined string built in
				 // onCreate.
				 Intent i = new Intent(LocationList.this, SinglePlaceDialogActivity.class);
				 i.putExtra("placeInfo", thePlaceInfo);
				 startActivity(i);
			}
		});
	    
	    ImageButton goToHomeList = (ImageButton) findViewById(R.id.btn_home_list); 
	    goToHomeList.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				Intent i = new Intent(LocationList.this, ActivityMain.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Inflates the list menu; its only handled item is Clear All in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		getMenuInflater().inflate(R.menu.listsmenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retVal = true;

		// Clear All asks for confirmation first; any other item goes to the superclass, whose
		// result is returned.
		switch(item.getItemId())
		{
		case R.id.menu_clearall:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    String delete_title = getResources().getString(R.string.delete_all_title);
		    String delete_message = getResources().getString(R.string.delete_all_message);
		    alert.setTitle(delete_title);
		    alert.setMessage(delete_message);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
			    	  // Clearing writes an empty string to the row. firstTime stays false, so
			    	  // loadAdapter takes its normal path, finds no "|~|" and shows padding only.
			    	  // Unlike the other edits, this branch does not post to shared users.
			    	  strListContent = ""; 
			    	  updateValueInDatabase("listContent", strListContent);
						
				      loadAdapter();
				      setListAdapter(m_adapter);
				}
	      	});
			String cancel = getResources().getString(R.string.cancel);
			alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
      		alert.setIcon(R.drawable.alert);
        	alert.show();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}
	
	/**
	 * Reads the row back from the database by encoded title rather than using strListContent, so
	 * it sends exactly what was last saved. toWhom is the raw sharedWith value.
	 */
	public void postMessage(String toWhom)
	{
		String listtype = "";
		String listcontent = "";
		String locationaddress = "";
		String locationnumbers = "";
		String sharedwith = "";
		String datecreated = "";			
		String datemodified = "";			

		DatabaseHelper openHelper = new DatabaseHelper(this); 
		database = openHelper.getReadableDatabase();
		String encodedTitle = encodeToUnicodeName(listTitle);
		// Column indexes are looked up once before the cursor moves. If no row matches, every
		// field stays an empty string and the post still goes out.
		Cursor cursor = database.rawQuery("Select * from listdata where listTitle = '" + encodedTitle + "'", null);
		Integer lt = cursor.getColumnIndex("listType");
		Integer lc = cursor.getColumnIndex("listContent");
		Integer la = cursor.getColumnIndex("locationAddress");
		Integer ln = cursor.getColumnIndex("locationNumbers");
		Integer sw = cursor.getColumnIndex("sharedWith");
		Integer dc = cursor.getColumnIndex("dateCreated");
		Integer dm = cursor.getColumnIndex("dateModified");
		if(cursor.moveToFirst())
		{
			listtype = cursor.getString(lt);
			listcontent = cursor.getString(lc);
			locationaddress = cursor.getString(la);
			locationnumbers = cursor.getString(ln);
			sharedwith = cursor.getString(sw);
			datecreated = cursor.getString(dc);
			datemodified = cursor.getString(dm);
		}
		cursor.close();
		database.close();
		
		// Field order: sender name, encoded title, type, content, address, numbers, sharedWith,
		// created and modified dates.
		strToPost = myName + "|%|" + encodeToUnicodeName(listTitle) + "|%|" + listtype
				 + "|%|" + listcontent +  "|%|" + locationaddress + "|%|" + locationnumbers + "|%|" + sharedwith + "|%|" + datecreated + "|%|" + datemodified;
		
		// Network work runs on the AsyncTask thread; the result is handled in onPostExecute on the
		// UI thread.
		MyAsyncTask task = new MyAsyncTask();  
		task.execute(strToPost, toWhom);
	}
	
    /**
     * Rebuilds m_parts from strListContent. Callers then call setListAdapter again so the list
     * view redraws.
     */
    public void loadAdapter() 
    {	//Builds the regular list display
	    
    	// After a new or emptied list, the first call shows blank rows and clears the flag, so the
    	// next call parses content.
    	if (firstTime)
	    {
			firstTime=false;
			m_parts.clear();
			// Thirty-five blank rows fill the screen so that it looks like ruled paper; blank
			// items have lined = " ", so they never draw as struck through.
			for (int i = 0; i < 35; i++)
			{
				m_parts.add( new Item(" ", " "));
			}
	    }
	    else
	    {
	    	m_parts.clear();
	    	String appendTo = "";
	    	if(strListContent!=null&&strListContent.indexOf("|~|")>-1)
	    	{
	    		// The text is decoded before splitting; the decoded string keeps the leading
	    		// "|~|", so index 0 is empty and real items start at index 1.
	    		String [] contentSplit = decodeDelimitedStr(strListContent).split("\\|~\\|"); 
	    		// For "|~|A|*|plain|~|B|*|lined", itemCount is 3: the empty piece plus two items.
	    		itemCount = contentSplit.length;
	    		// With NumberAllLists, the prefix is the 1-based item number, "1. " then "2. ".
	    		// When it is off, appendTo stays empty.
	    		for (int i = 1; i<itemCount; i++) 
	    		{
	    			if (numberAllLists)
	    		      appendTo = i + ". ";
	    			// itemSplit[1] is the state, "plain" or "lined", which getView uses to choose
	    			// the drawable and strike-through.
	    			String [] itemSplit = contentSplit[i].split("\\|\\*\\|");
	    			m_parts.add( new Item(appendTo + itemSplit[0], itemSplit[1]));
	    		}
	    	} 
	    	else
	    	{
	        	itemCount = 0;
	        }
	      // The padding comes after the real items in both branches, so the row index of an item
	      // equals its index in the content without the leading empty piece.
	      for (int i = 0; i < 35; i++)
		  {
		    m_parts.add( new Item(" ", " "));
		  }
	    }
    }
    
    /**
     * One display row: text is what is shown and lined holds the state word ("plain", "lined" or a
     * blank for padding).
     */
    public class Item
    {
    	private String text;
    	private String lined;
    	
    	public Item()
    	{
    		  
    	}
    	public Item(String t, String l)
    	{
    		 text=t;
    		 lined=l;
    	} 
    	
    	public String getText()
    	{
    		return text;
    	}
		public void setText(String text)
		{
			this.text = text;
		}
		public String getLined()
		{
			return lined;
		}
		public void setLined(String lined)
		{
			this.lined = lined;
		}
    } 
    /**
     * Adapter over m_parts that can show items in reverse and binds click handlers that know which
     * stored item a row is.
     */
    public class ItemAdapter extends ArrayAdapter<Item> 
    {
        private ArrayList<Item> objects;
        public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) 
        {
                super(context, textViewResourceId, objects);
                this.objects = objects;
        }

        /**
         * Row views are reused when Android passes a convertView and inflated only when it is
         * null.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View row = convertView;
                if (row == null) 
                {
	                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                row = inflater.inflate(R.layout.listview_regular_list, null);
                }

                int toUse = position;
                // With AddToTop, real item rows are mirrored: with 3 items itemCount is 4, so
                // positions 0, 1, 2 map to 2, 1, 0. Padding rows (position 3 and up) map to
                // themselves.
                if(addToTop&&position<itemCount-1)
                {
                	toUse = itemCount-position-2;
                }
                
                // toUse, not position, is the index into the item list and into the stored
                // content, so clicks act on the item actually shown.
                Item i = objects.get(toUse);
                
                if (i != null) 
                {
                        TextView textview = (TextView) row.findViewById(R.id.tv_regular_list);
                        ImageView imageview = (ImageView) row.findViewById(R.id.iv_regular_list);
                        TextView textview2 = (TextView) row.findViewById(R.id.tv_regular_list2);
                        textview.setText(i.getText());
                        textview2.setText(i.getText());
                        textview.setTag(toUse);
                        textview2.setTag(toUse);
                        imageview.setTag(toUse);
                        imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                        Integer theDrawable;
                        // Lined items get the dim background and strike-through on the second text
                        // view; plain items have the flag cleared, which a reused row needs.
                        if (i.getLined().equals("lined"))
                        {
                        	theDrawable = R.drawable.list_element_dim;
                        	textview2.setPaintFlags(textview2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        else
                        {
                        	theDrawable = R.drawable.list_element;
                        	textview2.setPaintFlags(textview2.getPaintFlags() &(~ Paint.STRIKE_THRU_TEXT_FLAG));
                        }
                        imageview.setImageResource(theDrawable);
                }
                String linedOrNot = i.getLined();
                // Click toggles plain or lined, and long-press opens the action dialog; both get
                // the stored index.
                row.setOnClickListener(new OnItemClickListener(toUse,linedOrNot));
                row.setOnLongClickListener(new OnItemLongClickListener(toUse));
                return row;
        }
    }
    
    /**
     * Removes the receiver registered in onCreate and closes the shared database field if a
     * handler left it open.
     */
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	unregisterReceiver(receiver);
    	if (database != null && database.isOpen()) 
    	{
            database.close();
          }
    }
    
    /**
     * Starts the platform speech recognizer for one free-form result in the chosen language. The
     * answer comes back in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
     */
    public void speak() 
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);        
        String thePrompt = getResources().getString(R.string.item_prompt);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, thePrompt);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePref);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, languagePref);
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }
	 
    // Handle the results from the voice recognition activity.
    @SuppressLint("DefaultLocale")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only recognizer results are handled here; other request codes go straight to the
        // superclass.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) 
        {
            if (resultCode == RESULT_OK) 
            {
            	ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            if (!textMatchList.isEmpty()) 
	            {
	          	  	DatabaseHelper openHelper = new DatabaseHelper(this); 
	          	  	database = openHelper.getWritableDatabase();
  		            // fromTitle, set before speak was called, decides whether the first match
  		            // becomes the title or a new item.
  		            if (fromTitle)
  		            {
  		            	// The spoken title is title-cased, then encoded the same way as stored
  		            	// titles so that the duplicate query can match it.
  		            	String suggestedTitle = capitalize(textMatchList.get(0));
  		            	String escapedVersion = suggestedTitle;

  		            	escapedVersion = encodeToUnicodeName(escapedVersion);
  		            	
  		            	Cursor c = database.rawQuery("SELECT * FROM listdata WHERE listTitle = '" + escapedVersion + "'", null);
  		    	        // A title already used by any row is refused with a dialog; otherwise it
  		    	        // only fills the title field and is not saved here.
  		    	        if (c == null||c.getCount()>0) 
	  		    	    {
    		                AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		                String alertDupTitle = getResources().getString(R.string.alert_dup_title);
    		                String alertDupMessage = getResources().getString(R.string.alert_dup_title_mess);			    
    		                alert.setTitle(alertDupTitle);
    		                alert.setMessage(alertDupMessage);
    		                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
    		            	{
    		            		public void onClick(DialogInterface dialog, int which) 
    		            		{
    		            			dialog.dismiss();
    		            		}
    		            	});
    		                alert.show();
  		    	        	c.close();
            	            database.close();
	  		    	        }
  		    	        else 
  		    	        {
  		    	        	fromTitle = false;
  		    	        	titleEdit.setText(suggestedTitle);
  		    	        	c.close();
                	        database.close();
  		    	        } 
  		            }
  		            else
  		            {
  		            	// Another empty-title check, since the title may have been cleared while
  		            	// the recognizer was open; the early return leaves the opened database
  		            	// alone.
  		            	if (titleEdit.getText().toString().trim().length() < 1)
	  		    	    {
  		            		AlertDialog.Builder alert = new AlertDialog.Builder(this);
  		            		String alertTitle = getResources().getString(R.string.alert_empty_title);
  		            		String alertMessage = getResources().getString(R.string.alert_empty_title_mess);			    
  		            		alert.setTitle(alertTitle);
  		            		alert.setMessage(alertMessage);
  		            		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
  		            		{
  		            			public void onClick(DialogInterface dialog, int which) 
  		            			{
  		            				dialog.dismiss();
  		            				}
  		            			});
  		            		alert.show();
  		                	return;
  		            	}
  		            	else
  		            	{
  		            		String str = textMatchList.get(0);   // add as an item to the end of the string
  		            		// Only the first character is upper-cased; an empty match would make
  		            		// substring throw.
  		            		str = str.substring(0, 1).toUpperCase() + str.substring(1);
  		            		
  		            		str = encodeToUnicodeName(str);
  		            		// Appended and saved the same way as a typed item, using the database
  		            		// opened above.
  		            		strListContent = strListContent + "|~|" + str + "|*|plain";
  		        	      	
  		        	      	ContentValues values = new ContentValues();
	        					values.put("listContent", strListContent); 
	        					database.update("listdata", values, 
	        						" _id = '" + String.valueOf(my_id) + "'", null);
	        					database.close();
  		        	      	
  		        	      	loadAdapter();
							setListAdapter(m_adapter);
							if (isSharing)
								postMessage(shareList);
  		            	}
  		            }
	            }       
            }
            else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) 
            {
    			// Each recognizer error code shows its own localized toast; other result codes,
    			// such as cancel, show nothing.
    			String audioError = getResources().getString(R.string.audio_error); 
    			showToastMessage(audioError);
            } 
            else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) 
            {
            	String clientError = getResources().getString(R.string.client_error); 
    			showToastMessage(clientError);
            } 
            else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) 
            {	
            	String networkError = getResources().getString(R.string.network_error); 
    			showToastMessage(networkError);
            } 
            else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) 
            {
            	String noMatchError = getResources().getString(R.string.no_match_error); 
    			showToastMessage(noMatchError);
            } 
            else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) 
            {
            	String serverError = getResources().getString(R.string.server_error); 
    			showToastMessage(serverError);
            }           
        }
        // Always passed to the superclass after local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
 
    void showToastMessage(String message) 
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
 
	/**
	 * Title-cases a phrase: the first word always gets a capital, and later words in the
	 * small-word list are left as they are. For example, "milk and eggs" gives "Milk and Eggs".
	 */
	private static String capitalize(String string)
    {
        if (string == null) 
          return null;
 
        // Splitting on single spaces means two spaces in a row give an empty word.
        String[] wordArray = string.split(" ");
        int i = 0;

        for (String word : wordArray) 
        {
        	// The first word skips the small-word check, so "the list" becomes "The List".
        	if (word != wordArray[0])
        	{
            	String[] lowercaseWords = {"a", "an", "as", "and", "although", "at", "because", "but", "by", "for", "in", "is", "nor", "of", "on", "or", "so", "the", "to", "up", "yet", "en", "la", "el", "de", "del", "dela", "y", "o"};
            	boolean foundIt = false;
            	for (String word2: lowercaseWords)
            	{
            		if (word.equals(word2))
            		{	
            			wordArray[i++] = word;
            			foundIt = true;
                		break;
                	}
            	}
            	if (foundIt)
                	continue;
            }
            // Only the first character changes; the rest of the word keeps its case.
            char[] characterArray = word.toCharArray();
            characterArray[0] = Character.toTitleCase(characterArray[0]);
            wordArray[i++] = new String(characterArray);
        }
        return TextUtils.join(" ", wordArray);
    }
    
    /**
     * Reads the saved listContent of row my_id fresh from the database; the result holds one
     * element, or none if the row is missing.
     */
    public ArrayList<String> getItemInfo()
    {
  	  	DatabaseHelper openHelper = new DatabaseHelper(this); 
  	  	database = openHelper.getReadableDatabase();
	    Cursor cursor = database.rawQuery("SELECT * FROM listdata WHERE _id ='" + my_id + "'", null);
	    ArrayList<String> returnValue = new ArrayList<String>();
	    if (cursor != null)
	    {
		    if (cursor.moveToFirst())
		      returnValue.add(cursor.getString(cursor.getColumnIndex("listContent")));
	    }
	    cursor.close();
	    database.close();
  	  	return returnValue;
    }
    
    /**
     * Opens the action dialog for a long-pressed item; position is the stored index without the
     * leading empty piece.
     */
    private void showDialogOnLongClick(final int position)  
    {
    	// Padding rows (index itemCount - 1 and above) get no dialog.
    	if (position < itemCount - 1)
    	{
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        String[] itemSplit = null;
	        // The dialog title comes from the saved content, so position + 1 is used to skip the
	        // empty piece before the first "|~|".
	        ArrayList<String> listInfo = getItemInfo();
			
	    	String content = listInfo.get(0);
			if(content!=null&&content.indexOf("|~|")>-1)
			{
				String[] contentSplit = content.split("\\|~\\|");
				itemSplit = contentSplit[position+1].split("\\|\\*\\|");
			}

			String delete = getResources().getString(R.string.delete);
			String edit = getResources().getString(R.string.edit);
			String moveUp = getResources().getString(R.string.move_up);
			String moveDown = getResources().getString(R.string.move_down);
	        // The order of the options sets the which values in the switch: 0 move up, 1 move
	        // down, 2 edit, 3 delete.
	        final String[] items = {moveUp, moveDown, edit, delete};
	        
	        alert.setTitle(decodeFromUnicodeName(itemSplit[0]));
	        alert.setItems(items,new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	String newContent = "";
	            	// substring(3) drops the leading "|~|", so here the pieces are exactly the
	            	// items and position indexes them directly.
	            	String[] splitContent = strListContent.substring(3).split("\\|~\\|");
	              switch(which)
	              {
	            	case 0: //Move Up
	            		set = true;
	            		// splitContent has no empty element here. Its length is the item count, so
	            		// "length >= 2" needs two items. Moving item 0 up does nothing.
	            		if (splitContent.length>=2&&position!=0)
	            		{
	            			for (int u = 0; u<splitContent.length; u++)
	              			{	
	              				if (u!=position&&u!=position-1)
		              			  newContent = newContent + "|~|" + splitContent[u];
		              			else if (u==position-1)
		              			  newContent = newContent + "|~|" + splitContent[position];
		              			else
		              			  newContent = newContent + "|~|" + splitContent[position-1];
	              			}
	            			strListContent = newContent;
	            			updateValueInDatabase("listContent", strListContent);
	            			loadAdapter();
					        setListAdapter(m_adapter);
		            	} 
	            		else
	            			return;
	            		break;
	            	case 1: //Move Down
	            		set = true;
	            		// The last item cannot move down. For [A, B, C] and position 1, the loop
	            		// writes A, then C, then B, swapping B and C.
	            		if (splitContent.length>=2&&position<splitContent.length-1)
	            		{
	            			for (int u = 0; u<splitContent.length; u++)
	              			{	
	              				if (u!=position&&u!=position+1)
	              				  newContent = newContent + "|~|" + splitContent[u];
	              				else if (u==position)
	              				  newContent = newContent + "|~|" + splitContent[position+1];
	              				else
	              				  newContent = newContent + "|~|" + splitContent[position];
	              			}
	            			strListContent = newContent;
	            			updateValueInDatabase("listContent", strListContent);
	            			loadAdapter();
					        setListAdapter(m_adapter);
	            		} 
	            		else
	            			return;
	            		break;
	            	case 2: //Edit
						String editTitle = getResources().getString(R.string.edit_entry);
						String cancelText = getResources().getString(R.string.cancel);
						// The current text of the item is decoded for the input field.
						String[] splitStrListContent = strListContent.substring(3).split("\\|~\\|");
						String[] twoParts = splitStrListContent[position].split("\\|\\*\\|");
                        AlertDialog.Builder alert = new AlertDialog.Builder(LocationList.this);
	                    final EditText input = new EditText(LocationList.this);
	                    alert.setView(input);
	                    alert.setTitle(editTitle);
	                    input.setText(decodeFromUnicodeName(twoParts[0]));
	
	                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton) 
	                        {
	                        	set = true;
	                        	String newStrContent = "";
								// The content is split again when OK is pressed, because it may
								// have changed while the edit dialog was open.
								String[] splitStrListContent = strListContent.substring(3).split("\\|~\\|"); 
								String value = input.getText().toString().trim();
								value = encodeToUnicodeName(value);
								for (int i = 0; i<splitStrListContent.length; i++)
		              			{
		              				if (i!=position)
		              				{
		              					newStrContent = newStrContent + "|~|" + splitStrListContent[i];
		              				}
		              				else
		              				{
		              					// Only the text is replaced; the item keeps its plain or
		              					// lined state from the second part.
		              					String[] twoParts = splitStrListContent[i].split("\\|\\*\\|");
		              					newStrContent = newStrContent + "|~|" + value + "|*|" + twoParts[1];
		              				}
		              			}
		              			strListContent = newStrContent;
		              			updateValueInDatabase("listContent", strListContent);
		              			loadAdapter();
						        setListAdapter(m_adapter);
		              			if (isSharing&&set)
		              				postMessage(shareList);
	                        }
	                    });
	
	                    alert.setNegativeButton(cancelText, new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton) 
	                        {
	                            // Canceled.
	                            dialog.cancel();
	                        }
	                    });
	                    alert.show();
	            		break;
	            	// Edit posts from its own OK handler because that dialog finishes later; the
	            	// other actions rely on set and the shared post below.
	            	case 3: //Delete
	            		 if (deleteItem(position))
	            		 {
	            			 set = true;
	            			 loadAdapter();
	            			 setListAdapter(m_adapter);
	            		 }
	            		 break;
	              }
	              // One share post per completed action, then the flag is reset for the next
	              // dialog.
	              if (isSharing&&set)
	          		 postMessage(shareList);
	              set = false;
	            }
	        });
	        // OK only closes the dialog without choosing an action.
	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            }
	        });
	        alert.show();	    
    	}
    }
    
    /**
     * Writes one column of this list's row. The filter uses my_id directly, with no quotes.
     */
    private void updateValueInDatabase(String field, String value)
	{
		DatabaseHelper openHelper = new DatabaseHelper(this); 
	  	database = openHelper.getWritableDatabase();
		String strFilter = "_id=" + my_id;
		ContentValues values = new ContentValues();
		values.put(field, value);
		database.update("listdata", values, strFilter, null);
		database.close();
	}
    
    /**
     * Rebuilds the content without the item at position, using the same "|~|" prefix for each
     * piece, and saves it; it always reports true.
     */
    private boolean deleteItem(int position)
    {
      String newStrContent = "";
      String[] splitStrListContent = strListContent.substring(3).split("\\|~\\|"); 
      for (int i = 0; i<splitStrListContent.length; i++)
      {
          if (i!=position)
          {
              newStrContent = newStrContent + "|~|" + splitStrListContent[i];
          }
          strListContent = newStrContent;
          updateValueInDatabase("listContent", strListContent);
      }
      return true;
    }
    
    /**
     * Stores listType "LS" for a list shared with others and "L" otherwise; postMessage reads the
     * value back into its payload.
     */
    private void setSharedOrNot(boolean sharing)
    {	
    	if (sharing)
    	{
		  	DatabaseHelper openHelper = new DatabaseHelper(this); 
		  	database = openHelper.getWritableDatabase();
		  	ContentValues values = new ContentValues();
			values.put("listType", "LS"); 
			database.update("listdata", values, 
				" _id = '" + String.valueOf(my_id) + "'", null);
			database.close();
    	}
    	else
    	{
		  	DatabaseHelper openHelper = new DatabaseHelper(this); 
		  	database = openHelper.getWritableDatabase();
		  	ContentValues values = new ContentValues();
			values.put("listType", "L"); 
			database.update("listdata", values, 
				" _id = '" + String.valueOf(my_id) + "'", null);
			database.close();
    	}

    }
    
    /**
     * Posts a list payload and recipients as a URL-encoded form and returns the reply body as a
     * string.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, String> 
    { 
    	String status = "";
    	
	    @Override
	    protected void onPreExecute() 
	    {
	    	super.onPreExecute();
	    }
	    @Override
	    
	    protected String doInBackground(String... params) 
	    {
	      // A new HTTP client is made for each post and its connection manager is shut down before
	      // returning.
	      HttpClient httpclient = new DefaultHttpClient();
	      HttpPost httppost = new HttpPost("https://www.listsync.example/list_update_post.php");
	      try 
	      {
	      
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        // listSent is the payload from postMessage, fromUser the UserRowId preference, and
	        // toUser the sharedWith value.
	        nameValuePairs.add(new BasicNameValuePair("listSent",params[0]));
	        nameValuePairs.add(new BasicNameValuePair("fromUser",myRowNumber));
	        nameValuePairs.add(new BasicNameValuePair("toUser",params[1]));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        status = httpclient.execute(httppost, new BasicResponseHandler());
	        	
			// An empty reply leads to up to five one-second sleeps before returning. Protocol and
			// I/O exceptions are caught and leave status as it was.
			int counter = 0;
			while (status.equals("") && counter<5)
			{
				counter++;
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}	        
	      } 
	      catch (ClientProtocolException e) 
	      {
	      } 
	      catch (IOException e)
	      {
	      }
	      httpclient.getConnectionManager().shutdown();
	      return status;
	    }
	    /**
	     * A reply containing "OK" is treated as success and shows nothing. An empty reply shows
	     * the network-error toast; any other reply is shown as is.
	     */
	    protected void onPostExecute(String result) 
	    {
	    	if (result.indexOf("OK")<=-1)
    		{
				if (status.equals(""))
		    	{
	    			String networkError = getResources().getString(R.string.network_error); 
					Toast toast = Toast.makeText(LocationList.this, networkError, Toast.LENGTH_SHORT);
					toast.show();
		    	}
				else
				{
	    			Toast toast = Toast.makeText(LocationList.this, result, Toast.LENGTH_SHORT);
					toast.show();
				}
    		}
	    }
	}
    
    /**
     * Back starts ActivityMain, and the event still goes to the superclass, which by default
     * finishes this screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(getApplicationContext(), ActivityMain.class);
			startActivity(i);
		}
	    return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Starts voice input when a strong enough shake is detected.
     */
    private void getAccelerometer(SensorEvent event) 
    {

        float[] values = event.values;
        // parseDouble runs on every event; the stored sensitivity must be numeric text.
        double shakeSensitivity = Double.parseDouble(shakeSens); 

        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Squared magnitude over g squared, compared with the sensitivity, which defaults
        // to 2. No square root is taken.
        float accelerationSquared = (x * x + y * y + z * z)/(SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        long actualTime = System.currentTimeMillis();
        if (accelerationSquared >= shakeSensitivity)
        {
          // Shakes less than 200 ms after the last accepted one are ignored, so one jolt does not
          // start several recognizers.
          if (actualTime - lastUpdate < 200) 
          {
            return;
          }
          lastUpdate = actualTime;
    	  // The shake only counts when the runtime toggle is on and voice recognition is
    	  // available.
    	  if (shakeOn&&hasVoiceRecognition)
    	  {
	          speak();
    	  }
        }
	  }
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Only accelerometer events are handled; onResume registers for that sensor alone.
	 */
	@Override
	  public void onSensorChanged(SensorEvent event) 
	  {
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
	    {
	      getAccelerometer(event);
	    }
	  }
	
    /**
     * Sets both the JVM default locale and the base context configuration, so later getString
     * calls return strings in that language.
     */
    private void changeLocale(String newLocale) 
    {
    	Locale locale = new Locale(newLocale);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }
    
    /**
     * Reverses the "Z" encoding by splitting on "Z", skipping the piece before the first Z, and
     * reading each piece as a hex char code. For example, "Z41Z62" gives "Ab".
     */
    private String decodeFromUnicodeName(String unicodeName)
    {
    	String[] nameArray = unicodeName.split("Z");
    	String nameToSend = "";
		for (int i=1;i<nameArray.length;i++)
		{
			// parseInt with radix 16 throws on a piece that is not hex, and the char cast keeps
			// only the low 16 bits.
			int chunkToInt = Integer.parseInt(nameArray[i], 16);
			nameToSend = nameToSend + Character.toString((char) chunkToInt);
		}
		
		return nameToSend;
    }
    
    private String encodeToUnicodeName(String readableName)
    {
    	return UnicodeString.convert(readableName.trim()).replace("\\u", "Z");
    }
    
    /**
     * Decodes the text part of each item and keeps its state, returning the same "|~|…|*|…" layout
     * in readable form. Empty pieces are skipped, and the input must start with a three-character
     * prefix.
     */
    private String decodeDelimitedStr(String encodedStr)
    {
    	String readableStr = "";
    	// substring(3) throws if the input is shorter than three characters; loadAdapter calls
    	// this only when "|~|" is present.
    	String[] contentSplit = encodedStr.substring(3).split("\\|\\~\\|"); 
		for(int i=0; i<contentSplit.length; i++)
		{
			if (!contentSplit[i].isEmpty())
			{
		    	String[] theItem = contentSplit[i].split("\\|\\*\\|");
				String value = decodeFromUnicodeName(theItem[0]);
				readableStr = readableStr + "|~|" + value + "|*|" + theItem[1];
			}
		}	
		return readableStr;
    }

    /**
     * Reloads the list when an UpdateList broadcast arrives, for example after a remote change.
     * The extra gives the row _id to show.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() 
	 {
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
		  // The row id is bound as a query argument. The code below assumes the row exists,
		  // because listInfo.get(1) throws otherwise.
		  String theRow = intent.getStringExtra("com.seldezo.listanywhere.GCMIntentService.MESSAGE");
	  	  String theQuery = "SELECT * FROM listdata WHERE _id = ?";
		        
		  if(intent.getAction().equals("com.seldezo.listanywhere.UpdateList")) 
		  {
			  DatabaseHelper openHelper = new DatabaseHelper(context); 
			  database = openHelper.getReadableDatabase();
			  Cursor cursor = database.rawQuery(theQuery, new String[] { String.valueOf(theRow) });
				    
			  ArrayList<String> listInfo = new ArrayList<String>();
			  if (cursor != null)
			  {
				if (cursor.moveToFirst())
				{
					listInfo.add(cursor.getString(cursor.getColumnIndex("listTitle")));
				    listInfo.add(cursor.getString(cursor.getColumnIndex("listContent")));
				}
			  }
			  cursor.close();
			  database.close();
			  
			  // Switches the screen to the broadcast row, so later edits are saved to that row.
			  my_id = Integer.parseInt(theRow.trim());
			  strListContent = listInfo.get(1).trim();
			  strListContent = strListContent.replace("\\'", "'");
			  listTitle = listInfo.get(0);
			  listTitle = decodeFromUnicodeName(listTitle);
			  titleEdit.setText(listTitle);

		      loadAdapter();
		      setListAdapter(m_adapter);
		      // A short 50 ms vibration tells the user that the list changed.
		      Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		      if (v!=null)
		    	  v.vibrate(50);
		  }    
	  }
	 };
	 
	 /**
	  * Records in shared preferences that this screen is visible; onStop and onPause set the flag
	  * back to false.
	  */
	 protected void onStart()
	 {
	  super.onStart();
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putBoolean("LVisibleNow", true);
	  editor.commit();
	 }
	 
	 /**
	  * Removes the local receiver registration before marking the screen as hidden.
	  */
	 @Override
	 protected void onStop()
	 {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LVisibleNow", false);
		editor.commit();
		super.onStop();
	 }
	
	 /**
	  * The accelerometer listener and the local receiver are active only while the screen is in
	  * the foreground.
	  */
	 @Override
	 protected void onResume() 
	 {
		super.onResume();
		// SENSOR_DELAY_NORMAL sets the event rate; the 200 ms check in getAccelerometer limits how
		// often a shake is accepted.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("com.seldezo.listanywhere.UpdateList"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LVisibleNow", true);
        editor.commit();
	 }
	 
	 /**
	  * The order mirrors onResume: the sensor listener and the local receiver are removed, then
	  * the visibility flag is cleared.
	  */
	 @Override
	 protected void onPause()
	 {
		super.onPause();
		 sensorManager.unregisterListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
		 editor.putBoolean("LVisibleNow", false);
		 editor.commit();
	 }

	
    /**
     * Toggles one item between plain and lined when its row is tapped; mPosition is the stored
     * index.
     */
    private class OnItemClickListener implements View.OnClickListener
    {           
        private int mPosition;
        OnItemClickListener(int position, String type)
        {
        	mPosition = position;
        }
        @Override
        public void onClick(View v) 
        {   
        	// Taps on padding rows are ignored.
        	if(itemCount-1>mPosition)
        	{
        		// The leading "|~|" is dropped, so mPosition indexes the items directly.
        		String[] contentSplit = strListContent.substring(3).split("\\|~\\|"); 
        		
        		String[] itemSplit = contentSplit[mPosition].split("\\|\\*\\|");
        		// Any state other than "plain" becomes "plain", so the tap flips between the two
        		// states.
        		itemSplit[1] = (itemSplit[1].equals("plain")) ? "lined" : "plain";
        		contentSplit[mPosition] = itemSplit[0] + "|*|" + itemSplit[1];

        		strListContent = "";
        		
        		for (int i = 0; i<contentSplit.length; i++)
              	{
              		strListContent = strListContent + "|~|" + contentSplit[i];
              	}

        		updateValueInDatabase("listContent", strListContent);
        		loadAdapter();
        		setListAdapter(m_adapter);
        		if (isSharing)
        			postMessage(shareList);
        	}
        } 
    }
    /**
     * Opens the action dialog for an item on a long press.
     */
    private class OnItemLongClickListener implements View.OnLongClickListener
    {           
        private int mPosition;
        OnItemLongClickListener(int position)
        {
        	mPosition = position;
        }
        @Override
        public boolean onLongClick(View v) 
        {
        	// This check lets the last padding index through; showDialogOnLongClick applies the
        	// tighter itemCount - 1 limit.
        	if (itemCount>mPosition)
        		showDialogOnLongClick(mPosition);

        	// Returning true consumes the long press, so the row's click handler does not also
        	// toggle the item.
        	return true;
        }
    }
}
