/*
 * Builds a profile of the device's capabilities in a Hashtable of string keys and string values,
 * and is meant to run on its own thread. run makes a fresh table and first calls loadClassList,
 * which fills the two name Vectors from an HTTP service or, failing that, from a bundled resource;
 * checkSystemProperties and checkClasses later read those Vectors, so this call must stay first.
 * The other checks probe input limits, memory, file connection properties, Bluetooth, media
 * players, display and fonts, 3D graphics and a CPU count. Every key starts with "_" and a
 * category prefix. Most probes catch their own exceptions, so one failed probe does not stop the
 * later ones.
 */
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class ImageDownloadCheck extends Thread {
    /**
     * Read by callers after run returns; run replaces it with a new table each time, so an older
     * reference never sees later values.
     */
    public Hashtable results = null;
    public MobileCameo midlet = null;
    /**
     * Fully qualified class names read by loadClassList before the "." separator line;
     * checkClasses tries to load each one.
     */
    public Vector classNames = new Vector();
    /**
     * Names read after the "." separator line; checkSystemProperties looks each one up.
     */
    public Vector propertyNames = new Vector();

    public ImageDownloadCheck(MobileCameo m) {
        midlet = m;
    }

    /**
     * Runs all device checks and stores their outcome in results.
     */
    public final void run() {
        results = new Hashtable();
        // A fixed marker entry that is present even if every check fails.
        results.put("_from", "MobileCameo");
        // Must run before checkSystemProperties and checkClasses, because both iterate the Vectors
        // filled here; it also sets "_cali_version".
        loadClassList();
        checkInputLimits();
        checkMemory();
        checkFileConnections();
        checkBluetooth();
        checkSystemProperties();
        checkPlayers();
        checkGui();
        checkClasses();
        checkJava3D();
        // Runs last and blocks the calling thread for about three seconds.
        measureCpu();
    }


    /**
     * Calls run directly, so the checks run on the caller's thread and results is complete when
     * this returns.
     */
    public final void runChecks() {
        run();
    }

    /**
     * Lets a busy counting thread run for three seconds and records its count.
     */
    private void measureCpu() {
        BusyCounterThread counterThread = new BusyCounterThread();
        counterThread.start();
        try {
            // sleep is static, so the current thread pauses for 3000 ms while the counter thread
            // runs; an interruption ends the wait early and is ignored.
            Thread.currentThread().sleep(3000L);
        } catch (Exception e) {
        }

        // Clearing the flag is how the counter thread is told to stop; counter is read right away
        // without joining the thread.
        counterThread.running = false;
        results.put("_cpu_cpu3sec", counterThread.counter + "");

    }

    /**
     * Opens the "cali" store, creating it if absent, and adds one record with the bytes of "done".
     * It returns true only if open, add and close all succeed, and each successful call adds
     * another record. On any failure it still tries to close the store; if the open itself failed,
     * rs is null and the resulting exception is swallowed.
     */
    public static boolean canWriteRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("cali", true/*createIfNecessary*/);
            String ret = "done";
            byte[] b = ret.getBytes();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
            rs = null;
            return true;
        } catch (Exception e) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ee) {
        }
        return false;

    }

    /**
     * Because createIfNecessary is false, this returns true only when the "cali" store already
     * exists, for example after an earlier successful canWriteRecordStore, and it leaves the
     * store's contents unchanged.
     */
    public static boolean canOpenRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("cali", false/*createIfNecessary*/);
            rs.closeRecordStore();
            rs = null;
            return true;
        } catch (Exception e) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ee) {
        }
        return false;
    }

    private void checkJava3D() {
        try {
            // Catching Throwable also covers NoClassDefFoundError and other linkage errors, which
            // are not Exceptions, so a missing or broken 3D API is recorded as "false".
            Class.forName("javax.microedition.m3g.Graphics3D");
            results.put("_java3d_j3d", "true");

        } catch (Throwable t) {

            System.out.println("======================================");
            t.printStackTrace();
            results.put("_java3d_j3d", "false");
        }
    }

    private void checkInputLimits() {
        // Asks for 51200 characters; the implementation may grant a smaller maximum, which
        // getMaxSize then reports.
        TextBox tb = new TextBox("", null, 51200, TextField.ANY);

        int max = tb.getMaxSize();
        String maxD = "No Limit";
        // A full grant is recorded as "No Limit"; otherwise the granted size is stored, so a
        // device that caps the box at 5000 yields "5000".
        if (51200 - max != 0) {
            maxD = "" + max;
        }

        TextField tf = new TextField("", null, 51200, TextField.ANY);

        max = tf.getMaxSize();
        String maxD2 = "No Limit";
        if (51200 - max != 0) {
            maxD2 = "" + max;
        }
        results.put("_input_limits_full_screen_input__textbox_", maxD);
        results.put("_input_limits_field_input__textfield_", maxD2);

        RecordStore rs = null;
        try {
            // A separate "sizetest" store is created if needed, and getSizeAvailable reports how
            // many more bytes it can hold; if the open fails, no capacity key is written.
            rs = RecordStore.openRecordStore("sizetest", true/*createIfNecessary*/);
            results.put("_input_limits_rms_capacity__bytes_", rs.getSizeAvailable() + "");
        } catch (Exception rsex) {
        }
        // The close is attempted in every case; when the open failed, rs is null and the exception
        // is swallowed.
        try {
            rs.closeRecordStore();
        } catch (Exception rsex) {
        }

    }

    private void checkMemory() {
        // Both values are in bytes and taken at the moment of the call, so they reflect what
        // earlier checks have already allocated.
        results.put("_system_memory_total", (Runtime.getRuntime().totalMemory()) + "");
        results.put("_system_memory_free", (Runtime.getRuntime().freeMemory()) + "");
    }

    private void checkFileConnections() {
        String fileProperties[] = {"fileconn.dir.photos", "fileconn.dir.videos",
            "fileconn.dir.tones", "fileconn.dir.memorycard",
            "fileconn.dir.private", "fileconn.dir.photos.name",
            "fileconn.dir.videos.name", "fileconn.dir.tones.name",
            "fileconn.dir.memorycard.name", "file.separator"};


        for (int i = 0; i < fileProperties.length; i++) {
            try {
                // The key replaces dots with underscores, so "fileconn.dir.photos" becomes
                // "_file_connection_fileconn_dir_photos"; concatenating with "" stores an
                // undefined property as the string "null", because Hashtable rejects null values.
                results.put("_file_connection_" + fileProperties[i].replace('.', '_'), (""
                        + System.getProperty(fileProperties[i])));
            } catch (Exception e) {
                results.put("_file_connection_" + fileProperties[i].replace('.', '_'), e.getMessage());

            }
        }
    }

    private void checkBluetooth() {
        try {
            // Only the presence of the Bluetooth API class is tested; no device is opened.
            Class.forName("javax.bluetooth.LocalDevice");
            results.put("_javabluetooth_javabluetooth", "true");

        } catch (Throwable t) {
            results.put("_javabluetooth_javabluetooth", "false");

        }
    }

    private void checkSystemProperties() {
        for (int i = 0; i < propertyNames.size(); i++) {
            try {
                String prop = System.getProperty(propertyNames.elementAt(i).toString());
                // Dots and hyphens both become underscores, so "microedition.locale" is stored as
                // "_system_microedition_locale"; a missing property is stored as the text "null".
                results.put("_system_" + propertyNames.elementAt(i).toString().replace('.', '_').replace('-', '_'), prop + "");
            } catch (Exception e) {

            }
        }
        try {
            TimeZone tz = TimeZone.getDefault();
            // Unlike the property keys above, these keys keep their dots.
            results.put("_system_timezone.getID", tz.getID());
            results.put("_system_timezone.useDaylightTime", tz.useDaylightTime() + "");
        } catch (Exception ss) {
        }
        try {

            Date d = new Date();
            // Milliseconds since the epoch at the time of the check.
            results.put("_system_date.getTime", d.getTime() + "");
            results.put("_system_date.hashCode", d.hashCode() + "");
            results.put("_system_date.toString", d.toString() + "");
        } catch (Exception ss) {
        }
    }

    /**
     * Collects the supported content types of each protocol, space separated.
     */
    private void checkPlayers() {

        // Each protocol is passed to Manager.getSupportedContentTypes, and the content types it
        // returns become the value of "_player_" plus the protocol name.
        String protocols[] = {"file", "http", "https", "datagram", "socket", "rtp",
            "rtsp", "comm", "btspp", "sms", "mms", "ssl", "btl2cap",
            "tcpobex", "btgoep", "irdaobex", "cbs", "capture", "phone", "ftp", "udp", "screen"
        };

        for (int p = 0; p < protocols.length; p++) {
            try {

                // A protocol with no supported types returns an empty array and gets no key; an
                // exception for one protocol is printed and the loop moves on to the next.
                String contentTypes[] = Manager.getSupportedContentTypes(protocols[p]);
                for (int j = 0; j < contentTypes.length; j++) {
                    String d = "";
                    String pd = "";
                    // Types are appended one at a time to the value already stored, each followed
                    // by a space, so "audio/x-wav" and then "audio/midi" for "http" give
                    // "audio/x-wav audio/midi ".
                    Object o = results.get("_player_" + protocols[p]);
                    if (o == null) {
                        d = pd + contentTypes[j] + " ";
                        results.put("_player_" + protocols[p], d);
                    } else {
                        pd = (String) o;
                        d = pd + contentTypes[j] + " ";
                        results.put("_player_" + protocols[p], d);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void checkGui() {
        // The canvas supplies the fullScreen flag, size, buffering and pointer support read below;
        // this method does not make it current.
        FullScreenCanvas fc = new FullScreenCanvas();
        Font f = Font.getDefaultFont();
        Font f1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font f2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font f3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Each probe has its own try, so a device that throws on one call still reports the rest.
        try {
            results.put("_gui_small_font_height", f1.getHeight() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_medium_font_height", f2.getHeight() + "");

        } catch (Exception ss) {
        }

        try {
            results.put("_gui_large_font_height", f3.getHeight() + "");

        } catch (Exception ss) {
        }

        try {
            results.put("_gui_fullscreen_enabled", fc.fullScreen + "");

        } catch (Exception ss) {
        }

        try {
            results.put("_gui_color_screen", Display.getDisplay(midlet).isColor() + "");
        } catch (Exception ss) {
        }
        try {
            results.put("_gui_number_of_colors", Display.getDisplay(midlet).numColors() + "");
        } catch (Exception ss) {
        }
        try {
            results.put("_gui_java_canvas_size", fc.getWidth() + "x" + fc.getHeight() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_java_canvas_width", fc.getWidth() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_java_canvas_height", fc.getHeight() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_double_buffered", fc.isDoubleBuffered() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_hasPointerEvents", fc.hasPointerEvents() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_hasPointerMotionEvents", fc.hasPointerMotionEvents() + "");

        } catch (Exception ss) {
        }

        try {
            results.put("_gui_font_getBaselinePosition", f.getBaselinePosition() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_font_getHeight", f.getHeight() + "");

        } catch (Exception ss) {
        }
        try {
            // With a duration of zero, flashBacklight and vibrate request no visible effect; their
            // return value only tells whether the device lets the application control the
            // backlight or vibrator.
            results.put("_gui_flashBacklight", Display.getDisplay(midlet).flashBacklight(0) + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_numAlphaLevels", Display.getDisplay(midlet).numAlphaLevels() + "");

        } catch (Exception ss) {
        }
        try {
            results.put("_gui_vibrate", Display.getDisplay(midlet).vibrate(0) + "");

        } catch (Exception ss) {
        }

    }

    /**
     * Reads the class names and, after a "." line, the property names to check;
     * from the server first, else from the bundled list.
     */
    private void loadClassList() {
        HttpConnection httpConn = null;

        int rc = 0;
        InputStream inputStream = null;
        String u = "";
        try {
            u = "http://calibration.example:20005/apps/CalibratorNewServ?getClasses=1";
            httpConn = (HttpConnection) Connector.open(u, Connector.READ_WRITE);
            // getResponseCode sends the request. Only a 200 body is parsed; any other code leaves
            // both lists empty, which triggers the bundled fallback below.
            rc = httpConn.getResponseCode();
            // request OK
            if (rc == HttpConnection.HTTP_OK) {
                inputStream = httpConn.openInputStream();
                boolean phase2 = false;
                String s = "", c = "";
                int ch;
                // The body is read one byte at a time and each byte is cast to a char. Lines end
                // at "\n", and "\r" is trimmed away, so CRLF endings also work. A line holding
                // only "." switches from class names to property names, so "a.B\n.\nx.y\n" gives
                // classNames [a.B] and propertyNames [x.y]. Text after the last newline is never
                // added.
                while ((ch = inputStream.read()) != (-1)) {
                    c = (char) ch + "";
                    if (c.equals("\n")) {
                        s = s.replace('\r', ' ');
                        s = s.trim();
                        if (s.equals(".")) {
                            phase2 = true;

                        }

                        else {
                            if (!phase2) {
                                classNames.addElement(s);
                            } else {
                                propertyNames.addElement(s);
                            }
                        }
                        s = "";
                        continue;
                    }
                    s = s + c;

                }
            }
        } catch (Exception e) {
            System.out.println("0000");
            e.printStackTrace();
        }
        // Both closes are in separate tries because either object may still be null if the open
        // failed.
        try {
            inputStream.close();
        } catch (Exception io) {
        }

        try {
            httpConn.close();
        } catch (Exception io) {
        }
        System.out.println(classNames.size() + " " + propertyNames.size());

        // The fallback depends only on the class list being empty; any property names already read
        // from the server stay, and the resource's names are appended to them.
        if (classNames.size() == 0) {

            InputStream ss = null;
            try {
                // If the resource is absent, ss is null and the first read throws, which the catch
                // below reports.
                ss = getClass().getResourceAsStream("/classes2.9.txt");

                boolean phase2 = false;
                String s = "", c = "";
                int ch;
                while ((ch = ss.read()) != (-1)) {
                    c = (char) ch + "";
                    if (c.equals("\n")) {
                        s = s.replace('\r', ' ');
                        s = s.trim();
                        if (s.equals(".")) {
                            phase2 = true;

                        } else {
                            if (!phase2) {
                                classNames.addElement(s);

                            } else {
                                propertyNames.addElement(s);
                            }
                        }
                        s = "";
                        continue;
                    }
                    s = s + c;

                }

            } catch (Exception e) {
                System.out.println("111");
                e.printStackTrace();
            }
            try {
                ss.close();
            } catch (Exception io) {
            }
            try {
                // The version marks which source supplied the lists: "2.9" for the bundled
                // resource and "3.0" for the server.
                results.put("_cali_version", "2.9");

            } catch (Exception ex) {
            }
        } else {
            try {
                results.put("_cali_version", "3.0");

            } catch (Exception ss) {
            }
        }
    }

    /**
     * Records which of the listed classes are present on the device.
     */
    private void checkClasses() {
        StringBuffer allClasses = new StringBuffer();
        for (int i = 0; i < classNames.size(); i++) {
            try {

                // Catching Throwable means any class that cannot be loaded, whether it is absent
                // or fails to link, is simply left out.
                Class.forName(classNames.elementAt(i).toString());
                allClasses.append(classNames.elementAt(i).toString() + " ");
            } catch (Throwable e) {
            }
        }
        // The value lists found classes separated by spaces with a trailing space, and is an empty
        // string when none load.
        results.put("_classes_real2", allClasses.toString());
    }
}
