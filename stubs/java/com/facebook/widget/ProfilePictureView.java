/*
 * Stand-in for the Facebook SDK 3 ProfilePictureView, for tests and for running under Robolectric;
 * it is not the real SDK. It fetches no picture: it shows a plain grey square while a profile id
 * is set.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extends ImageView here, while the SDK's ProfilePictureView is a FrameLayout.
 */
public class ProfilePictureView extends ImageView {

	public ProfilePictureView(Context context){
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setProfileId(String profileId){
		setBackgroundColor((profileId == null || profileId.length() == 0)? Color.TRANSPARENT: Color.LTGRAY);
	}
}
