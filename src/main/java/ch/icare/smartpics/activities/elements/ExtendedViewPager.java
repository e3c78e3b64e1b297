package ch.icare.smartpics.activities.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * this is a viewpager which is extended with a basic listener on page change
 */
public class ExtendedViewPager extends ViewPager
{
    /**
     * public and never read inside this class
     */
    public PhotoDetailFragment currentFragment;
    // page listener
    private PageChangeListener pageChangeListener;

    /**
     * constructor
     * @param context the Android application context
     * @param attrs the set of attributes of interest when creating the view
     */
    public ExtendedViewPager(Context context, AttributeSet attrs)
    {
        // the page selection callback is registered once at construction and forwards the position
        // to whatever listener is set later
        super(context, attrs);
        // registers the listener for internal, default field
        addOnPageChangeListener(new SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // with no listener set, page selections are ignored
                if (pageChangeListener != null)
                {
                    pageChangeListener.onPageSelected(position);
                }
            }
        });
    }

    /**
     * decides to intercept the event
     * @param event the input touch event
     * @return true when we want to handle touch events
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        try
        {
            // an IllegalArgumentException from the base pager is swallowed; returning false leaves
            // the event to the children instead of crashing
            return super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException ex)
        {
            // ignore events the pager fails to handle
            return false;
        }
    }

    /**
     * interface for page selection listener
     */
    public interface PageChangeListener
    {
        public void onPageSelected(int index);
    }

    /**
     * sets the listener
     * @param listener the extended viewpager listener, notified on page changes
     */
    public void setOnPageChangeListener(PageChangeListener listener)
    {
        // only one listener is kept; a new call replaces the previous one, and null turns
        // notifications off
        pageChangeListener = listener;
    }

}
