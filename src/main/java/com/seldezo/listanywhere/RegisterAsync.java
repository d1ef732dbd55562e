/*
 * Registers a name and GCM id with the app server on a background thread. The caller passes the
 * name as params[0] and the registration id as params[1]. An "OK" reply stores the user row id
 * that follows it and marks the device as registered on the server in GCMRegistrar. Any other
 * reply, including an empty one left by a failed request, shows the network error message through
 * CommonUtilities.
 */
package com.seldezo.listanywhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterAsync extends AsyncTask<String, Integer, String> {
	String status = "";
	/**
	 * Used only in onPostExecute for preferences, resources and the error message.
	 */
	private Context mContext;
	
	public RegisterAsync(Context context) {
		super();
        mContext = context;
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();			
	}
	
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://www.appserver.example/my_reg.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("name", params[0]));
			nameValuePairs.add(new BasicNameValuePair("regId", params[1]));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Throws for an HTTP error status; the catches below then leave status as "".
			status = httpclient.execute(httppost, new BasicResponseHandler());
			// if the server sent an empty response, wait for a while
			int counter = 0;
			// An empty body waits five seconds and becomes "timed out"; status does not change
			// inside the loop.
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
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return status;
	}

	protected void onPostExecute(String result) {
		if(result.indexOf("OK") > -1) {
			// registration succeeded, the user row id follows "OK"
			String[] hasIDnum = result.split("OK");
            
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("UserRowId", hasIDnum[1]);
			ed.commit();			
			// Set only after the row id is committed, so later isRegisteredOnServer checks skip
			// re-registration.
			GCMRegistrar.setRegisteredOnServer(mContext, true);
        } else {
        	String error = mContext.getResources().getString(R.string.network_error);
			CommonUtilities.displayMessage(mContext, error);
        }
	}
}
