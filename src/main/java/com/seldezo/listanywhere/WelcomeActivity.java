package com.seldezo.listanywhere;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class WelcomeActivity extends Activity {

	private boolean welcomeShown, showedVoiceToast;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        // Get shared preference for showing the welcome screen
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    welcomeShown = prefs.getBoolean("WelcomeShown", false);
	    
		// See if the premium user flag has been set -- it not this will be false
	    boolean isPremium = prefs.getBoolean("HasPremium", false);
	    // Has the toast already warned us that voice input is not available?
    	showedVoiceToast = prefs.getBoolean("ShowedVoiceToast", false);
	    if (isPremium) {
	    	String appTitle = getResources().getString(R.string.app_name);
			setTitle(appTitle + " +");
	    } else {
	    	String appTitle = getResources().getString(R.string.app_name);
	    	setTitle(appTitle);
	    }

	    // Initial button assignments
        Button FAQ = (Button) findViewById(R.id.gotofaqs);
        Button About = (Button) findViewById(R.id.gotoabout);
        Button OK = (Button) findViewById(R.id.gotomain);
        TextView Title = (TextView) findViewById(R.id.tv_title);
        
        // Welcome screen button names change if this is first run
        String titleTxt1 = getResources().getString(R.string.welcome);
        String titleTxt2 = getResources().getString(R.string.welcome_title_2);
        String btnTxtOK = getResources().getString(R.string.wel_btn_ok);
        String btnTxtStart = getResources().getString(R.string.wel_btn_start);
        
        // Button button name changes for the welcome screen.
        if (welcomeShown==true) {
        	Title.setText(titleTxt2);
            OK.setText(btnTxtOK);
        } else {
        	Title.setText(titleTxt1);
            OK.setText(btnTxtStart);
        }
        
    	// Check to see if device has voice support. If not, disable shake.
    	checkVoiceRecognition();
        
        /**
         * FAQ button press event
         **/
        FAQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, FAQActivity.class);
	    		startActivity(i);
			}
		});

        /**
         * About button press event
         **/
        About.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, AboutListAnywhere.class);
	    		startActivity(i);
			}
		});
        
        /**
         * Main button (OK or Start from Beginning)
         **/
        OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, ActivityMain.class);
	    		startActivity(i);
			}
		});
        
    }
    
    /**
     * Check to see if the device supports voice recognition. If not, disable the voice recognition features.
     * 
      * */
    public void checkVoiceRecognition() {
    	// Check if voice recognition is present
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		SharedPreferences mPrefers = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
		SharedPreferences.Editor mEditor = mPrefers.edit();

		// The toast shows only once per install because ShowedVoiceToast is stored. Later runs
		// with no recognizer write nothing, leaving HasVoice false from the first run.
		if (activities.size() == 0 && showedVoiceToast==false) {
			mEditor.putBoolean("HasVoice",false);
			mEditor.putBoolean("ShowedVoiceToast", true);
			mEditor.putBoolean("ShakeEnabled",false);
			mEditor.commit();
			// Inform user voice input is not available
			String s = getResources().getString(R.string.no_shake);
			Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
			toast.show();
		} else if (activities.size() > 0) {
			// voice input is available
			mEditor.putBoolean("HasVoice",true);
			mEditor.commit();
		}
    }
    
        
}
