/*
 * Adds an editing area with a light grey background to the keyboard layout. On construction it
 * logs, sets viewId to the simple class name "EditView" and calls setupView with the flags false
 * and true.
 */
package com.lanmerex.mathkeyboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import app.widget.BaseView;

public class EditView extends BaseView {
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public final void init() {
        //设置id
        Log.d("EditView", "添加编辑框");
        viewId = this.getClass().getSimpleName();
        //设置背景色
        setBackgroundColor(Color.parseColor("#dddddd"));
        setupView(this,false, true);
    }
}
