/*
 * Maps OpenWeatherMap condition codes to display strings taken from two parallel resource arrays.
 * getInstance lazily creates the single instance, and init fills a static map, so
 * getOpenWeatherConditions returns null until init runs. Entry i pairs code i with string i. The
 * loop follows the code array's length, so the string array must be at least as long. Each init
 * call replaces the map.
 */
package com.Mivolin;

import android.content.Context;

import com.Mivolin.gui.R;

import java.util.HashMap;

public class ConstFromResources {

    private static ConstFromResources constFromResources;

    private static HashMap<Integer, String> openWeatherConditions;

    public static ConstFromResources getInstance(){
        if(constFromResources == null){
            constFromResources = new ConstFromResources();
        }
        return  constFromResources;
    }

    public void init(Context context){
        int[] openWeather = context.getResources().getIntArray(R.array.OpenWheatherMap_Codes);

        String[] weatherConditions = context.getResources().getStringArray(R.array.OpenWheatherMap_WeatherСonditions);

        openWeatherConditions = new HashMap<>();

        for(int i = 0; i < openWeather.length; ++i){
            openWeatherConditions.put(openWeather[i], weatherConditions[i]);
        }
    }

    public static HashMap<Integer, String> getOpenWeatherConditions(){
        return openWeatherConditions;
    }

}
