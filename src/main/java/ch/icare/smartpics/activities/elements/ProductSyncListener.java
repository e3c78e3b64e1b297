package ch.icare.smartpics.activities.elements;

import ch.icare.smartpics.util.AppUtils.BarcodeType;

/**
 * Notified on release, on ready, and when a product is chosen with its barcode type.
 */
public interface ProductSyncListener {
    void onRelease();

    void onReady();

    void onProductSelected(BarcodeType type, String result);
}
