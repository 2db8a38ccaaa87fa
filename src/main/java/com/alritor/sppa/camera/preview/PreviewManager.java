/*
 * Builds the aspect-fitted texture view for the camera preview and reports when it is ready. When
 * its SurfaceTexture becomes available, it applies a rotation transform, keeps the texture and
 * signals PREVIEW to the listener. Callers then take a Surface, the hosting window and the view's
 * window position from it to draw and copy frames.
 */
package com.alritor.sppa.camera.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;

import com.alritor.sppa.camera.controller.CameraController;
import com.alritor.sppa.camera.controller.ControllerListener;
import com.alritor.sppa.camera.util.AppConfig;

// 카메라 프리뷰 관련 메니저
public class PreviewManager {

    public AutoFitTextureView textureView;
    private SurfaceTexture surfaceTexture;

    private ControllerListener listener;

    private Context context;

    // 프리뷰 사이즈
    private Size previewSize = new Size(AppConfig.previewWidth, AppConfig.previewHeight);
    // 프리뷰 버퍼 사이즈
    private Size defaultBufferSize = new Size(AppConfig.pictureWidth, AppConfig.pictureHeight);

    /**
     * The view is created at once, but getSurface works only after the texture-available callback
     * has stored surfaceTexture.
     */
    public PreviewManager(Context context, ControllerListener listener) {
        this.context = context;
        this.listener = listener;

        setupTextureView();
    }

    /**
     * Rotates by the display rotation constant times 90 (ROTATION_90 gives 90) about the view
     * centre, then sets the buffer to the picture size; callers pass the preview size, not the
     * size the callback receives.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) {
            return;
        }
        int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        int tmpRotate = rotation * 90;
        matrix.postRotate(tmpRotate, viewRect.centerX(), viewRect.centerY());
        textureView.setTransform(matrix);
        textureView.getSurfaceTexture().setDefaultBufferSize(defaultBufferSize.getWidth(), defaultBufferSize.getHeight());
    }

    // TextureView 셋업
    private void setupTextureView() {
        // TextureView에 프레임이 올때마다지속적으로 카메라 피드를 표시하기 위해 SurfaceTexture를 사용
        textureView = new AutoFitTextureView(context);
        textureView.setAspectRatio(AppConfig.previewWidth, AppConfig.previewHeight);
        // TextureView의 SurfaceTexture가 사용 가능하지 여부 수신하기 위해 리스너 설정
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            // TextureView 가 이미 사용 가능할 때 사용
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Transform first, then the stored texture, then PREVIEW, so listeners reacting to
                // PREVIEW can already call getSurface.
                configureTransform(previewSize.getWidth(), previewSize.getHeight());
                surfaceTexture = texture;
                listener.onStateChanged(CameraController.MeasureState.PREVIEW);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the view release the texture itself.
                return true;
            }

            // TextureView 가 변경되었을 때
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                configureTransform(previewSize.getWidth(), previewSize.getHeight());
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public Surface getSurface() {
        // Each call wraps the stored texture in a new Surface.
        return new Surface(surfaceTexture);
    }

    public Window getWindow() {
        // The view's context is cast to Activity to reach its window.
        return ((Activity)textureView.getContext()).getWindow();
    }

    public int[] getWindowLocation() {
        int[] windowLocation = new int[2];
        // Fills the pair with the view's top-left in window coordinates; a view placed below an
        // 80-pixel bar at the left edge yields {0, 80}.
        textureView.getLocationInWindow(windowLocation);

        return windowLocation;
    }
}
