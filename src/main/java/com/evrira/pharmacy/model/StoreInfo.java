/*
 * Holds one pharmacy store's contact details, opening hours, position and feature flags, built
 * from separate strings, from an XML store element, or from the JSON text that saveToString writes
 * and loadFromString reads back. The XML constructor reads tags through getChildValue, rebuilds
 * the user2 hours markup with getNodeAsText and turns it into per-day lines with populateHours,
 * and reads flags and social links from other userN tags. Several accessors return "" in place of
 * null.
 */
package com.evrira.pharmacy.model;

import android.location.Location;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoreInfo {
	
	private String mId = null;
	private String mName = null;
	private String mAddress = null;
	private String mHours = null;
	/**
	 * Hours text with list markup turned into spaces, as opposed to mHours, which holds one "Day:
	 * times" line per day.
	 */
	private String mRawHours = null;
	private String mPhone = null;
	private String mPhoneToDial = null;
	private String mEmail = null;
	private String mEmailToUse = null;
	private String mStreetAddress = null;
	private String mCityName = null;
	private String mStateName = null;
	/**
	 * Display text such as "3.46 km    ", or null when no distance could be parsed.
	 */
	private String mDistance = null;
	private boolean mCanRefill = false;
	private boolean mCanLogin = false;
	private Location mLocation = null;
	/**
	 * Starts as "" and is only set from user6 when user4 has a value.
	 */
	private String mFlyerId = "";
	private String mWebsite = "";
	private boolean mPickupOnly = false;
	private String mRefillTitle = null;
	private String mRefillNote = null;
	private String mFacebookUrl = null;
	private String mTwitterUrl = null;
	private String mInstagramUrl = null;
	private String mLinkedinUrl = null;
	private String mUser4 = null;
	private String mUser5 = null;
	private String mUser10 = null;
	
	/**
	 * Any failure while reading the JSON surfaces as BadImageData.
	 */
	public StoreInfo(String aSerializedString) throws BadImageData {
		loadFromString(aSerializedString);
	}
	
	/**
	 * The whole address is kept, and its first three lines as street, city and state.
	 */
	public StoreInfo(String aId, String aName, String aAddress, String aHours,
			String aPhone, String aPhoneToDial, String anEmail, String anEmailToUse) {
		mId = aId;
		mName = aName;
		mHours = aHours;
		mPhone = aPhone;
		mPhoneToDial = aPhoneToDial;
		mEmail = anEmail;
		mEmailToUse = anEmailToUse;
		mRawHours = aHours;
		mAddress = aAddress;
		
        // With "12 Main St\nSpringfield\nIL 62701" this gives street, city and state; a one-line
        // address leaves city and state null. A null address throws NullPointerException here.
        String[] addressArray = aAddress.split("\n");
        if(addressArray.length > 0) {
        	mStreetAddress = addressArray[0];
        	if(addressArray.length > 1) {
        		mCityName = addressArray[1];
            	if(addressArray.length > 2)
            		mStateName = addressArray[2];
        	}
        }
	}

	public StoreInfo(Element aeElement) {
		mId = getChildValue(aeElement, "id");
		mName = getChildValue(aeElement, "name");
		String vAddress1 = getChildValue(aeElement, "address1");
		String vAddress2 = getChildValue(aeElement, "address2");
		String vCity = getChildValue(aeElement, "city");
		String vState = getChildValue(aeElement, "state");
		String vCountry = getChildValue(aeElement, "country");
		String vZip = getChildValue(aeElement, "zip");
		// Built in the same three-line layout the other constructor splits, so stateName() treats
		// both alike; an empty address2 leaves a trailing space after address1.
		mAddress = vAddress1 + " " + vAddress2 + "\n" + vCity + "\n" + vState + " " + vZip;
		mStreetAddress = vAddress1 + " " + vAddress2;
		mCityName = vCity;
		mStateName = vState + " " + vZip; 
		mPhone = getChildValue(aeElement, "telephone");
		mPhoneToDial = mPhone;
		// Keeps only dialable characters: "(555) 123-4567" becomes "5551234567".
		mPhoneToDial = mPhoneToDial.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
		mEmail = getChildValue(aeElement, "email");
		mEmailToUse = mEmail;
		// Must start empty because populateHours appends with +=; on the initial null it would
		// produce "nullMon: ...".
		mHours = "";
		mRawHours = "";
		
		try {
			NodeList vUser2List = aeElement.getElementsByTagName("user2");
			if(vUser2List.getLength() > 0) {
				// Read as markup rather than through getChildValue so the nested ul and li
				// elements survive as text; the wrapping user2 tags are stripped later.
				String vUser2 = getNodeAsText(vUser2List.item(0));
				if(vUser2 == null)
					vUser2 = "";
				// Gets the still-encoded text, since populateHours decodes it itself.
				populateHours(vUser2);
				try {
					vUser2 = URLDecoder.decode(vUser2, "UTF-8");
					vUser2 = vUser2.replace("<user2>", "").replace("</user2>", "");
					// List items become spaces, so "<ul><li>Mon: 9-5</li><li>Sat: 10-2</li></ul>"
					// ends as " Mon: 9-5  Sat: 10-2 ".
					vUser2 = vUser2.replace("</li>", " ").replace("<li>", " ");
					vUser2 = vUser2.replace("<ul>", "").replace("</ul>", "");
				    if(vUser2.equalsIgnoreCase("null"))
				    	mRawHours = "";
				    else
				    	mRawHours = vUser2;
				} catch(UnsupportedEncodingException ex) {
				}
			}
		} catch(Exception ex) { }
		String vUser9 = getChildValue(aeElement, "user9");
		String vUser8 = getChildValue(aeElement, "user8");
        // user8 is latitude and user9 longitude; a position is kept only when both parse as
        // numbers.
        if(vUser8.length() > 0 && vUser9.length() > 0) {
            try {
                mLocation = new Location("GPS");
                mLocation.setLatitude(Double.parseDouble(vUser8));
                mLocation.setLongitude(Double.parseDouble(vUser9));
            } catch(NumberFormatException e) {
                mLocation = null;
            }
        }
		String vUser1 = getChildValue(aeElement, "user1");
		// mCanRefill is true only if explicitly marked "Y".
		mCanRefill = false;
		if((vUser1.length() > 0) && (vUser1.compareToIgnoreCase("null") != 0))
			if(vUser1.equalsIgnoreCase("Y"))
				mCanRefill = true;
		// Same rule as user1: only "Y", in any case, enables login.
		String vUser3 = getChildValue(aeElement, "user3");
		mCanLogin = false;
		if((vUser3.length() > 0) && (vUser3.compareToIgnoreCase("null") != 0))
			if(vUser3.equalsIgnoreCase("Y"))
				mCanLogin = true;
		mUser4 = getChildValue(aeElement, "user4");
		// getChildValue already maps exact "null" to ""; this also catches other casings such as
		// "NULL".
		if(mUser4 == null)
			mUser4 = "";
		else if(mUser4.equalsIgnoreCase("null"))
			mUser4 = "";
		// If user4 has a value, take the flyerId from user6:
		if(mUser4.length() > 0) {
			String vFlyerId = getChildValue(aeElement, "user6");
			if(vFlyerId == null)
				vFlyerId = "";
			else if(vFlyerId.equalsIgnoreCase("null"))
				vFlyerId = "";
			mFlyerId = vFlyerId;
		}
		mUser5 = getChildValue(aeElement, "user5");
		if(mUser5 == null)
			mUser5 = "";
		mUser10 = getChildValue(aeElement, "user10");
		try {
			String vTemp = getChildValue(aeElement, "distance");
			if(vTemp.length() > 0) {
				// Rounded to two decimals with trailing spaces: "3.456" gives "3.46 km    ".
				mDistance = String.format("%.2f", (float)Double.parseDouble(vTemp)) + " km    ";
			}
		} catch(NumberFormatException e) { }
		mWebsite = getChildValue(aeElement, "website");
		if(mWebsite != null) {
			if(mWebsite.equalsIgnoreCase("null"))
				mWebsite = "";
		} else
			mWebsite = "";
		// user7 "N" marks pickup only; a delivery tag, read next, overrides it whenever present.
		if(aeElement.getElementsByTagName("user7").getLength() > 0)
			mPickupOnly = (getChildValue(aeElement, "user7").equalsIgnoreCase("N"));
		// A "delivery" value of "0" means no delivery is allowed:
		if(aeElement.getElementsByTagName("delivery").getLength() > 0)
			mPickupOnly = (getChildValue(aeElement, "delivery").equalsIgnoreCase("0"));
		// user5 holds "#Key=value" segments, e.g. "#Facebook=fb/x#RefillTitle=Refills", split
		// apart by getTagValue.
		String vUser5 = getChildValue(aeElement, "user5");
		if(vUser5 != null) {
            mFacebookUrl = getTagValue(vUser5, "Facebook");
            mTwitterUrl = getTagValue(vUser5, "Twitter");
            mLinkedinUrl = getTagValue(vUser5, "linkedin");
            mInstagramUrl = getTagValue(vUser5, "Instagram");
            mRefillNote = getTagValue(vUser5, "RefillNote");
            mRefillTitle = getTagValue(vUser5, "RefillTitle");
		}
	}
	
	/**
	 * Rebuilds a node as markup, recursing into child elements and keeping text nodes as they are;
	 * attributes, comments and other node kinds are dropped. A ul holding one li with "Mon: 9-5"
	 * gives "<ul><li>Mon: 9-5</li></ul>".
	 */
	private String getNodeAsText(Node aNode) {
        StringBuilder vNodeText = new StringBuilder();
        vNodeText.append("<");
        vNodeText.append(aNode.getNodeName());
        vNodeText.append(">");
        NodeList vNodes = aNode.getChildNodes();
        for(int i = 0; i < vNodes.getLength(); i++) {
            Node vNode = vNodes.item(i);
            if(vNode.getNodeType() == Node.TEXT_NODE) {
                vNodeText.append(vNode.getNodeValue());
            } else if(vNode.getNodeType() == Node.ELEMENT_NODE) {
            	vNodeText.append(getNodeAsText(vNode));
            }
        }
        vNodeText.append("</");
        vNodeText.append(aNode.getNodeName());
        vNodeText.append(">");
        return vNodeText.toString();
	}

	/**
	 * Searches all descendants, not only direct children, and uses the first match. It never
	 * returns null: a missing or empty tag or the literal text "null" gives "". If the first child is not
	 * text, it is rebuilt as markup by getNodeAsText.
	 */
	private String getChildValue(Element aeElement, String aName) {
		NodeList vResult = aeElement.getElementsByTagName(aName);
		if(vResult.getLength() > 0 && vResult.item(0).getFirstChild() != null) {
			String vScratch = null;
			if(vResult.item(0).getFirstChild().getNodeType() == Node.TEXT_NODE)
				vScratch = vResult.item(0).getFirstChild().getNodeValue();
			else {
				vScratch = getNodeAsText(vResult.item(0).getFirstChild());
			}
			if(vScratch == null)
				return "";
			// The comparison is case-sensitive, so "NULL" is returned as is and callers check
			// other casings themselves.
			if(vScratch.compareTo("null") == 0)
				return "";
			return vScratch;
		}
		return "";
	}

	// Used to normalize days of week to 3-letter form:
	private String normalizeDayName(String aDay) {
		// Matching is by substring, so "Monday", "mon" and "MON." all give "Mon"; anything
		// unmatched, such as "Holiday", falls through to "Sun".
		if(aDay.toLowerCase().contains("mon"))
			return "Mon";
		if(aDay.toLowerCase().contains("tue"))
			return "Tue";
		if(aDay.toLowerCase().contains("wed"))
			return "Wed";
		if(aDay.toLowerCase().contains("thu"))
			return "Thu";
		if(aDay.toLowerCase().contains("fri"))
			return "Fri";
		if(aDay.toLowerCase().contains("sat"))
			return "Sat";
		// Default is Sunday:
		return "Sun";
	}
	
	/**
	 * Uses the same substring tests as normalizeDayName and returns a position in mDayNames,
	 * Monday first; unmatched text gives 6.
	 */
	private int findIndex(String aDay) {
		if(aDay.toLowerCase().contains("mon"))
			return 0;
		if(aDay.toLowerCase().contains("tue"))
			return 1;
		if(aDay.toLowerCase().contains("wed"))
			return 2;
		if(aDay.toLowerCase().contains("thu"))
			return 3;
		if(aDay.toLowerCase().contains("fri"))
			return 4;
		if(aDay.toLowerCase().contains("sat"))
			return 5;
		// Default is Sunday:
		return 6;
	}
	
	/**
	 * Order must match the indexes findIndex returns.
	 */
	String mDayNames[] = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	
	private String getDayByIndex(int aIndex) {
		return mDayNames[aIndex];
	}

	/**
	 * Appends a line such as "Mon: 9am-6pm\r\n"; populateHours trims the final separator.
	 */
	private void populateDay(String aDay, String aValue) {
		mHours += aDay + ": " + aValue + "\r\n";
	}
	
	private void populateHours(String aHoursText) {
		// first, decode it down to a single string:
		String vDecodedString = "";
		try {
			// The UTF-8 exception never occurs in practice; URLDecoder also turns '+' into a
			// space.
			vDecodedString = URLDecoder.decode(aHoursText, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		// next, separate it into lines & parse those:
		vDecodedString = vDecodedString.replace("<ul>", "").replace("</ul>", "");
		// Each li becomes its own line, so each line holds one "days: times" entry.
		vDecodedString = vDecodedString.replace("<li>", "\n").replace("</li>", "\n");
        vDecodedString = vDecodedString.replace("<user2>", "").replace("</user2>", "");
		String[] vHourArray = vDecodedString.split("\n");
		for(int i = 0; i < vHourArray.length; i++) {
			String vTemp = vHourArray[i];
			// Only the first colon separates days from times, so "Mon: 9:00-17:00" keeps
			// "9:00-17:00"; lines with no colon are skipped.
			int lCutIndex = vTemp.indexOf(':');
			if(lCutIndex != -1) {
				String vDaysString = vTemp.substring(0, lCutIndex);
				vDaysString = vDaysString.replace(" ", "");
				String vLeftovers = vTemp.substring(lCutIndex + 1);
				vLeftovers = vLeftovers.replace(" ", "");
				// Spaces go first, then "to" becomes a dash: "9am to 6pm" turns into "9am-6pm".
				vLeftovers = vLeftovers.replace("to", "-");
				// a day range such as "Mon-Fri" fills every day in between:
				lCutIndex = vDaysString.indexOf('-');
				if(lCutIndex >= 0) {
					String vStartDay = vDaysString.substring(0, lCutIndex);
					vStartDay = vStartDay.replace(" ", "");
					vStartDay = normalizeDayName(vStartDay);
					int vStartDayInt = findIndex(vStartDay);
					String vEndDay = vDaysString.substring(lCutIndex + 1);
					vEndDay = vEndDay.replace(" ", "");
					vEndDay = normalizeDayName(vEndDay);
					int vEndDayInt = findIndex(vEndDay);
					// A range running past Sunday, such as "Sat-Mon" (5 to 0), fails the last test
					// and writes nothing.
					if(((vStartDayInt >= 0) && (vStartDayInt < 7)) &&
							(vEndDayInt >= 0) && (vEndDayInt < 7) &&
							(vStartDayInt <= vEndDayInt)) {
						// "Mon-Wed: 9am - 5pm" fills Mon, Tue and Wed, each with "9am-5pm".
						for(int j = vStartDayInt; j <= vEndDayInt; j++) {
							String vDay = getDayByIndex(j);
							populateDay(vDay, vLeftovers);
						}
					}
				} else {
					// "Weekend" fills Sat and Sun with the same times.
					if(vDaysString.toLowerCase().contains("weekend")) {
						String vDay = getDayByIndex(5);
						populateDay(vDay, vLeftovers);
						vDay = getDayByIndex(6);
						populateDay(vDay, vLeftovers);
					} else {
						String vDay = normalizeDayName(vDaysString);
						populateDay(vDay, vLeftovers);
					}
				}
			}
		}
		// get rid of the last "\r\n":
		if(mHours.length() > 0)
			mHours = mHours.substring(0, mHours.length() - 2);
	}
	
	public String id() {
		return mId;
	}
	
	public String name() {
		return mName;
	}
	
	public String streetAddress() {
		return mStreetAddress;
	}
	
	public String cityName() {
		return mCityName;
	}
	
	/**
	 * When no state was stored, the third address line is taken lazily, and mCityName is filled as
	 * a side effect. An address with fewer than three lines returns null; only a null address
	 * returns "".
	 */
	public String stateName() {
		if(mStateName != null)
			return mStateName;
		if(mAddress != null) {
	        String[] addressArray = mAddress.split("\n");
	        if(addressArray.length > 0) {
	        	if(addressArray.length > 1) {
	        		mCityName = addressArray[1];
	            	if(addressArray.length > 2)
	            		mStateName = addressArray[2];
	        	}
	        }
	        return mStateName;
		}
		return "";
	}
	
	public String address() {
		return mAddress;
	}
	
	public String hours() {
		return mHours;
	}
	
	public String rawHours() {
		return mRawHours;
	}
	
	public String phone() {
		return mPhone;
	}
	
	public String phoneToDial() {
		return mPhoneToDial;
	}

	/**
	 * Strips a leading "+1": "+15551234567" gives "5551234567".
	 */
	public String phoneAsStoreId() {
		if(mPhoneToDial.indexOf("+1") == 0)
			return mPhoneToDial.substring(2);
		return mPhoneToDial;
	}
	
	public String email() {
		return mEmail;
	}
	
	public String emailToUse() {
		return mEmailToUse;
	}
	
	public boolean pickupOnly() {
		return mPickupOnly;
	}
	
	public String distance() {
		return mDistance;
	}
	
	public boolean canRefill() {
		return mCanRefill;
	}
	
	public boolean canLogin() {
		return mCanLogin;
	}
	
	public Location location() {
		return mLocation;
	}
	
	public String flyerId() {
		return mFlyerId;
	}
	
	public String website() {
		if(mWebsite.length() > 0) {
			if((mWebsite.contains("http://")) || (mWebsite.contains("https://")))
				return mWebsite;
			else
				return "http://" + mWebsite;
		}
		return mWebsite;
	}
	
	public ArrayList<String> getHoursArray() {
		// First, create a string array with only the times, leaving out
		// the day labels.
		ArrayList<String> returnArray = new ArrayList<String>();
		// mHours lines end in "\r\n"; splitting on "\n" leaves the "\r", which trim removes.
		String[] tempArray = mHours.split("\n");
		for(String lTempLine : tempArray) {
			lTempLine = lTempLine.trim();
			if(lTempLine.length() > 0) {
				// The text after the first colon is kept, so "Mon: 9:00-17:00" yields
				// "9:00-17:00". There is one entry per non-empty line, not always seven.
				int lColonIndex = lTempLine.indexOf(':');
				if(lColonIndex != -1)
					returnArray.add(lTempLine.substring(lColonIndex + 1).trim());
				else
					returnArray.add("");
			}
		}
		return returnArray;
	}

	public String refillTitle() {
		return mRefillTitle;
	}
	
	public String refillNote() {
		return mRefillNote;
	}
	
	public String facebookUrl() {
		// getTagValue gives "" for an absent tag; null remains only when user5 was never parsed or
		// the JSON lacked the key.
		return mFacebookUrl != null ? mFacebookUrl : "";
	}
	
	public String twitterUrl() {
		return mTwitterUrl != null ? mTwitterUrl : "";
	}
	
	public String instagramUrl() {
		return mInstagramUrl != null ? mInstagramUrl : "";
	}
	
	public String linkedinUrl() {
		return mLinkedinUrl != null ? mLinkedinUrl : "";
	}
	
	public String user4() {
		return mUser4 == null ? "" : mUser4;
	}
	
	public String user5() {
		return mUser5 == null ? "" : mUser5;
	}
	
	private String escapeString(String aString) {
		String vTempString =  "";
		try {
			// URL-encodes as UTF-8, with null treated as "" and spaces becoming '+'.
			vTempString = URLEncoder.encode(aString == null ? "" : aString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return vTempString;
	}
	
	private String unescapeString(String aString) {
		String vTempString =  "";
		try {
			vTempString = URLDecoder.decode(aString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return vTempString;
	}
	
	/**
	 * Keys match those loadFromString reads. City and state are not written; after loading they
	 * stay null until stateName() rebuilds them from the address.
	 */
	public String saveToString() {
		String vReturnString = "";
		try {
			// Create JSON object first.
			JSONObject vJsonObject = new JSONObject();
			vJsonObject.put("id", mId);
			vJsonObject.put("name", mName);
			vJsonObject.put("hours", mHours);
			vJsonObject.put("rawhours", mRawHours);
			vJsonObject.put("streetaddress", mStreetAddress);
			vJsonObject.put("address", mAddress);
			vJsonObject.put("phone", mPhone);
			vJsonObject.put("phonetodial", mPhoneToDial);
			vJsonObject.put("email", mEmail);
			vJsonObject.put("emailtouse", mEmailToUse);
			vJsonObject.put("distance", mDistance);
			// Boxed values are written by json-simple as JSON true and false.
			vJsonObject.put("canrefill", new Boolean(mCanRefill));
			vJsonObject.put("canlogin", new Boolean(mCanLogin));
			vJsonObject.put("flyerid", mFlyerId);
			vJsonObject.put("website", mWebsite);
			// Coordinates are written only when a position exists, and loadFromString restores it
			// only when both keys are present.
			if(mLocation != null) {
				vJsonObject.put("longitude", new Double(mLocation.getLongitude()));
				vJsonObject.put("latitude", new Double(mLocation.getLatitude()));
			}
			vJsonObject.put("pickuponly", new Boolean(mPickupOnly));
			vJsonObject.put("refilltitle", mRefillTitle);
			vJsonObject.put("refillnote", mRefillNote);
			vJsonObject.put("facebook", mFacebookUrl);
			vJsonObject.put("twitter", mTwitterUrl);
			vJsonObject.put("instagram", mInstagramUrl);
			vJsonObject.put("linkedin", mLinkedinUrl);
			vJsonObject.put("user4", mUser4);
			vJsonObject.put("user5", mUser5);
			vJsonObject.put("user10", mUser10);
			vJsonObject.put("version", new Integer(1));
			// Then, deliver it as a string.
			StringWriter vOut = new StringWriter();
			try {
				vJsonObject.writeJSONString(vOut);
			} catch (Exception e) {
			}
			vReturnString = vOut.toString();
		} catch(NumberFormatException e) {
			vReturnString = null;
		}
		return vReturnString;
	}
	
	/**
	 * An inner, non-static class, so it is created from an instance; it reports any failure in
	 * loadFromString.
	 */
	public class BadImageData extends Exception {
		
	}
	
	/**
	 * Returns the stored version, or 1 when the key is missing. Non-JSON input makes parse return
	 * null and the next line throw; wrong value types or a missing canrefill or canlogin throw as
	 * well, and all become BadImageData.
	 */
	public int loadFromString(String aInputString) throws BadImageData {
        try {
        	int vReturnVersion = 1;
			JSONObject vJsonObject = (JSONObject)JSONValue.parse(aInputString);
			mId = (String)vJsonObject.get("id");
			mName = (String)vJsonObject.get("name");
			mHours = (String)vJsonObject.get("hours");
			mRawHours = (String)vJsonObject.get("rawhours");
			mStreetAddress = (String)vJsonObject.get("streetaddress");
			mAddress = (String)vJsonObject.get("address");
			mPhone = (String)vJsonObject.get("phone");
			mPhoneToDial = (String)vJsonObject.get("phonetodial");
			mEmail = (String)vJsonObject.get("email");
			mEmailToUse = (String)vJsonObject.get("emailtouse");
			mDistance = (String)vJsonObject.get("distance");
			mCanRefill = (Boolean)vJsonObject.get("canrefill");
			mCanLogin = (Boolean)vJsonObject.get("canlogin");
			if(vJsonObject.containsKey("flyerid"))
				mFlyerId = (String)vJsonObject.get("flyerid");
			if(vJsonObject.containsKey("website"))
				mWebsite = (String)vJsonObject.get("website");
			if(vJsonObject.containsKey("longitude") && vJsonObject.containsKey("latitude")) {
				mLocation = new Location("GPS");
				mLocation.setLongitude((Double)vJsonObject.get("longitude"));
				mLocation.setLatitude((Double)vJsonObject.get("latitude"));
			}
			if(vJsonObject.containsKey("pickuponly"))
				mPickupOnly = (Boolean)vJsonObject.get("pickuponly");
			else
				mPickupOnly = false;
			if(vJsonObject.containsKey("refilltitle"))
				mRefillTitle = (String)vJsonObject.get("refilltitle");
			if(vJsonObject.containsKey("refillnote"))
				mRefillNote = (String)vJsonObject.get("refillnote");
			if(vJsonObject.containsKey("facebook"))
				mFacebookUrl = (String)vJsonObject.get("facebook");
			if(vJsonObject.containsKey("twitter"))
				mTwitterUrl = (String)vJsonObject.get("twitter");
			if(vJsonObject.containsKey("instagram"))
				mInstagramUrl = (String)vJsonObject.get("instagram");
			if(vJsonObject.containsKey("linkedin"))
				mLinkedinUrl = (String)vJsonObject.get("linkedin");
			if(vJsonObject.containsKey("user4"))
				mUser4 = (String)vJsonObject.get("user4");
			if(vJsonObject.containsKey("user5"))
				mUser5 = (String)vJsonObject.get("user5");
			if(vJsonObject.containsKey("user10"))
				mUser10 = (String)vJsonObject.get("user10");
			if(vJsonObject.containsKey("version"))
				vReturnVersion = ((Long)vJsonObject.get("version")).intValue();
			return vReturnVersion;
        } catch(Exception e) {
        	throw new BadImageData();
        }
	}
	
	/**
	 * With "#Facebook=fb/x#Twitter=tw/y" and tag "Twitter" this returns "tw/y": the value runs
	 * from after the label to the next '#' or the end of the string. The label match is
	 * case-sensitive, and an absent tag gives "".
	 */
	public static String getTagValue(String aSource, String aTag) {
		String vTagLabel = "#" + aTag + "=";
		int vTopTag = aSource.indexOf(vTagLabel);
		int vEndTag = aSource.indexOf('#', vTopTag + 1);
		if(vTopTag < 0)
			return "";
		if(vEndTag < 0)
			vEndTag = aSource.length();
		int vLength = vEndTag - vTopTag - vTagLabel.length();
		return aSource.substring(vTopTag + vTagLabel.length(), vTopTag + vTagLabel.length() + vLength);
	}
	
	public static enum SourceType {
		Fixed,
		Dynamic, 
		DynamicWithLocation
	};
	
	public String getFlyerUrl(String aByLocUrl, String aFixedUrl) {
		// An empty or "null" user4 means no flyer URL.
		if(user4().length() == 0 || user4().equalsIgnoreCase("null"))
			return "";
		// "Y" means the URL is built by formatting aByLocUrl with the flyerId; any other user4
		// value is returned as the URL itself.
		if(user4().equalsIgnoreCase("Y"))
			return String.format(aByLocUrl, flyerId());
		return user4();
	}
	
	public boolean isNewRxSendingPossible() {
		if(mUser10 == null)
			return false;
		// Only "Y", in any case, enables sending new prescriptions.
		return mUser10.equalsIgnoreCase("Y");
	}

	public static String normalizeRawHoursString(String aRawHours) {
		String vReturnString = aRawHours;
		// Exactly seven space-separated pieces put each on its own line; otherwise seven "pm
		// "-separated pieces break the line after each "pm". Any other text is returned unchanged.
		if(aRawHours.split(" ").length == 7)
			vReturnString = aRawHours.replace(" ", "\n");
		else if(aRawHours.split("pm ").length == 7)
			vReturnString = aRawHours.replace("pm ", "pm\n");
		return vReturnString;
	}
	
}
