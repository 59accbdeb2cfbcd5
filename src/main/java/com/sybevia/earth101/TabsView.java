/*
 * Draws a strip of icon tabs in a row when the view is wider than tall and in a column otherwise,
 * and reports taps on a tab to a listener with that tab's id. onSizeChanged computes the tab size
 * and sets laidOut; until then centering and drawing do nothing. setTabs loads each icon from the
 * assets folder "Tabs/" and then recenters. Each draw first shifts scrollIndex so an off-screen
 * selected tab comes into view, then paints tabs until one passes the far edge, highlighting the
 * selected one.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

final class TabsView extends View {

    private final int padding;
    private Rect bounds;
    private int tabHeight;
    /**
     * Slots that fit across the width; only computed in horizontal mode.
     */
    private int tabCount;
    private int tabWidth;
    /**
     * Tabs scrolled past the start; getTabRect subtracts it from the index, so tab scrollIndex
     * takes the first slot.
     */
    private int scrollIndex;
    /**
     * Extra pixels added to the first slot's width and to every later slot's left edge; set by
     * centerTabs.
     */
    private int scrollOffset;
    private int selectedId;
    private Paint paint;
    private OnTabSelectedListener listener;
    private boolean horizontal;
    /**
     * Set by the first onSizeChanged, after bounds and tab sizes exist.
     */
    private boolean laidOut;
    private SelectedObjectInfo[] tabs;
    private Drawable[] icons;

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollIndex = 0;
        scrollOffset = 0;
        horizontal = true;
        listener = null;
        laidOut = false;

        paint = new Paint();

        padding = AppUtils.dpToPx(1);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming ACTION_DOWN is what lets the view receive the matching ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    return true;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Hit testing uses the same rects as drawing, so the scroll index and offset
                    // apply.
                    for (int i = 0; i < tabs.length; i++) {
                        Rect r = getTabRect(i);
                        // The listener receives the tab's id, not its position.
                        if (r.contains((int) event.getX(), (int) event.getY()) && listener != null)
                            listener.onTabSelected(tabs[i].id);
                    }
                }
                return false;
            }
        });
    }

    Rect getTabRect(int i) {
        // Positions are counted from scrollIndex, so a negative slot lies before the view. E.g.
        // horizontal, tabWidth 100, padding 2, offset 10: slot 0 spans 0 to 110 and slot 1 starts
        // at 112, keeping the padding gap.
        i -= scrollIndex;

        int left = horizontal ? (tabWidth + padding) * i : padding;
        int top = horizontal ? padding : (tabHeight + padding) * i;
        int w = tabWidth;
        int h = tabHeight;

        if (i == 0)
            w += scrollOffset;
        else
            left += scrollOffset;

        return new Rect(left, top, left + w, top + h);
    }

    void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        invalidate();
    }

    void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    void setTabs(SelectedObjectInfo[] tabs) {
        this.tabs = tabs;
        icons = new Drawable[tabs.length];
        for (int i = 0; i < this.tabs.length; i++) {
            try (InputStream ims = getContext().getAssets().open("Tabs/" + this.tabs[i].iconFile)) {
                // A failed load leaves this icon entry null, and its tab is drawn without an icon.
                icons[i] = Drawable.createFromStream(ims, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Does nothing before the first size pass; onSizeChanged calls it again once laid out.
        centerTabs();
    }

    void centerTabs() {

        if (!laidOut)
            return;

        // Splits the pixels lost to integer division in tabWidth, e.g. width 1000 with 3 slots of
        // 331 plus padding 2 uses 999, giving offset 1. With fewer tabs than slots the offset is 0
        // and tabs start at the edge.
        if (horizontal && tabs != null && tabs.length >= tabCount) {
            scrollOffset = (int) Math.ceil((bounds.width() - tabCount * (tabWidth + padding)) / 2.0);
        }
        else
            scrollOffset = 0;
    }

    void clampScroll() {

        for (int i = 0; tabs != null && i < tabs.length; i++) {
            Rect r = getTabRect(i);
            boolean selected = tabs[i].id == selectedId;
            // A selected tab partly or fully outside the strip moves scrollIndex by its distance
            // in tab lengths, rounded to nearest. E.g. a tab at 450 to 550 in a 500 px strip gives
            // floor(-0.5 + 0.5) + 1, a scroll of one slot.
            boolean offView = (horizontal && (r.left < 0 || r.right > bounds.width())) ||
                    (!horizontal && (r.top < 0 || r.bottom > bounds.height()));
            if (selected && offView) {
                if (horizontal) {
                    if (r.left < 0) {
                        scrollIndex += (int) Math.floor(r.left / (double) r.width() + 0.5);
                    } else {
                        scrollIndex += (int) Math.floor((r.left - bounds.width()) / (double) r.width() + 0.5) + 1;
                    }
                } else {
                    if (r.top < 0) {
                        scrollIndex += (int) Math.floor(r.top / (double) r.height() + 0.5);
                    } else {
                        scrollIndex += (int) Math.floor((r.top - bounds.height()) / (double) r.height() + 0.5) + 1;
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.infoTabsBackground));

        if (!laidOut || tabs == null)
            return;

        clampScroll();

        for (int i = 0; i < tabs.length; i++) {

            Rect r = getTabRect(i);

            // Drawing stops at the first tab that reaches past the far edge; later tabs are not
            // drawn.
            if ((horizontal && r.right > bounds.width()) ||
                    (!horizontal && r.bottom > bounds.height()))
                break;

            // A tab leaving less than a tab width of space is stretched to the edge, so no narrow
            // strip of background remains.
            if (horizontal && bounds.width() - r.right < tabWidth)
                r.set(r.left, r.top, bounds.width(), r.bottom);

            boolean selected = tabs[i].id == selectedId;
            // The selected tab grows by padding on its bottom edge in a row, or its right edge in
            // a column, covering the gap there.
            if (selected) {
                if (horizontal)
                    r.set(r.left, r.top, r.right, r.bottom + padding);
                else
                    r.set(r.left, r.top, r.right + padding, r.bottom);
            }

            int color = getResources().getColor(selected ? R.color.infoTabActive : R.color.infoTabInactive);
            paint.setColor(color);
            canvas.drawRect(r, paint);

            // The icon keeps the base tab size, centred in a rect that may have been widened; r is
            // reused as the icon bounds.
            int iconLeft = r.left + (int) ((r.width() - tabWidth) / 2.0);
            r.set(iconLeft, r.top, iconLeft + tabWidth, r.top + tabHeight);
            if (icons[i] != null) {
                icons[i].setBounds(r);
                icons[i].draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new Rect(0, 0, w, h);

        // A square view counts as vertical.
        horizontal = w > h;

        float tabSize = AppUtils.dpToPx(65);
        if (horizontal) {
            // Slots aim at 65 dp, and rounding the count up keeps them no wider. E.g. w 1000, tab
            // 130 px, padding 2: 1000 / 132 = 7.58, so 8 slots of 123 px.
            tabCount = (int) Math.ceil(w / (tabSize + padding));
            tabWidth = w / tabCount - padding;

            // Height keeps the 65:60 dp proportion at the actual width, rounded: 123 / 130 × 120 +
            // 0.5 gives 114.
            float scale = tabWidth / tabSize;
            tabHeight = (int) (AppUtils.dpToPx(60) * scale + 0.5f);
            int newHeight = tabHeight + padding * 2;
            // The view sizes itself to one tab plus padding above and below; the layout request is
            // posted so it runs after the current size callback.
            if (getHeight() != newHeight) {
                getLayoutParams().height = newHeight;
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
        else {
            // Vertical tabs span the width less padding on both sides; the view's height is left
            // to its layout.
            tabWidth = w - padding * 2;
            float scale = tabWidth / tabSize;
            tabHeight = (int) (AppUtils.dpToPx(60) * scale + 0.5f);
        }

        laidOut = true;
        centerTabs();
    }

    interface OnTabSelectedListener {
        void onTabSelected(int id);
    }
}
