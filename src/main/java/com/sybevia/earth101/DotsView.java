/*
 * Draws its dots entirely in onDraw from two values, the dot count and the selected index. Each
 * setter invalidates the view so it redraws, and the radius is fixed once at creation.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator under a picture pager: one dot per page in a centred row, the selected page's
 * dot white and the others grey.
 */
public class DotsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private int dotCount;
    private int selectedIndex;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A 3 dp radius, converted to pixels once for this screen's density.
        radius = AppUtils.dpToPx(3, getResources());
    }

    void setDotCount(int count) {
        dotCount = count;
        invalidate();
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
        invalidate();
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dot centres are four radii apart; 3 dots of radius 3 in a 100 px view sit at 38, 50, 62.
        float r = Math.min(radius, getHeight() / 2f);
        float step = r * 4;
        // A row wider than the view gives a negative start, and the outer dots are cut off.
        float x = (getWidth() - step * (dotCount - 1)) / 2f;
        // A count of 0 draws nothing.
        for (int i = 0; i < dotCount; i++) {
            // An index outside 0 to dotCount - 1 leaves every dot grey.
            paint.setColor(i == selectedIndex ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + step * i, getHeight() / 2f, r, paint);
        }
    }
}
