package com.seldezo.listanywhere;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

/**
 * Location polling step: it picks the next timer length through broadcasts and opens a location
 * list when the user is near a saved spot.
 */
public class GetLocationService extends Service {
	public static final String Broadcast = "com.seldezo.listanywhere.Broadcast";
	public static final String BroadcastShort = "com.seldezo.listanywhere.BroadcastShort";
	public static final String BroadcastMed = "com.seldezo.listanywhere.BroadcastMed";
	public static final String BroadcastLong = "com.seldezo.listanywhere.BroadcastLong";
	public static final String Stop = "com.seldezo.listanywhere.Stop";
	public static final String StopMed = "com.seldezo.listanywhere.StopMed";
	public static final String StopLong = "com.seldezo.listanywhere.StopLong";
	private SQLiteDatabase database;
	private double myLatitude = 0.0;
	private double myLongitude = 0.0;
	private double theLatitude = 0.0;
	private double theLongitude = 0.0;
	private String amIHereLat = "0";
	private String amIHereLong = "0";
	private String whereIam = "";
	private int counter = 0;
	public static String theTime="";
	private boolean runLocationAlarms;
	private GPSTracker gps;
		
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();            
        }
    };
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String[] result = new String[3];
        // Read the settings
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appSettings.edit();              
        boolean locNotiEnabled = appSettings.getBoolean("LocNotiEnabled", false);
		// Get the current set variables
		runLocationAlarms = appSettings.getBoolean("RunLocationAlarms", false);
		// If there are no Location Lists, why loop?
		if (runLocationAlarms == false) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		String savedLatitude = appSettings.getString("savedLat", "");
   	  	String savedLongitude = appSettings.getString("savedLong", "");
   	  	counter = appSettings.getInt("Counter", 0);
		amIHereLat = appSettings.getString("amIHereLat", "");
   	  	amIHereLong = appSettings.getString("amIHereLong", "");
	    // The "" defaults make parseDouble throw if these preferences were never written; they are
	    // first set to "0" in GCMIntentService.
	    theLatitude = Double.parseDouble(amIHereLat);
	    theLongitude = Double.parseDouble(amIHereLong);  
		// get location
		gps = new GPSTracker(getBaseContext());
		if (gps.canGetLocation()) {
			Log.d("Your Location", "latitude:" + gps.getLatitude()
					+ ", longitude: " + gps.getLongitude());
			this.myLatitude = gps.getLatitude();
			this.myLongitude = gps.getLongitude();
		} 
		// What time is it?  Go to a longer delay at 8pm (20)
		Time now = new Time();
        now.setToNow();        
        int thehour = now.hour;
        int theMinute = now.minute; 
		theTime = thehour + ":" + theMinute;
		// No usable location yet, so check again soon
        if ((Math.abs(this.myLatitude) < 0.1) || (Math.abs(this.myLongitude) <0.1)) {
        	Intent in = new Intent(BroadcastShort);
            this.sendBroadcast(in);        	
        } else {            	 
            // See what the time is:
        	if (thehour > 19) {
            	Intent in = new Intent(BroadcastLong);
                this.sendBroadcast(in);
        	} 
            // If the GPS is present, but the lat/long is saved, not zero, continue
        	else if ((!savedLatitude.equals("0")) && (!savedLongitude.equals("0"))) {
        		double oldLatitude = Double.parseDouble(savedLatitude);
        		double oldLongitude = Double.parseDouble(savedLongitude);
        		// If it has been a few minutes, then check to see that I haven't moved much
        		if ((counter==0) && ((Math.abs(oldLatitude-this.myLatitude)<0.0003) &&
        				(Math.abs(oldLongitude-this.myLongitude)<0.0004))) {
                    Intent in = new Intent(BroadcastMed);
                    this.sendBroadcast(in);
        		} else if (counter < 6) { 
                    Intent in = new Intent(BroadcastShort);
                    this.sendBroadcast(in);
        			// If I have moved, then reset, if not then add 1 to counter
        			if ((Math.abs(oldLatitude-this.myLatitude)>0.0003) || (Math.abs(oldLongitude-this.myLongitude)>0.0004)) {
        				// I have moved significantly, so reset the counter
        				counter = 1;
        				editor.putInt("Counter", counter);
        				editor.commit();       				
        			} else {
            			counter = counter + 1;
        				editor.putInt("Counter", counter);
        				editor.commit();
        			}
        		} else {
        			// Increase the length of the timer
        			counter=0;
					editor.putInt("Counter", counter);
					editor.commit();		        			
        			Intent in = new Intent(BroadcastMed);
                    this.sendBroadcast(in);        			
        		}
         	} else {
         		// Save the values and then call the timer from the activity to get the location
                editor.putString("savedLat", this.myLatitude+"");
                editor.putString("savedLong", this.myLongitude+"");
  	  			editor.commit();
               	// Set a short timer and update this activity  	  			
            	  Intent in = new Intent(BroadcastShort);
                  this.sendBroadcast(in);  	  			
         	} 
        }
        
         // Location notifications
         if (locNotiEnabled) {
        	 // See if there is a saved location
        	 if (amIHereLat.equals("0") && (amIHereLong.equals("0"))) {
                 // Open the database
                 DatabaseHelper helper = new DatabaseHelper(getBaseContext());
                 database = helper.getReadableDatabase();

            	 // Check for open location lists
                 Cursor cursor = database.rawQuery("SELECT * FROM listdata WHERE listType= 'L' OR listType= 'LS'", null);
                 int count = 0;
                 cursor.moveToFirst();
                 while (cursor.isAfterLast()==false) {
                    count++;
        		  	// 0 -- location numbers, 1 -- row id, 2 -- list title
    	        	result[0] = cursor.getString(cursor.getColumnIndex("locationNumbers"));
   	                result[1] = cursor.getString(cursor.getColumnIndex("_id"));
                    result[2] = cursor.getString(cursor.getColumnIndex("listTitle"));
	                 // Check for null location numbers
    	        	 if ((result[0] != null) && (result[0].indexOf("|")>0) && !(result[0].contains("Not Present")))  {
    	        		 String[] numbers = result[0].split("\\|");
    	    	         theLatitude = Double.parseDouble(numbers[1]);
    	    	         theLongitude = Double.parseDouble(numbers[2]);
    	                 // If you have reached a saved location, then you should be notified
    	                 if (((Math.abs(theLatitude-this.myLatitude)<0.002785)) && 
    	            			 (Math.abs(theLongitude-this.myLongitude)<0.003444)) {
    	                       editor.putString("amIHereLat", theLatitude+"");
    	                       editor.putString("amIHereLong", theLongitude+"");
    	                       editor.commit();        	                 		 
    	                 	 // Found the location, so exit
    	                	 whereIam = result[1]; 
    	                	 // Send the app into the forefront
    	                	 Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
    	                	                	 // Use Explicit Requests to bring to the forefront!
                             Intent i = new Intent(getBaseContext(), LocationList.class);
    	                     // NEW_TASK is required to start an activity from a Service context.
    	                     i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	                     i.putExtra("list_id", "LocationReceiver|"+whereIam);
    	                     getBaseContext().getApplicationContext().startActivity(i);
    	                     v.vibrate(500);
    	                     // Only the first matching list is opened, so count can be lower than
    	                     // the real number of location lists.
    	                     break;	                 		 
    	                 }
        	        	 }
                     cursor.moveToNext();
                 }
                 cursor.close();                
                 database.close();
                 Log.d("Locations",count + "");
                 // With no location lists left, polling and GPS are turned off.
                 if (count < 1) {
                	 // Stop the GPS
                	 editor.putBoolean("RunLocationAlarms", false);
                	 editor.putBoolean("GPSstarted", false);
                	 editor.commit();
                 	gps.stopUsingGPS();
                 }
        	 }  else  {
        	// Leaving the area clears the reached location, so arriving again notifies again.
        	if  ((Math.abs(theLatitude-myLatitude)>0.002785) || (Math.abs(theLongitude-myLongitude)>0.003444)) {
        		 // reset the global variables
        		 editor.putString("amIHereLat", "0");
        		 editor.putString("amIHereLong", "0");
        		 editor.commit();
        	 	}      		 
        	 
         } 
        }      	
        
		// store the Lat and long for the next time.
		if (!(Math.abs(myLatitude) < 0.1) && !(Math.abs(myLongitude) < 0.1)) {
			// Only a real fix is saved, so the no-fix values near zero never overwrite the last
			// good position.
			editor.putString("savedLat", myLatitude+"");			
			editor.putString("savedLong", myLongitude+"");
			editor.commit();			
		}
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
    }
	
    @Override
    public IBinder onBind(Intent intent){
    
        return null;
    }

}
