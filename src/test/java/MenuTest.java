import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    MobileCameo app;

    @Before
    public void start() throws Exception {
        app = Phone.start();
    }

    @Test
    public void startsOnTheMainMenu() {
        assertEquals("Main Menu", Phone.current().getTitle());
        assertEquals("Search", app.mainMenu.getString(0));
        assertEquals("Options", app.mainMenu.getString(1));
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.press("Exit");
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(app) == null);
    }

    @Test
    public void optionsChooseTheRefreshingAndBackReturnsToTheMenu() {
        Phone.choose(app.mainMenu, 1);
        Phone.waitFor(() -> Phone.current() == app.optionsForm);
        assertEquals("Image Refreshing", app.refreshChoice.getLabel());
        assertEquals("Manual", app.refreshChoice.getString(1));
        Phone.press("Back");
        Phone.waitFor(() -> Phone.current() == app.mainMenu);
    }

    @Test
    public void searchOpensAnEmptyPlaceFieldAndBackReturnsToTheMenu() {
        Phone.choose(app.mainMenu, 0);
        Phone.waitFor(() -> Phone.current() == app.searchForm);
        assertEquals("MobileCameo v1.0", app.searchForm.getTitle());
        TextField place = (TextField) app.searchForm.get(0);
        assertEquals("Enter a place:", place.getLabel());
        assertEquals("", place.getString());
        Phone.press("Back");
        Phone.waitFor(() -> Phone.current() == app.mainMenu);
    }
}
