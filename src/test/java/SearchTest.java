import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class SearchTest {

    MobileCameo app;

    @Before
    public void start() throws Exception {
        app = Phone.start();
    }

    @Test
    public void searchListsTheCamerasOfThePlaceAndTheSponsoredItem() {
        List results = Phone.search("paris");
        assertEquals("2 results for \"paris\"", results.getTitle());
        assertEquals(3, results.size());
        assertEquals("Eiffel Tower\n(UTC):+1, Refresh:30", results.getString(0));
        assertEquals("Hotels in paris", results.getString(2));
    }

    @Test
    public void nextPageBringsTheRestAndOnlyWhileMoreAreLeft() {
        List first = Phone.search("London");
        assertEquals(11, first.size());
        assertNotNull(Phone.command("Next Page>"));
        Phone.press("Next Page>");
        List second = (List) Phone.waitFor(() -> Phone.current() != first && Phone.current() instanceof List
                ? Phone.current() : null);
        assertEquals("20 results for \"London\"", second.getTitle());
        assertEquals("2", StubServers.lastSearch.get("p"));
        assertEquals(11, second.size());
        assertEquals("Richmond Park\n(UTC):+0, Refresh:60", second.getString(9));
        assertNull(Phone.command("Next Page>"));
    }

    @Test
    public void cancelOnSearchingReturnsToTheSearchFormAndStopsTheWorker() throws Exception {
        Phone.forgetDeviceCheck(); // the check keeps the worker busy for some seconds
        Phone.choose(app.mainMenu, 0);
        Phone.waitFor(() -> Phone.current() == app.searchForm);
        app.placeField.setString("London");
        Phone.press("Search");
        Phone.waitFor(() -> "Searching...".equals(Phone.current().getTitle()));
        Phone.press("Cancel");
        Phone.waitFor(() -> Phone.current() == app.searchForm);
        Phone.waitFor(() -> !app.searchWorker.isAlive());
        assertSame(app.searchForm, Phone.current());
    }

    @Test
    public void failedSearchShowsNoOldListAndCancelReturnsToTheSearchForm() throws Exception {
        Phone.search("Paris");
        Phone.press("Back");
        Phone.waitFor(() -> Phone.current() == app.searchForm);
        SearchWorker done = app.searchWorker;
        StubServers.search.stop(0);
        try {
            Phone.press("Search");
            Phone.waitFor(() -> app.searchWorker != done && !app.searchWorker.isAlive());
        } finally {
            StubServers.startSearch();
        }
        assertSame(app.searchingForm, Phone.current());
        Phone.press("Cancel");
        Phone.waitFor(() -> Phone.current() == app.searchForm);
    }

    @Test
    public void backOnTheResultsReturnsToTheSearchForm() {
        Phone.search("Paris");
        Phone.press("Back");
        Phone.waitFor(() -> Phone.current() == app.searchForm);
    }
}
