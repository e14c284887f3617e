/*
 * Forwards a click on a span in clickable text to a no-argument listener, ignoring the clicked
 * view; with a null listener, clicks do nothing.
 */
package com.mitaria.conferencecaller;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {

    private OnClickListener mListener;

    public ClickSpan(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) mListener.onClick();
    }

    public interface OnClickListener {
        void onClick();
    }
}
