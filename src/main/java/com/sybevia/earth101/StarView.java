/*
 * Draws a star in a given colour beside a fixed-colour reference disc, with their sizes in the
 * given radius ratio, and writes a matching sentence into an attached label. The caller sets
 * colour, name and radius and then setTextView, which is the only place the label text is built.
 * onDraw relies on the width and height stored by onSizeChanged.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class StarView extends View {

    private Paint colorPaint;
    private Paint fillPaint = new Paint();
    /**
     * Star size relative to the reference; below 1 the star is the smaller one.
     */
    private float radius;
    private int width;
    private int height;
    private TextView label = null;
    private String name;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(255, 241, 234));

        // The copy keeps the fill style, so the star matches the reference colour until setColor
        // changes it.
        colorPaint = new Paint(fillPaint);
    }

    private void updateLabel() {
        if (label == null)
            return;

        // Ratios above 10 show as whole numbers, others with one decimal; a ratio below 1 is
        // inverted so the text counts how many times smaller, e.g. 0.25 shows as "4".
        String pattern = radius > 10 ? "#" : "#.#";
        NumberFormat nf = new DecimalFormat(pattern);
        float r = radius < 1 ? 1.0f / radius : radius;
        String sr = nf.format(r);
        String labelText;
        // The band from 0.9 to 1.1 counts as the same size.
        if (radius > 1.1f) {
            labelText = getResources().getString(R.string.star_bigger);
            if (getResources().getString(R.string.currentLanguage).equals("ru")) {
                int ri;
                try {
                    // The count is parsed back from the shown text so the word form matches it;
                    // "2.5" parses to 2.
                    ri = nf.parse(sr).intValue();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ri = 0;
                }
                int tens = ri % 100 / 10;
                int units = ri % 10;
                // This picks the word form from the formatted count: it applies below 2, or when
                // the last digit is 2 to 4 and the tens digit is not 1. So 23 matches and 13 and
                // 113 do not.
                boolean useSingular = radius < 2 || tens != 1 && units > 1 && units < 5;
                if (useSingular)
                    labelText = labelText.replace("раз", "раза");
            }
        }
        else if (radius < 0.9f)
            labelText = getResources().getString(R.string.star_smaller);
        else
            labelText = getResources().getString(R.string.star_same_size);

        // Each resource string is formatted with the name first and the ratio text second.
        labelText = String.format(labelText, name, sr);

        label.setText(labelText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The larger body is drawn at a third of the width and the other is scaled by the ratio,
        // never below 2 px. E.g. width 300, radius 4: star 100, reference 25; radius 0.01: star 1,
        // raised to 2.
        float starDiameter = (float) Math.floor(width / 3.0);
        float referenceDiameter = starDiameter;
        if (radius > 1) {
            referenceDiameter /= radius;
            referenceDiameter = Math.max(2, referenceDiameter);
        }
        else {
            starDiameter *= radius;
            starDiameter = Math.max(2, starDiameter);
        }

        canvas.drawColor(Color.BLACK);

        canvas.drawCircle(width / 4f, height / 2f, starDiameter / 2f, colorPaint);
        canvas.drawCircle(width * 3 / 4f, height / 2f, referenceDiameter / 2f, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
    }

    void setColor(int color) {
        colorPaint.setColor(color);
    }

    void setName(String objectTitle) {
        // Drops a trailing parenthesised part, e.g. "Sirius (Alpha CMa)" becomes "Sirius"; a title
        // that starts with " (" is kept whole, since pos must be above 0.
        int pos = objectTitle.indexOf(" (");
        if (pos > 0)
            objectTitle = objectTitle.substring(0, pos);
        name = objectTitle;
    }

    /**
     * Does not rebuild the label or redraw; setTextView builds the text.
     */
    void setRadius(float radius) {
        this.radius = radius;
    }

    void setTextView(TextView view) {
        label = view;
        updateLabel();
    }
}
