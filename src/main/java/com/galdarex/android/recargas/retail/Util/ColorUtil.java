package com.galdarex.android.recargas.retail.Util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.core.content.ContextCompat;

import com.galdarex.android.recargas.retail.R;

public class ColorUtil {

    /**
     * The order and length fix which color each name gets; changing either remaps every name.
     */
    public static int[] MATERIAL_COLORS = {
            R.color.red_A700, R.color.deep_purple_A700, R.color.light_blue_A700,
            R.color.green_A700, R.color.yellow_A700, R.color.deep_orange_A700,
            R.color.blue_grey_900, R.color.pink_A700, R.color.indigo_A700,
            R.color.cyan_A700, R.color.light_green_A700, R.color.amber_A700,
            R.color.brown_900, R.color.purple_A700, R.color.blue_A700,
            R.color.teal_A700, R.color.lime_A700, R.color.orange_A700,
            R.color.grey_900
    };

    public static int getColorFromString(String str) {
        //always will give the same color to the input str
        return MATERIAL_COLORS[Math.abs(str.hashCode() % MATERIAL_COLORS.length)];
    }

    public static void setColorToBackground(Context context, String name, GradientDrawable drawable) {
        //Get the color from the text and set it as the background color
        drawable.setColor(ContextCompat.getColor(context, getColorFromString(name)));
    }

    public static ShapeDrawable drawCircle(Context context, String name) {
        //method will give the same color to the input str
        return drawCircle(context, getColorFromString(name));
    }

    /**
     * The color is a color resource id, not an ARGB value.
     */
    public static ShapeDrawable drawCircle(Context context, int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(ContextCompat.getColor(context, color));
        return oval;
    }
}
