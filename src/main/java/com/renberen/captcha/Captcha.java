/*
 * Holds the state that a captcha keeps: the expected answer, the rendered bitmap, its size and
 * drawing offsets. User input is checked against the answer by exact string equality.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;

public abstract class Captcha {

    protected String answer = "";
    public int width = 0;
    public int height = 0;
    protected int offsetX = 0;
    protected int offsetY = 0;

    protected Bitmap bitmap;

    public boolean checkAnswer(String answer) {
        // Calls equals on the argument, so a null input throws instead of returning false; case
        // and whitespace must match.
        return answer.equals(this.answer);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    // Argument check
    public void setWidth(int width) {
        // Widths outside 1..9999 fall back to 300, so 0 or 12000 become 300 while 450 is kept.
        if (width <= 0 || width >= 10000)
            this.width = 300;
        else
            this.width = width;
    }

}
