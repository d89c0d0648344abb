/*
 * A 20-character code ending in the letters zz must show the format message, with no session
 * opened and no command recorded. A QR image holding the 1mmobile_ prefix and the data file's
 * second code must close the camera screen and leave that code, upper-cased, in the activation
 * field.
 */
package com.Mivolin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.CameraTestActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.advanced.ComplexEditText;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ServerStandIn;

/**
 * The activation code as the user enters it: a code of the wrong format is refused by Checker and
 * nothing is sent; a QR image of a code (job J4) fills the activation field.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {

    private ServerStandIn server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Flows.startServer();
        host = Flows.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void codeOfWrongFormatIsRefusedAndNothingSent() throws Exception {
        host.click("in", 0);
        host.type("code", "92ef71e972f0020a46zz");
        host.click("activate", 0);
        // This is a fixed wait rather than waitUntil, because the check is that nothing happens: a
        // send arriving late must still be caught.
        host.waitFor(3000);

        assertTrue(Flows.texts(host).contains(host.top().getString(R.string.activationQRCodeFormatIncorrect)));
        assertEquals(0, server.getSessionCount());
        // -1 means ServerStandIn recorded no command at all.
        assertEquals(-1, server.getLastCommand());
    }

    @Test
    public void qrImageOfACodeLandsInTheActivationField() throws Exception {
        String code = Flows.data().activationCodes.get(1);
        host.click("in", 0);
        host.click("qr", 0);
        // Granting the permission is what lets the camera screen open.
        host.answerPermissions(true);
        assertTrue(host.top() instanceof CameraTestActivity);

        host.showQrToCamera("1mmobile_" + code);

        assertFalse(host.top() instanceof CameraTestActivity);
        assertEquals(code.toUpperCase(), ((ComplexEditText) host.find("code", 0)).getSumText());
    }
}
