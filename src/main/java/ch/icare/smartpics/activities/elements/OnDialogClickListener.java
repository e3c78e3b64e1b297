package ch.icare.smartpics.activities.elements;

/**
 * Implemented by hosts of ConfirmDialogFragment. which is -1 for positive, -2 for negative and 0
 * on cancel.
 */
public interface OnDialogClickListener {
    /**
     * Event fired when a dialog clicked
     *
     * @param tag       Tag of the dialog
     * @param cancel    True if the dialog was cancelled
     * @param which     Which button was clicked
     */
    void onDialogClick(String tag, boolean cancel, int which);
}
