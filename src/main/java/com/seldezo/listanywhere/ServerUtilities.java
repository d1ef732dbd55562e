package com.seldezo.listanywhere;

import android.content.Context;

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

/**
 * Tells the app's server about this device's GCM registration.
 */
public final class ServerUtilities {

	/**
	 * Hands the user name and registration id to the server; RegisterAsync stores the user row id
	 * it answers and marks the device registered on the server.
	 */
	static void register(Context context, String name, String regId) {
		// Returns at once; the server call and its bookkeeping happen in RegisterAsync.
		new RegisterAsync(context).execute(name, regId);
	}

	/**
	 * Asks the server to forget the registration id.
	 */
	static void unregister(Context context, String regId) {
		// Runs on the calling thread and blocks it until the server answers or fails.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(CommonUtilities.SERVER_URL);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("regId", regId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost, new BasicResponseHandler());
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Whether the post worked or threw, the client is shut down and the device is marked not
		// registered.
		httpclient.getConnectionManager().shutdown();
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
