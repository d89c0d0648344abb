/*
 * Forwards settings changes as local broadcasts. As a DataSettingsListener, each callback becomes
 * an Intent with the action "com.mivolin.broadcast.messeging.data.in" and a Commands value under
 * "command", delivered only within the app's own package. Location values use SettingsTabs
 * constant names as extra keys, and the other values use fixed string keys. The Context passed to
 * the constructor is used for every send.
 */
package com.Mivolin.osmesseging.senders.settings;

import android.content.Context;
import android.content.Intent;

import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.osmesseging.Commands;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;

public class RequestSender implements DataSettingsListener {

    /**
     * Set once in the constructor. Its package name scopes every broadcast, so it must be non-null
     * before any callback fires.
     */
    private Context context;

    public RequestSender(Context context) {
        this.context = context;
    }

    @Override
    public void useGPRSLocationsChanged(boolean isUse) {

        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        // The key is the enum constant's name, here "UseNetworkForLocation", so the receiver must
        // read it with the same SettingsTabs constant.
        intent.putExtra(SettingsTabs.UseNetworkForLocation.name(), isUse);
        send(intent, context, Commands.UseNetworkForLocation);
    }

    @Override
    public void useGeolocationChanged(boolean isUse) {

        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra(SettingsTabs.UseGeolocation.name(), isUse);
        send(intent, context, Commands.UseGeo);
    }

    @Override
    public void locationProviderChanged() {

        // Carries no value; the command alone signals that the provider changed.
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.LocationProviderChanged);
    }

    @Override
    public void gpsTimeoutChanged(int gpsTimeout) {

        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        // The timeout is sent as an int under SettingsTabs.GPSTimeout.name(), paired with
        // Commands.GeoTimeout.
        intent.putExtra(SettingsTabs.GPSTimeout.name(), gpsTimeout);
        send(intent, context, Commands.GeoTimeout);
    }

    @Override
    public void updateStaticGateIp() {

        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.staticIpChanged);
    }

    @Override
    public void updateSSID(String ssid) {

        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        // The SSID string goes under "ssid_system_name".
        intent.putExtra("ssid_system_name", ssid);
        send(intent, context, Commands.ssidChanged);
    }

    @Override
    public void updateSystem(SystemChannel system, boolean isDelete) {
    }

    @Override
    public void deActivate() {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.deActivate);
    }

    @Override
    public void off() {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.off);
    }


    @Override
    public void setSystemConnectionType(String connTypesForSystem) {

        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        // The whole connection-type string goes under "set_conn_types_for_system" as given,
        // without parsing.
        intent.putExtra("set_conn_types_for_system", connTypesForSystem);
        send(intent, context, Commands.setSystemConnectionType);
    }

    /**
     * Tags the Intent with its command, limits it to this package and broadcasts it at once.
     * Payload extras must therefore be in place before the call.
     */
    private void send (Intent intent, Context context, Commands command) {
        intent.putExtra("command", command);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
