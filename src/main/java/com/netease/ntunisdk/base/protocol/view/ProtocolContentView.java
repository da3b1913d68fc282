package com.netease.ntunisdk.base.protocol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the page the dialog gives it; a tap on the text hands its offset in the page to the
 * dialog, which opens the link there.
 */
public final class ProtocolContentView extends View {

    private ProtocolDialog dialog;
    private StaticLayout layout;

    public ProtocolContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setDialog(ProtocolDialog dialog){
        this.dialog = dialog;
    }

    public final void setLayout(StaticLayout layout){
        this.layout = layout;
        invalidate();
    }

    public final StaticLayout getLayout(){
        return layout;
    }

    @Override
    protected final void onDraw(Canvas canvas){
        if(layout != null){
            layout.draw(canvas);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event){
        // Until both the page and the dialog are set, touches are not taken and pass through to
        // whatever lies below.
        if(layout == null || dialog == null){
            return false;
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
            // Touch coordinates are relative to this view, and onDraw draws the layout at its
            // origin, so they map straight onto the layout.
            int line = layout.getLineForVertical((int) event.getY());
            dialog.openLinkAt(layout.getOffsetForHorizontal(line, event.getX()));
        }
        // DOWN and MOVE must be taken too: a view that declines ACTION_DOWN gets no later events
        // of that gesture, so the UP would never come.
        return true;
    }
}
