package com.seldezo.listanywhere;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;

/* 
 * This class is where the communication happens from the Android Manifest.
 * It is the one that is always sending and receiving from the apps. 
 * Notice that that it is responsible for notifications when anyone receives a list 
 * and it is also responsible for sending Broadcasts to update the list to display in the 
 * background fragment and onResume
 * The data is stored in the local list database.
 * It closes and re-opens the database to get the most recent updates.
 *
 */

public class GCMIntentService extends GCMBaseIntentService  {

    /**
     * Same action string as GetLocationService.BroadcastShort, so receivers of the short timer
     * also hear this.
     */
    public static final String Broadcast = "com.seldezo.listanywhere.BroadcastShort";
    public static final String UPDATE_LIST_BROADCAST = "com.seldezo.listanywhere.UpdateList";
    public static final String UPDATE_LIST_MESSAGE = "com.seldezo.listanywhere.GCMIntentService.MESSAGE";
    private MyLocation myLocation = new MyLocation();
    private static SQLiteDatabase database;
    private static Notification noti;
    /**
     * Static state shared between onMessage and the helpers; it relies on messages being handled
     * one at a time.
     */
    private static String rowID="0";
    private static int rowInt=0;
    public static String rowForNotification = "";
    public static String notifcontent="";
    // Use a different type if need be...
    private static String theType = "";

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate();
		LocalBroadcastManager.getInstance(this); 
    }    
    
    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
            //Got the location!
        }
    };

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, RegisterActivity.name, registrationId);
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message from GCM server
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// Get the preferences here...
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Is it time to show notifications?
        boolean shareNotiEnabled = sharedPrefs.getBoolean("ShareNotiEnabled", false);
        // See if the application is displayed
        boolean RVisibleNow = sharedPrefs.getBoolean("RVisibleNow", false);
        boolean LVisibleNow = sharedPrefs.getBoolean("LVisibleNow", false);

        // Messages without a % character are ignored; list messages are fields joined by the
        // separator "|%|".
        String message = intent.getExtras().getString("message");
				
		// Process this message if message.indexOf.... > -1
		if ((message.indexOf("\\%") > -1) || (message.indexOf("%") > -1)) {
			// Break into pieces
			String[] listDetails = message.split("\\|\\%\\|");
			
			// 0 -- sent from
			// 1 -- list title
			// 2 -- list type
			// 3 -- list content
			// 4-- locationAddress
			// 5 -- locationNumbers
			// 6 -- sharedWith
			// 7 -- dateCreated
			// 8 -- dateModified
			
			
			// Make sure the list is in the database so there is not a duplicate
			// this will return a count of 0 or greater
			String listTitle = listDetails[1];
			// Any type containing "L" (for example "L" or "LS") counts as a location list;
			// anything else is treated as regular.
			if (listDetails[2].indexOf("L") > -1) {
                theType = "L";
                // Runs before this list is saved, so a count of zero means this is the first
                // location list.
                startAlarmsIfFirstLocation();
            } else
			    theType = "R";
			DatabaseHelper helper = new DatabaseHelper(context);
       		database = helper.getReadableDatabase();
       		
       		//  insert or update
       		String insertOrUpdate = "insert";

       		// Title matching ignores case, and so does the later UPDATE.
       		Cursor c = database.rawQuery("SELECT * FROM listdata WHERE listTitle = ? COLLATE NOCASE", new String[]{listTitle});
        	  
        	// rowID is "0" when no row matches, so every insert uses notification id 0; insert then
        	// falls back to rowIDlong.
        	rowID = "0";
        	if ((c!= null) && (c.getCount() > 0)) {	
        		if  (c.moveToFirst()) {
        			// "insert" if 0
        			rowID = c.getString(c.getColumnIndex("_id"));
        			insertOrUpdate = "update";
        		} else {
        			rowID = "0";
        			insertOrUpdate = "insert";
        		}  			
				
        	}

        	c.close();
            database.close();		
			
			 // Notify the user, or update the displayed list directly
            if (shareNotiEnabled){
                // While a list screen is visible, the list is saved and broadcast instead of
                // notifying the user.
                if (RVisibleNow || LVisibleNow) {
            		// broadcast the message
            		this.sendBroadcast(context, message, insertOrUpdate);
            	} else {
            		// Generate notification of force new activity
            		this.generateNotification(context, message, insertOrUpdate);
            	}
            } else {
            	// Don't show notifications
            	 this.sendBroadcast(context, message, insertOrUpdate);
            }			
		} 		            
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        String message = getString(R.string.gcm_deleted, total);
        // "neither" makes generateNotification return before it reads any list fields, so no
        // notification is shown for deleted messages.
        generateNotification(context, message, "neither");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message,  String whichFunction) {
    	if (whichFunction.equals("neither")) return;
    	long rowIDlong = -1;
    	// rowID holds a numeric string, "0" or an _id, so parseInt succeeds here.
    	rowInt = Integer.parseInt(rowID);

        int icon = R.drawable.icon_list;
        long when = System.currentTimeMillis();
        // Extract the list
        String[] listDetails = message.split("\\|\\%\\|");
        
        // 0 -- sent from
		// 1 -- list title
		// 2 -- list type
		// 3 -- list content
		// 4-- locationAddress
		// 5 -- locationNumbers
		// 6 -- sharedWith
		// 7 -- dateCreated
		// 8 -- dateModified
        
        String listtitle = listDetails[1];
        // Fewer than nine fields throws ArrayIndexOutOfBoundsException.
        String listtype = listDetails[2];
        String listcontent = listDetails[3];
		String locationaddress = listDetails[4];
		String locationnumbers = listDetails[5];
        String sharedwith = listDetails[6];
        String datecreated = listDetails[7];
        String datemodified = listDetails[8];   
        
        // Note: need to pass in a BOOL or just inser or update to know what to do
               
       		DatabaseHelper helper = new DatabaseHelper(context);
       		database = helper.getWritableDatabase();
       		
       		if (whichFunction.equals("update")) {
           		// Where clause
       			String strFilter = "listTitle= ? COLLATE NOCASE";
       			// The update 
       			ContentValues args = new ContentValues();
              
       			args.put("listType", listtype);
       			args.put("listContent", listcontent);
       			args.put("locationAddress", locationaddress);
       			args.put("locationNumbers", locationnumbers);
       			args.put("sharedWith", sharedwith);
       			args.put("dateCreated", datecreated);
       			args.put("dateModified", datemodified);  		
           		database.update("listdata", args, strFilter, new String[]{listtitle});

       		} else if (whichFunction.equals("insert")){
       			ContentValues args = new ContentValues();
                  
       			args.put("listTitle", listtitle);
       			args.put("listType", listtype);
       			args.put("listContent", listcontent);
       			args.put("locationAddress", locationaddress);
       			args.put("locationNumbers", locationnumbers);
       			args.put("sharedWith", sharedwith);
       			args.put("dateCreated", datecreated);
       			args.put("dateModified", datemodified);  
       			rowIDlong = database.insert("listdata", null, args);
       		} else {
       			return;
       		}
       		
        database.close();
                
        String title = context.getString(R.string.app_name);
        String sentFrom = listDetails[0]; 
        
        // After an insert the new row id is used, otherwise the matched rowID. For example, an
        // insert returning 7 gives "Notification|7".
        String putExtraParam = rowIDlong<0?rowInt+"":rowIDlong+"";
		rowForNotification = "Notification|" + putExtraParam;
		
		// Change this based on the app type
		Class<?> c = theType.equals("R") ? ShowARegularList.class :
			LocationList.class;

        Intent notificationIntent = new Intent(context, c);
        notificationIntent.putExtra("list_id", rowForNotification);

        // rowInt is the request code; FLAG_UPDATE_CURRENT replaces the extras of a pending intent
        // with the same code.
        PendingIntent intent =
                PendingIntent.getActivity(context, rowInt, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Code to translate Unicode and display message
        sentFrom = decodeFromUnicodeName(sentFrom);
        noti = new Notification(icon, title, when);
        String updateFrom = context.getString(R.string.update_from);
        String notificationText = decodeFromUnicodeName(listtitle) + " " 
        + updateFrom + " " + sentFrom;
        noti.defaults |= Notification.DEFAULT_SOUND;
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        noti = Notification.Builder.recoverBuilder(context, noti).setContentTitle(title).setContentText(notificationText).setContentIntent(intent).build();
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is rowInt, so a later update to the same list replaces its notification. Every
        // insert uses id 0.
        notificationManager.notify(rowInt, noti);      

    }
	
	private void sendBroadcast(Context context, String message, String whichFunction) {
		long rowIDlong = -1;
		// Same save logic as generateNotification, but it ends in a broadcast instead of a
		// notification.
		rowInt = Integer.parseInt(rowID);
    	
        // Extract the list
        String[] listDetails = message.split("\\|\\%\\|");
        
        // 0 -- sent from
		// 1 -- list title
		// 2 -- list type
		// 3 -- list content
		// 4-- locationAddress
		// 5 -- locationNumbers
		// 6 -- sharedWith
		// 7 -- dateCreated
		// 8 -- dateModified
        
        String listtitle = listDetails[1];
        String listtype = listDetails[2];
        String listcontent = listDetails[3];
		String locationaddress = listDetails[4];
		String locationnumbers = listDetails[5];
        String sharedwith = listDetails[6];
        String datecreated = listDetails[7];
        String datemodified = listDetails[8];   
        		
       	DatabaseHelper helper = new DatabaseHelper(context);
       	database = helper.getWritableDatabase();
       		
       	if (whichFunction.equals("update")) {
           	// Where clause
       		String strFilter = "listTitle= ? COLLATE NOCASE";
       		// The update 
       		ContentValues args = new ContentValues();
              
       		args.put("listType", listtype);
       		args.put("listContent", listcontent);
       		args.put("locationAddress", locationaddress);
       		args.put("locationNumbers", locationnumbers);
       		args.put("sharedWith", sharedwith);
       		args.put("dateCreated", datecreated);
       		args.put("dateModified", datemodified);  		
       		database.update("listdata", args, strFilter, new String[]{listtitle});

       } else if (whichFunction.equals("insert")){
       		ContentValues args = new ContentValues();
       		args.put("listTitle", listtitle);
       		args.put("listType", listtype);
       		args.put("listContent", listcontent);
       		args.put("locationAddress", locationaddress);
       		args.put("locationNumbers", locationnumbers);
       		args.put("sharedWith", sharedwith);
       		args.put("dateCreated", datecreated);
       		args.put("dateModified", datemodified);  
       		rowIDlong = database.insert("listdata", null, args);
       	} else {
       		return;
       	}       		
        database.close();
        
        // Long or Integer from this implementation? Depend upon new insert or update
        String putExtraParam = rowIDlong<0?rowInt+"":rowIDlong+"";
        
        Intent in = new Intent(UPDATE_LIST_BROADCAST);
        // Receivers get the row id as a string under UPDATE_LIST_MESSAGE.
        in.putExtra(UPDATE_LIST_MESSAGE, putExtraParam);
        context.sendBroadcast(in);                            
	}  	
    private void startAlarmsIfFirstLocation() {
        // Open the database
        DatabaseHelper helper = new DatabaseHelper(getBaseContext());
        database = helper.getReadableDatabase();
        // Count the existing Location lists
        Cursor cursor = database.rawQuery("SELECT * FROM listdata WHERE listType= 'L' OR listType= 'LS'", null);
        int count = 0;
        cursor.moveToFirst();
        // Counts rows by stepping the cursor; an empty cursor is already after last, which gives
        // 0.
        while (cursor.isAfterLast()==false) {
            count++;
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        // If this is the first Location list, so start the GPS
        if (count < 1) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();

            // TRUE when there are Location lists so that you can continue to have the loops run
            editor.putBoolean("RunLocationAlarms", true);
            // RunLocationAlarms keeps GetLocationService from stopping itself.
            editor.commit();

            // Get a GPS location service started
            boolean GPSserviceStarted = settings.getBoolean("GPSstarted", false);
            if (!GPSserviceStarted) {
                // Start getting location updates and reset the saved positions
                myLocation.init(getBaseContext(), locationResult);

                editor.putBoolean("GPSstarted", true);
                // "0" is the sentinel GetLocationService reads as no location saved or reached.
                editor.putString("amIHereLat", "0");
                editor.putString("amIHereLong", "0");
                editor.putString("savedLat", "0");
                editor.putString("savedLong", "0");
                editor.commit();
            }
            // Send a broadcast...
            Intent in = new Intent(Broadcast);
            this.sendBroadcast(in);
        }

    }

    private static String decodeFromUnicodeName(String unicodeName) {
		 	// Names arrive as "Z"-separated hex code units; chunk 0, before the first Z, is
		 	// dropped. For example, "Z48Z69" decodes to "Hi". A non-hex chunk throws
		 	// NumberFormatException.
		 	String[] nameArray = unicodeName.split("Z");
		 	String nameToSend = "";
		 	for (int i=1; i < nameArray.length; i++) {
		 		String chunk = nameArray[i];
		 		int chunkToInt = Integer.parseInt(chunk, 16);
		 		nameToSend += Character.toString((char)chunkToInt);
		 	}	    
		 	return nameToSend;
    }
    
 }
