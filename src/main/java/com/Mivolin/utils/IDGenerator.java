package com.Mivolin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds static methods only. The private constructor blocks instances.
 */
public class IDGenerator implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final int MAX_ID_VALUE = Integer.MAX_VALUE; 
	
	
	private IDGenerator() {}
	
	 /**
	  * It is recommended to pass complete set of ID's as parameter.
     * Returns the ID following the largest used ID. If that reaches MAX_ID_VALUE,
     * returns the first ID from 0 upwards that is not in the usedIDs set.
     * 
     * @param usedIDs Set of already used IDs
     * @return first not used ID
     */	
    public static int getNewID(Set<Integer> usedIDs) {
    	
    	if (usedIDs == null) {
    		
    		usedIDs = new HashSet<Integer>(); //if input is null, create empty set
    	}
    	
    	// Starting at -1 makes a null or empty set yield 0.
    	int maxIdValueFromList = -1;
    	
    	for (int currentID: usedIDs) {
    
    		if (currentID > maxIdValueFromList) {
    			
    			maxIdValueFromList = currentID;
    		} 
    	}
    
    	// For example, {0, 5} gives 6, and gaps are not reused here. Otherwise the scan below
    	// returns the lowest unused ID from 0, or -1 when none is found.
    	if (maxIdValueFromList < MAX_ID_VALUE - 1) { //if it is not reached the MAX_ID_VALUE, just return next Id of maxIdValueFromList in the list
    		
    		return maxIdValueFromList + 1;
    	}

    	boolean isIdUsed = false;
        	
    	for (int id = 0; id < MAX_ID_VALUE; id ++) {
    		
    		isIdUsed = false;
    		
    		for (int currentID : usedIDs) {
    		
    			if (currentID == id) {
    			
    				isIdUsed = true;
    			}
    		}
    		
    		if (!isIdUsed) {
    			
    			return id;
    		}
    	}

    	return -1;
    }
    
    /**
     * It is recommended to pass complete set of ID's as parameter.
     * Returns specified amount of free ID.
     * @param amountOfIDs Amount of IDs to be returned
     * @param usedIDs Set of already used IDs
     * @return ArrayList of free IDs
     */
    public static ArrayList<Integer> getSeveralFreeIDs(int amountOfIDs, Set<Integer> usedIDs) {
    		
    	// A count below 1 returns an empty list and leaves usedIDs unchanged.
    	if (amountOfIDs < 1) {
    		
    		return new ArrayList<Integer>();
    	}
    	
        ArrayList<Integer> freeIDs = new ArrayList<Integer>();
        
        for (int i = 0; i < amountOfIDs; i ++) {
        	
        	int newFreeID = getNewID(usedIDs);
        	freeIDs.add(newFreeID);
        	// Each new ID is added to the caller's set so the next call skips it. usedIDs must
        	// therefore be non-null and mutable.
        	usedIDs.add(newFreeID);
        }
    	
    	return freeIDs;
    }
	    
}
