package com.seldezo.listanywhere;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class SinglePlaceDialogActivity extends Activity {

	private String[] split = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_place_dialog);

	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean isPremium = pref.getBoolean("HasPremium", false);
		
	    if (isPremium) {
	    	String appTitle = getResources().getString(R.string.app_name);
			setTitle(appTitle + " +");
	    } else {
	    	String appTitle = getResources().getString(R.string.app_name);
	    	setTitle(appTitle);
	    }

		Bundle placeinfo = getIntent().getExtras();
		if (placeinfo != null && placeinfo.getString("placeInfo") != null) {
			String pinfo = placeinfo.getString("placeInfo");
			// Expects the same name|address|phone... layout; split drops trailing empty fields, so
			// a shorter string fails the length check below.
			split = pinfo.split("\\|");
		}

		// Displaying all the details in the view
    	// single_place_dialog.xml
        TextView lbl_name = (TextView) findViewById(R.id.name);
        TextView lbl_address = (TextView) findViewById(R.id.address);
        TextView lbl_phone = (TextView) findViewById(R.id.phone);
        
        // If the intent has no place info, split stays null and nothing is shown. At least five
        // fields are required even though only the first three are shown.
        if (split != null && split.length>4) {
	        lbl_name.setText(split[0]);
	        lbl_address.setText(split[1]);
	        lbl_phone.setText(split[2]);
        }
	}
}
