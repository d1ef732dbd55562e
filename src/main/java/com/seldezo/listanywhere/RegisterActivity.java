/*
 * Lets the user choose a username, checks it on the device, then posts it to a server availability
 * check on a background task while a progress dialog blocks the screen. The intent extra
 * "registerStatus" decides the flow: "new" means a first registration, and any other value is
 * replaced by the "currentUserName" extra and sent to the server as the status. On an "OK" reply
 * the registration is saved in the default SharedPreferences. A new user is then registered for
 * GCM and sent to ShareActivity, while a renamed user is sent to Settings. The static name and
 * regStatus fields carry state from the click handler into MyAsyncTask and regGCMandServer.
 */
package com.seldezo.listanywhere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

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

public class RegisterActivity extends Activity {
	
	// UI elements
    EditText txtName;
    Button btnRegister;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of MyAsyncTask.
     */
    ProgressDialog pDialog;
    
    // Asyntask
    AsyncTask<Void, Void, Void> mRegisterTask;
    
    // Registration state
    private static String regId = "";
    /**
     * Holds "new" for a first registration, otherwise the current username; it is posted as
     * "status" and picks the screen shown after success.
     */
    public static String regStatus = "";
    /**
     * Keeps the lowercased, space-free name before encoding, so the toasts show what the user
     * typed rather than the encoded form.
     */
    private String displayName = "";
    /**
     * Encoded name sent to the server and stored as "Username"; static so the task and
     * regGCMandServer read the value set by the last click.
     */
    public static String name = "";
    
    // Connection detector
    ConnectionDetector cd;
    
    // Alert Dialog Manager
    AlertDialogManager alert = new AlertDialogManager();
    
    final String status = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_gcm);
		
		// Get existing registration if there is one or assign ""
		regId = GCMRegistrar.getRegistrationId(this);
		
		// A true "HasPremium" preference appends " +" to the title.
		boolean hasPremium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HasPremium", false);
		String appTitle = getResources().getString(R.string.app_name);
    	if(hasPremium)
    		setTitle(appTitle + " +");
    	else
    		setTitle(appTitle);
    	
    	Intent intent = getIntent();
		regStatus = intent.getStringExtra("registerStatus");
    	// For an existing user the status sent to the server becomes the current name instead of
    	// "new".
    	if(!regStatus.equals("new")) {
    		regStatus = intent.getStringExtra("currentUserName");
    	}
    	
    	txtName = (EditText) findViewById(R.id.et_username);
    	btnRegister = (Button) findViewById(R.id.btn_register);
    	
    	// Click event handler
    	btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// A new ConnectionDetector is built on each click, so connectivity is checked at
            	// click time.
            	cd = new ConnectionDetector(getApplicationContext());
            	
            	// Check if Internet present
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                	String noInternet = getResources().getString(R.string.alert_no_internet);
                	String noInternetMessage = getResources().getString(R.string.alert_no_internet_mess);
                    alert.showAlertDialog(RegisterActivity.this, noInternet, noInternetMessage, false);
                    // stop executing code by return
                    return;
                }
                
                // Make sure the app is configured properly
                if("http://appserver.example/register.php" == null || CommonUtilities.SENDER_ID == null ||
                		"http://appserver.example/register.php".length() == 0 || CommonUtilities.SENDER_ID.length() == 0) {
                	// server url or sender id missing
                    String configError = getResources().getString(R.string.alert_config_error);
                    String configMessage = getResources().getString(R.string.alert_config_message);
                    alert.showAlertDialog(RegisterActivity.this, configError, configMessage, false);
                    return;
                }
				
				// Example: " Jo Ann " becomes "joann" after trim, default-locale lowercasing and
				// removal of every space.
				name = txtName.getText().toString().trim().toLowerCase(Locale.getDefault());
				name = name.replace(" ", "");
				// indexOf gives -1 when a character is absent; the check below requires -1 for
				// every forbidden character.
				int ampersands = name.indexOf("&");
				int asterisks = name.indexOf("*");
				int commas = name.indexOf(",");
				int equals = name.indexOf("=");
				int pipe = name.indexOf("|");
				// Spaces were already removed above, so this is always -1.
				int spaces = name.indexOf(" ");
				// Length is taken before encoding, so the limit applies to the typed characters:
				// "joann" (5) passes, "joan" (4) is rejected.
				int len = name.length();			
				displayName = name;
				name = UnicodeString.convert(name);
				// Each literal backslash-u pair in the converted text is replaced by "Z" before
				// sending.
				name = name.replace("\\u", "Z");
				// Accepts 5 to 20 characters with none of & * , = |.
				if((len > 4) && (len < 21) && (spaces < 0) && (ampersands < 0) && (asterisks < 0) && (commas < 0) && (equals < 0) && (pipe < 0))
					new MyAsyncTask().execute(name);
				else {
					String userNameError = getResources().getString(R.string.reg_name_error);
                	String userNameErrorMessage = getResources().getString(R.string.reg_name_error_message);
					alert.showAlertDialog(RegisterActivity.this, userNameError, userNameErrorMessage, false);
				}
			}	   
        });
	}
	
	/**
	 * Posts the name and status to the availability endpoint and returns the reply body, or "timed
	 * out" on a protocol or I/O failure.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> {
		String status = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Show progress dialog while we check availability
			pDialog = new ProgressDialog(RegisterActivity.this);
			pDialog.setMessage(Html.fromHtml("<b>Search</b><br/>Checking availability..."));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot leave the dialog while the request runs.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.appserver.example/checkname.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Sends the static name field, not the task parameter.
				nameValuePairs.add(new BasicNameValuePair("name", name));
				nameValuePairs.add(new BasicNameValuePair("status", regStatus));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// BasicResponseHandler returns the body as a string and throws for an HTTP error
				// status, which lands in the catches below.
				status = httpclient.execute(httppost, new BasicResponseHandler());
				// if the server sent an empty response, wait for a while
				int counter = 0;
				// status is not reassigned in the loop, so an empty body waits five seconds,
				// leaves counter at 5 and becomes "timed out"; a non-empty body skips the loop.
				while(status.equals("") && counter < 5) {
					counter ++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// after 5 seconds of waiting give up
				if(counter > 4) {
					status = "timed out";
				}
			} catch (ClientProtocolException e) {
				status = "timed out";
			} catch (IOException e) {
				status = "timed out";
			}
			// Runs after every path because neither catch returns, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
			return status;
		}

		protected void onPostExecute(String result) {			
			pDialog.dismiss();
			String nameChangedTo = "";
			// Any reply containing "OK" counts as accepted; the text after the first "OK" is the
			// row id, e.g. "OK42" splits to ["", "42"] and "42" is stored.
			if(result.indexOf("OK") > -1) {
				// this is an available username
				String[] hasIDnum = result.split("OK");
				
				// Set to logged in
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("Registered", true);
				ed.putString("Username", name);
				// Put user row id in prefs
				ed.putString("UserRowId", hasIDnum[1]);
				// commit writes synchronously, so the next activity sees Registered, Username and
				// UserRowId.
				ed.commit();
				String success = getResources().getString(R.string.reg_success);
				String isAvailable = getResources().getString(R.string.reg_is_available);
				Toast.makeText(RegisterActivity.this, success + " " + displayName + " " + isAvailable, Toast.LENGTH_SHORT).show();	
				if(regStatus.equals("new")) {
					// call regGCMandServer()
					regGCMandServer();
					// new user goes on to the share screen
					Intent i = new Intent(RegisterActivity.this, ShareActivity.class);
					startActivity(i);
				}
				else {
					nameChangedTo = getResources().getString(R.string.reg_name_changed);
					Toast.makeText(RegisterActivity.this, nameChangedTo + " " + displayName, Toast.LENGTH_SHORT).show();
					Intent i = new Intent(RegisterActivity.this, Settings.class);
					startActivity(i);
				}
            } else if(status.equals("timed out")) {
            	String networkErrorMess = getResources().getString(R.string.network_error);
    			Toast.makeText(RegisterActivity.this, networkErrorMess, Toast.LENGTH_SHORT).show();
    		} else {
    			String nameTaken = getResources().getString(R.string.reg_name_taken);
            	String nameTakenMessage = getResources().getString(R.string.reg_taken_message);
				alert.showAlertDialog(RegisterActivity.this, nameTaken, nameTakenMessage, false);
            }
		}
	}
	
	/**
	 * Makes sure this device is registered with GCM and with the app server, using the static name
	 * and regId.
	 */
	public void regGCMandServer() {		
		// Make sure the device has the proper dependencies
        GCMRegistrar.checkDevice(this);
        
		regId = GCMRegistrar.getRegistrationId(this);
		
		// Check if regId already presents
        if (regId.equals("")) {
            // Register with GCM
            GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        } else if (!GCMRegistrar.isRegisteredOnServer(this)) {
            // Captured so the background thread can pass the activity as a Context.
            final Context activity = this;
            // Try to register again, but not on the UI thread.
            // It's also neccessary to cancel the thread onDestroy(),
            // hence the use of AsyncTask instead of a raw thread.
            mRegisterTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Register on our server
                    ServerUtilities.register(activity, name, regId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Cleared so onDestroy does not cancel a task that has already finished.
                    mRegisterTask = null;
                }

            };
            mRegisterTask.execute(null, null, null);
        }
	}
	
	@Override
    protected void onDestroy() {
		if (mRegisterTask != null) {
            // cancel(true) also interrupts the background thread if it is running.
            mRegisterTask.cancel(true);
        }
        try {
            // Exceptions here are swallowed so super.onDestroy always runs.
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            // ignore
        }
        super.onDestroy();
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result;
        // Back starts ActivityMain and returns true to consume the key, so this activity is not
        // finished by the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(getApplicationContext(), ActivityMain.class);
			startActivity(i);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
