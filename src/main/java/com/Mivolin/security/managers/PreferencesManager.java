/*
 * Persists certificate and key bytes for a common root pair and a working pair in one private
 * SharedPreferences file, using one string key per item. Each setter turns the array into
 * space-separated signed decimal text through makeString and commits it. Each getter reads the
 * text back through parseString, or returns null when the key is absent, and the clear methods
 * remove keys. Every method fetches the preferences handle into the pref field before using it, so
 * no call order is needed.
 */
package com.Mivolin.security.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager
{
	private Context context;
	public static final String DEF_VALUE="default";
	private static final String PREFERENCES="1mSmartPref";
	private static final String COMMON_ROOT_CERT="commonCert";
	private static final String COMMON_PRIVATE_KEY="commonPrKey";
	
	private static final String PRIVATE_CERT="privateCert";
	private static final String WORKING_CERT="workingCert";
	private static final String PUBLIC_KEY_CERT="rootCert";
	
	/**
	 * Holds only the handle from the most recent call; every method sets it before use, so it
	 * carries no state between calls.
	 */
	private SharedPreferences pref;
	
	public PreferencesManager(Context c){
		context=c;
	
	}
	
	
	/**
	 * Removes the root certificate and the root private key, each in its own commit.
	 */
	public void clearRoot(){
		this.clearRootCertificate();
		this.clearRootPrivateKey();
	}
	
	public void clearWork(){
		this.clearWorkingPrivateKey();
		this.clearWorkingCertificate();
	}
	
	/**
	 * Reads the value written by setRootCertificate, and returns null when nothing is stored under
	 * that key.
	 */
	public byte[] getCommonRootCertificate(){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key=pref.getString(COMMON_ROOT_CERT, DEF_VALUE);
		if(key!=DEF_VALUE){
			return this.parseString(key);
		}
		else{
			return null;
		}
	}
	
	public byte[] getWorkingCertificate(){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key=pref.getString(WORKING_CERT, DEF_VALUE);
		if(key!=DEF_VALUE){
			return this.parseString(key);
		}
		else{
			return null;
		}
	}

	public byte[] getWorkingPrivateKey(){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key=pref.getString(PRIVATE_CERT, DEF_VALUE);
		if(key!=DEF_VALUE){
			return this.parseString(key);
		}
		else{
			return null;
		}
	}
	
	/**
	 * commit writes synchronously; a null array throws NullPointerException inside makeString
	 * before anything is stored.
	 */
	public void setWorkingPrivateKey(byte[] cert){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit=pref.edit();
		edit.putString(PRIVATE_CERT, makeString(cert));
		edit.commit();
	}
	
	public void setRootCertificate(byte[] certificate){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit=pref.edit();
		edit.putString(COMMON_ROOT_CERT, this.makeString(certificate));
		edit.commit();
		}
	
	public void setWorkingCertificate(byte[] certificate){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit=pref.edit();
		edit.putString(WORKING_CERT, this.makeString(certificate));
		edit.commit();
	
	}
	
	public void setRootPrivateKey(byte[] certificate){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit=pref.edit();
		edit.putString(COMMON_PRIVATE_KEY, this.makeString(certificate));
		edit.commit();
	}
	
	
	public byte[] getRootPrivateKey(){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key=pref.getString(COMMON_PRIVATE_KEY, DEF_VALUE);
		if(key!=DEF_VALUE){
			return this.parseString(key);
		}
		else{
			return null;
		}
	}
	

    public void clearWorkingPrivateKey(){
    	pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		  pref.edit().remove(PRIVATE_CERT).commit(); 
    }
	
    public void clearRootCertificate(){
    	pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		  pref.edit().remove(COMMON_ROOT_CERT).commit();
    }
    public void clearWorkingCertificate(){
    	pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		  pref.edit().remove(WORKING_CERT).commit();  
    }
	public void clearRootPrivateKey(){
		pref=context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		  pref.edit().remove(COMMON_PRIVATE_KEY).commit();
	}
	
	/**
	 * Encodes each byte as its signed decimal value followed by a space, so {-1, 16} becomes "-1
	 * 16 ". An empty array gives an empty string.
	 */
	private String makeString(byte[] byteArray){
		StringBuilder stringBuilder=new StringBuilder();
		for(byte b:byteArray){
			Integer i=new Integer(b);
			stringBuilder.append(i);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}
	/**
	 * Reverses makeString: split drops the trailing empty part, so "-1 16 " yields the parts "-1"
	 * and "16" and the bytes {-1, 16}. The cast keeps the low eight bits of each value. An empty
	 * string splits into one empty part, and parseInt throws on it.
	 */
	private byte[] parseString(String fromString){
		String[] keyParts=fromString.split(" ");
		byte[] bytes=new byte[keyParts.length];
		for(int i=0;i<keyParts.length;i++){
			bytes[i]=(byte)Integer.parseInt(keyParts[i]);
		}
		return bytes;
	}
}
