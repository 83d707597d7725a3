/*
 * Builds and shows one of nine preset full-screen tooltips anchored to a view and reports when it
 * is dismissed. setTooltip compares the style argument with the styleOne to styleNine codes (0 to
 * 8), configures a Tooltip.Builder with that preset's layout, highlight shape and width, and shows
 * it. The builder's dismiss callback routes to a matching private method, which calls the listener
 * with the style code plus one. Every preset shares white text, a black non-transparent overlay
 * matching the parent, no arrow and a transparent background.
 */
package com.weldezo.utils;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.resource.Color;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import lib.tooltip.view.popup.Tooltip;

public class TooltipHelper {

    /**
     * Style codes matched by setTooltip; they are public non-final instance fields, so reassigning
     * one on an instance changes which style value selects that preset.
     */
    public int styleOne = 0;
    public int styleTwo = 1;
    public int styleThree = 2;
    public int styleFour = 3;
    public int styleFive = 4;
    public int styleSix = 5;
    public int styleSeven = 6;
    public int styleEight = 7;
    public int styleNine = 8;

    private Context context;
    /**
     * Called from every dismiss method; a null listener throws NullPointerException when a tooltip
     * is dismissed, not when it is created.
     */
    private TooltipDismissListener listener;

    public TooltipHelper(Context context, TooltipDismissListener listener) {
        this.context = context;
        // The context is used both by the builder and to resolve the white and transparent colours
        // on every call.
        this.listener = listener;
    }

    /**
     * Each dismiss method ignores its tooltip argument and passes a fixed number one higher than
     * its style code, so styleOne (0) reports 1.
     */
    private void dismissOne(Tooltip tooltip) {
        listener.onDismiss(1);
    }

    private void dismissTwo(Tooltip tooltip) {
        listener.onDismiss(2);
    }

    private void dismissThree(Tooltip tooltip) {
        listener.onDismiss(3);
    }

    private void dismissFour(Tooltip tooltip) {
        listener.onDismiss(4);
    }

    private void dismissFive(Tooltip tooltip) {
        listener.onDismiss(5);
    }

    private void dismissSix(Tooltip tooltip) {
        listener.onDismiss(6);
    }

    private void dismissSeven(Tooltip tooltip) {
        listener.onDismiss(7);
    }

    private void dismissEight(Tooltip tooltip) {
        listener.onDismiss(8);
    }

    private void dismissNine(Tooltip tooltip) {
        listener.onDismiss(9);
    }

    /**
     * Creates and shows a tooltip for view, passing text and gravity straight to the builder; a
     * style outside 0 to 8 shows nothing and never calls the listener.
     */
    public void setTooltip(View view, String text, int style, int gravity) {

        Tooltip tooltip = null;
        //Style 1
        if (style == styleOne) {

            // Uses the custom_tooltip layout, highlight shape 1 and the default width; dismissal
            // reports 1.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissOne(tooltip1);
                    })
                    .build();

        //Style 2
        } else if (style == styleTwo) {

            // Uses the curved-arrow layout with highlight shape 0; dismissal reports 2.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_arrow_curved, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(0)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissTwo(tooltip1);
                    })
                    .build();

        //Style 3
        } else if (style == styleThree) {

            // Uses the curved-arrow top-end layout with the width fixed at 1080, and it is the
            // only preset with an overlay offset, 20.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .setWidth(1080)
                    .contentView(LayoutIds.custom_tooltip_arrow_curved_top_end, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .overlayOffset(20)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissThree(tooltip1);
                    })
                    .build();

        //Style 4
        } else if (style == styleFour) {

            // Uses the custom_tooltip_4 layout with highlight shape 0; the seventh preset uses the
            // same layout with shape 1.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_4, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(0)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissFour(tooltip1);
                    })
                    .build();

        //Style 5
        } else if (style == styleFive) {

            // Uses the custom_tooltip_5 layout, highlight shape 1 and the default width.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_5, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissFive(tooltip1);
                    })
                    .build();

        //Style 6
        } else if (style == styleSix) {

            // Repeats the previous preset but fixes the width at 1080; dismissal reports 6.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_5, ViewIds.custom_tooltip_text)
                    .setWidth(1080)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissSix(tooltip1);
                    })
                    .build();

        //Style 7
        } else if (style == styleSeven) {

            // Uses the custom_tooltip_4 layout with highlight shape 1 and the default width.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_4, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissSeven(tooltip1);
                    })
                    .build();

        //Style 8
        } else if (style == styleEight) {

            // Repeats the previous preset with the width fixed at 1080; dismissal reports 8.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_4, ViewIds.custom_tooltip_text)
                    .setWidth(1080)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissEight(tooltip1);
                    })
                    .build();

        //Style 9
        } else if (style == styleNine) {

            // Uses the custom_tooltip_6 layout, the only preset to do so, with the width fixed at
            // 1080.
            tooltip = new Tooltip.Builder(context)
                    .anchorView(view)
                    .setWidth(1080)
                    .text(text)
                    .gravity(gravity)
                    .contentView(LayoutIds.custom_tooltip_6, ViewIds.custom_tooltip_text)
                    .textColor(ContextCompat.getColor(context, Color.quantum_white_100))
                    .overlayMatchParent(true)
                    .highlightShape(1)
                    .transparentOverlay(false)
                    .overlayWindowBackgroundColor(android.graphics.Color.BLACK)
                    .showArrow(false)
                    .backgroundColor(ContextCompat.getColor(context, Color.transparent))
                    .onDismissListener(tooltip1 -> {
                        dismissNine(tooltip1);
                    })
                    .build();

        } else {
            // An unmatched style leaves tooltip null, so returning here keeps show() from being
            // called on null.
            return;
        }

        // The tooltip is not kept, so this class cannot close it later; closing is left to the
        // tooltip and reported through its dismiss callback.
        tooltip.show();

    }

    /**
     * Implemented by the caller to learn which preset was closed; dismissedTooltip runs from 1 to
     * 9, the style code plus one.
     */
    public interface TooltipDismissListener {
        void onDismiss(int dismissedTooltip);
    }
}
