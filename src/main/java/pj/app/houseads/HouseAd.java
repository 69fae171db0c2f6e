/*
 * Holds one house ad built from eight server fields, plus an icon that is loaded later into image.
 */
package pj.app.houseads;

import android.graphics.drawable.Drawable;

public class HouseAd {
	public String houseId;
	public String imageUrl;
	public Drawable image;
	
	public String title;
	public String message;
	public String link;
	public String buttonYes;
	public String buttonNeutral;
	public String buttonNo;
	
	/**
	 * Fields are taken by position in the order of the eight field declarations, and any other
	 * count throws before a field is set.
	 */
	public HouseAd(String[] results) throws Exception {
		if (results.length!=8)
			throw new Exception("There must be 8 parameters for house ad");
		houseId = results[0];
		imageUrl = results[1];
		title = results[2];
		message = results[3];
		link = results[4];
		buttonYes = results[5];
		buttonNeutral = results[6];
		buttonNo = results[7];
	}
}
