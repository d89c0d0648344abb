// Stand-in for the ZBar library, written from the app's calls (CameraTestActivity).
package net.sourceforge.zbar;

/** Scanner setting names passed to ImageScanner.setConfig. */
public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
