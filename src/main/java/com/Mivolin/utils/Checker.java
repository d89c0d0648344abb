/*
 * Validates activation codes of the form prefix_hex, where the prefix selects the kind of device
 * code, and checks whether a different app version is published. Validation first splits the input
 * into two static fields, then compares the prefix with the expected one and the remainder with a
 * hex-and-length rule. Those fields are overwritten on every check, so the split must run right
 * before they are read. The version check runs in the background and can raise a notification
 * through MivoLinNotificationManager.
 */
package com.Mivolin.utils;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;

public class Checker {
    
    private static final String TAG = "1m_Checker";
    private static final String TAG_LOG = "Checker ";
    
    private static final String PREFIX_MOBILE = "1mmobile";
    private static final String PREFIX_GATE = "1mgate";
    private static final String PREFIX_CONTROLLER = "1mnetwork";

    private static final int TYPE_MOBILE = 0;
    private static final int TYPE_GATE = 1;
    private static final int TYPE_CONTROLLER = 2;
    
    /**
     * Upper bound on the hex part's length; a code of exactly 40 characters still passes.
     */
    private static final int ACTIVATION_CODE_LENGTH_MAX = 40;
    
    /**
     * Scratch state written by createPrefixAndActivationCodeFromCodeWithPrefix and read straight
     * afterwards by isFormatOfCodeCorrectByCodeType.
     */
    private static String codePrefix = "";
    private static String activationCode = "";
    
    public static boolean isFormatOfMobileActivationCodeCorrect(
            String codeToCheck) {

        return isFormatOfCodeCorrectByCodeType(codeToCheck, TYPE_MOBILE);
    }

    public static boolean isFormatOfGateActivationCodeCorrect(
            String codeToCheck) {

        return isFormatOfCodeCorrectByCodeType(codeToCheck, TYPE_GATE);
    }
    
    public static boolean isFormatOfControllerActivationCodeCorrect(
            String codeToCheck) {

        return isFormatOfCodeCorrectByCodeType(codeToCheck, TYPE_CONTROLLER);
    }

    public static boolean isFormatOfCodeCorrectByCodeType(
            String codeToCheck, int typeOfCode) {

        // Example: "1mgate_0aF3" with TYPE_GATE gives prefix "1mgate" and code "0aF3", which is
        // hex and 4 characters long, so the check returns true.
        createPrefixAndActivationCodeFromCodeWithPrefix(codeToCheck);

        String prefix = "undefined";

        switch (typeOfCode) {

        case TYPE_MOBILE:

            prefix = "1mmobile";
            break;

        case TYPE_GATE:

            prefix = "1mgate";
            break;

        case TYPE_CONTROLLER:

            prefix = "1mnetwork";
            break;

            default:
                
                break;
            
        }
        
        if (codePrefix.equals(prefix) && 
            isFormatOfActivationCodeCorrect(activationCode)) {

            return true;
        }

        return false;
    }

    private static void createPrefixAndActivationCodeFromCodeWithPrefix(
                                 String codeWithPrefix) {
        
        // Input with no underscore or with more than one fails here. "1mgate_ab_cd" splits into
        // three parts, and "1mgate_" splits into one because split drops trailing empty strings.
        // Both leave empty fields, and an empty prefix equals none of the expected prefixes.
        String[] previxAndActivationCodeArr = codeWithPrefix.split("_");
        
        if (previxAndActivationCodeArr.length != 2) {
            
            codePrefix = "";
            activationCode = "";
        
        } else {
            
            codePrefix = previxAndActivationCodeArr[0];
            activationCode = previxAndActivationCodeArr[1];
        }
        
    }

    public static boolean isFormatOfActivationCodeCorrect(
                                 String activationCodeToCheck) {
  
        // The + needs at least one hex digit, so an empty string fails.
        if (!activationCodeToCheck.matches("^[0-9a-fA-F]+$")) {
            
            return false;
        }
        
        if (activationCodeToCheck.length() < 
                (ACTIVATION_CODE_LENGTH_MAX + 1)) {
            
            return true;
        }
        
        return false;
    }
 
    
    public static void checkNewVersionOfAppAtMarketAndNotifyUserIfIsNewVersion() {

    	if (!NetworkManager.isAllowedInternetConnectionAvailable(App.getContext())) { //if there is no Internet connection or Wi-Fi connection(if only Wi-Fi connection is allowed), do nothing
    		
    		return; 
    	}
    	
    	// Fetching the published version runs on a separate thread, so the caller returns at once.
    	new DaemonThread(new Runnable() {
    		
    		@Override
    		public void run() {
    			
    			String versionOfApp = App.getAppVersion();
    			String versionAtMarket = AppHelper.getAppVersionFromMarket();

    			App.addLog(TAG_LOG + "getAppVersionFromMarket() "
    					+ "versionOfApp = " + versionOfApp
    					+ ", versionAtMarket = "
    					+ versionAtMarket); 

    			if (versionAtMarket.equals("")) {

    				return; //couldn't get new version of app, it is not critical, so return
    			}
    			
    				// A notification is raised only when the two strings differ at all and the
    				// installed version contains no letter a in either alphabet.
    				if (isVersionAtMarketNewer(versionOfApp, versionAtMarket) && 
    					!isAppVersionAlpha(versionOfApp)) {
    					    					
    					MivoLinNotificationManager.createNewVersionOfAppAvailableNotification();
    				}
    	
    		}
    		
    		/**
    		 * @param versionOfApp
    		 * @param versionAtMarket
    		 * @return true if version at Market differs from app version and false if they are equal
    		 */
    		private boolean isVersionAtMarketNewer(String versionOfApp, String versionAtMarket) {
    			
    			return !versionOfApp.equals(versionAtMarket);
    		}

    		private boolean isAppVersionAlpha(String versionOfApp) {
    			
    			return versionOfApp.contains("a") || 
    			      versionOfApp.contains("\u0430"); //check if there is English a and Russian а
    		}

    	}).start(); 
    	
    }
    
}
