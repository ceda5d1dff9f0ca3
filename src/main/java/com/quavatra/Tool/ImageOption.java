/*
 * Provides image-display helpers for an Android app: tinting drawables with one of nine fixed
 * colours chosen by index, and building Universal Image Loader option sets for avatars and for
 * rounded-corner images. The avatar options plug in the nested Displayer, whose display override
 * wraps each loaded bitmap in a CircleDrawable instead of using the superclass's rounded
 * rectangle. CircleDrawable keeps its drawing rectangle and shader matrix in step through
 * onBoundsChange, so the bitmap is stretched to fill whatever bounds the image view assigns before
 * draw paints the oval.
 */
package com.quavatra.Tool;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.quavatra.base.util.DisplayUtil;
import com.quavatra.forum.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class ImageOption {

    /**
     * It is a helper method to tint drawables.
     *
     * @param drawable  Image to be tinted
     * @param tintColor Tint color(Color state list)
     * @return The tinted result drawable
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tintColor) {
        // The tint is set on the object that wrap returns, so callers must use the returned
        // drawable rather than the one passed in for the tint to show.
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(newDrawable, tintColor);
        return newDrawable;
    }

    public static Drawable setDrawableColor(Drawable drawable, int index) {
        // Picks one of nine colours by remainder: index 10 gives 1 and index 18 gives 0. A
        // negative index yields a negative remainder, which matches no branch and falls to the
        // final else, as 8 does.
        int color = index % 9;
        if (color == 0) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffffd178));
        } else if (color == 1) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xff90c7f2));
        } else if (color == 2) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xfff8aa8f));
        } else if (color == 3) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffa3d989));
        } else if (color == 4) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xff8ad5b1));
        } else if (color == 5) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffe49fce));
        } else if (color == 6) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffffa6c0));
        } else if (color == 7) {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffa8b6ea));
        } else {
            return tintDrawable(drawable, ColorStateList.valueOf(0xffc2e68f));
        }
    }


    /**
     * 用户头像
     */
    public static DisplayImageOptions getRoundOptions() {
        // The default avatar stands in while loading, for an empty URI and on failure; EXIF
        // orientation is applied and ARGB_8888 decodes with full colour and alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_icon)
                .showImageForEmptyUri(R.drawable.default_user_icon)
                .showImageOnFail(R.drawable.default_user_icon)
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new Displayer(0)) // 设置成圆形图片
                .cacheOnDisk(true).build();
        return options;
    }

    /**
     * 圆角
     */
    public static DisplayImageOptions getCornerOptions() {
        // Unlike the avatar options, no placeholder images are set; the corner radius is 5 dp
        // converted to pixels for the current screen density by DisplayUtil.dip2px.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(5.0F))) // 设置成圆角图片
                .cacheOnDisk(true).build();
        return options;
    }


    /**
     * The radius given to the constructor is passed up but does not shape the result, because
     * display is overridden to install a CircleDrawable; getRoundOptions passes 0.
     */
    public static class Displayer extends RoundedBitmapDisplayer {
        public Displayer(int roundPixels) {
            super(roundPixels);
        }

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            // The inherited margin field is handed on, and the drawable is set on the view
            // directly with no fade or other transition.
            imageAware.setImageDrawable(new CircleDrawable(bitmap, margin));
        }

        public class CircleDrawable extends android.graphics.drawable.Drawable {

            private final Paint paint;
            private final BitmapShader bitmapShader;
            private final RectF mRect = new RectF();
            private RectF mBitmapRect;
            private final int margin;

            public CircleDrawable(Bitmap bitmap, int margin) {
                // The margin parameter only insets the source rectangle taken from the bitmap; the
                // field used for the drawing rectangle is set to 0, so the oval fills the full
                // bounds.
                this.margin = 0;
                // CLAMP repeats edge pixels if the mapped bitmap ever falls short of the drawn
                // area.
                bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mBitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(bitmapShader);
            }

            @Override
            protected void onBoundsChange(Rect bounds) {
                super.onBoundsChange(bounds);
                // Runs whenever the view assigns bounds, so the drawing rectangle and shader
                // matrix are only correct after bounds are set; a draw before then uses an empty
                // rectangle.
                mRect.set(0 + margin, 0 + margin, bounds.width() - margin, bounds.height() - margin);

                Matrix shaderMatrix = new Matrix();
                // FILL scales each axis independently, so the aspect ratio is not kept: a 200x100
                // bitmap drawn into 80x80 bounds is scaled 0.4 horizontally and 0.8 vertically.
                shaderMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
                bitmapShader.setLocalMatrix(shaderMatrix);
            }

            @Override
            public void draw(Canvas canvas) {
                // Corner radii of half the width and half the height turn the rounded rectangle
                // into an ellipse inscribed in the bounds: a circle for square bounds, while
                // 100x60 bounds give radii 50 and 30.
                canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, paint);
            }

            @Override
            public int getOpacity() {
                // Reported as translucent because the area outside the oval is left unpainted.
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                paint.setColorFilter(cf);
            }
        }
    }

}
