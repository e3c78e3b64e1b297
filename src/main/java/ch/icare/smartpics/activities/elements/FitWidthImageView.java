package ch.icare.smartpics.activities.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * an image view with fixed aspect, width first
 */
class FitWidthImageView extends AppCompatImageView {

    /**
     * one matrix reused on every fit; setTranslate resets it, so transforms do not build up
     * between calls
     */
    private Matrix imageMatrix;
    // set once the view has been given a frame
    private boolean fitReady = false;

    /**
     * constructor
     * @param context the Android application context
     * @param attrs the set of attributes of interest when creating the view
     */
    public FitWidthImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public FitWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageMatrix = new Matrix();
    }

    /**
     * gives the size of the image view
     * @param w the width of the image view
     * @param h the height of the image view
     */
    private void applyFitWidth(int w, int h) {
        // before the first frame, getWidth and getHeight are still 0, so image setters called
        // earlier skip the fit until setFrame runs
        if (!fitReady) {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        int imgOriginalWidth = drawable.getIntrinsicWidth();
        int imgOriginalHeight = drawable.getIntrinsicHeight();

        // Scale the image uniformly (maintain the image's aspect ratio) in both dimensions.
        // Take the larger of both scale factors, so the image fills the view.
        float scale = Math.max((float) h / (float) imgOriginalHeight, (float) w / (float) imgOriginalWidth);

        // Shift the image by a quarter of its width, then by a quarter of the view width once scaled
        float redundantXSpace = (float) w;

        // continuing that example, -100 scaled by 3 is -300, then +200 leaves the left edge at
        // -100 px
        imageMatrix.setTranslate(-imgOriginalWidth / 4.0f, 0);
        imageMatrix.postScale(scale, scale, 0, 0);
        imageMatrix.postTranslate(redundantXSpace / 4, 0);
        // the matrix takes effect only when the view's scale type is MATRIX
        setImageMatrix(imageMatrix);
    }

    /**
     * @param l           Left position, relative to parent
     * @param t           Top position, relative to parent
     * @param r           Right position, relative to parent
     * @param b           Bottom position, relative to parent
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
            boolean isFrameSet = super.setFrame(l, t, r, b);

            // a fit is redone only when the frame actually changed
            if (isFrameSet) {
                fitReady = true;
                applyFitWidth(r - l, b - t);
            }
            return isFrameSet;
        }

    /**
     * sets the image
     * @param drawable the curently displayed drawable
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // refits with the current size; before layout this returns at once because fitReady is
        // false
        applyFitWidth(getWidth(), getHeight());
    }

    /**
     * sets the image resource associated to this view
     * @param resId the resource id
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyFitWidth(getWidth(), getHeight());
    }

    /**
     * sets the image uri given the uri parsed by this view
     * @param uri the uri
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        applyFitWidth(getWidth(), getHeight());
    }
}
