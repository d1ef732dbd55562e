/*
 * Shows the FAQ screen on a black background. The title ends in " +" when the "HasPremium"
 * preference is true. Links in the url3 text view are made tappable.
 */
package com.seldezo.listanywhere;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class FAQActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
       // Set the background to black
      getWindow().getDecorView().setBackgroundColor(Color.BLACK);        
        
        // Is this the premium app?
        SharedPreferences appSettings = 
        		PreferenceManager.getDefaultSharedPreferences(this);
        // Missing preference reads as false, giving the plain title.
        boolean bPremiumVisible = appSettings.getBoolean("HasPremium", false);
        
        // Update the title
        String strOrigTitle = getResources().getString(R.string.app_name);
        if (bPremiumVisible) {
        	String strPremiumTitle = strOrigTitle + " +";
        	this.setTitle(strPremiumTitle);
        } else {
        	this.setTitle(strOrigTitle);
        }
        
        // Allow web links
        
        TextView mTextView = (TextView) findViewById(R.id.url3);
        // Lets web links inside this text respond to taps instead of only displaying.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
    }  
	
}
