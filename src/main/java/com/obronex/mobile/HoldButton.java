package com.obronex.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A Button that runs a hold action while it is touched or while a hold key is pressed, and
 * still reports ordinary clicks.
 */
final class HoldButton extends Button {
    // No-op defaults until actions() binds the real callbacks.
    private BooleanSupplier start = () -> false;
    private Runnable stop = () -> {};
    private Consumer<RuntimeException> error = failure -> {};
    private boolean held;
    private boolean touch;
    private boolean finishingClick;
    private int pointer = -1;
    private int key = -1;

    HoldButton(Context context) {
        super(context);
        setFocusable(true);
        setLongClickable(false);
        setTooltipText(context.getString(R.string.ptt_hold_hint));
    }

    void actions(BooleanSupplier start, Runnable stop, Consumer<RuntimeException> error) {
        cancelHold(); // Rebinding ends any running hold with the old actions.
        this.start = start;
        this.stop = stop;
        this.error = error;
    }

    boolean isHeld() {
        return held;
    }

    private void begin() {
        if (!isEnabled() || !isShown() || !isAttachedToWindow() || !hasWindowFocus()
                || getWindowVisibility() != View.VISIBLE) return;
        try {
            held = start.getAsBoolean();
            setPressed(held);
            if (!held) stop.run();
        } catch (RuntimeException startFailure) {
            held = false;
            setPressed(false);
            // Stop still runs so a partly started hold is cleaned up.
            stop.run();
            error.accept(startFailure);
        }
    }

    void cancelHold() {
        boolean wasActive = held;
        held = false; // Disarm first; cleanup can synchronously re-enter through state/accessibility.
        setPressed(false);
        if (wasActive) stop.run();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    private boolean inside(MotionEvent event, int index) {
        return index >= 0 && event.getX(index) >= 0 && event.getY(index) >= 0
                && event.getX(index) < getWidth() && event.getY(index) < getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN always supersedes a lost UP/CANCEL from an earlier gesture.
                cancelHold();
                touch = true;
                pointer = event.getPointerId(0);
                if (key < 0 && event.getPointerCount() == 1 && inside(event, 0)) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    begin();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Like a plain Button, a release on a disabled button or outside it is no click.
                boolean click = isEnabled() && inside(event, event.findPointerIndex(pointer));
                cancelHold();
                touch = false;
                pointer = -1;
                if (!click) return true;
                // finishingClick keeps the click that ends a gesture from announcing the hold hint.
                finishingClick = true;
                try {
                    performClick();
                } finally {
                    finishingClick = false;
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second pointer ends the hold.
                cancelHold();
                return touch;

            case MotionEvent.ACTION_POINTER_UP:
                // Releasing one of several pointers also ends the hold.
                cancelHold();
                return touch;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() != 1 || !inside(event, event.findPointerIndex(pointer)))
                    cancelHold();
                return touch;

            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                touch = false;
                pointer = -1;
                return true;

            default:
                // Other actions are consumed only while a touch gesture is active.
                return touch;
        }
    }

    private static boolean holdKey(int code) {
        return code == KeyEvent.KEYCODE_SPACE || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (!holdKey(code)) return super.onKeyDown(code, event);
        if (key >= 0) {
            // A second hold key is not an alternative hold source nor a click shortcut.
            if (key != code) cancelHold();
            return true;
        }
        key = code;
        // Only the first physical press may start. Repeats and canceled events are not "new"
        // gestures; the first explicit KEY_UP after either condition can only cancel.
        if (touch || event.getRepeatCount() != 0 || event.isCanceled()) cancelHold();
        else begin();
        return true;
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        if (!holdKey(code)) return super.onKeyUp(code, event);
        cancelHold();
        key = -1;
        finishingClick = true;
        try {
            performClick();
        } finally {
            finishingClick = false;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Any click, including accessibility clicks, ends the hold before the normal Button
        // click behavior runs.
        cancelHold();
        super.performClick();
        if (!finishingClick) announceForAccessibility(getContext().getString(R.string.ptt_hold_hint));
        return true;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Report a plain Button to assistive technology.
        return Button.class.getName();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) lostInput();
        super.setEnabled(enabled);
    }

    private void lostInput() {
        cancelHold();
        touch = false;
        key = -1;
        pointer = -1;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (!gainFocus) lostInput();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) lostInput();
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility != View.VISIBLE) lostInput();
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != View.VISIBLE) lostInput();
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        lostInput();
        super.onDetachedFromWindow();
    }
}
