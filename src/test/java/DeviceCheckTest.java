import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DeviceCheckTest {

    MobileCameo app;

    @Before
    public void start() throws Exception {
        app = Phone.start();
        Phone.forgetDeviceCheck();
    }

    @Test
    public void firstSearchSendsTheCheckWithTheServersListsAndLaterSearchesSendNone() throws Exception {
        Phone.search("Paris");
        Map<String, String> sent = StubServers.lastSearch;
        assertEquals("1", sent.get("cali"));
        assertEquals("3.0", sent.get("_cali_version"));
        assertEquals("MobileCameo", sent.get("_from"));
        assertTrue(sent.get("_classes_real2").contains("javax.microedition.media.Manager "));
        assertEquals("false", sent.get("_java3d_j3d")); // MicroEmulator has no M3G
        assertEquals(System.getProperty("microedition.platform") + "", sent.get("_system_microedition_platform"));
        assertTrue(Long.parseLong(sent.get("_cpu_cpu3sec")) > 0);

        Phone.start();
        Phone.search("Paris");
        assertFalse(StubServers.lastSearch.containsKey("cali"));
        assertEquals("n", StubServers.lastSearch.get("s"));
        assertFalse(StubServers.lastSearch.containsKey("_from"));
    }

    @Test
    public void bundledListsServeWhenTheCalibrationServerIsDown() throws Exception {
        StubServers.calibration.stop(0);
        try {
            Phone.search("Paris");
        } finally {
            StubServers.startCalibration();
        }
        assertEquals("2.9", StubServers.lastSearch.get("_cali_version"));
        assertTrue(StubServers.lastSearch.containsKey("_system_microedition_hostname"));
    }
}
