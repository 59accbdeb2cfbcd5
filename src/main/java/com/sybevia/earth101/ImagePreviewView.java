/*
 * A custom view that paints a black background, an optional white border and a preview drawable
 * inset by a small margin. setPreview supplies the drawable in one of two ways: at once from an
 * in-memory drawable, or later through Glide from a file path. Both ways end in invalidate() so
 * onDraw repaints. onSizeChanged computes the image and border rectangles that onDraw needs before
 * it can draw the image. Clicks anywhere on the view go to the registered OnImageClickListener, if
 * there is one.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

class ImagePreviewView extends View {

    private Drawable drawable = null;
    private boolean showBorder;
    private int backgroundColor;
    private Paint borderPaint = new Paint();
    private Rect drawBounds;
    private Rect borderRect;
    private OnImageClickListener clickListener;

    interface OnImageClickListener {
        void onImageClick(ImagePreviewView view);
    }

    ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.parseColor("white"));
        backgroundColor = Color.parseColor("black");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onImageClick(ImagePreviewView.this);
                }
            }
        });
    }

    /**
     * Copies the image's drawable through its ConstantState, so this view holds its own instance
     * whose bounds can change without moving the source; a drawable with no constant state is
     * ignored. Without a drawable, the file at the path is loaded through Glide instead; with
     * neither, nothing changes.
     */
    void setPreview(PicturesProvider.ImageResult image) {
        if (image.getDrawable() != null) {
            Drawable.ConstantState state = image.getDrawable().getConstantState();
            if (state != null) {
                drawable = state.newDrawable();
                invalidate();
            }
        } else if (image.getPath() != null) {
            GlideHelper.getRequestManager(this)
                    .loadFile(new File(image.getPath()))
                    .into(new ViewTarget(this) {
                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            applyDrawable((Drawable) resource, transition);
                        }

                        public void applyDrawable(Drawable resource, Transition transition) {
                            // transition is not needed here
                            drawable = resource;
                            invalidate();
                        }
                    });
        }
    }

    void setShowBorder(boolean show) {
        showBorder = show;
    }

    void setOnImageClickListener(OnImageClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        if (showBorder) {
            canvas.drawRect(borderRect, borderPaint);
        }

        // No image is drawn until both a drawable has arrived and the view has been sized.
        if (drawable != null && drawBounds != null) {
            // ensure bounds are set right before drawing
            drawable.setBounds(drawBounds);
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With a 2 dp margin m, the image is inset by 2m horizontally and m vertically, and the
        // border by m and m/2, so the border shows as a frame around the image. E.g. with m = 4 px
        // on a 200x100 view, the image spans 8,4 to 192,96 and the border 4,2 to 196,98.
        int margin = AppUtils.dpToPx(2);
        drawBounds = new Rect(margin * 2, margin, w - margin * 2, h - margin);
        borderRect = new Rect(margin, margin / 2, w - margin, h - margin / 2);
    }
}
