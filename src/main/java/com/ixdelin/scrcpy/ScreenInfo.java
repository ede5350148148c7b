package com.ixdelin.scrcpy;

import android.graphics.Rect;

/**
 * The screen in its current orientation.
 */
public final class ScreenInfo {
    private final Rect contentRect;

    public ScreenInfo(Rect contentRect) {
        this.contentRect = contentRect;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public Size getVideoSize() {
        return new Size(contentRect.width(), contentRect.height());
    }
}
