/*
 * Fills itself with translucent black whose alpha follows the stored "ToolbarOpacity" setting.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ToolbarView extends View {

    protected int alpha = 0xC0;

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setToolbarAlpha(Settings.getFloat("ToolbarOpacity", 0.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawARGB(alpha, 0, 0, 0);
    }

    public void setToolbarAlpha(float value) {
        // Maps opacity 0 to 1 onto half to full alpha, e.g. the 0.5 default gives 0.75 and alpha
        // 191.
        value = value / 2.0f + 0.5f;
        alpha = (int) (255 * value);
        invalidate();
    }
}
