package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's {@code org.tensorflow.lite.Interpreter} (the served
 * tensorflow-lite AAR's native library is built for Android's libc and cannot load on the JVM).
 *
 * <p>It runs no network. It keeps the model buffer it is given and, on each run, fills the output
 * arrays it is given from the input pixels by this rule:
 *
 * <ul>
 *   <li>Input: one square RGB image in a ByteBuffer, row by row, R, G, B per pixel; 4-byte floats
 *       ((value - 127.5) / 127.5) when the buffer holds a whole square of float pixels, else one
 *       byte per channel. A pixel's brightness is the mean of its three channels on the 0..255
 *       scale.
 *   <li>Detection model, told by its four outputs {@code float[1][N][4]} boxes, {@code
 *       float[1][N]} classes, {@code float[1][N]} scores, {@code float[1]} count: the pixels at
 *       least {@link #CLEARLY_BRIGHTER} brighter than the frame's mean brightness, when there are
 *       any, give one detection: the box around them ([top, left, bottom, right] in 0..1), class 0,
 *       score 1, count 1. Otherwise the count is 0. All other entries are 0.
 *   <li>Segmentation model, told by its one output {@code float[1][H][W][C]}: channel 0 of each
 *       pixel is 1.0 where the pixel is brighter than the image's mean brightness, else 0.
 * </ul>
 */
public final class Interpreter implements AutoCloseable {
  /** Brightness margin (0..255 scale) over the frame's mean that counts as clearly brighter. */
  private static final float CLEARLY_BRIGHTER = 40f;

  /** Settings a real interpreter runs with; the stand-in only keeps them. */
  public static class Options {
    int numThreads = -1;
    boolean useNNAPI = false;

    public Options setNumThreads(int numThreads) {
      this.numThreads = numThreads;
      return this;
    }

    public Options setUseNNAPI(boolean useNNAPI) {
      this.useNNAPI = useNNAPI;
      return this;
    }
  }

  private ByteBuffer model;

  public Interpreter(ByteBuffer byteBuffer, Options options) {
    if (byteBuffer == null || byteBuffer.capacity() == 0) {
      throw new IllegalArgumentException("Model ByteBuffer is empty.");
    }
    this.model = byteBuffer;
  }

  public void run(Object input, Object output) {
    Map<Integer, Object> outputs = new HashMap<>();
    outputs.put(0, output);
    runForMultipleInputsOutputs(new Object[] {input}, outputs);
  }

  public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    if (model == null) {
      throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
    }
    if (inputs == null || inputs.length != 1 || !(inputs[0] instanceof ByteBuffer)) {
      throw new IllegalArgumentException("The stand-in takes one ByteBuffer image input.");
    }
    ByteBuffer input = (ByteBuffer) inputs[0];
    if (outputs.size() == 4
        && outputs.get(0) instanceof float[][][]
        && outputs.get(1) instanceof float[][]
        && outputs.get(2) instanceof float[][]
        && outputs.get(3) instanceof float[]) {
      detect(
          readBrightness(input, -1),
          (float[][][]) outputs.get(0),
          (float[][]) outputs.get(1),
          (float[][]) outputs.get(2),
          (float[]) outputs.get(3));
    } else if (outputs.size() == 1 && outputs.get(0) instanceof float[][][][]) {
      float[][][][] mask = (float[][][][]) outputs.get(0);
      segment(readBrightness(input, mask[0].length * mask[0][0].length), mask);
    } else {
      throw new IllegalArgumentException("Outputs match neither the detection nor the segmentation model.");
    }
  }

  public void close() {
    model = null;
  }

  /** Boxes the clearly bright pixels into detection 0. */
  private static void detect(
      float[][] brightness, float[][][] boxes, float[][] classes, float[][] scores, float[] count) {
    int side = brightness.length;
    float threshold = mean(brightness) + CLEARLY_BRIGHTER;
    int top = side, left = side, bottom = -1, right = -1;
    for (int y = 0; y < side; y++) {
      for (int x = 0; x < side; x++) {
        if (brightness[y][x] >= threshold) {
          top = Math.min(top, y);
          left = Math.min(left, x);
          bottom = Math.max(bottom, y);
          right = Math.max(right, x);
        }
      }
    }
    for (int i = 0; i < boxes[0].length; i++) {
      Arrays.fill(boxes[0][i], 0f);
      classes[0][i] = 0f;
      scores[0][i] = 0f;
    }
    if (bottom < 0) {
      count[0] = 0f;
      return;
    }
    boxes[0][0][0] = top / (float) side;
    boxes[0][0][1] = left / (float) side;
    boxes[0][0][2] = (bottom + 1) / (float) side;
    boxes[0][0][3] = (right + 1) / (float) side;
    scores[0][0] = 1f;
    count[0] = 1f;
  }

  /** Marks channel 0 of each pixel brighter than the mean. */
  private static void segment(float[][] brightness, float[][][][] mask) {
    float mean = mean(brightness);
    for (int y = 0; y < mask[0].length; y++) {
      for (int x = 0; x < mask[0][y].length; x++) {
        mask[0][y][x][0] = brightness[y][x] > mean ? 1f : 0f;
      }
    }
  }

  private static float mean(float[][] brightness) {
    double sum = 0;
    int n = 0;
    for (float[] row : brightness) {
      for (float b : row) {
        sum += b;
        n++;
      }
    }
    return n == 0 ? 0f : (float) (sum / n);
  }

  /**
   * Reads the square image in {@code input} as per-pixel brightness [row][column] on the 0..255
   * scale. {@code pixels} is the pixel count when the outputs tell it, else -1.
   */
  private static float[][] readBrightness(ByteBuffer input, int pixels) {
    int capacity = input.capacity();
    boolean isFloat;
    if (pixels > 0) {
      isFloat = capacity == pixels * 3 * 4;
    } else {
      isFloat = capacity % 12 == 0 && isSquare(capacity / 12);
      pixels = capacity / (isFloat ? 12 : 3);
    }
    int side = (int) Math.round(Math.sqrt(pixels));
    if (side * side * 3 * (isFloat ? 4 : 1) != capacity) {
      throw new IllegalArgumentException("Input is not a square RGB image: " + capacity + " bytes.");
    }
    float[][] brightness = new float[side][side];
    for (int y = 0; y < side; y++) {
      for (int x = 0; x < side; x++) {
        int p = (y * side + x) * 3;
        float sum = 0f;
        for (int c = 0; c < 3; c++) {
          sum += isFloat
              ? input.getFloat((p + c) * 4) * 127.5f + 127.5f
              : (input.get(p + c) & 0xFF);
        }
        brightness[y][x] = sum / 3f;
      }
    }
    return brightness;
  }

  private static boolean isSquare(int n) {
    int s = (int) Math.round(Math.sqrt(n));
    return s * s == n;
  }
}
