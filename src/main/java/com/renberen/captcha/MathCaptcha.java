/*
 * Builds a random arithmetic problem on two single-digit operands, keeps its result as the answer
 * text, and paints the problem with line noise onto a new bitmap. All work happens in generate,
 * called once from the constructor, so answer, description and bitmap are set when construction
 * ends.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A captcha that shows a small sum (or difference) drawn into a bitmap; the answer is its result.
 */
public class MathCaptcha extends Captcha {

    public enum MathOptions {
        PLUS_MINUS,
        PLUS_MINUS_MULTIPLY
    }

    /**
     * The problem as text, for accessibility.
     */
    protected String description;

    private final Random random = new Random();

    public MathCaptcha(int width, int height, MathOptions options) {
        setWidth(width);
        // A zero or negative height falls back to 100 pixels, since the bitmap and text sizes
        // below derive from it.
        this.height = height > 0 ? height : 100;
        generate(options);
    }

    private void generate(MathOptions options) {
        int first = random.nextInt(10);
        int second = random.nextInt(10);
        // The operation is drawn from 2 or 3 cases, so multiplication (the default case) is
        // reached only with PLUS_MINUS_MULTIPLY.
        int operations = options == MathOptions.PLUS_MINUS_MULTIPLY ? 3 : 2;
        String problem;
        switch (random.nextInt(operations)) {
            case 0:
                problem = first + " + " + second;
                answer = String.valueOf(first + second);
                break;
            case 1:
                // The larger number comes first, so the answer is never negative.
                int big = Math.max(first, second);
                int small = Math.min(first, second);
                problem = big + " - " + small;
                // For example first 3 and second 8 give problem "8 - 3", answer "5" and
                // description "8 - 3 =".
                answer = String.valueOf(big - small);
                break;
            default:
                problem = first + " * " + second;
                answer = String.valueOf(first * second);
                break;
        }
        description = problem + " =";
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint noise = new Paint();
        noise.setStrokeWidth(2);
        for (int i = 0; i < 10; i++) {
            // Each colour channel stays below 200, so the noise lines stay visible against the
            // white background.
            noise.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), noise);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        // Text size and baseline scale with the bitmap: width 300 and height 100 give size 50,
        // drawn at x 30 and y 66.
        text.setTextSize(height / 2f);
        offsetX = width / 10;
        offsetY = height * 2 / 3;
        canvas.drawText(description, offsetX, offsetY, text);
    }
}
