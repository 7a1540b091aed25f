/*
 * Draws one profile row by inflating a layout into itself, then copying an item's checked flag,
 * text and hint into a checkbox and two text views. The constructor does the first copy, and
 * setProfile repeats it when the adapter reuses the view for another item.
 */
package com.dalvivik.netextender.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivik.netextender.R;

public class profileView extends RelativeLayout {
	
	private CheckBox mCheckBox;
	private TextView mText;
	private TextView mHint;
	public profileView(Context context, profileItem profile) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this RelativeLayout, so the findViewById
		// calls below find them.
		inflater.inflate(R.layout.profile, this, true);
		
		mCheckBox = (CheckBox)findViewById(R.id.pfcheck);		
		mText = (TextView)findViewById(R.id.pfserver);
		mHint = (TextView)findViewById(R.id.pfhint);
		mCheckBox.setChecked(profile.getChecked());
		mText.setText(profile.getText());
		mHint.setText(profile.getHint());
	}
	
	public void setProfile(profileItem profile) {
		mCheckBox.setChecked(profile.getChecked());
		mText.setText(profile.getText());
		mHint.setText(profile.getHint());
	}
}
