/*
 * Shows the About screen on a black background. The title gets a trailing " +" when the stored
 * "HasPremium" preference is true. Links in two text views are made tappable. A rate button opens
 * the app's store page through a market: URI, and shows a toast if no app can handle it. All of
 * this is wired once in onCreate, which keeps no state beyond its local views.
 */
package com.seldezo.listanywhere;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutListAnywhere extends Activity {

    /**
     * The package name, appended to the market details URI so the store opens this app's own
     * listing.
     */
    static final String APP_PNAME = "com.seldezo.listanywhere";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
       // Set the background to black
      getWindow().getDecorView().setBackgroundColor(Color.BLACK);       
        
        // Is this the premium app?
        SharedPreferences appSettings = 
        		PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value this defaults to false, so a fresh install shows the plain app
        // name.
        boolean bPremiumVisible = appSettings.getBoolean("HasPremium", false);
        
        // Update the title
        String strOrigTitle = getResources().getString(R.string.app_name);
        if (bPremiumVisible) {
        	String strPremiumTitle = strOrigTitle + " +";
        	this.setTitle(strPremiumTitle);
        } else {
        	this.setTitle(strOrigTitle);
        }  
        
        TextView mTextView = (TextView) findViewById(R.id.url1);
        TextView tTextView = (TextView) findViewById(R.id.url2);
        // Without LinkMovementMethod, links in these TextViews would display but not respond to
        // taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        tTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
		// Rate the app
        Button rateButton = (Button) findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The market: scheme is handled only by an installed store app; if none is present
                // startActivity throws ActivityNotFoundException and the user is told so.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutListAnywhere.this, R.string.no_store, Toast.LENGTH_SHORT).show();
                }
            }
        });           
        
    }  
	
	
}
