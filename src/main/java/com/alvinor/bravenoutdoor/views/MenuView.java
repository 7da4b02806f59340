/*
 * A bare View with only the constructor that layout inflation calls.
 */
package com.alvinor.bravenoutdoor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MenuView extends View{

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
