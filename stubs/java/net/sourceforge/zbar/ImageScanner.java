// Stand-in for the ZBar library, written from the app's calls (CameraTestActivity).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/** Decodes barcodes in a Y800 frame with zxing. */
public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<Symbol> results = new ArrayList<Symbol>();

    public ImageScanner() {
    }

    /** Accepted for the densities the app sets; zxing reads every pixel, so nothing changes. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of symbols found (0 or 1); they are then read by getResults(). */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (!"Y800".equals(image.getFormat()))
            return 0;

        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
