// Stand-in for the ZBar library, written from the app's calls (CameraTestActivity).
package net.sourceforge.zbar;

/** One decoded barcode. */
public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
