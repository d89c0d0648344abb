/*
 * Declares the callbacks an implementer receives for settings changes: connection type,
 * per-channel system state, SSID, static gateway IP and location options such as geolocation,
 * provider, GPS timeout and GPRS locations.
 */
package com.Mivolin.settings.listeners;

import com.Mivolin.model.data.groups.SystemChannel;

public interface DataSettingsListener {

    void deActivate();

    void off();

    void setSystemConnectionType(String connectionType);

    void updateSystem(SystemChannel channel, boolean state);

    void updateSSID(String ssid);

    void useGeolocationChanged(boolean useGeolocation);

    void updateStaticGateIp();

    void locationProviderChanged();

    void gpsTimeoutChanged(int timeOut);

    void useGPRSLocationsChanged(boolean useGPRSLocations);

}
