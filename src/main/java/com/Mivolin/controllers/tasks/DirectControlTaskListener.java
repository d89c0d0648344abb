/*
 * Callbacks a DirectControlTask fires with its controller and command code when confirmed or when
 * failed.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

public interface DirectControlTaskListener {

    void onDirectControlTaskConfirm(NetworkDevice controller, byte directControlCommandCode);

    void onDirectControlTaskFailed(NetworkDevice controller, byte directControlCommandCode);
}
