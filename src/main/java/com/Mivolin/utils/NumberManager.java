/*
 * Returns a random int from min to max, both included, using a new Random each call.
 */
package com.Mivolin.utils;

import java.util.Random;

public class NumberManager {
  
  public static int getRandomIntFromRange(int min, int max) {
    
    Random rand = new Random();

    int randomNum = rand.nextInt((max - min) + 1) + min;

    return randomNum;
  }

}
