package norrolio.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height between 0 and the height held by a dimen resource: opening (drops down
 * to the full height) or closing (folds back to 0).
 */
public class DropDownAnimation extends Animation {
    private final View mTarget;
    private final boolean mOpen;
    private final int mFullHeight;

    /**
     * @param open             true to grow from 0 to the full height, false to shrink to 0
     * @param heightDimenResId dimen resource holding the full height
     */
    public DropDownAnimation(View target, boolean open, int heightDimenResId) {
        // Only the height is kept; the view's current height is read nowhere, so every run starts
        // at 0 or at the full height.
        mTarget = target;
        mOpen = open;
        mFullHeight = target.getResources().getDimensionPixelSize(heightDimenResId);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mTarget.getLayoutParams();
        // Without layout params there is nothing to resize, so the frame is skipped.
        if (params == null) {
            return;
        }
        float fraction = mOpen ? interpolatedTime : 1f - interpolatedTime;
        // Example: with a full height of 200 px, opening at 0.25 gives 50 px and closing at 0.25
        // gives 150 px. The cast rounds down.
        params.height = (int) (mFullHeight * fraction);
        mTarget.requestLayout();
    }

    /**
     * Tells the animation system that the view's bounds change on every frame.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
