/*
 * Holds an event's display colors as three mutable ints: a base color, a tone color and a color
 * index. The one-argument constructor leaves tone and index at 0, which PopupEventsView reads as
 * "no tone set yet".
 */
package com.jalberix.wialon_client.ui.views.timeline;

public class EventColor {
    private int baseColor;
    private int toneColor;
    private int colorIndex;

    public EventColor(int baseColor) {
        this.baseColor = baseColor;
        this.toneColor = 0;
        this.colorIndex = 0;
    }

    public EventColor(int baseColor, int toneColor, int colorIndex) {
        this.baseColor = baseColor;
        this.toneColor = toneColor;
        this.colorIndex = colorIndex;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public int getToneColor() {
        return toneColor;
    }

    public void setToneColor(int toneColor) {
        this.toneColor = toneColor;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }
}
