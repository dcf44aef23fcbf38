/*
 * A LinearLayout painted with a rounded rectangle whose fill color comes from a Configuration
 * object. The constructor builds a default Configuration and one GradientDrawable.
 * setConfiguration replaces the configuration and recolors that same drawable rather than creating
 * a new one.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import res.Colors;

public class MorphView  extends LinearLayout {

    public MorphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run in the constructor, because setConfiguration assumes background is already
        // non-null.
        initBackground(context);
    }

    private Configuration configuration;
    private GradientDrawable background;


    private void initBackground(Context context){
        configuration = new Configuration();
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(configuration.getColor());
        // GradientDrawable takes this radius in pixels, so the rounding does not scale with screen
        // density.
        background.setCornerRadius(5f);
        this.setBackground(background);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        background.setColor(configuration.getColor());
    }

    /**
     * This is a non-static inner class, so each instance belongs to a MorphView and can call its
     * getContext(). Outside code creates one with view.new Configuration().
     */
    public class Configuration{
        private int width;
        private int minWidth;
        private int height;
        private int minHeight;
        private int defaultColor;
        private int color;

        public Configuration(){
            width =50;
            height =50;
            minWidth =40;
            minHeight =40;
            color =Color.WHITE;
            // Resolved through the enclosing view's context; it is kept apart from color, which
            // starts as white.
            defaultColor = androidx.core.content.ContextCompat.getColor(getContext(), Colors.morphDefault);
        }
        public int getColor() {
            return color;
        }
    }



    public interface MorphListener{

    }

    public void setMorphListener(MorphListener morphListener) {

    }
}
