// Stand-in for the ZBar library, written from the app's calls (CameraTestActivity).
package net.sourceforge.zbar;

/** A camera frame; only the "Y800" format (8-bit luminance, row after row) is read. */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /** Takes the frame bytes; a longer buffer (an NV21 frame) is fine, its first width*height bytes are the luminance plane. */
    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
