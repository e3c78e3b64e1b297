package ch.icare.smartpics.activities.elements;

import ch.icare.smartpics.util.AppUtils.BarcodeType;

/**
 * Notified when the decoder is ready, when it fails, and when a product is chosen with its barcode type.
 */
public interface ScanListener {
    void onDecoderReady();

    void onDecoderError();

    void onProductSelected(BarcodeType type, String result);
}
