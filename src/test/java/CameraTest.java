import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

public class CameraTest {

    MobileCameo app;
    List results;

    @Before
    public void start() throws Exception {
        app = Phone.start();
        app.refreshChoice.setSelectedIndex(0, true);
        results = Phone.search("London");
    }

    /** Opens the camera at that index and waits for its picture, scaled to the screen. */
    ImageFetcher open(int index) {
        Phone.choose(results, index);
        PageImageCanvas canvas = (PageImageCanvas) Phone.waitFor(
                () -> Phone.current() instanceof PageImageCanvas ? Phone.current() : null);
        return Phone.waitFor(() -> canvas.fetcher.image != null && canvas.fetcher.image.getWidth() == canvas.getWidth()
                && canvas.fetcher.image.getHeight() == canvas.getHeight() ? canvas.fetcher : null);
    }

    /** Key 0 leaves the camera for the results. */
    void back() {
        Phone.key(48);
        Phone.waitFor(() -> Phone.current() == results);
    }

    static int rgb(Image picture, int x, int y) {
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    static boolean skyAtTopLeft(Image picture) {
        int pixel = rgb(picture, 2, 2);
        return (pixel & 0xff) > ((pixel >> 8) & 0xff);
    }

    @Test
    public void landscapePictureIsTurnedRefetchedAfterItsRefreshAndKeyZeroReturns() {
        ImageFetcher fetcher = open(0); // Tower Bridge: 320x240, refresh 3
        assertFalse("the ground of a turned picture is at the left", skyAtTopLeft(fetcher.image));
        assertEquals(3, fetcher.delaySeconds);
        Phone.waitFor(() -> fetcher.attempts == 2);
        back();
        assertEquals(0, results.getSelectedIndex());
    }

    @Test
    public void portraitPictureIsNotTurned() {
        assertTrue(skyAtTopLeft(open(1).image)); // Trafalgar Square: 240x320
        back();
    }

    @Test
    public void refreshThatIsNoNumberWaitsSixtySeconds() {
        assertEquals(60, open(2).delaySeconds); // Piccadilly Circus: refresh n/a
        back();
    }

    @Test
    public void manualRefreshingFetchesAgainOnKeyFive() throws Exception {
        app.refreshChoice.setSelectedIndex(1, true);
        ImageFetcher fetcher = open(0);
        Thread.sleep(4000); // longer than the camera's refresh
        assertEquals(1, fetcher.attempts);
        Phone.key(53);
        Phone.waitFor(() -> fetcher.attempts == 2 && fetcher.paused); // waiting for key 5 again
        back();
        Phone.waitFor(() -> !fetcher.isAlive());
        app.refreshChoice.setSelectedIndex(0, true);
    }

    @Test
    public void canvasShowsFetchingBeforeThePictureAndABarForTheShareOfBytesRead() {
        PageImageCanvas canvas = new PageImageCanvas(app, null);
        int width = canvas.getWidth(), height = canvas.getHeight();
        Image screen = Image.createImage(width, height);
        Graphics g = screen.getGraphics();
        g.fillRect(0, 0, width, height);
        canvas.paint(g);
        assertEquals("the white \"Fetching...\" page", 0xffffff, rgb(screen, width - 1, height - 1));

        canvas.setProgress(6, 10);
        canvas.paint(g);
        int barLeft = width / 5 / 2, barWidth = width - width / 5, barMiddle = height / 2 + 5;
        assertEquals(0xff0000, rgb(screen, barLeft + barWidth / 2, barMiddle));
        assertEquals(0x000000, rgb(screen, barLeft + barWidth * 8 / 10, barMiddle));
    }

    @Test
    public void cameraThatIsDownOrSendsNoPictureShowsTheErrorForm() {
        for (int index = 3; index <= 4; index++) { // Thames Barrier answers 404, Heathrow Runway no image
            Phone.choose(results, index);
            Phone.waitFor(() -> "Error".equals(Phone.current().getTitle()));
            Phone.press("Cancel");
            Phone.waitFor(() -> Phone.current() == results);
            assertEquals(index, results.getSelectedIndex());
        }
    }

    @Test
    public void sponsoredItemAsksTheHostToOpenItsLink() {
        String[] shown = new String[1];
        Message.addListener((level, title, text, thrown) -> shown[0] = text);
        Phone.choose(results, results.size() - 1);
        Phone.waitFor(() -> shown[0] != null && shown[0].endsWith("http://ads.example/hotels?q=London"));
    }

    @Test
    public void sponsoredItemShowsAnErrorWhereTheHostHasNoBrowser() {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException("no browser");
                    }
                    return method.invoke(host, args);
                }));
        try {
            Phone.choose(results, results.size() - 1);
            Alert alert = (Alert) Phone.waitFor(() -> Phone.current() instanceof Alert ? Phone.current() : null);
            assertEquals("Browser could not be loaded.", alert.getString());
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
    }
}
