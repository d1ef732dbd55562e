/*
 * A settings screen that loads saved flags, a shake sensitivity and an encoded user name from the
 * default shared preferences, shows them on toggle buttons, a slider and a label, and writes every
 * change straight back. onCreate reads all values once, fills the widgets, then attaches
 * listeners, and each listener commits its own key as soon as the user acts. The slider snaps to
 * one of five positions and stores a matching string, which setSensitivitySlider turns back into a
 * position and label on the next start. The name button opens RegisterActivity, after a
 * confirmation dialog if the user is registered.
 */
package com.seldezo.listanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class Settings extends Activity 
					  implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{
	
	ToggleButton shakeSwitch;
	ToggleButton locNotiSwitch;
	ToggleButton shareNotiSwitch;

	/**
	 * Raw stored user name in its encoded form, kept so the change flow can pass it unchanged to
	 * RegisterActivity.
	 */
	private String myUserName = "";
	/**
	 * Sensitivity labels, filled in onCreate before setSensitivitySlider and onProgressChanged
	 * read them; until then they are empty strings.
	 */
	private String avSens = "";
	private String lessSens = "";
	private String leastSens = "";
	private String moreSens = "";
	private String mostSens = "";
	private String displayName = "";
	/**
	 * Copied from the "HasVoice" preference in onCreate, and read by the shake toggle to decide
	 * whether a change is saved.
	 */
	private boolean hasVoice = false;
    private SharedPreferences preferences;
	/**
	 * One editor shared by all toggle listeners, and each listener commits right after its put, so
	 * each change is written on its own.
	 */
	private SharedPreferences.Editor editor;
	
  	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getWindow().getDecorView().setBackgroundColor( android.graphics.Color.BLACK );
		
		// These must be loaded before setSensitivitySlider runs below, or the label would be set
		// to an empty string.
		avSens = this.getResources().getString(R.string.sens_setting_av);
		lessSens = this.getResources().getString(R.string.sens_setting_less);
		leastSens = this.getResources().getString(R.string.sens_setting_least);
		moreSens = this.getResources().getString(R.string.sens_setting_more);
		mostSens = this.getResources().getString(R.string.sens_setting_most);
		
		ToggleButton shakeSwitch = (ToggleButton)findViewById(R.id.switchShake);
		ToggleButton locNotiSwitch = (ToggleButton) findViewById(R.id.switchLocNotif);
		ToggleButton shareNotiSwitch = (ToggleButton) findViewById(R.id.switchShareNotif);
		ToggleButton numberAllSwitch = (ToggleButton) findViewById(R.id.switchNumberAll);
		ToggleButton addToTopSwitch = (ToggleButton) findViewById(R.id.switchAddToTop);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		boolean shakeIsOn = preferences.getBoolean("ShakeEnabled", false);
		hasVoice = preferences.getBoolean("HasVoice", false);

		boolean haveShareNotif = preferences.getBoolean("ShareNotiEnabled", false);
		boolean haveLocNotif = preferences.getBoolean("LocNotiEnabled", false);
		boolean numberEachItem = preferences.getBoolean("NumberAllLists", false);
		boolean addToTop = preferences.getBoolean("AddToTop", false);
		boolean hasPremium = preferences.getBoolean("HasPremium", false);
		String shakeSensitivity = preferences.getString("ShakeSensitivity", "");
		boolean isRegistered = preferences.getBoolean("Registered", false);
		
		String currentTitle = this.getResources().getString(R.string.app_name);
		// Premium users see the app name with " +" appended; everyone else sees the plain name.
		if (hasPremium) {
			currentTitle += " +";
			setTitle(currentTitle);
		}
		else {
			setTitle(currentTitle);
		}

		// An empty or unknown stored value falls through to the average label at 50.
		setSensitivitySlider(shakeSensitivity);
		
		displayName = "";
		String notReg = this.getResources().getString(R.string.not_registered);
		String reg = this.getResources().getString(R.string.register);
		String change = this.getResources().getString(R.string.change);
		String buttonText="";
		
		myUserName = preferences.getString("Username", "");
		// An empty name means no user name is stored, so the label reads as not registered and the
		// button offers registration instead of change.
		if (myUserName.length() < 1) {
			displayName = notReg;
			buttonText = reg;
		}
		else {
			buttonText = change;
			int chunkToInt;
			// The stored user name is a sequence of hex character codes separated by 'Z'
			String[] nameArray = myUserName.split("Z");
			
			// Starts at 1 because split leaves the text before the first 'Z' in element 0, for
			// example "Z48Z69" splits to "", "48", "69" and decodes to "Hi". A chunk that is not
			// valid hex makes parseInt throw.
			for (int i=1; i<nameArray.length; i++) {
				chunkToInt = Integer.parseInt(nameArray[i], 16);
				displayName += Character.toString( (char) chunkToInt);
			}
		}
		
		final TextView tv = (TextView) findViewById(R.id.user_name);
		Button btnChangeName = (Button) findViewById(R.id.btnChangeName);
		tv.setText(displayName);
		btnChangeName.setText(buttonText);
		
		// Each toggle is set before its listener is attached, so restoring saved state does not
		// write the value back.
		if (numberEachItem)
			numberAllSwitch.setChecked(true);
		else 
			numberAllSwitch.setChecked(false);
		
		if (addToTop)
			addToTopSwitch.setChecked(true);
		else 
			addToTopSwitch.setChecked(false);
		
		if (haveShareNotif)
			shareNotiSwitch.setChecked(true);
		else 
			shareNotiSwitch.setChecked(false);
		
		if (haveLocNotif)
			locNotiSwitch.setChecked(true);
		else 
			locNotiSwitch.setChecked(false);
		
		if (shakeIsOn)
			shakeSwitch.setChecked(true);
		else 
			shakeSwitch.setChecked(false);
		
		final SeekBar sensitivitySlider = (SeekBar) findViewById(R.id.sens_slider);
		sensitivitySlider.setMax(100);	
		// The slider can only be moved while shake is enabled, and the shake toggle listener keeps
		// this in step.
		sensitivitySlider.setEnabled(shakeIsOn);
    	sensitivitySlider.setOnSeekBarChangeListener(this);
    	
    	numberAllSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton button, boolean isChecked) {	
    			editor.putBoolean("NumberAllLists", isChecked);
    			editor.commit();
    		}
    	});
    	
    	addToTopSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton button, boolean isChecked) {	
    			editor.putBoolean("AddToTop", isChecked);
    			editor.commit();
    		}
    	});
    	
    	shareNotiSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton button, boolean isChecked) {	
    			editor.putBoolean("ShareNotiEnabled", isChecked);
    			editor.commit();
    		}
    	});
    	
    	locNotiSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton button, boolean isChecked) {	
    			editor.putBoolean("LocNotiEnabled", isChecked);
    			editor.commit();
    		}
    	});

    	shakeSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    	    		// Without voice the toggle still flips on screen, but "ShakeEnabled" is not
    	    		// written and the slider's state does not change; only a toast is shown.
    	    		if (hasVoice) {
    	    	    	editor.putBoolean("ShakeEnabled", isChecked);
	    	    		editor.commit();
	    	    		if (!isChecked) {
	    	    			sensitivitySlider.setEnabled(false);
	    	    		}
	    	    		else {
	    	    			sensitivitySlider.setEnabled(true);
	    	    		}
    	    		} else {
    	    			String noShake = Settings.this.getResources().getString(R.string.no_shake);
    	    			Toast.makeText(Settings.this, noShake, Toast.LENGTH_SHORT).show();
    	    		}
    		}
    	});
    	
    	btnChangeName.setOnClickListener( new View.OnClickListener() {
    			@Override
    			public void onClick(View view) { //A registered user is asked to confirm before changing the name
    			    // isRegistered was read once in onCreate, so a registration finished elsewhere
    			    // is not seen until this screen is created again.
    			    if (isRegistered) {
    			    	AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
    			    	String discard = getResources().getString(R.string.discard_name);
    			    	String nameWarning = getResources().getString(R.string.name_warning);
    			    	String proceed = getResources().getString(R.string.proceed);
    			    	String cancel = getResources().getString(R.string.cancel);
    			    	
    			    	alert.setTitle(discard);
    			    	alert.setMessage(nameWarning);

    			      	// Set an OK button to handle positive responses		      
    			    	alert.setPositiveButton(proceed, new DialogInterface.OnClickListener() {
    			    		public void onClick(DialogInterface dialog, int whichButton) {
    			    		  
    			    			Intent intent = new Intent(Settings.this, RegisterActivity.class);
    			            	// Both paths pass "registerStatus" and "currentUserName"; the
    			            	// change path sends the stored encoded name, the new path sends
    			            	// "none".
    			            	intent.putExtra("registerStatus", "change");
    			            	intent.putExtra("currentUserName", myUserName);
    			            	startActivity(intent);
    			            	dialog.dismiss();
    			    	  		}
    			    	});

    			    // Set a cancel button to handle negative responses
    			    	alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    			    		public void onClick(DialogInterface dialog, int whichButton) {
    			    			// Canceled.
    			    			dialog.dismiss();
    			    			}
    			    		});
    			    	alert.show();
    			    } else {
    			    	Intent intent = new Intent(Settings.this, RegisterActivity.class);
    	            	intent.putExtra("registerStatus", "new");
    	            	intent.putExtra("currentUserName", "none");
    	            	startActivity(intent);
    			    }
    			}	
    	});
    	
  	}
  	
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    	
    }
    
    @Override
    public void onProgressChanged(SeekBar sens, int reading, boolean fromUser) {		
		int step; //which of the five sensitivity steps the reading falls into
		String whatToRecord = "";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		
		// Splits 0 to 100 into five bands of 20; 100 itself is taken into the top band by the <=
		// test.
		if(reading >= 0 && reading < 20)
			step = 0;
		else if(reading >= 20 && reading < 40)
			step = 1;
		else if(reading >= 40 && reading < 60)
			step = 2;
		else if(reading >= 60 && reading < 80)
			step = 3;
		else if(reading >= 80 && reading <= 100)
			step = 4;
		else
			step = 0; //just a catch
		
		TextView tv = (TextView) findViewById(R.id.percent);
		
		// The thumb snaps to its band's fixed position. For example, a reading of 33 gives step 1
		// and moves the thumb to 25; if that fires this method again, 25 still falls in band 1, so
		// the same label and "8" are kept.
		switch(step) {
			case 0:
				tv.setText(leastSens);
				sens.setProgress(0);					
				whatToRecord = "12";
				break;
			case 1:
				tv.setText(lessSens);
				sens.setProgress(25);
				whatToRecord = "8";
				break;
			case 2:
				tv.setText(avSens);
				sens.setProgress(50);
				whatToRecord = "2";
				break;
			case 3:
				tv.setText(moreSens);
				sens.setProgress(75);
				whatToRecord = "1.8";
				break;
			case 4:
				tv.setText(mostSens);
				sens.setProgress(100);
				whatToRecord = "1.4";
				break;
			default:
				break;
		}
		// Saved on every call, including changes made in code and not by the user, so the stored
		// value always follows the snapped position.
		ed.putString("ShakeSensitivity", whatToRecord);
    	ed.commit();	
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	
    }
    
    public boolean onKeyDown (int keyCode, KeyEvent event) {  
    	// Back opens ActivityMain as a new activity, closes this screen and returns true, which
    	// consumes the key. Every other key goes to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {

    		Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
    		startActivity(intent);
    		finish();
                    
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
        
    	return true;
    }
    
    /**
     * Turns a stored sensitivity string back into the slider position and label chosen in
     * onProgressChanged: "1.4" to 100, "1.8" to 75, "2" to 50, "8" to 25 and "12" to 0. Any other
     * value, including an empty string, shows the average label at 50. Matching is exact text, so
     * "2.0" would not match "2".
     */
    public void setSensitivitySlider(String theValue) {
		TextView tv = (TextView) findViewById(R.id.percent);
		SeekBar slider = (SeekBar) findViewById(R.id.sens_slider);
		
		if (theValue.equals("1.4")) {
			tv.setText(mostSens);
			slider.setProgress(100);					
		} else if (theValue.equals("1.8")) {
			tv.setText(moreSens);
			slider.setProgress(75);
		} else if (theValue.equals("2")) {
			tv.setText(avSens);
			slider.setProgress(50);
		} else if (theValue.equals("8")) {
			tv.setText(lessSens);
			slider.setProgress(25);
		} else if (theValue.equals("12")) {
			tv.setText(leastSens);
			slider.setProgress(0);
		} else {
			tv.setText(avSens);
			slider.setProgress(50);
		}
	}
}
