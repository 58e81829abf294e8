/*
 * An ImageView that waits until its first draw to load its CacheImage, so the fitting size modes
 * can use the canvas size, and then passes the image to the ImageLoader singleton. The imageLoaded
 * flag limits this to one load per image. setImage clears the flag and invalidates, so the next
 * draw loads again. A RuntimeException while drawing triggers a reload.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrarel.frame.util.LogUtils;

public class CacheImageView extends ImageView implements CacheImageTarget {
    private boolean imageLoaded;
    private CacheImage image;

    public CacheImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static so that any CacheImageTarget can reuse the same draw-time loading.
     */
    public static void loadOnDraw(CacheImageTarget imageView, Canvas canvas) {
        if (imageView.getImage() != null) {
            if (!imageView.isImageLoaded()) {

                // EXACT and ORIGINAL fall through with their width and height unchanged.
                switch (imageView.getImage().sizeMode) {
                    case LIMIT_WIDTH:
                    case LIMIT_HEIGHT:
                    case WRAP_VIEW:
                        int width, height;
                        width = canvas.getWidth();
                        height = canvas.getHeight();

                        CacheImage cacheImage = imageView.getImage();
                        cacheImage.setWidth(width);
                        cacheImage.setHeight(height);
                }

                ImageLoader.getInstance(imageView.getAppContext()).load(imageView.getImage());
                LogUtils.log(imageView.getImage().toString());
                // Set after the load call, so later draws of the same image skip loading.
                imageView.setImageLoaded(true);
            }
        }
    }

    /**
     * Loads again whatever the imageLoaded flag says, with the size already stored.
     */
    public static void reloadImage(CacheImageTarget cacheImageView) {
        ImageLoader.getInstance(cacheImageView.getAppContext()).load(cacheImageView.getImage());
    }

    @Override
    public CacheImage getImage() {
        return image;
    }

    // The next draw loads the new image.
    public void setImage(CacheImage image) {
        this.image = image;
        imageLoaded = false;
        invalidate();
    }

    @Override
    public Context getAppContext() {
        // The loader singleton gets the application context rather than the view's own context.
        return super.getContext().getApplicationContext();
    }

    @Override
    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

    @Override
    public boolean isImageLoaded() {
        return imageLoaded;
    }

    @Override
    public ImageView getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        loadOnDraw(this, canvas);
        // A RuntimeException from drawing requests a reload, and any failure of that reload is
        // swallowed so drawing does not crash.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            try {
                CacheImageView.reloadImage(this);
            } catch (Exception e2) {

            }
        }
    }
}
