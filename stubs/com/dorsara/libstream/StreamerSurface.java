// Stand-in for the outside streaming library: the streamer whose video comes in through a
// Surface. No encoder: the Surface is an ImageReader's, which takes the frames drawn into it.
package com.dorsara.libstream;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;

public class StreamerSurface extends Streamer {
    private ImageReader mImageReader;

    /**
     * Makes the input Surface for getEncoderSurface, then reports STARTED (FAILED when it can't).
     */
    public void startVideoCapture() {
        CAPTURE_STATE state = CAPTURE_STATE.STARTED;
        try {
            mImageReader = ImageReader.newInstance(mVideoConfig.videoSize.width,
                    mVideoConfig.videoSize.height, PixelFormat.RGBA_8888, 2);
            // Frames are taken and dropped as they come, so the producer never stalls.
            mImageReader.setOnImageAvailableListener(reader -> {
                android.media.Image image = reader.acquireLatestImage();
                if (image != null) {
                    image.close();
                }
            }, mHandler);
        } catch (RuntimeException e) {
            mImageReader = null;
            state = CAPTURE_STATE.FAILED;
        }
        final CAPTURE_STATE result = state;
        post(() -> mListener.onVideoCaptureStateChanged(result));
    }

    public Surface getEncoderSurface() {
        return mImageReader == null ? null : mImageReader.getSurface();
    }

    @Override
    public void release() {
        super.release();
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
