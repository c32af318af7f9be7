/*
 * Shows a captured bitmap in a zoomable PhotoView inside a supplied parent view, with Retake and
 * Done buttons that pass the bitmap and its preview type to a callback. The view starts hidden;
 * showPreview stores the type and bitmap, applies the rotation and shows it, and resetView clears
 * and hides it again. Retake always resets after notifying, while Done resets only if the callback
 * returns true, so returning false keeps the preview on screen. The callback must be set through
 * setImagePreviewInterface before either button is tapped.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.github.chrisbanes.photoview.PhotoView;

public class LOCImagePreview {
    private Activity mActivity;
    private View mRootView;
    private PhotoView mImageView;
    private LinearLayout mRetakeView;
    private LinearLayout mDoneView;
    private TextView mMessage;

    private LOCImagePreviewInterface mImagePreviewInterface;
    private int mPreviewType;
    /**
     * Holds the shown bitmap until resetView sets it to null.
     */
    private Bitmap mBitmap;

    private View.OnClickListener mRetakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mImagePreviewInterface.OnActionRetake(mPreviewType, mBitmap);
            resetView();
        }
    };

    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A false return leaves the preview and its bitmap in place, for example so the user
            // can try again.
            if(mImagePreviewInterface.OnActionDone(mPreviewType, mBitmap)) {
                resetView();
            }
        }
    };

    public interface LOCImagePreviewInterface {
        boolean OnActionDone(int previewType, Bitmap bitmap);
        void OnActionRetake(int previewType, Bitmap bitmap);
    }

    public LOCImagePreview(Activity activity, View parentView)  {
        mActivity = activity;

        mRootView = parentView;

        mImageView = (PhotoView) mRootView.findViewById(R.id.imageView);
        mRetakeView = (LinearLayout) mRootView.findViewById(R.id.retake);
        mDoneView = (LinearLayout) mRootView.findViewById(R.id.done);
        mMessage = (TextView) mRootView.findViewById(R.id.message);

        mRetakeView.setOnClickListener(mRetakeClickListener);
        mDoneView.setOnClickListener(mDoneClickListener);

        setVisibility(View.GONE);
    }

    public void setImagePreviewInterface(LOCImagePreviewInterface imagePreviewInterface) {
        mImagePreviewInterface = imagePreviewInterface;
    }

    public View getView() {
        return mRootView;
    }

    public void showPreview(int previewType, Bitmap bitmap, int rotation) {
        mPreviewType = previewType;
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        // View rotation is in degrees, so a value of 90 turns the image a quarter turn clockwise.
        mImageView.setRotation(rotation);
        setVisibility(View.VISIBLE);

        // Preview type 1 only needs a clear picture; other types must also be readable
        if(mPreviewType == 1) {
            mMessage.setText("Please ensure the picture is clear");
        } else {
            mMessage.setText("Please ensure the picture is clear and readable");
        }
    }

    public void setVisibility(int visibility) {
        mRootView.setVisibility(visibility);
    }

    /**
     * Drops the bitmap references from this object and the PhotoView, then hides the preview.
     */
    void resetView() {
        mBitmap = null;
        mImageView.setImageBitmap(null);
        setVisibility(View.GONE);
    }
}
