package ch.icare.smartscan;

/**
 * Index constants must match positions in ATTRIBUTES, which obtainStyledAttributes expects sorted
 * ascending.
 */
public final class StyleAttrs {
    public static final int REGION_COLOR_INDEX = 0;
    public static final int STROKE_WIDTH_INDEX = 1;
    // Attribute resource ids of the styleable
    public static final int[] ATTRIBUTES = new int[]{2130903802, 2130903804};
}
