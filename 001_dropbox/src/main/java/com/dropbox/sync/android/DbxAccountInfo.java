/*
 * Holds the immutable profile of one linked account. The constructor rejects a null user id,
 * display name or user name, while the organization name may be null. equals and hashCode cover
 * all four fields, so DbxAccount can tell when a fetched value differs from the cached one. toJSON
 * and fromJSON convert to and from a JSON object using the key constants at the end.
 */
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Dropbox Account info for the linked account.
 * </p>
 * 
 * @see DbxAccount#getAccountInfo()
 * @see DbxAccount.Listener
 */
public class DbxAccountInfo {
	
	/**
	 * Package-private and left out of toString, but still part of equality, hashing and the JSON
	 * form.
	 */
	final String userId;
	
	/** Display name of the account owner. */
	public final String displayName;
	
	/** The account owner's Dropbox username. */
	public final String userName;
	
	/** The Dropbox organization name for the user, if it exists. */
	public final String orgName;
	
   /**
    * Dropbox account info.
    * 
    * @param displayName
    *            Display name of the account owner.
    * @param orgName
    *            Organization name. May be null.
    */
   DbxAccountInfo(String userId, String displayName, String userName, String orgName) {
      if (null == userId)
         throw new IllegalArgumentException("userId can't be null");
      this.userId = userId;
      if (null == displayName)
         throw new IllegalArgumentException("displayName can't be null");
      this.displayName = displayName;
      if (null == userName)
         throw new IllegalArgumentException("userName can't be null");
      this.userName = userName;
      this.orgName = orgName;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      sb.append("displayName='").append(displayName);
      sb.append("', userName=").append(userName);
      sb.append("', orgName=").append(orgName);
      sb.append("}");
      return sb.toString();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }

      if (other instanceof DbxAccountInfo) {
         return equalsAccountInfo((DbxAccountInfo) other);
      }

      return false;
   }

   private boolean equalsAccountInfo(DbxAccountInfo other) {
      // orgName may be null, so it is compared null-safely; two infos with null organizations are
      // equal.
      return userId.equals(other.userId) && displayName.equals(other.displayName)
          && (userName == null ? other.userName == null : userName.equals(other.userName))
          && (orgName == null ? other.orgName == null : orgName.equals(other.orgName));
   }

   @Override
   public int hashCode() {
      // Mixes the same four fields that equals compares, so equal objects hash alike; a null
      // orgName adds 0, for example.
      int result = 17;
      result = 31 * result + userId.hashCode();
      result = 31 * result + displayName.hashCode();
      result = 31 * result + userName.hashCode();
      result = 31 * result + (orgName == null ? 0 : orgName.hashCode());

      return result;
   }

   JSONObject toJSON() {
      try {
         JSONObject json = new JSONObject();
         json.put(JSON_USER_ID, userId);
         json.put(JSON_DISPLAY_NAME, displayName);
         json.put(JSON_USER_NAME, userName);
         json.put(JSON_ORG_NAME, orgName);
         return json;
      }
      catch (JSONException e) {
         // The keys here are fixed constants, so a JSONException is treated as unrecoverable
         // rather than passed to callers.
         throw CoreAssert.unrecoverable("Bug in JSON generation.", e);
      }
   }

   /**
    * getString throws JSONException when a required key is missing, while optString with a null
    * default turns a missing orgName into null.
    */
   static DbxAccountInfo fromJSON(JSONObject json) throws JSONException {
      return new DbxAccountInfo(json.getString(JSON_USER_ID),
          json.getString(JSON_DISPLAY_NAME), json.getString(JSON_USER_NAME),
          json.optString(JSON_ORG_NAME, null));
   }

   /**
    * DbxAccount.fromJSON checks JSON_USER_NAME before calling fromJSON, so renaming these keys
    * would stop stored account info from loading.
    */
   static final String JSON_USER_ID = "userId";
   static final String JSON_DISPLAY_NAME = "displayName";
   static final String JSON_USER_NAME = "userName";
   static final String JSON_ORG_NAME = "orgName";
}
