/*
 * Analog input that turns a condition code into text through a lookup table from
 * ConstFromResources.
 */
package com.Mivolin.model.data.channels;

import com.Mivolin.ConstFromResources;

public class WheatherConditionsAnalogIn extends AnalogIn {

    public String getConditionsByCode(Integer code){

        return (String) ConstFromResources.getOpenWeatherConditions().get(code);
    }


}
