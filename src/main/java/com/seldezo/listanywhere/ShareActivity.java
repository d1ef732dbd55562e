/*
 * Keeps the user's list of friends to share with, stored locally in the SQLite table usersdata and
 * shown as a long-press-able list. New friends are typed into a dialog, normalized and encoded as
 * Z-separated hex code points, then checked by an HTTP POST in MyAsyncTask. A reply containing
 * "OK" inserts the friend with the server's row id and reloads the list. A long press deletes a
 * friend locally and then tells the server through DeleteAsyncTask. Static fields carry intent
 * extras and the encoded names between the dialogs, the tasks and the back-key handler.
 */
package com.seldezo.listanywhere;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShareActivity extends ListActivity
{
	public String[] usersSharedWith;
	/**
	 * Counts only the real rows read from the database, not the blank padding rows, so long-press
	 * handlers can compare a position against it.
	 */
	public int itemCount;
	
	/**
	 * Columns read by loadAdapter, in the order its field notes list them.
	 */
	private static final String [] fields = new String[] { "_id", "userName", "userRowId" };

	/**
	 * These statics keep the intent extras for onKeyDown. nameToAdd holds the encoded name that
	 * the add dialog sets and MyAsyncTask sends. username is the stored encoded own name, posted
	 * as "myname".
	 */
	public static String theTitle;
	public static String sentFrom;
	public static String fromWhere;
	public static String nameToAdd;
	public static String username;
	
	final String status = "";
	
	private TextView displayTitle;
	private Button btnNewShare;
	private SQLiteDatabase database;
	/**
	 * Built up character by character in onCreate, so it must start empty.
	 */
	private String displayName = "";
	/**
	 * Readable, normalized form of the typed name, used for the length check, the progress message
	 * and the success toast.
	 */
	private String displayNameToAdd = "";
	
	/**
	 * Created in MyAsyncTask.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog pDialog;	
	/**
	 * Backing list shared with m_adapter. loadAdapter clears and refills this same list in place.
	 */
	private ArrayList<Item> m_parts = new ArrayList<Item>();
    private ItemAdapter m_adapter;
    
	AlertDialogManager  alert = new AlertDialogManager();

	/**
	 * One list row: the decoded friend name and its table _id kept as a string. Padding rows have
	 * both values empty.
	 */
	public class Item
	{
		public Item() {super();}
		public Item(String t, String i)
		{
			text = t;
			id = i;			
		}
		
		public String getText()
		{
			return this.text;
		}
		
		public void setText(String text)
		{
			this.text = text;
		}
		
		public String getId() 
		{ 
			return this.id;
		}

		public void setId(String id) 
		{
			this.id = id;
		}
		
		private String text;
		private String id;
	}

	public class ItemAdapter extends ArrayAdapter<Item> 
	{	
	/**
	 * The same list handed to super, which is m_parts here.
	 */
	private ArrayList<Item> objects;
	
	public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) 
	{
	   super(context, textViewResourceId, objects);
	   this.objects = objects;
	}   
	
	/**
	 * Reuses convertView when given, otherwise inflates a new row. Every call attaches a fresh
	 * long-click listener, so a recycled row never keeps the position and id of a row it showed
	 * earlier.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listview_friends_list, null);
		}
		
		Item i = objects.get(position);
		
		if (i != null)
		{
			ImageView imageview = (ImageView) row.findViewById(R.id.iv_friends_list);
			TextView textview = (TextView) row.findViewById(R.id.tv_friends_list2);
			textview.setText(i.getText());
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);
			imageview.setImageResource(R.drawable.contact_line);
		}
		
		String theId = i.getId();
		row.setOnLongClickListener(new OnItemLongClickListener(position, theId));

		return row;
	}
	}

	/**
	 * Captures the row's position and id when the view is bound. Returning true consumes the long
	 * press.
	 */
	private class OnItemLongClickListener implements View.OnLongClickListener 
	{
		private int mPosition;
		private String m_id;

		OnItemLongClickListener(int position, String theId) 
		{
			mPosition = position; 
			m_id = theId;
		}
		
		@Override
		public boolean onLongClick(View v)
		{
			// Padding rows sit at positions at or past itemCount and are ignored, which keeps
			// their empty id away from Integer.parseInt.
			if (itemCount > mPosition)
			showDialogOnLongClick(mPosition, m_id);
			
			return true;
		}
	}
	
	/**
	 * Order matters: preferences give the own name and title, then extras are read, then the
	 * adapter is built. loadAdapter fills m_parts before the list is attached, and only then is
	 * the add button wired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.share_main);
		
		displayTitle = (TextView) findViewById(R.id.txtViewTitle);
		btnNewShare = (Button) findViewById(R.id.btn_add_share);		
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		username = sharedPrefs.getString("Username", "");
	    boolean hasPremium = sharedPrefs.getBoolean("HasPremium", false);
	    
	    String appTitle = getResources().getString(R.string.app_name);
		// Premium users get " +" appended to the app name in the title.
		if (hasPremium)
		{
		  appTitle = appTitle + " +";		
		  setTitle(appTitle);
		}
		else
		setTitle(appTitle);	
		
		// decode the stored user name (Z-separated hex code points)
		String[] nameArray = username.split("Z");
		// Chunk 0, the text before the first Z, is skipped. Each later chunk is parsed as hex and
		// cast to one char. For example, "Z0061Z0062" splits into "", "0061", "0062" and yields
		// "ab".
		for (int i = 1; i < nameArray.length; i++)
		{
		int chunkToInt = Integer.parseInt(nameArray[i], 16);
		displayName += Character.toString((char)chunkToInt);
		}
	    
	    Intent i = getIntent();
	    theTitle = i.getStringExtra("list_title");	    
	    fromWhere = i.getStringExtra("fromWhere");
	    sentFrom = i.getStringExtra("sentFrom");
	    String shareTitle = getResources().getString(R.string.share_title);	 
	    displayTitle.setText(displayName + " :: " + shareTitle);       
		m_adapter = new ItemAdapter(this, R.layout.listview, m_parts);

	    loadAdapter();
	    
	    this.setListAdapter(m_adapter);
	    
		btnNewShare.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Connectivity is checked first, so an offline user gets an alert and never sees
				// the add dialog.
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				
				// Check if Internet present
				if (!cd.isConnectingToInternet())
				{
			        String noInternet = getResources().getString(R.string.alert_no_internet);
			        String noInternetMessage = getResources().getString(R.string.alert_no_internet_mess);

					alert.showAlertDialog(ShareActivity.this, noInternet, noInternetMessage, false);
				} 
				else
				{
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ShareActivity.this);

				final EditText input = new EditText(ShareActivity.this);
				input.setSingleLine();
				input.setImeOptions(EditorInfo.IME_ACTION_DONE);				

				String addFriend = getResources().getString(R.string.add_friend);
				String addIt = getResources().getString(R.string.add);
				String addFriendMessage = getResources().getString(R.string.add_friend_message);
				
				alert.setTitle(addFriend);
				alert.setMessage(addFriendMessage);
				alert.setView(input);
				alert.setPositiveButton(addIt, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{					    
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);					    
					    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

					    nameToAdd = input.getText().toString();
					    nameToAdd = nameToAdd.trim();
					    nameToAdd = nameToAdd.toLowerCase(Locale.getDefault());
					    nameToAdd = nameToAdd.replace(" ", "");
					    displayNameToAdd = nameToAdd;					    
					    nameToAdd = UnicodeString.convert(nameToAdd);		
					    nameToAdd = nameToAdd.replace("\\u", "Z");

					    // The length is taken from the readable name, so at least five characters
					    // are needed. Shorter input shows the invalid-name dialog and sends no
					    // request.
					    if (displayNameToAdd.length() > 4)
					    {
						new MyAsyncTask().execute(nameToAdd);
					    }					    
					    else
					    {
					    String invalidName = getResources().getString(R.string.invalid_name);
					    String invalidNameMessage = getResources().getString(R.string.invalid_name_message);
					    
					    AlertDialog.Builder alert = new AlertDialog.Builder(ShareActivity.this);
					    alert.setTitle(invalidName);
					    alert.setMessage(invalidNameMessage);
					    alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
					    {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					    });
					    alert.show();
					    }
					}
				});
				String cancel = getResources().getString(R.string.cancel);
				alert.setNegativeButton(cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.cancel();
							}
						});
					alert.show();
				}
			}
		});
	
	}
	
	
	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground posts the check, and
	 * onPostExecute handles the reply back on the UI thread.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> 
	{	   
    	String status = "";
    	
	    @Override
	    protected void onPreExecute()
	    {
		    super.onPreExecute();
	        String wait = getResources().getString(R.string.wait_dialog_message);
		pDialog = new ProgressDialog(ShareActivity.this);
		pDialog.setMessage(Html.fromHtml(wait + " " + displayNameToAdd));
		pDialog.setIndeterminate(false);
	        // Not cancelable, so the dialog stays until onPostExecute dismisses it.
	        pDialog.setCancelable(false);     
	        pDialog.show();
	    }
	    
	    @Override
		protected String doInBackground(String...params)
	    {	  
            // A new client is made for each request, and its connection manager is shut down
            // before returning.
            HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.listshare.example/checkfriend.php");

	    try
		{
             // Add your data
			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			 // Posts the encoded friend name and the user's own encoded name as form fields.
			 nameValuePairs.add(new BasicNameValuePair("username", nameToAdd));
			 nameValuePairs.add(new BasicNameValuePair("myname", username));
             httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

             // Execute HTTP Post Request
         ResponseHandler<String> responseHandler = new BasicResponseHandler();
     	 status = httpclient.execute(httppost, responseHandler);
    	   
    	 int counter = 0;
    	 // With a non-empty reply the loop is skipped and the reply is kept. An empty reply sleeps
    	 // five times for one second, ends with counter 5 and becomes "timed out".
    	 while (status.equals("") && counter < 5)
    	 {
        	 counter++;    
        	 try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    		 
    	 }
    	 if (counter > 4)
    	 status = "timed out";
		
		}
		catch (ClientProtocolException e)
		    {   		
		    // Protocol and I/O failures map to the same "timed out" marker that onPostExecute
		    // tests for.
		    status = "timed out";
		    }
		catch (IOException e)
     	    {		    
		    status = "timed out";
    	    }
		httpclient.getConnectionManager().shutdown();
		
         return status;
	    }
	   
	    @Override
	    protected void onPostExecute(String result)
	    {

	    pDialog.dismiss();
	    // Any reply containing "OK" counts as found. The text after the first "OK" is the friend's
	    // server row id; for example, "OK42" splits into "" and "42".
	    int i = result.indexOf("OK");

	    if ( i > -1) 
	    {
	    String hasIDnum[] = result.split("OK");

	    // add to database...
	    DatabaseHelper helper = new DatabaseHelper(ShareActivity.this);
		database = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The encoded name is stored, and loadAdapter decodes it for display.
		values.put("userName", nameToAdd);
		values.put("userRowId", hasIDnum[1]);		    
		database.insert("usersdata", null, values);
		
		database.close();

	        String success = getResources().getString(R.string.reg_success);
	        String added = getResources().getString(R.string.added);

		Toast.makeText(ShareActivity.this, success + " " + displayNameToAdd + " " + added, Toast.LENGTH_SHORT).show();
		
		// Reloads from the database so the new friend shows up in sorted position, then reattaches
		// the adapter.
		loadAdapter();

		setListAdapter(m_adapter);
	    } 	    
	    else
	    if (status.equals("timed out"))
	    {
	        String networkErrorMess = getResources().getString(R.string.network_error);
	        
		Toast.makeText(ShareActivity.this, networkErrorMess, Toast.LENGTH_SHORT).show();
	    }
	    else
	    {
	    String notFound = getResources().getString(R.string.not_found);
	    String notFoundmessage1 = getResources().getString(R.string.not_found1);
	    String notFoundmessage2 = getResources().getString(R.string.not_found2);
	    
    	AlertDialog.Builder alert = new AlertDialog.Builder(ShareActivity.this);
		alert.setTitle(notFound);	
		alert.setMessage(notFoundmessage1 + " " + decodeFromUnicodeName(nameToAdd) + " " + notFoundmessage2);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			dialog.cancel();
		    }
		});
		alert.show();
	    }
		
    }
	}	
	void showToastMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * Rebuilds m_parts from usersdata and resets itemCount. Rows are sorted by the stored encoded
	 * userName, not by the decoded text.
	 */
	public void loadAdapter()
	{
		DatabaseHelper helper;
		
		// DATABASE FIELDS = 
		
		// FIELD 0 == _id
		// FIELD 1 == userName (stored encoded as Z-separated hex code points)
		// FIELD 2 == userRowId

		m_parts.clear();
		itemCount = 0;		
		helper = new DatabaseHelper(this);
	    database = helper.getReadableDatabase();
		Cursor cursor = database.query("usersdata", fields, null, null, null, null, "userName");
		Integer nindex = cursor.getColumnIndex("userName");
		
		Integer idindex = cursor.getColumnIndex("_id");
		
	    // Each row is decoded and counted, so itemCount equals the number of real items that come
	    // before the padding.
	    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		{
	    String theName = cursor.getString(nindex);
	    theName = decodeFromUnicodeName(theName);

	    String theId = cursor.getString(idindex);

	    m_parts.add(new Item(theName, theId));
	    itemCount++;
		}		
	    cursor.close();
	    database.close();

	    // pad the list with 25 blank rows
	    for (int k = 0; k < 25; k++)
    		m_parts.add(new Item("", ""));
	}	
	
	// used to find the user name by the table _id
	public String getUserName(int id)
	{
		DatabaseHelper helper;
		helper = new DatabaseHelper(this);
	    database = helper.getReadableDatabase();
		

		Cursor cursor = database.rawQuery("SELECT * FROM usersdata WHERE _id='"+ id + "'", null);
		
		String result = "";
		if (cursor != null)
		{
		    if (cursor.moveToFirst())
		    {
			result = cursor.getString(cursor.getColumnIndex("userName"));
		    }
		}
		
		cursor.close();
	    database.close();		

		// Same decoding as decodeFromUnicodeName: chunks after the first Z are parsed as hex and
		// cast to chars.
		String[] nameArray = result.split("Z");
		result = "";
		for (int i = 1; i < nameArray.length; i++)
		{
		int chunkToInt = Integer.parseInt(nameArray[i], 16);
		result += Character.toString((char)chunkToInt);
		}
		
		return result;
	}
	
	// deletes the friend with the given table _id
	public boolean deleteUser(int id)
	{
		DatabaseHelper helper;
		helper = new DatabaseHelper(this);
	    database = helper.getWritableDatabase();
		
		// Delete the friend
		database.delete("usersdata", "_id =" + id, null);
		
	    database.close();		
		
		return true;
	}


	/**
	 * Asks whether to remove the friend at this position. The title shows the decoded name looked
	 * up by _id.
	 */
	private void showDialogOnLongClick(int position, String m_id)
	{
		if (position <= itemCount-1)
		{
    			final int theID = Integer.parseInt(m_id);
    			
    	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    	 
    	    	String user = getResources().getString(R.string.user);
    	    	String removeUser = getResources().getString(R.string.remove_user);
    	    	
    	    	String shareName = getUserName(theID);
    			String listTitle = user + " " + shareName + ":";
    			
    	    	String delete = getResources().getString(R.string.delete);

    	        alert.setTitle(listTitle);
    	        alert.setMessage(removeUser);
    		    alert.setPositiveButton(delete, new DialogInterface.OnClickListener()
    		    {
    			    public void onClick(DialogInterface dialog, int which)
    			    {			    
    			    // The name is read before the row is deleted, because the server request needs
    			    // it and the row is gone afterwards.
    			    String theUsersName = getUserName(theID);
    			    
    			    boolean status = deleteUser(theID);
    			    if (status)
    			    {
    				// Removes the item from the shared list, then loadAdapter rebuilds the list
    				// from the database, padding included.
    				Item objectToRemove = m_adapter.getItem(position);
    			    m_parts.remove(objectToRemove);
    			    m_adapter.notifyDataSetInvalidated();
    			    loadAdapter();
    			    }
    			    // also, tell the server to delete 
    			    // me from the user's friend list...
    			    new DeleteAsyncTask().execute(encodeToUnicodeName(theUsersName));
    			    
    			    dialog.dismiss();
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
    		    
    		    alert.show();
		}
	}
	
	   /**
	    * The back key reopens ShareDialog when this screen was started from there, and
	    * ActivityMain otherwise. It passes back sentFrom when present, plus the list title. The
	    * key then goes on to the default handling.
	    */
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	       if (keyCode == KeyEvent.KEYCODE_BACK)
	       {
	    	   Class c;
	    	   
	    		   if (fromWhere != null && fromWhere.equals("ShareDialog"))
	    			   c = ShareDialog.class;
	    		   else
	    			   c = ActivityMain.class;
	    		   
	    		   Intent i = new Intent(ShareActivity.this, c);
	    		   
	    		   if (sentFrom != null)	   
	    		   i.putExtra("from", sentFrom);	    		   
	    		   i.putExtra("list_title", theTitle); // Return title to main
	    		   startActivity(i);
	            
	       }
	       
	       return super.onKeyDown(keyCode, event);
	    }
	
	   /**
	    * Reverses the encoding: the text before the first Z is dropped, and each later chunk is
	    * parsed as hex into one char.
	    */
	   private String decodeFromUnicodeName(String unicodeName)
	   {
		   String[] nameArray = unicodeName.split("Z");
		   String nameToSend = "";
		   for (int i = 1; i < nameArray.length; i++)
		   {
			   int chunkToInt = Integer.parseInt(nameArray[i], 16);
			   nameToSend += Character.toString((char)chunkToInt);
		   }
		
		   return nameToSend;
	   }
	   
	   private String encodeToUnicodeName(String readableName)
	   {
		   String name = readableName.trim();
		   name = UnicodeString.convert(name);
	   	   name = name.replace("\\u","Z");
	   	   
	   	   return name;
	   }
	   
	   
	    /**
	     * Posts params[0], the encoded friend name, together with the user's own encoded name. A
	     * reply without "OK" shows the network error toast, and a success shows nothing.
	     */
	    private class DeleteAsyncTask extends AsyncTask<String, Integer, String> 
	    {	   
	    	String status = "";
	    	
		    @Override
		    protected void onPreExecute()
		    {
			    super.onPreExecute();
		    }
		    
		    @Override
			protected String doInBackground(String...params)
		    {
		    	// params[0] = username
	            HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://www.listshare.example/deletefriend.php");

		    try
			{
	             // Add your data
				 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				 nameValuePairs.add(new BasicNameValuePair("username", params[0]));
				 nameValuePairs.add(new BasicNameValuePair("myname", username));
	             httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	             // Execute HTTP Post Request
	         ResponseHandler<String> responseHandler = new BasicResponseHandler();
	     	 // If execute throws, the empty catches below leave status as "", so onPostExecute
	     	 // reports a network error.
	     	 status = httpclient.execute(httppost, responseHandler);
	    	   
	    	 // An empty reply gives five one-second sleeps and ends as "timed out", as in
	    	 // MyAsyncTask.
	    	 int counter = 0;
	    	 while (status.equals("") && counter < 5)
	    	 {
	        	 counter++;    
	        	 try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}    		 
	    	 }
	    	 if (counter > 4)
	    	 status = "timed out";
			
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
		   
		    @Override
		    protected void onPostExecute(String result)
		    {
		    int i = result.indexOf("OK");
		    if ( i > -1) 
		    {
		    	
		    }
		    else
			{
		        String networkErrorMess = getResources().getString(R.string.network_error);
		        
			Toast.makeText(ShareActivity.this, networkErrorMess, Toast.LENGTH_SHORT).show();
			}
		    }		
		    
	    }	   
	    
}
