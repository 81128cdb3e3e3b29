/*
 * Draws decorations under a row of tab views: a thick indicator under the selected tab, a thin
 * border along the bottom edge, and short vertical dividers between tabs. The owner calls
 * setScrollPosition as the pager scrolls. The stored index and fraction drive onDraw, which slides
 * the indicator and blends its colour toward the next tab. Colours come from a custom TabColorizer
 * when one is set; otherwise they come from the built-in SimpleTabColorizer, which repeats its
 * colour arrays by position. Setting indicator or divider colours directly drops any custom
 * colorizer.
 */
package com.galralio.tubeplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/** Tab strip that draws the selection indicator, the bottom border and the dividers between tabs. */
class SlidingTabStrip extends LinearLayout {

    /**
     * Index of the tab the indicator starts from; selectionOffset is the fraction of the way
     * toward the next tab.
     */
    private int selectedPosition;
    private float selectionOffset;

    private final int defaultBottomBorderColor;

    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;
    private final Paint bottomBorderPaint;

    private final float dividerHeight;

    private final int selectedIndicatorThickness;
    private final int bottomBorderThickness;

    private final SimpleTabColorizer defaultColorizer;

    private SlidingTabLayout.TabColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing must be switched on for the decorations
        // to appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        // Only the RGB of this theme colour is used, since withAlpha replaces its alpha below.
        final int themeForegroundColor = outValue.data;

        // 0x26 is 38 of 255, roughly 15% opacity, giving a faint border.
        defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

        defaultColorizer = new SimpleTabColorizer();
        // By default every tab's indicator is opaque white, and the dividers use the foreground
        // colour made fully opaque.
        defaultColorizer.setIndicatorColors(0xFFFFFFFF);
        defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 0xFF));

        // Thicknesses are in dp scaled by density; at density 2.0 the border is 4 px and the
        // indicator 14 px.
        bottomBorderThickness = (int) (2.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorThickness = (int) (7.0f * density);
        selectedIndicatorPaint = new Paint();

        // Fraction of the strip height used by each divider; onDraw clamps it to the range 0 to 1.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        // Divider stroke of 1 dp, truncated to whole pixels.
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // With a height of 48 px and a fraction of 0.5, each divider is 24 px tall.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer colorizer = customColorizer != null ?
                customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition is used as a child index directly; only the move toward the next
            // tab checks the upper bound.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);

            // Interpolates only while scrolling toward an existing next tab; on the last tab the
            // indicator stays under it.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = colorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so an offset of 0.25
                    // gives 25% of the next colour.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Edges move linearly: with left 0, a next-tab left of 100 and an offset of 0.25,
                // left becomes 25.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness,
                    right, height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider sits at the right edge of each tab except the last, centred vertically; at
        // height 48 with 24 px dividers, each runs from y 12 to 36.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /** Set the alpha value of the {@code color} to be the given {@code alpha} value. */
    private static int withAlpha(int color, byte alpha) { return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)); }

    /** Blend {@code color1} and {@code color2} using the given ratio.
     * @param ratio The ratio between the two colors, 1.0 uses 100% of color1, while 0.0 uses 0% of color1 and 100% color2
     * Returns The blended color */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Components are truncated to ints, and Color.rgb makes the result fully opaque, so any
        // alpha in the inputs is lost.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) { return indicatorColors[position % indicatorColors.length]; }

        @Override
        public final int getDividerColor(int position) { return dividerColors[position % dividerColors.length]; }

        /**
         * Keeps the passed array itself rather than a copy.
         */
        void setIndicatorColors(int... colors) { indicatorColors = colors; }

        void setDividerColors(int... colors) { dividerColors = colors; }
    }
}
