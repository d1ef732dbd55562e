/*
 * Shows the users known to this device for one list, chosen by its encoded title, and lets the
 * current user share that list with one of them. On create, getSharedWith loads the list's
 * sharedWith column, a comma-separated string of user row ids. loadAdapter then turns that string
 * into rows marked shared or not, followed by blank padding rows. Tapping an unshared row looks up
 * the user's row id, asks for confirmation, checks connectivity, appends the id to sharedWith, and
 * posts a "|%|"-joined record of the list in the background. If the post fails, the id is removed
 * again. The click handler, the task and the database helpers pass state through static fields, so
 * getSharedWith must run before loadAdapter and before any click.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class ShareDialog extends ListActivity {

	/**
	 * Filled from the "Username" and "UserRowId" preferences; myRow is the current user's own row
	 * id, which removeNameFromDb puts first in sharedWith and loadAdapter never marks as shared.
	 */
	private static String myName = "";
	private static String myRow = "";
	private static String theNameEncoded = "";
	private static String rowID = "";
	private static String listTitle = "";
	/**
	 * The record built by getStrToPost; because it is static, like the other string fields here,
	 * it outlives any one instance of the activity.
	 */
	private static String strToPost = "";
	/**
	 * Comma-terminated list of row ids, e.g. "7,12,"; updateDatabase, removeNameFromDb and
	 * getSharedWith rewrite it and write it back to listdata.sharedWith.
	 */
	private static String strSharedWith = "";
	
	/**
	 * Columns read from usersdata by loadAdapter.
	 */
	private static final String [] fields = new String [] { 
		"_id",
		"userName",
		"userRowId"
	};
	/**
	 * Row id of the user last tapped, set in onClick and read later by the confirm button, the
	 * post task and the rollback in onPostExecute.
	 */
	private static String theRowForOnClick = "";
	private static boolean showProgress = false;
	
	ConnectionDetector cd;
	private SQLiteDatabase database;
	private TextView displayTitle;
	public int itemCount;
	private ItemAdapter m_adapter;
	ProgressDialog pDialog;
	Boolean isInternetPresent = false;
	 
	final String status = "";
	/**
	 * Backing list of the adapter; loadAdapter clears and refills it in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<Item> m_parts = new ArrayList<Item>();
	private ArrayList<String> usersSharedWith = new ArrayList<String>();
	
	AlertDialogManager alert = new AlertDialogManager();
	private String fromWhichActivity = "";
	private String readableTitle = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_dialog);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		myName = prefs.getString("Username", "");
		myRow = prefs.getString("UserRowId", "");
		boolean hasPremium = prefs.getBoolean("HasPremium", false);
		String appTitle = getResources().getString(R.string.app_name);
		
		if (hasPremium) {
			String premiumTitle = appTitle+" +";
			setTitle(premiumTitle);
		}
		else {
			setTitle(appTitle);
		}
		displayTitle = (TextView) findViewById(R.id.txtViewTitle);
		
		Intent i = getIntent();
		// The "from" extra picks where Back returns to; when it is null the rowID lookup below is
		// skipped and rowID keeps its earlier static value.
		fromWhichActivity = i.getStringExtra("from");
		listTitle = i.getStringExtra("list_title");
		// listTitle stays in encoded form for every query; only the display text is decoded.
		readableTitle = decodeFromUnicodeName(listTitle);
		
		if (fromWhichActivity != null) {
			DatabaseHelper dbh = new DatabaseHelper(this);
			database = dbh.getReadableDatabase();
			Cursor c = database.rawQuery("SELECT * FROM listdata WHERE listTitle = ?", new String[] { listTitle });
			if (c != null) {
				if(c.getCount() > 0) {
					// Only the first row matching the title supplies rowID.
					if (c.moveToFirst()) rowID = c.getString(c.getColumnIndex("_id"));
				}
			}
			c.close();
			database.close();
		}
		
		String shareTitle1 = getResources().getString(R.string.share_title1);
		String shareTitle2 = getResources().getString(R.string.share_title2);
		
		displayTitle.setText(shareTitle1+readableTitle+shareTitle2);
		// Must precede loadAdapter, which splits strSharedWith to decide each row's checkbox.
		getSharedWith();
		
		m_adapter = new ItemAdapter(this, R.layout.listview, m_parts);
		
		loadAdapter();
		setListAdapter(m_adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sharedialogmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean eventhandled = true;
		
		switch (item.getItemId()) {
			
			case R.id.menu_manage_shares:
				// Hands the list title and origin on to ShareActivity so it can find the same
				// list.
				Intent in = new Intent(ShareDialog.this, ShareActivity.class);
				in.putExtra("fromWhere", "ShareDialog");
				in.putExtra("list_title", listTitle);
				if (fromWhichActivity != null) in.putExtra("sentFrom", fromWhichActivity);
				startActivity(in);
				eventhandled = true;
			break;
			default:
				eventhandled = super.onOptionsItemSelected(item);
		}
		return eventhandled;
	}
	
	/**
	 * Rebuilds every row from usersdata and the current strSharedWith. Example: strSharedWith
	 * "7,12," with myRow "7" splits to ["7","12"], because split drops trailing empty strings;
	 * user 12 becomes "true", user 7 stays "false" because it is the owner, and all others get
	 * "false".
	 */
	public void loadAdapter() {
		
		usersSharedWith.clear();
		m_parts.clear();
		itemCount = 0;
		
		String[] splitIt = strSharedWith.split(",");
		usersSharedWith.addAll(Arrays.asList(splitIt));
		
		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getReadableDatabase();
		
		Cursor cursor = database.query("usersdata", fields, null, null, null, null, null);
		Integer nindex = cursor.getColumnIndex("userName");
		Integer rindex = cursor.getColumnIndex("userRowId");
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			String theName = cursor.getString(nindex);
			String theRow = cursor.getString(rindex);
			String sharingValue = "false";
			// The owner's own row is never shown as a share target.
			if (!theRow.equals(myRow)) {
				for (int i=0; i<usersSharedWith.size(); i++) {
					if (usersSharedWith.get(i).equals(theRow)) {
						sharingValue = "true";
						break;
					}
				}
			}
			// Names are stored encoded in usersdata and decoded for display.
			theName = decodeFromUnicodeName(theName);
			m_parts.add(new Item(theName, sharingValue));
			// itemCount counts only real user rows; onClick uses it to ignore taps on the padding
			// below.
			itemCount=itemCount+1;
			cursor.moveToNext();
		}
		cursor.close();
		database.close();
		
		// Pad the list with blank rows
		for(int j=0; j<25; j++) {
			m_parts.add(new Item("", ""));
		}
	}
	
	/**
	 * Rewrites sharedWith without rowToRemove, always putting the owner's row first and dropping
	 * any other copy of it. usersSharedWith still holds the ids parsed by the last loadAdapter.
	 * Example: ["7","12"], myRow "7", removing "15" gives "7,12,". The list is then reloaded.
	 */
	private boolean removeNameFromDb(String rowToRemove) {
		
		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getWritableDatabase();
		
		strSharedWith = myRow+",";
		for (int i=0; i<usersSharedWith.size(); i++) {
			if (!usersSharedWith.get(i).equals(rowToRemove)) {
				if (!usersSharedWith.get(i).equals(myRow)) {
					strSharedWith += usersSharedWith.get(i)+",";
				}
			}
		}
		
		String strFilter = "listTitle= ?";
		ContentValues args = new ContentValues();
		args.put("sharedWith", strSharedWith);
		database.update("listdata", args, strFilter, new String[] { listTitle });

		database.close();

		m_adapter.notifyDataSetChanged();
		// Reloading re-splits the new strSharedWith, so the removed user shows as unshared again.
		loadAdapter();
		setListAdapter(m_adapter);
		return true;
	}
	
	/**
	 * Calls updateDatabase first, so the sharedWith value read back already contains whichRow. If
	 * no list row matches the title, every field stays "".
	 */
	public String getStrToPost(String whichRow) {
		
		updateDatabase(whichRow);
		String listtype = "",listcontent = "",locationaddress = "",locationnumbers = "",sharedwith = "",datecreated = "",datemodified = "";
		
		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getReadableDatabase();
		
		Cursor cursor = database.rawQuery("Select * from listdata where listTitle = ?", new String[] { listTitle });
		Integer lt = cursor.getColumnIndex("listType");
		Integer lc = cursor.getColumnIndex("listContent");
		Integer la = cursor.getColumnIndex("locationAddress");
		Integer ln = cursor.getColumnIndex("locationNumbers");
		Integer sw = cursor.getColumnIndex("sharedWith");
		Integer dc = cursor.getColumnIndex("dateCreated");
		Integer dm = cursor.getColumnIndex("dateModified");
		
		if(cursor.moveToFirst()) {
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
		
		// Nine fields in fixed order, joined by "|%|": sender name, title, type, content, address,
		// numbers, sharedWith, created, modified.
		strToPost = myName +"|%|"+listTitle+"|%|"+listtype+"|%|"+listcontent+"|%|"+locationaddress+"|%|"+locationnumbers+"|%|"+sharedwith+"|%|"+datecreated+"|%|"+datemodified;
		return strToPost;
	}
	
	/**
	 * Appends rowNumber and a comma to the in-memory string and stores it. No existing ids are
	 * checked; onClick only reaches this through rows whose flag is "false".
	 */
	public void updateDatabase(String rowNumber) {

		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getWritableDatabase();
		
		strSharedWith += rowNumber+",";
		String strFilter = "listTitle= ?";
		ContentValues args = new ContentValues();
		args.put("sharedWith", strSharedWith);
		database.update("listdata", args, strFilter, new String[] { listTitle });
		database.close();
	}
	
	/**
	 * Stores strSharedWith unchanged; getSharedWith calls it after seeding the string with the
	 * owner's row.
	 */
	public void enterMyNum() {
		
		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getWritableDatabase();
		
		String strFilter = "listTitle= ?";
		ContentValues args = new ContentValues();
		args.put("sharedWith", strSharedWith);
		database.update("listdata", args, strFilter, new String[] { listTitle });
		database.close();
	}
	
	/**
	 * When no list row matches, strSharedWith keeps its previous static value. A value with no
	 * comma, such as "", is reset to the owner's row plus a comma and saved.
	 */
	public void getSharedWith() {
		
		DatabaseHelper dbh = new DatabaseHelper(this);
		database = dbh.getReadableDatabase();
		
		Cursor cursor = database.rawQuery("Select * from listdata where listTitle = ?", new String[] { listTitle });
		Integer sw = cursor.getColumnIndex("sharedWith");
		
		if(cursor.moveToFirst()) strSharedWith = cursor.getString(sw);
		cursor.close();
		database.close();
		
		if (strSharedWith.indexOf(",") < 0) {
			
			strSharedWith = myRow+",";
			enterMyNum();
		}
	}
	
	// Encoded names are 'Z'-separated hex code points
	private String decodeFromUnicodeName (String unicodeName) {
		
		// Split on Z; index 0 is skipped as the text before the first Z. Example: "Z61Z62" splits
		// to ["","61","62"], and parsing each piece as hex gives "ab".
		String[] nameArray = unicodeName.split("Z");
		String nameToSend = "";
		for(int i = 1; i < nameArray.length; i++) {
			int chunkToInt = Integer.parseInt(nameArray[i], 16);
			nameToSend += Character.toString((char) chunkToInt);
		}
		return nameToSend;
	}
	
	private String encodeToUnicodeName (String readableName) {
		final String name = readableName.trim().toLowerCase(Locale.getDefault());
		return UnicodeString.convert(name).replace("\\u", "Z");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean eventHandled = true;
		
		// Back opens LocationList when the "from" extra was "LocationList", otherwise
		// ShowARegularList, passing "ShareDialog|" plus rowID. All other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("LocationList".equals(fromWhichActivity)) {
				Intent i = new Intent(ShareDialog.this, LocationList.class);
				i.putExtra("list_id", "ShareDialog|"+rowID);
				startActivity(i);
				eventHandled = true;
			}
			else {
				Intent i = new Intent(ShareDialog.this, ShowARegularList.class);
				i.putExtra("list_id", "ShareDialog|"+rowID);
				startActivity(i);
				eventHandled = true;
			}
		}
		else {
			eventHandled = super.onKeyDown(keyCode, event);
		}
		return eventHandled;
	}
	
	public class ItemAdapter extends ArrayAdapter<Item>{
		private ArrayList<Item> objects;
		public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
			super(context, textViewResourceId, objects);
			// Keeps its own reference to m_parts so getView reads the rows that loadAdapter
			// refills.
			this.objects = objects;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused; only a new one is inflated from listview_dialog_list.
			if (row == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.listview_dialog_list, null);
			}
			Item i = objects.get(position);
			if (i != null) {
				ImageView imageview = (ImageView) row.findViewById(R.id.iv_share_dialog);
				ImageView imageview_check = (ImageView) row.findViewById(R.id.iv_checkbox1);
				ImageView imageview_check2 = (ImageView) row.findViewById(R.id.iv_checkbox2);
				TextView textview1 = (TextView) row.findViewById(R.id.tv_share_dialog1);
				TextView textview2 = (TextView) row.findViewById(R.id.tv_share_dialog2);
				
				textview1.setText(i.getText());
				textview2.setText(i.getText());
				Integer theDrawable = 0;
				Integer theDrawableBG = 0;
				
				imageview.setScaleType(ImageView.ScaleType.FIT_XY);
				
				// Flag to images: "false" gives an unchecked box on the share background, "true" a
				// checked box on the shared background, anything else (the padding's "") a blank
				// box.
				if (i.getSharing().equals("false")) {
					theDrawable = R.drawable.check_unchecked_share;
					theDrawableBG = R.drawable.list_element_share;
				}
				else if(i.getSharing().equals("true")) {
					theDrawable = R.drawable.check_checked_share;
					theDrawableBG = R.drawable.list_element_shared;
				}
				else {
					theDrawable = R.drawable.check_blank;
					theDrawableBG = R.drawable.list_element_share;
				}
				
				imageview.setImageResource(theDrawableBG);
				imageview_check.setImageResource(theDrawable);
				imageview_check2.setImageResource(theDrawable);
			}
			String type = i.getSharing().toString();
			String name = i.getText().toString();
			// Each bind attaches a fresh listener holding this row's position, flag and display
			// name.
			row.setOnClickListener(new OnItemClickListener(position, type, name));
			return row;
		}
	}

	/**
	 * Handles a tap on one row, using the values captured when the row was bound.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;
		private String theType;
		private String theName;
		 
		OnItemClickListener(int position, String type, String name){
			mPosition = position;
			theType = type;
			theName = name;
			Boolean.parseBoolean(type);
		}
		@Override
		public void onClick(View v) {
			// Positions at or past itemCount are padding rows and do nothing.
			if (itemCount > mPosition) {
				
				// The display name is re-encoded to find the user in usersdata; if no name
				// matches, theRowForOnClick keeps its previous value.
				theNameEncoded = encodeToUnicodeName(theName);
				
				DatabaseHelper dbh = new DatabaseHelper(ShareDialog.this);
				database = dbh.getReadableDatabase();
				
				Cursor cursor = database.rawQuery("Select * from usersdata where userName = ?", new String[] { theNameEncoded });
				Integer tr = cursor.getColumnIndex("userRowId");
				if(cursor.moveToFirst())theRowForOnClick = cursor.getString(tr);
				cursor.close();
				database.close();
				
				// Only unshared rows open the confirmation; tapping a row already shared does
				// nothing.
				if (theType.equals("false")) {

					String confirmShare = getResources().getString(R.string.confirm);
					String share = getResources().getString(R.string.confirm_message1);
					String with = getResources().getString(R.string.with);
					String listWillBeSent = getResources().getString(R.string.confirm_message2);
					String shareTitle = getResources().getString(R.string.share);

					AlertDialog.Builder alert = new AlertDialog.Builder(ShareDialog.this);
					alert.setTitle(confirmShare);
					alert.setMessage(share+readableTitle+with+" "+theName+listWillBeSent);
					alert.setPositiveButton(shareTitle, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Connectivity is checked when Share is pressed, not when the row is
							// tapped.
							cd = new ConnectionDetector(getApplicationContext());
							isInternetPresent = cd.isConnectingToInternet();
							if (!isInternetPresent)
							{
								String noInternet = getResources().getString(R.string.alert_no_internet);
								String noInternetMessage = getResources().getString(R.string.alert_no_internet_mess);
								AlertDialog.Builder alert = new AlertDialog.Builder(ShareDialog.this);
								alert.setTitle(noInternet);
								alert.setMessage(noInternetMessage);
								alert.show();
								dialog.dismiss();
							}
							else {
								// getStrToPost writes the new share to the database before the
								// post starts; the task receives the record and the target row id.
								String toPost = getStrToPost(theRowForOnClick);
								new MyAsyncTask().execute(toPost, theRowForOnClick);
								dialog.dismiss();
							}
						}
					});
					String cancel = getResources().getString(R.string.cancel);
					alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				}
			}
		}
	}

	/**
	 * One adapter row: a decoded user name and a sharing flag of "true", "false" or "" for
	 * padding.
	 */
	public class Item {
		private String text;
		private String sharing;
		public Item() {  }
		public Item(String t, String s) {
			text = t;
			sharing = s; 
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getSharing() {
			return sharing;
		}
		public void setSharing(String sharing) {
			this.sharing = sharing;
		}
	}
	
	/**
	 * Takes the record as params[0] and the target user row as params[1], and returns the server's
	 * reply or "timed out".
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> {
		
		String status = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String sharing = getResources().getString(R.string.sharing);
			pDialog = new ProgressDialog(ShareDialog.this);
			pDialog.setMessage(Html.fromHtml("<b>" + sharing + " " + readableTitle + " </b>"));
			pDialog.setIndeterminate(false);
			// The progress dialog cannot be cancelled, so the screen stays blocked until
			// onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.list-service.example/list_post.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Sent as the form fields listSent, fromUser and toUser.
				nameValuePairs.add(new BasicNameValuePair("listSent", params[0]));
				nameValuePairs.add(new BasicNameValuePair("fromUser", myRow));
				nameValuePairs.add(new BasicNameValuePair("toUser", params[1]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws an IOException
				// subclass for HTTP status 300 or above; the catch blocks below map that to "timed
				// out".
				status = httpclient.execute(httppost, responseHandler);
				int counter = 0;
				// With an empty body, this waits about five seconds, one second per pass, and then
				// reports "timed out".
				while(status.equals("") && counter < 5) {
					counter = counter+1;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(counter > 4) {
					status = "timed out";
				}
			}
			catch (ClientProtocolException e) {
				status = "timed out";
			}
			catch (IOException e) {
				status = "timed out";
			}
			// Runs on both the success and the exception paths, since each catch sets status and
			// falls through.
			httpclient.getConnectionManager().shutdown();
			return status;
		}
		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// Any reply containing "OK" counts as success, and the reload marks the user as
			// shared. Any other reply rolls the share back.
			if(result.indexOf("OK") > -1) {
				
				String sharedWith = getResources().getString(R.string.shared_with);
				// theNameEncoded was set by the tap that started this post.
				String readableName = decodeFromUnicodeName(theNameEncoded);
				
				Toast.makeText(ShareDialog.this, sharedWith+" "+readableName, Toast.LENGTH_SHORT).show();
				m_adapter.notifyDataSetInvalidated();
				loadAdapter();
				setListAdapter(m_adapter);
			}
			else if(status.equals("timed out")) {
				
				// A network failure removes the id that getStrToPost just added, so the database
				// matches what the server has.
				removeNameFromDb(theRowForOnClick);
				String networkErrorMess = getResources().getString(R.string.network_error);
				Toast.makeText(ShareDialog.this, networkErrorMess, Toast.LENGTH_SHORT).show();
			}
			else {
				// Any other reply also removes the id, then tells the user the other person must
				// add them first.
				removeNameFromDb(theRowForOnClick);
				AlertDialog.Builder alert = new AlertDialog.Builder(ShareDialog.this);
				String notFriends = getResources().getString(R.string.not_friends_title);
				String notFriendsMess1 = getResources().getString(R.string.please_have);
				String notFriendsMess2 = getResources().getString(R.string.add_you);
				String theName = decodeFromUnicodeName(theNameEncoded);
				alert.setTitle(notFriends);
				alert.setMessage(notFriendsMess1+" "+theName+" "+notFriendsMess2);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		}
	}
}
