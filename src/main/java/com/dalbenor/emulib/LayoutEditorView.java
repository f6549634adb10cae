/*
 * Image view for the layout editor: it hands drawing, resizing and touch handling to LayoutEditor.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

final class LayoutEditorView extends ImageView {
    final LayoutEditor editor;

    LayoutEditorView(LayoutEditor layoutEditor, Context context) {
        super(context);
        editor = layoutEditor;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        LayoutEditor.drawLayout(editor, canvas);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The overlay is resized before the children are laid out, on every layout pass, even when
        // changed is false.
        editor.resizeOverlay(right - left, bottom - top);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches that LayoutEditor does not handle fall through to the ImageView's own handling.
        return LayoutEditor.handleTouch(editor, event) || super.onTouchEvent(event);
    }
}
