/*
 * Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves and which is a renderer, so it
 * is not rebuilt here: it holds only the member that ImageDownloadCheck calls.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D {

    public static Hashtable getProperties() {
        return new Hashtable();
    }
}
