package org.tensorflow.lite.examples.detection.env;

import android.graphics.Matrix;

/**
 * Image helpers for the camera pipeline: the matrix that maps a frame onto a model input (or
 * back), and YUV -> ARGB_8888 conversion of camera frames (NV21 from android.hardware.Camera, the
 * three planes of a camera2 YUV_420_888 image).
 */
public class ImageUtils {
  // Largest channel value of the fixed-point (10-bit fraction) YUV -> RGB conversion below.
  static final int kMaxChannelValue = 262143;

  private ImageUtils() {}

  /**
   * Bytes of one YUV 4:2:0 frame: a full-size Y plane plus U and V at half width and half height
   * (rounded up). For 640x480 that is 307200 + 153600 = 460800.
   */
  public static int getYUVByteSize(final int width, final int height) {
    final int ySize = width * height;
    final int uvSize = ((width + 1) / 2) * ((height + 1) / 2) * 2;
    return ySize + uvSize;
  }

  /**
   * Converts an NV21 (YUV420SP) frame: width*height bytes of Y, then interleaved V,U pairs, one
   * pair per 2x2 block of pixels.
   */
  public static void convertYUV420SPToARGB8888(
      byte[] input, int width, int height, int[] output) {
    final int frameSize = width * height;
    int yp = 0;
    for (int j = 0; j < height; j++) {
      int uvp = frameSize + (j >> 1) * width;
      int u = 0;
      int v = 0;
      for (int i = 0; i < width; i++, yp++) {
        final int y = 0xff & input[yp];
        if ((i & 1) == 0) {
          v = 0xff & input[uvp++];
          u = 0xff & input[uvp++];
        }
        output[yp] = YUV2RGB(y, u, v);
      }
    }
  }

  /**
   * Converts a frame given as separate Y, U and V planes with their row strides; U and V share the
   * same row and pixel stride (the camera2 YUV_420_888 layout).
   */
  public static void convertYUV420ToARGB8888(
      byte[] yData,
      byte[] uData,
      byte[] vData,
      int width,
      int height,
      int yRowStride,
      int uvRowStride,
      int uvPixelStride,
      int[] out) {
    int yp = 0;
    for (int j = 0; j < height; j++) {
      final int pY = yRowStride * j;
      final int pUV = uvRowStride * (j >> 1);
      for (int i = 0; i < width; i++) {
        final int uvOffset = pUV + (i >> 1) * uvPixelStride;
        out[yp++] = YUV2RGB(0xff & yData[pY + i], 0xff & uData[uvOffset], 0xff & vData[uvOffset]);
      }
    }
  }

  /** BT.601 video-range YUV to an opaque ARGB pixel, in 10-bit fixed point. */
  private static int YUV2RGB(int y, int u, int v) {
    y = Math.max(y - 16, 0);
    u -= 128;
    v -= 128;

    final int y1192 = 1192 * y;
    int r = y1192 + 1634 * v;
    int g = y1192 - 833 * v - 400 * u;
    int b = y1192 + 2066 * u;

    r = Math.min(Math.max(r, 0), kMaxChannelValue);
    g = Math.min(Math.max(g, 0), kMaxChannelValue);
    b = Math.min(Math.max(b, 0), kMaxChannelValue);

    return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
  }

  /**
   * Returns a matrix that takes a srcWidth x srcHeight frame, turns it by applyRotation degrees
   * about its centre (a multiple of 90) and scales it onto a dstWidth x dstHeight frame. With
   * maintainAspectRatio the larger of the two scale factors is used for both axes (the frame
   * covers the destination and may be cut); otherwise each axis is stretched on its own. For 90
   * and 270 degrees the source's width runs along the destination's height.
   */
  public static Matrix getTransformationMatrix(
      final int srcWidth,
      final int srcHeight,
      final int dstWidth,
      final int dstHeight,
      final int applyRotation,
      final boolean maintainAspectRatio) {
    final Matrix matrix = new Matrix();

    if (applyRotation != 0) {
      // Rotate about the source's centre.
      matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
      matrix.postRotate(applyRotation);
    }

    // After a quarter turn the source's width and height swap.
    final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
    final int inWidth = transpose ? srcHeight : srcWidth;
    final int inHeight = transpose ? srcWidth : srcHeight;

    if (inWidth != dstWidth || inHeight != dstHeight) {
      final float scaleFactorX = dstWidth / (float) inWidth;
      final float scaleFactorY = dstHeight / (float) inHeight;
      if (maintainAspectRatio) {
        final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
        matrix.postScale(scaleFactor, scaleFactor);
      } else {
        matrix.postScale(scaleFactorX, scaleFactorY);
      }
    }

    if (applyRotation != 0) {
      // Move the centre to the destination's centre.
      matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
    }

    return matrix;
  }
}
