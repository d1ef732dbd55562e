package com.seldezo.listanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SinglePlaceActivity
 *
 * Showing details of given place
 * Downloading details of place from Google Places API
 * Attaching a list to this location
 */
public class SinglePlaceActivity extends Activity{
	 
    // flag for Internet connection status
    Boolean isInternetPresent = false;
	 
    // Connection detector class
    ConnectionDetector cd;
	 
    // Alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();
	 
    // Google Places
    GooglePlaces googlePlaces;
	 
    // Place Details
    PlaceDetails placeDetails;
    
    private String name = "";
    private String address = "";
    private String numbers = "";
    public  static final String Broadcast = "com.seldezo.listanywhere.BroadcastShort";

    private SQLiteDatabase database;
    private long my_id = 0;    
    
    // KEY Strings
    public static String KEY_REFERENCE = "reference"; // id of the place
    
	// Progress dialog
    ProgressDialog pDialog;
    private GPSTracker gps;
    
    //Error message strings
    private String nearPlacesError = "";
	private String nearPlacesMessage = "";
	private String placesError = "";
	private String placesError1 = "";
	private String placesError2 = "";
	private String placesError3 = "";
	private String placesError4 = "";
	private String placesError5 = "";
    
    private boolean GPSserviceStarted = false;

    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // location updates are not used here
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_place);
 
        Intent i = getIntent();
        // reference id
        String reference = i.getStringExtra(KEY_REFERENCE);
 
        // Loading place details in background thread
        new LoadSinglePlaceDetails().execute(reference);

		// Getting the messages from the res strings file
        nearPlacesError = getResources().getString(R.string.near_places);
    	nearPlacesMessage = getResources().getString(R.string.near_places_message);
    	placesError = getResources().getString(R.string.places_error);
    	placesError1 = getResources().getString(R.string.places_error1);
    	placesError2 = getResources().getString(R.string.places_error2);
    	placesError3 = getResources().getString(R.string.places_error3);
    	placesError4 = getResources().getString(R.string.places_error4);
    	placesError5 = getResources().getString(R.string.places_error5);

        //See if the GPS start flag has already been set - if not this will be false
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(this);
        GPSserviceStarted = prefers.getBoolean("GPSstarted", false);
        
	    // See if the premium user flag has been set -- it not this will be false
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean isPremium = pref.getBoolean("HasPremium", false);
        
	    if (isPremium) {
	    	String appTitle = getResources().getString(R.string.app_name);
			setTitle(appTitle + " +");
	    } else {
	    	String appTitle = getResources().getString(R.string.app_name);
	    	setTitle(appTitle);
	    }
        
        final CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox1);
        final Button goToList = (Button) findViewById(R.id.imgbtn_gotolist);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
            	if (isChecked) {
            		// Create the new location list
            		// Remember the list ID number and set the location list flag
            		if(createBlankList()) {
            			// user wants the pending intent for this list - set the flag
            			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SinglePlaceActivity.this);
    					SharedPreferences.Editor editor = prefs.edit();
            			// This flag is only ever set to true here; unchecking the box does not
            			// clear it.
            			editor.putBoolean("RunLocationAlarms", true);
            			editor.commit();
            			
            			// are we running the background location service? (only do this once)
            			if (GPSserviceStarted==false) { 
    	            		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SinglePlaceActivity.this);
    	            		SharedPreferences.Editor ed = pref.edit();
    	            		ed.putBoolean("GPSstarted", true);
    	            		// Initialize stored latitude and longitude
    	            		ed.putString("amIHereLat", "0");
    	            		ed.putString("amIHereLong", "0");
    	            		ed.putString("savedLat", "0");
    	            		ed.putString("savedLong", "0");
    	            		ed.commit();
    	            		GPSserviceStarted = true;
    	            		// ask for the background location service to start
    	            		Intent in = new Intent(Broadcast);
    	            		sendBroadcast(in);
    	            		// Try to get a first location right away
    	            		gps = new GPSTracker(SinglePlaceActivity.this);
    	            		gps.getLocation();
            			}

            			//Tell user that list is attached to this place.
            			String s = getResources().getString(R.string.list_attached);
	            		Toast.makeText(SinglePlaceActivity.this, s, Toast.LENGTH_SHORT).show();
            		} else {
            			// No place numbers available yet. Can't save this one.
            			String s = getResources().getString(R.string.no_gps);
	            		Toast.makeText(SinglePlaceActivity.this, s, Toast.LENGTH_SHORT).show();
            			// Uncheck the box so we are not left in a weird state
            			checkbox.setChecked(false);
            		}
            	} else {
            		// If the checkbox is cleared, we need to delete the list item from the database and end.
            		String s = getResources().getString(R.string.attachment_canceled);
            		Toast.makeText(SinglePlaceActivity.this, s, Toast.LENGTH_SHORT).show();
            		deleteTheList();
            	}
            }
        });
        goToList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkbox.isChecked()) {
					// If checkbox is checked, then there is a real list item we can go look at
					Intent i = new Intent(SinglePlaceActivity.this, LocationList.class);
					// LocationList receives the row id prefixed with "SPA|" to identify this
					// caller.
					i.putExtra("list_id", "SPA|" + my_id );
		    		startActivity(i);
				} else {
					// If checkbox left blank, user is trying to go to the list when there is
					// no list.
	        		AlertDialog.Builder alert = new AlertDialog.Builder(SinglePlaceActivity.this);
	        		// Assemble dialog title string
	        		String notAttached = getResources().getString(R.string.not_attached);
	        		String notAttachedMessage = getResources().getString(R.string.not_attached_message);
	        		alert.setTitle(notAttached);
	        		alert.setMessage(notAttachedMessage);
	        		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog,int which) {
	        				dialog.dismiss();						
	        			}
	        		});
	        		alert.show();
				}
			}
		});        

        ImageButton goToHomeList = (ImageButton) findViewById(R.id.btn_home_list);
		goToHomeList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SinglePlaceActivity.this, ActivityMain.class);
	    		startActivity(i);
			}
		});
    }

    /**
     * Background Async Task to Load Google place details
     * */
    class LoadSinglePlaceDetails extends AsyncTask<String, String, String> {
     
        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        /**
         * Getting place details in background thread
         * */
        protected String doInBackground(String... args) {
            String reference = args[0];
 
            // creating Places class object
            googlePlaces = new GooglePlaces();
 
                // Call get place details
                try {
                    placeDetails = googlePlaces.getPlaceDetails(reference);
                } catch (Exception e) {
                	e.printStackTrace();
                }
 
            return null;
        }
 
        /**
         * After completing background task
         * show the data in UI
         * **/
        protected void onPostExecute(String file_url) {
            // updating UI
            runOnUiThread(new Runnable() {
                // onPostExecute already runs on the UI thread, so this Runnable just runs with the
                // result of doInBackground read through the shared placeDetails field.
                public void run() {
                    // Check for all possible status
                	if (placeDetails != null) {
                		// Statuses other than those listed, and a null placeDetails from a failed
                		// download, both end in placesError5.
                		String status = placeDetails.status;
                		if (status.equals("OK")) {
                			if (placeDetails.result != null) {
                				name = placeDetails.result.name;
                				address = placeDetails.result.formatted_address;
                				// Cuts the country and the ", " before it, e.g. "1 Main St,
                				// Springfield, IL, United States" becomes "1 Main St, Springfield,
                				// IL". An address that is only the country, or none, is kept as it is.
                				if (address != null && address.lastIndexOf("United States")>1) { address = address.substring(0, address.lastIndexOf("United States")-2); }
                				String phone = placeDetails.result.formatted_phone_number;
                				String latitude = Double.toString(placeDetails.result.geometry.location.lat);
                				String longitude = Double.toString(placeDetails.result.geometry.location.lng);
                				
                				// Displaying all the details in the view
                				// single_place.xml
                				TextView lbl_name = (TextView) findViewById(R.id.name);
                				TextView lbl_address = (TextView) findViewById(R.id.address);
                				TextView lbl_phone = (TextView) findViewById(R.id.phone);
                				
                				// Lets make sure we have something to write at each line
                				String notPresent = getResources().getString(R.string.not_present);
                				// The null checks for latitude and longitude never fire because
                				// Double.toString always returns a string; only name, address and
                				// phone can fall back to notPresent.
                				name = (name  == null) ? notPresent : name;
                				address = (address  == null) ? notPresent : address;
                				phone = (phone  == null) ? notPresent : phone;
                				latitude = (latitude == null) ? notPresent : latitude;
                				longitude = (longitude == null) ? notPresent : longitude;
                				
                				// put the numbers together for use later
                				numbers = phone + "|" + latitude + "|" + longitude;

                				lbl_name.setText(name);
                				lbl_address.setText(address);
                				lbl_phone.setText(phone);
                            }
                		} else if(status.equals("ZERO_RESULTS")){
                			// Zero results found
                			alert.showAlertDialog(SinglePlaceActivity.this, nearPlacesError,
                					nearPlacesMessage,
                					false);
                		} else if(status.equals("UNKNOWN_ERROR")) {
                			// Unknown error
                			alert.showAlertDialog(SinglePlaceActivity.this, placesError,
                					placesError1,
                					false);
                		} else if(status.equals("OVER_QUERY_LIMIT")) {
                			// Over query limit
                			alert.showAlertDialog(SinglePlaceActivity.this, placesError,
                					placesError2,
                					false);
                		} else if(status.equals("REQUEST_DENIED")) {
                			// Request Denied
                			alert.showAlertDialog(SinglePlaceActivity.this, placesError,
                					placesError3,
                					false);
                		} else if(status.equals("INVALID_REQUEST")) {
                			// Invalid Request
                			alert.showAlertDialog(SinglePlaceActivity.this, placesError,
                					placesError4,
                					false);
                		} else {
                			// Any other status
                			alert.showAlertDialog(SinglePlaceActivity.this, placesError,
                					placesError5,
                					false);
                		}
                	} else {
                		alert.showAlertDialog(SinglePlaceActivity.this, placesError,
            					placesError5,
            					false);
                	}
                }
            });
        }
    }
    
    private boolean createBlankList() {
		// The "|" test needs a separator after at least one character, so an empty numbers string
		// (details not yet loaded or lookup failed) refuses to create a list and the caller
		// unchecks the box.
		if (numbers == null || numbers.indexOf("|")<=0) {
			return false;
		} else {
			// set up data handler for the insert and assign a timestamp
			DatabaseHelper mDbHelper = new DatabaseHelper(SinglePlaceActivity.this);
			database = mDbHelper.getWritableDatabase();
			// M/d/yyyy with Locale.US gives e.g. "3/7/2024", with no time part despite the
			// variable name.
			String DATE_FORMAT_NOW = "M/d/yyyy";
			// get date and time
			SimpleDateFormat sdfDateTime = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
			String strDateTime = sdfDateTime.format(new Date(System.currentTimeMillis()));
			String listType = "L"; // L=location attached
			// This gets the database record ready to write to
			ContentValues initialValues = new ContentValues();
			initialValues.put("listTitle", encodeToUnicodeName(name));
			initialValues.put("listType", listType);
			initialValues.put("listContent", "");
			initialValues.put("locationAddress", encodeToUnicodeName(address));
			initialValues.put("locationNumbers", numbers);
			initialValues.put("sharedWith", "notShared");
			initialValues.put("dateCreated", strDateTime);
			initialValues.put("dateModified", strDateTime);
			// insert returns -1 on failure, yet this method still reports true, so the checkbox
			// stays checked.
			my_id = database.insert("listdata", null, initialValues);
			database.close();
			return true;
		}
	}
    
    private String encodeToUnicodeName(String readableName) {
    	// encode list title to remove bad characters, then replace each "\\u" marker with "Z"
    	return UnicodeString.convert(readableName.trim()).replace("\\u", "Z");
    }

    private void deleteTheList() {
        DatabaseHelper mDbHelper = new DatabaseHelper(SinglePlaceActivity.this);
        database = mDbHelper.getWritableDatabase();
        // other lists may have this place's name, so only the row created here is removed
        String[] args = {Long.toString(my_id)};
        database.delete("listdata", "_id=?", args );
        database.close();
    }    

}
