/*
 * Shows the saved lists from the listdata table and sends each tap, menu choice and premium
 * purchase to the matching screen or dialog. onResume reloads titles and types into two parallel
 * lists, and onListItemClick reads the type at the tapped row to pick LocationList or
 * ShowARegularList. Choosing a new location list builds a GPSTracker. LoadPlaces then queries the
 * places service off the main thread and either offers the results through choosePlace or shows an
 * alert for the answer's status. A launch intent flagged tryingToPurchase opens the premium offer,
 * whose result is kept in the HasPremium preference and in the title.
 */
package com.seldezo.listanywhere;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import billing.BillingService;

import java.util.ArrayList;

/**
 * Main screen: every saved list by its title. A tap opens the list in the screen for its type;
 * the menu starts a new list, a new location list from the places nearby, the settings and the
 * friends screen.
 */
public class ActivityMain extends ListActivity {

	private static final String PREMIUM_ID = "premium";
	/**
	 * Passed to the places search as its radius in meters, so the request carries radius=1000.0.
	 */
	private static final double SEARCH_RADIUS = 1000; // meters

	private SQLiteDatabase database;
	/**
	 * Holds one type per adapter row, in the same order. onListItemClick reads it by row position,
	 * so it must be refilled together with the adapter.
	 */
	private ArrayList<String> listTypes = new ArrayList<String>();
	/**
	 * Replaced on each new location list request. LoadPlaces reads its fix in the background and
	 * stops its updates when the search ends.
	 */
	private GPSTracker gps;
	/**
	 * Written by LoadPlaces in the background, then read on the main thread by onPostExecute and
	 * by the place picker's click listener, which uses the same result indexes.
	 */
	private PlacesList nearPlaces;
	ProgressDialog pDialog;
	AlertDialogManager alert = new AlertDialogManager();

	// Shows the messages sent with CommonUtilities.displayMessage
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
			Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// From now on the welcome screen greets a returning user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("WelcomeShown", true);
		editor.commit();
		// The title gets a trailing " +" only when the stored HasPremium flag is true.
		setAppTitle(prefs.getBoolean("HasPremium", false));

		// Registered here and unregistered in onDestroy. The two calls must stay paired, since
		// unregistering a receiver that was never registered throws.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));

		if (getIntent().getBooleanExtra("tryingToPurchase", false)) {
			offerPremium();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes lists created or changed in other screens appear when
		// the user comes back, and keeps listTypes matching the rows.
		loadLists();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

	private void setAppTitle(boolean hasPremium) {
		String appTitle = getResources().getString(R.string.app_name);
		setTitle(hasPremium ? appTitle + " +" : appTitle);
	}

	// Lists every saved list in _id order, the order the list screens count in
	private void loadLists() {
		ArrayList<String> titles = new ArrayList<String>();
		listTypes.clear();
		DatabaseHelper helper = new DatabaseHelper(this);
		database = helper.getReadableDatabase();
		// Titles are stored encoded and pass through decodeFromUnicodeName before display; types
		// are kept as stored.
		Cursor cursor = database.rawQuery("SELECT listTitle, listType FROM listdata ORDER BY _id", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			titles.add(decodeFromUnicodeName(cursor.getString(0)));
			listTypes.add(cursor.getString(1));
		}
		cursor.close();
		database.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Both list screens read a bare number n as the n-th list in _id order
		Class<?> c = listTypes.get(position).startsWith("L") ? LocationList.class : ShowARegularList.class;
		Intent i = new Intent(ActivityMain.this, c);
		i.putExtra("list_id", String.valueOf(position + 1));
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_list:
			startActivity(new Intent(ActivityMain.this, RegularList.class));
			return true;
		case R.id.menu_new_location_list:
			gps = new GPSTracker(this);
			if (gps.canGetLocation()) {
				// LoadPlaces runs only when a provider is enabled. Otherwise the user gets the
				// no_gps alert and no search is made.
				new LoadPlaces().execute();
			} else {
				alert.showAlertDialog(this, getResources().getString(R.string.places_error),
						getResources().getString(R.string.no_gps), false);
			}
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(ActivityMain.this, Settings.class));
			return true;
		case R.id.menu_friends:
			startActivity(new Intent(ActivityMain.this, ShareActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Background Async Task to load the places near the current location
	 */
	class LoadPlaces extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActivityMain.this);
			pDialog.setMessage(getResources().getString(R.string.near_places));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			// Cleared first so that a failed search leaves null, which onPostExecute treats as an
			// error.
			nearPlaces = null;
			try {
				// With no fix yet, GPSTracker reports 0,0 and the search runs at that point.
				nearPlaces = new GooglePlaces().search(gps.getLatitude(), gps.getLongitude(), SEARCH_RADIUS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after success or failure, so every search ends with the location updates
			// removed.
			gps.stopUsingGPS();
			return null;
		}

		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// The picker opens only for an OK answer with at least one place.
			if (nearPlaces != null && nearPlaces.status.equals("OK") && nearPlaces.results.size() > 0) {
				choosePlace();
			} else {
				// The same alerts as SinglePlaceActivity shows for each status
				String status = nearPlaces == null ? "" : nearPlaces.status;
				int message = R.string.places_error5;
				if (status.equals("ZERO_RESULTS") || status.equals("OK")) {
					message = R.string.near_places_message;
				} else if (status.equals("UNKNOWN_ERROR")) {
					message = R.string.places_error1;
				} else if (status.equals("OVER_QUERY_LIMIT")) {
					message = R.string.places_error2;
				} else if (status.equals("REQUEST_DENIED")) {
					message = R.string.places_error3;
				} else if (status.equals("INVALID_REQUEST")) {
					message = R.string.places_error4;
				}
				// Only the no-places message gets the near_places title; every error uses
				// places_error. For example, status OVER_QUERY_LIMIT shows places_error with
				// places_error2.
				int title = message == R.string.near_places_message ? R.string.near_places : R.string.places_error;
				alert.showAlertDialog(ActivityMain.this, getResources().getString(title),
						getResources().getString(message), false);
			}
		}
	}

	// Offers the places found; the chosen one opens in SinglePlaceActivity to attach a list
	private void choosePlace() {
		// names follows the order of results, so the index the dialog hands back picks the same
		// place.
		String[] names = new String[nearPlaces.results.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = nearPlaces.results.get(i).name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_place));
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent in = new Intent(ActivityMain.this, SinglePlaceActivity.class);
				in.putExtra(SinglePlaceActivity.KEY_REFERENCE, nearPlaces.results.get(which).reference);
				startActivity(in);
			}
		});
		builder.show();
	}

	// Sharing needs premium: buy it through the billing service
	private void offerPremium() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.premium_title));
		builder.setMessage(getResources().getString(R.string.premium_message));
		builder.setPositiveButton(getResources().getString(R.string.buy), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String result;
				// Only a successful purchase stores HasPremium and adds the + to the title. A
				// failed one changes nothing and shows the premium_not_bought toast.
				if (BillingService.purchase(ActivityMain.this, PREMIUM_ID)) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this).edit();
					editor.putBoolean("HasPremium", true);
					editor.commit();
					setAppTitle(true);
					result = getResources().getString(R.string.premium_bought);
				} else {
					result = getResources().getString(R.string.premium_not_bought);
				}
				Toast.makeText(ActivityMain.this, result, Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}

	private String decodeFromUnicodeName(String unicodeName) {
		// The text before the first Z is empty, so the loop starts at 1. For "Z48Z69" the split
		// gives "", "48" and "69", read as hex 0x48 and 0x69, giving "Hi".
		String[] nameArray = unicodeName.split("Z");
		String nameToSend = "";
		for (int i = 1; i < nameArray.length; i++) {
			// A chunk that is not hex makes Integer.parseInt throw NumberFormatException.
			int chunkToInt = Integer.parseInt(nameArray[i], 16);
			nameToSend += Character.toString((char) chunkToInt);
		}
		return nameToSend;
	}
}
