/*
 * A progress bar whose filled part changes colour with its value, shading from yellow toward red2
 * as progress grows. Each setProgress call first stores the value, then finds the progress layer
 * of a layered progress drawable. It reads that layer's inner drawable by reflection and, if it is
 * a GradientDrawable, recolours it. Drawables of any other kind are left as they are, and
 * reflection errors are printed and ignored.
 */
package org.soltador.accountrecorder.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import com.meizu.reflect.ReflectHelper;

import org.soltador.accountrecorder.R;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        Drawable drawable = getProgressDrawable();
        if(drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            Drawable drawable1 = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if(drawable1 instanceof ClipDrawable) {
                ClipDrawable clipDrawable = (ClipDrawable) drawable1;
                Drawable.ConstantState constantState = clipDrawable.getConstantState();
                try {
                    // The clip state class is internal, so its wrapped drawable is reached by
                    // class name and field name.
                    Class<?> clss = Class.forName("android.graphics.drawable.ClipDrawable$ClipState");
                    Object object = ReflectHelper.getField(constantState, clss, "mDrawable");
                    if(object instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) object;
                        gd.setColor(getColor(progress));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private int getColor(int progress) {
        int startColor = getResources().getColor(R.color.yellow);
        int endColor = getResources().getColor(R.color.red2);
        endColor = Color.argb(200, Color.red(endColor),Color.green(endColor),Color.blue(endColor));
        int len = 100;
        // Progress is read as a share of a fixed range of 0 to 100, whatever the bar's max. For
        // example, 50 gives a step of 0.5, which puts each channel halfway between the two
        // colours.
        float step = (float) progress/len;
        int r = (int) (Color.red(endColor) * step+Color.red(startColor) * (1-step));
        int g = (int) (Color.green(endColor) * step+Color.green(startColor) * (1-step));
        int b = (int) (Color.blue(endColor) * step+Color.blue(startColor) * (1-step));
        return Color.rgb(r,g,b);
    }

}
