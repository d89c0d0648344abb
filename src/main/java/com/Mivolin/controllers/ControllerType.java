/*
 * Lists the known controller models. Each carries a hardware version code, a localized title, an
 * icon, and a visual type number that ControllerItemViewBuilder uses to choose an item layout.
 * Titles and drawables are resolved once, in the constructor, when the enum class is first loaded,
 * so App's context must exist before ControllerType is first touched. getTypeByHardwareVersion
 * falls back to Undefined, while getTypeByTitle returns null when nothing matches.
 */
package com.Mivolin.controllers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.Mivolin.App;
import com.Mivolin.gui.R;

import java.io.Serializable;

/**
 * Type of controllers
 */

public enum ControllerType implements Serializable {

        // hardware version, title, image, visual type
        Undefined(              0x00000000, R.string.controllers_Type_Undefined, R.drawable.ic_launcher, 0),
        Gate100(                0x02000000, R.string.controllers_Type_Gate100, R.drawable.ic_launcher, 3),
        Relay120(               0x02010000, R.string.controllers_Type_Relay120, R.drawable.ic_relay122, 1),
        Relay122(               0x02010100, R.string.controllers_Type_Relay122, R.drawable.ic_relay122, 2),
        RgbDimmer130(           0x02020000, R.string.controllers_Type_RgbDimmer, R.drawable.rgb_dimmer, 4),
        /**
         * Shares hardware version 0x02010100 with Relay122. Because lookups return the first match
         * in declaration order, that code resolves to Relay122, never Thermo111.
         */
        Thermo111(              0x02010100, R.string.controllers_Type_Thermo111, R.drawable.ic_relay122, 6),
        Leakage(                0x02050000, R.string.controllers_Type_Leakage, R.drawable.ic_relay122, 13),

        RelaySonoff(            0x02500101, R.string.controllers_Type_RelaySonoff, R.drawable.relay_sonoff, 5),
        RelaySonoff100(         0x02500100, R.string.controllers_Type_RelaySonoff100, R.drawable.relay_sonoff, 6),
        RelayTemperatureHumidity(0x02500200, R.string.controllers_Type_RelayTemperatureHumidity, R.drawable.sonoff_th, 6),
        RelaySonoff300(         0x02500300, R.string.controllers_Type_RelaySonoff300, R.drawable.sonoff_socket, 5),

        RelaySonoffTouch(       0x02500400, R.string.controllers_Type_RelaySonoffTouch, R.drawable.sonoff_touch, 5),

        RelaySonoffPower(       0x02500500, R.string.controllers_Type_RelaySonoffPower, R.drawable.sonoff_power, 9),

        RelaySonoffSV(          0x02500600, R.string.controllers_Type_RelaySonoffSV, R.drawable.sonoff_sv, 10),

        RelaySonoffDual(        0x02500800, R.string.controllers_Type_RelaySonoffDual, R.drawable.sonoff_power, 12),

        RelaySonoff4Ch(         0x02500900, R.string.controllers_Type_RelaySonoff4Ch, R.drawable.sonoff_4ch, 14),

        RelaySonoffT1_1(   0x02500A01, R.string.controllers_Type_RelaySonoffT1_1, R.drawable.sonoff_t1_1, 15),
        RelaySonoffT1_2(   0x02500A02, R.string.controllers_Type_RelaySonoffT1_2, R.drawable.sonoff_t1_2, 16),
        RelaySonoffT1_3(   0x02500A03, R.string.controllers_Type_RelaySonoffT1_3, R.drawable.sonoff_t1_3, 17),

        RelaySonoffLed(         0x02500700, R.string.controllers_Type_RelaySonoffLed, R.drawable.sonoff_led, 11),

        RelayTretnik(           0x02100010, R.string.controllers_Type_RelayTretnik, R.drawable.ic_relay122,  5);




        /**
         * Raw code compared for equality by getTypeByHardwareVersion, e.g. 0x02500A02 for
         * RelaySonoffT1_2.
         */
        private int hardwareVersion;
        private String title;
        private int visualType;
        /**
         * A single Drawable object per constant; getImage returns this same object on every call.
         */
        private Drawable image;


        /**
         * Runs once per constant at class initialization. The title is the string for the
         * configuration active at that moment and is not re-read later.
         */
        ControllerType(int type, int resourseForName,int resourseForImage, int visualPart) {

                this.hardwareVersion = type;
                Resources resources = App.getContext().getResources();
                title = resources.getString(resourseForName);
                image = resources.getDrawable(resourseForImage);
                visualType = visualPart;

        }

        /**
         * Scans values() in declaration order and returns the first constant whose code is equal.
         * For example, 0x02500A02 gives RelaySonoffT1_2, and an unknown code gives Undefined
         * rather than null.
         */
        public static ControllerType getTypeByHardwareVersion(int hardwareVersion){

                for (ControllerType controllerType:values()){

                        if(controllerType.getHardwareVersion()==hardwareVersion){

                                return controllerType;
                        }
                }

                return ControllerType.Undefined;
        }

        /**
         * Compares against the localized titles stored at class load, so a match depends on the
         * strings of that locale. A null or unknown title returns null, so callers must check for
         * it.
         */
        public static ControllerType getTypeByTitle(String typeTitle){

                for (ControllerType controllerType:values()){

                        if(controllerType.getTitle().equals(typeTitle)){

                                return controllerType;
                        }
                }

                return null;
        }


        public String getTitle(){

                return title;
        }

        public Drawable getImage(){

                return image;
        }

        /**
         * Values in use range from 0 to 17; several types share a value, such as 6 for Thermo111,
         * RelaySonoff100 and RelayTemperatureHumidity.
         */
        public int getVisualType(){

                return visualType;
        }

        public int getHardwareVersion(){
                return this.hardwareVersion;
        }
}
