package me.dm7.barcodescanner.zbar;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 0x7f0300c7;
    }
    public static final class color {
        public static final int viewfinder_border = 0x7f05008c;
        public static final int viewfinder_laser = 0x7f05008d;
        public static final int viewfinder_mask = 0x7f05008e;
    }
    public static final class integer {
        public static final int viewfinder_border_length = 0x7f090006;
        public static final int viewfinder_border_width = 0x7f090007;
    }
    public static final class styleable {
        public static final int[] BarcodeScannerView = { 0x7f0300c7 };
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }
}
