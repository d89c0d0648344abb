/*
 * Converts between numbers, text and formatted dates for display. The parsing helpers map empty or
 * unparsable text to -2. Formatting rounds a double and pads its decimals to a fixed count. The
 * date helpers treat a double as milliseconds since the epoch and format it in the default time
 * zone.
 */
package com.Mivolin.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is intended to work with different types converting 
 */
public class TypeConverter {

    private static final String DATE_AND_TIME_FORMAT = "dd/MM HH:mm";
    private static final String DATE_WITH_YEAR_FORMAT = "dd/MM/yyyy";
    private static final String TIME_FORMAT = "HH:mm";
    
    public static double round(double value, int numberOfDecimalPlaces) {
        
	      double numberOfDecimalPlacesAsDouble = numberOfDecimalPlaces;
	      // Scales, rounds to the nearest whole number and scales back: round(1.236, 2) gives
	      // 123.6, then 124, then 1.24.
	      double temp = Math.round(value * Math.pow(10, numberOfDecimalPlacesAsDouble));
	      
	      return temp / Math.pow(10, numberOfDecimalPlacesAsDouble);
	}
    
    public static double doubleFromString(String number) {
    	
    	String numberToTransform = number;
    	
    	// Empty text is mapped to -2, the same value returned on a parse failure; a null argument
    	// throws NullPointerException from equals.
    	if (numberToTransform.equals("")) {
    		
    		numberToTransform = "-2";
    	}

    	try {
    		
			return Double.valueOf(numberToTransform);
			
		} catch (NumberFormatException e) {
			
			return -2;
		}
    }

    public static int intFromString(String number) {
    	
    	String numberToTransform = number;
        
        if (numberToTransform.equals("")) {
                
            numberToTransform = "-2";
        }
    	
        try {
       
            return Integer.valueOf(numberToTransform);
            
        } catch (NumberFormatException e) {
            
            return -2;
        }
    }
    
    public static String stringFromDouble(double value, int numberOfDecimalPlaces) {
    	
    	double rounded = round(value, numberOfDecimalPlaces);
    	// toPlainString after stripTrailingZeros avoids exponent notation, so 100.0 becomes "100"
    	// rather than "1E+2"; NaN and infinity keep Double's own text.
    	String text = Double.isNaN(rounded) || Double.isInfinite(rounded)
    			? Double.toString(rounded)
    			: BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString();
    	// Example: value 3 with 2 places gives "3", which stringRounded turns into "3." and then
    	// "3.00".
    	return stringRounded(text, numberOfDecimalPlaces);
    }
    
    public static String stringRounded(String roundedValue, int numberOfDecimalPlaces) {	
        
        String result = roundedValue;
        
        if (numberOfDecimalPlaces == 0) {
            
            // Drops the last two characters, which for a one-digit fraction such as "3.0" leaves
            // "3".
            if (result.contains(".")) {
            
                int withoutDecimalPartValue = result.length() - 2;
                result = roundedValue.substring(0, withoutDecimalPartValue);
            }
        } else {
            
            if (result.indexOf(".") == -1) {
                
                result = result + ".";
            }

            // A leading point gains a zero, so ".5" becomes "0.5".
            if (result.indexOf(".") == 0) {

                result = "0" + result;
            }

            int decimalPartLength = result.length() - result.indexOf(".") - 1;
            // Only pads: when the fraction is already this long or longer, the count is zero or
            // negative, the loop does not run, and the fraction is kept as is.
            int amountOfZerosToAdd = numberOfDecimalPlaces - decimalPartLength;

            for (int i = 0; i < amountOfZerosToAdd; i++) {

                result = result + "0";
            }
        }

        return result;
    }
    
    /**
     * dd/MM HH:mm format (day, month, hours and minutes) 
     */
    public static String doubleToDateAndTimeFormat(double timeInDoubleFormat) {
      
        // The double is cut to whole milliseconds, and each call builds its own SimpleDateFormat.
        Date timeInMilliSeconds = new Date((long) timeInDoubleFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_AND_TIME_FORMAT);         
        
        return dateFormat.format(timeInMilliSeconds);
    }
    
    /**
     * dd/MM/yyyy format
     */
    public static String doubleToDateWithYearFormat(double timeInDoubleFormat) {
        
        Date timeInMilliSeconds = new Date((long) timeInDoubleFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_WITH_YEAR_FORMAT);         
        
        return dateFormat.format(timeInMilliSeconds);
    }
    
    /**
     * HH:mm format (first two digits are hours and second two digits are minutes)
     */
    public static String doubleToTimeFormat(double timeInDoubleFormat) {
    	
    	Date timeInMilliSeconds = new Date((long) timeInDoubleFormat);
    	SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT); 		   
        
        return dateFormat.format(timeInMilliSeconds);
    }
}
