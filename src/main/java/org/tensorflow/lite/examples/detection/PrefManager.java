/*
 * Keeps a small set of user and app-state values in a private SharedPreferences file named
 * "NailsRoom" and exposes a typed setter and getter for each key. Each setter opens an editor,
 * writes one key and applies it, so every write is a separate asynchronous save. Getters return a
 * fixed default when a key was never written: false for flags, "" for text and -1 for the user id.
 * Instances built from any Context in the same app read and write the same file, so a value set
 * through one instance is visible through another.
 */
package org.tensorflow.lite.examples.detection;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    /**
     * Opened once in the constructor; every accessor goes through this one store.
     */
    SharedPreferences sharedPref;
    /**
     * Keys are static but not final, so reassigning one makes getters look under a new key and
     * miss values already saved under the old one.
     */
    static String ACCESS_TOKEN = "ACCESS_TOKEN";
    static String IS_LOGIN = "IS_LOGIN";
    static String SUBSCRIPTION_CANCEL = "SUBSCRIPTION_CANCEL";
    static String USER_EMAIL = "USER_EMAIL";
    static String SUBSCRIPTION_DETAIL_TEXT = "SUBSCRIPTION_DETAIL_TEXT";
    static String IS_INTRO_SHOWN = "IS_INTRO_SHOWN";
    static String IsPremium = "IsPremium";
    static String FIRST_NAME = "FIRST_NAME";
    static String LAST_NAME = "LAST_NAME";
    static String USER_ID = "USER_ID";
    public PrefManager(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sharedPref = context.getSharedPreferences("NailsRoom", Context.MODE_PRIVATE);
    }

    public void setIsLogin(boolean isLogin){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_LOGIN, isLogin);
        // apply() updates the in-memory copy at once, so the getter sees the new value
        // immediately, but it writes to disk later and reports no write failure.
        editor.apply();
    }

    public boolean getIsLogin() {
        // Reads false until setIsLogin has been called at least once.
        return sharedPref.getBoolean(IS_LOGIN, false);
    }

    public void setIsSubscriptionCanceled(boolean isCanceled){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PrefManager.SUBSCRIPTION_CANCEL, isCanceled);
        editor.apply();
    }
    public boolean getIsSubscriptionCanceled() {
        return sharedPref.getBoolean(SUBSCRIPTION_CANCEL, false);
    }

    public void setSubscriptionDetail(String data){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PrefManager.SUBSCRIPTION_DETAIL_TEXT, data);
        editor.apply();
    }
    public String getSubscriptionDetail() {
        // The "" default means a caller cannot tell an unset value from a stored empty string.
        return sharedPref.getString(PrefManager.SUBSCRIPTION_DETAIL_TEXT, "");
    }

    public void setUserEmail(String data){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PrefManager.USER_EMAIL, data);
        editor.apply();
    }
    public String getUserEmail() {
        return sharedPref.getString(PrefManager.USER_EMAIL, "");
    }

    public void setAccessToken(String token){
        SharedPreferences.Editor editor = sharedPref.edit();
        // Passing null to putString removes the key, after which getAccessToken returns "".
        editor.putString(PrefManager.ACCESS_TOKEN, token);
        editor.apply();
    }
    public String getAccessToken() {
        return sharedPref.getString(PrefManager.ACCESS_TOKEN, "");
    }

    public void setIsPremium(boolean flag){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PrefManager.IsPremium, flag);
        editor.apply();
    }
    public boolean getIsPremium() {
        return sharedPref.getBoolean(PrefManager.IsPremium, false);
    }

    public void setFirstName(String firstName){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PrefManager.FIRST_NAME, firstName);
        editor.apply();
    }
    public String getFirstName() {
        return sharedPref.getString(PrefManager.FIRST_NAME, "");
    }

    public void setLastName(String lastName){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PrefManager.LAST_NAME, lastName);
        editor.apply();
    }
    public String getLastName() {
        return sharedPref.getString(PrefManager.LAST_NAME, "");
    }

    public void setUserId(int userId){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PrefManager.USER_ID, userId);
        editor.apply();
    }
    public int getUserId() {
        // Returns -1 when no id has been stored, so callers can test for -1 rather than for 0.
        return sharedPref.getInt(PrefManager.USER_ID, -1);
    }

    public void setIsIntroShown(boolean flag){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PrefManager.IS_INTRO_SHOWN, flag);
        editor.apply();
    }
    public boolean getIsIntroShown() {
        return sharedPref.getBoolean(PrefManager.IS_INTRO_SHOWN, false);
    }
}
