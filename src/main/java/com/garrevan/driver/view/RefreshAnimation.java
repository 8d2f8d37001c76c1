/*
 * A pull-to-refresh frame layout whose header is an inflated image with a frame-by-frame
 * animation. It registers itself as its own UI handler, so the animation starts when a refresh
 * begins and rewinds to its first frame on reset.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.driver.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class RefreshAnimation extends PtrClassicFrameLayout implements PtrUIHandler {

    private AnimationDrawable mAnimation;

    private ImageView image;

    public RefreshAnimation(Context context) {
        super(context);
        init(context);
    }

    public RefreshAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RefreshAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(R.layout.refresh, null, true);
        image = (ImageView) mView.findViewById(R.id.imagess);
        // The image's drawable in R.layout.refresh must be an AnimationDrawable, or this cast
        // throws ClassCastException.
        mAnimation = (AnimationDrawable) image.getDrawable();

        setLastUpdateTimeRelateObject(this);
        setHeaderView(mView);
        // Registering this object as a UI handler is what routes the onUIReset and
        // onUIRefreshBegin callbacks below to the animation.
        addPtrUIHandler(this);
        // With resistance 1.7 the header moves slower than the finger. A refresh starts once the
        // pull reaches 1.2 times the header height, and with pull-to-refresh on that happens
        // without waiting for release. The header stays visible while refreshing and closes over
        // 1000 ms.
        setResistance(1.7f);
        setRatioOfHeaderHeightToRefresh(1.2f);
        setDurationToClose(200);
        setDurationToCloseHeader(1000);
        setPullToRefresh(true);
        setKeepHeaderWhenRefresh(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public void onUIReset(PtrFrameLayout ptrFrameLayout) {
        // Stopping alone would freeze on the current frame; selectDrawable(0) rewinds so the next
        // pull starts from the first frame.
        mAnimation.stop();
        mAnimation.selectDrawable(0);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout ptrFrameLayout) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        mAnimation.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout ptrFrameLayout) {

    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

    }
}
