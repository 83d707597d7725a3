// Stands in for the tooltip library lib.tooltip, which is not served: a popup with the caller's
// content layout and text, placed beside an anchor view by gravity once the anchor has been laid
// out, over an overlay window of one colour with the anchor left uncovered (a rectangle or, for
// shape 0, an oval), both dismissed by a touch. No arrow is drawn.
package lib.tooltip.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    public interface OnDismissListener {
        void onDismiss(Tooltip tooltip);
    }

    private final Builder builder;

    private PopupWindow overlay;

    private PopupWindow popup;

    private boolean dismissed;

    private Tooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        View anchor = builder.anchorView;
        // The anchor's place and size are known once it has been laid out: a tooltip shown before
        // that (from onCreate, or right after its anchor was made visible) waits for the layout.
        if (!anchor.isLaidOut() || anchor.isLayoutRequested()) {
            anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    show();
                }
            });
            return;
        }
        View content = LayoutInflater.from(builder.context).inflate(builder.layoutId, null, false);
        TextView textView = content.findViewById(builder.textViewId);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        content.setBackgroundColor(builder.backgroundColor);
        content.setOnClickListener(v -> dismiss());

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        RectF hole = new RectF(location[0] - builder.overlayOffset, location[1] - builder.overlayOffset,
                location[0] + anchor.getWidth() + builder.overlayOffset, location[1] + anchor.getHeight() + builder.overlayOffset);
        View root = builder.overlayMatchParent ? anchor.getRootView() : (View) anchor.getParent();
        if (!builder.transparentOverlay) {
            OverlayView overlayView = new OverlayView(builder.context, builder.overlayColor, hole, builder.highlightShape == 0);
            overlayView.setOnClickListener(v -> dismiss());
            overlay = new PopupWindow(overlayView, root.getWidth(), root.getHeight());
            overlay.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        }

        int width = builder.width > 0 ? builder.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        content.measure(builder.width > 0 ? View.MeasureSpec.makeMeasureSpec(builder.width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int x = (int) hole.centerX() - w / 2;
        int y = (int) hole.centerY() - h / 2;
        int gravity = Gravity.getAbsoluteGravity(builder.gravity, anchor.getLayoutDirection());
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            y = (int) hole.top - h;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            y = (int) hole.bottom;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            x = (int) hole.left - w;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            x = (int) hole.right;
        }
        popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this::dismiss);
        popup.showAtLocation(root, Gravity.NO_GRAVITY, Math.max(0, Math.min(x, root.getWidth() - w)), Math.max(0, y));
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        if (overlay != null && overlay.isShowing()) {
            overlay.dismiss();
        }
        if (builder.onDismissListener != null) {
            builder.onDismissListener.onDismiss(this);
        }
    }

    private static final class OverlayView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path path = new Path();

        OverlayView(Context context, int color, RectF hole, boolean oval) {
            super(context);
            paint.setColor(color);
            path.setFillType(Path.FillType.EVEN_ODD);
            if (oval) {
                path.addOval(hole, Path.Direction.CW);
            } else {
                path.addRect(hole, Path.Direction.CW);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path overlay = new Path(path);
            overlay.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            canvas.drawPath(overlay, paint);
        }
    }

    public static final class Builder {

        private final Context context;

        private View anchorView;

        private String text;

        private int gravity = Gravity.BOTTOM;

        private int width;

        private int layoutId;

        private int textViewId;

        private int textColor = android.graphics.Color.WHITE;

        private boolean overlayMatchParent = true;

        private int overlayOffset;

        private int highlightShape;

        private boolean transparentOverlay = true;

        private int overlayColor;

        private boolean showArrow;

        private int backgroundColor;

        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder contentView(int layoutId, int textViewId) {
            this.layoutId = layoutId;
            this.textViewId = textViewId;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder overlayMatchParent(boolean overlayMatchParent) {
            this.overlayMatchParent = overlayMatchParent;
            return this;
        }

        public Builder overlayOffset(int overlayOffset) {
            this.overlayOffset = overlayOffset;
            return this;
        }

        public Builder highlightShape(int highlightShape) {
            this.highlightShape = highlightShape;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder overlayWindowBackgroundColor(int color) {
            this.overlayColor = color;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
