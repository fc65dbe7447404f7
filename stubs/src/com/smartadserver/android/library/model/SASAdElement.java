// Stand-in for the ad service's ad description; the stand-in serves no ad, so none is ever made.
package com.smartadserver.android.library.model;

public class SASAdElement {

	private int portraitWidth, portraitHeight, landscapeWidth, landscapeHeight;

	private boolean openClickInApplication;

	public int getPortraitWidth() {
		return portraitWidth;
	}

	public int getPortraitHeight() {
		return portraitHeight;
	}

	public int getLandscapeWidth() {
		return landscapeWidth;
	}

	public int getLandscapeHeight() {
		return landscapeHeight;
	}

	public void setOpenClickInApplication(boolean openClickInApplication) {
		this.openClickInApplication = openClickInApplication;
	}
}
