/*
 * Describes one image request (source uri, size mode, callbacks, placeholder and target) and
 * derives its cache path and size keys. getCacheFilePath joins the scheme's cache folder with
 * getCacheKey and stores the result in cacheName. For file uris the key also hashes the file's
 * modification time, length and cacheSuffix, so a changed file gets a new key. getSizeKeys turns
 * the measured width or height into dp and produces two neighbouring size keys.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.evrarel.frame.util.StringUtils;
import com.evrarel.frame.util.UiUtils;

import java.io.File;

import lib.frame.util.HashUtils;

public class CacheImage {
    /**
     * In CacheImageView, LIMIT_WIDTH, LIMIT_HEIGHT and WRAP_VIEW take their size from the canvas;
     * EXACT and ORIGINAL keep the preset one.
     */
    public enum Options {
        WRAP_VIEW(0),
        LIMIT_WIDTH(1),
        LIMIT_HEIGHT(2),
        EXACT(3),
        ORIGINAL(4);

        private int op;

        Options(int op) {
            this.op = op;
        }
    }

    protected CacheImageTarget decoder;
    protected Uri uri;
    protected Bitmap.Config bitmapConfig;
    protected LoadCallback loadCallback;
    protected ProgressCallback progressCallback;
    protected ErrorCallback errorCallback;
    protected int sampleSize;
    protected Drawable placeholder;
    protected boolean animated;
    protected Options sizeMode;

    /**
     * Pixel sizes, which CacheImageView fills from the canvas for the fitting modes.
     */
    protected int width;
    protected int height;
    private String cacheSuffix;
    /**
     * Computed on the first call to getCacheFilePath and reused afterwards.
     */
    private String cacheName;

    protected CacheImage setWidth(int width) {
        this.width = width;
        return this;
    }

    protected CacheImage setHeight(int height) {
        this.height = height;
        return this;
    }

    @Override
    public String toString() {
        // A null uri throws here, and the fallback text is returned instead.
        try {
            return StringUtils.concat("uri", uri.toString(), "  cache name:", getCacheFilePath());
        } catch (Exception e) {
        }
        return "uri is empty";
    }

    public String getCacheKey() {
        String key = null;
        // For any other scheme the key hashes the uri alone, so cacheSuffix has no effect.
        if (Scheme.ofUri(uri.toString()) == Scheme.FILE) {
            try {
                String filePath = Scheme.FILE.crop(uri.toString());
                File f = new File(filePath);
                long dateModified = f.lastModified();
                long size = f.length();
                key = HashUtils.hash(StringUtils.concat(uri.toString(), dateModified, size, cacheSuffix));
            } catch (Exception e) {

            }

        } else {
            key = HashUtils.hash(uri.toString());
        }
        return key;
    }

    protected final String getCacheFilePath() {
        // TextUtils.isEmpty treats both null and "" as not yet computed.
        if (TextUtils.isEmpty(cacheName)) {
            String prefix = Scheme.cacheFolder(uri);
            cacheName = StringUtils.concat(prefix, File.separator, getCacheKey());
        }
        return cacheName;
    }

    protected String[] getSizeKeys(Context context) {
        String[] sizeKeys = new String[2];
        float density = context.getResources().getDisplayMetrics().density;
        // Every mode except LIMIT_HEIGHT sizes by width.
        double sizeDp = UiUtils.pxToDp(context, width);
        String sizeKey;
        switch (sizeMode) {
            case LIMIT_WIDTH:
                sizeKey = "-lw";
                break;
            case LIMIT_HEIGHT:
                sizeDp = UiUtils.pxToDp(context, height);
                sizeKey = "-lh";
                break;
            case WRAP_VIEW:
                sizeKey = "-wv";
                break;
            case EXACT:
                sizeKey = "-ex";
                break;
            case ORIGINAL:
                sizeKey = "-or";
                break;
            default:
                sizeKey = "-uk";
                break;
        }
        // Key 0 is the nearest whole dp; key 1 is the other neighbour. If result is 47.3, nearest
        // is 47, which equals (int) 47.3, so the step is 1: "-lw47" and "-lw48". If result is
        // 47.6, nearest is 48, so the step is 0: "-lw48" and "-lw47".
        double result = SizeUtils.adjust(sizeDp);
        int nearestSizeDp = (int) (result + 0.5);
        sizeKeys[0] = sizeKey + nearestSizeDp;
        double neighbourStep = nearestSizeDp == (int) result ? 1 : 0;
        sizeKeys[1] = sizeKey + (int) (result + neighbourStep);
        return sizeKeys;
    }
}
