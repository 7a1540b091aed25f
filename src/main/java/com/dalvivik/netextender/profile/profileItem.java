/*
 * Holds one profile row's display state (a text, a hint and a checked flag, all mutable) and
 * orders items by comparing their text.
 */
package com.dalvivik.netextender.profile;

public class profileItem implements Comparable<profileItem>{

	private String mText = "";
	private String mHint = "";
	private boolean	mChecked;

	public profileItem(String text, String hint, boolean checked) {
		mText = text;
		mHint = hint;
		mChecked = checked;
	}
	public void setChecked(boolean value){
		mChecked = value;
	}
	public boolean getChecked(){
		return mChecked;
	}
	public String getText() {
		return mText;
	}
	
	public String getHint(){
		return mHint;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public void setHint(String hint) {
		mHint = hint;
	}
	
	/**
	 * Compares text lexicographically with String.compareTo, throws IllegalArgumentException when
	 * this item's text is null, and throws NullPointerException when only the other item's text is
	 * null.
	 */
	public int compareTo(profileItem other) {
		if (mText != null)
			return mText.compareTo(other.getText());
		else
			throw new IllegalArgumentException();
	}

}
