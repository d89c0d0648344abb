package com.Mivolin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.security.managers.PreferencesManager;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * Activation of the phone with a typed code (job J3): 0x43 and 0x44 to the server stand-in. The
 * refusals are in ActivationRefusedTest and ActivationCodeTest (each network test class runs in a
 * JVM of its own: the app's threads outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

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
    public void typedCodeActivatesStoresCertificatesAndShowsLogin() throws Exception {
        Flows.activate(host);

        Application app = RuntimeEnvironment.getApplication();
        assertTrue((Boolean) new SettingsManager(app).getSettings(SettingsTabs.ActivationState));
        PreferencesManager stored = new PreferencesManager(app);
        assertTrue(stored.getCommonRootCertificate() != null && stored.getRootPrivateKey() != null);
        X509Certificate work = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(stored.getWorkingCertificate()));
        byte[] uid = Arrays.copyOfRange(work.getExtensionValue(ServerStandIn.UID_OID), 4, 24);
        assertEquals(server.getDeviceUids(), Arrays.asList(SystemData.bytesToHex(uid)));
        assertTrue(stored.getWorkingPrivateKey() != null);
    }
}
