/*
 * Receives frames from the X server through present() and draws them scaled and centered.
 * present() copies the pixels into a buffer under a lock and schedules a redraw. onDraw copies
 * that buffer into a Bitmap under the same lock, then fits it to the view while keeping its aspect
 * ratio.
 */
package com.mg.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.mg.engine.xserver.Presenter;

/**
 * Vista que muestra, escalado y centrado, el frame que entrega el servidor X.
 */
public class MgScreenView extends View implements Presenter {

    /**
     * This lock guards the bitmap, buffer and source size, which present() writes and onDraw
     * reads.
     */
    private final Object lock = new Object();
    private Bitmap bitmap;
    private int[] buffer;
    private int srcW, srcH;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dstRect = new Rect();

    public MgScreenView(Context c) {
        super(c);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void present(int[] pixels, int width, int height) {
        if (pixels == null || width <= 0 || height <= 0) return;
        synchronized (lock) {
            // The bitmap and buffer are reallocated only when the frame size changes.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                buffer = new int[width * height];
                srcW = width;
                srcH = height;
            }
            // The copy is capped at the buffer size. A shorter array leaves the tail pixels from
            // the previous frame.
            System.arraycopy(pixels, 0, buffer, 0, Math.min(pixels.length, buffer.length));
        }
        // postInvalidateOnAnimation lets present() be called from any thread; the redraw runs on
        // the next animation frame.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap and its size are taken under the lock, so a frame of another size that
        // present() brings meanwhile waits for the next draw.
        Bitmap bmp;
        int srcW, srcH;
        synchronized (lock) {
            if (bitmap == null || buffer == null) return;
            bmp = bitmap;
            srcW = this.srcW;
            srcH = this.srcH;
            bitmap.setPixels(buffer, 0, srcW, 0, 0, srcW, srcH);
        }
        int vw = getWidth();
        int vh = getHeight();
        if (vw <= 0 || vh <= 0) return;
        
        // For example, a 1280x720 frame in a 1080x2000 view gives scale min(0.84375, 2.78) =
        // 0.84375. That yields 1080x608, with top offset (2000-608)/2 = 696.
        float scale = Math.min((float) vw / srcW, (float) vh / srcH);
        int dw = Math.max(1, Math.round(srcW * scale));
        int dh = Math.max(1, Math.round(srcH * scale));
        int l = (vw - dw) / 2;
        int t = (vh - dh) / 2;
        dstRect.set(l, t, l + dw, t + dh);
        canvas.drawBitmap(bmp, null, dstRect, paint);
    }
}
