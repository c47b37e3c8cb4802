import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the stand-in servers and MobileCameo in MicroEmulator's headless host, once for all tests,
 * and works the phone as a user does: soft keys by their labels, number keys and the fire key.
 */
final class Phone {

    static MobileCameo app;

    static synchronized MobileCameo start() throws Exception {
        if (app == null) {
            StubServers.main(new String[0]);
        }
        if (app == null || MIDletBridge.getMIDletContext(app) == null) { // first start, or after Exit
            MobileCameo exited = app;
            Headless.main(new String[] {"--appclassloader", "system", "MobileCameo"});
            app = waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MobileCameo
                    && MIDletBridge.getCurrentMIDlet() != exited ? (MobileCameo) MIDletBridge.getCurrentMIDlet() : null);
        }
        Display.getDisplay(app).setCurrent(app.mainMenu);
        waitFor(() -> current() == app.mainMenu);
        return app;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** The soft key of that label on the current screen, or null. */
    static Command command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    static void press(String label) {
        Command command = command(label);
        if (command == null) {
            fail("no soft key " + label + " on " + current().getTitle());
        }
        display().commandAction(command, current());
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void choose(List list, int index) {
        list.setSelectedIndex(index, true);
        key(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
    }

    /** From the main menu to the results for the place. */
    static List search(String place) {
        choose(app.mainMenu, 0);
        waitFor(() -> current() == app.searchForm);
        app.placeField.setString(place);
        press("Search");
        return (List) waitFor(() -> current().getTitle().endsWith("\"" + place + "\"") ? current() : null);
    }

    /** Drops the record store that marks the device check as done, so the next search runs it. */
    static void forgetDeviceCheck() throws Exception {
        try {
            RecordStore.deleteRecordStore("cali");
        } catch (RecordStoreNotFoundException e) {
            // no search has run the check yet
        }
    }

    /** Waits up to 20 seconds for a value that is neither null nor false. */
    static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T got = value.get();
            if (got != null && !Boolean.FALSE.equals(got)) {
                return got;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("waited in vain; the screen is " + current().getTitle());
        return null;
    }
}
