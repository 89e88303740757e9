/*
 * Finds nails in each camera preview frame and repaints them in a chosen colour, with shading and
 * an optional pattern, for display on an overlay. onPreviewSizeChosen loads a nail-detection model
 * and a nail-segmentation model, sizes the working bitmaps and builds the transforms between the
 * preview, the square model crop and the upright frame. processImage copies the frame into
 * rgbFrameBitmap, scales it into croppedBitmap, and then works in the background. getRecognition
 * turns detections into square frame regions with 64x64 masks, and ModifyBmp paints each mask onto
 * a copy of the frame. The painted frame is rotated and handed to the tracker, which draws it when
 * the overlay redraws. Subclasses supply the camera frames, the background thread, preview sizes,
 * screen orientation and the paint colour.
 */
package org.tensorflow.lite.examples.detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.examples.detection.customview.OverlayView;
import org.tensorflow.lite.examples.detection.env.BorderedText;
import org.tensorflow.lite.examples.detection.env.ImageUtils;
import org.tensorflow.lite.examples.detection.env.Logger;
import org.tensorflow.lite.examples.detection.interfaces.CameraCallBacks;
import org.tensorflow.lite.examples.detection.tflite.Classifier;
import org.tensorflow.lite.examples.detection.tflite.TFLiteObjectDetectionAPIModel;
import org.tensorflow.lite.examples.detection.tracking.MultiBoxTracker;
import org.tensorflow.lite.examples.detection.utils.NailPatternResult;

public abstract class DetectorActivityNew extends Fragment implements CameraCallBacks {
  private static final Logger LOGGER = new Logger();

  /**
   * Also the fixed width and height of every nail crop, mask and paint layer in getNailBmp and
   * ModifyBmp, so the segmentation output is read as a 64x64 grid.
   */
  public static final int TF_OD_API_NAIL_SEG_INPUT_SIZE = 64;
  private static final int TF_OD_API_NAIL_DETECT_INPUT_SIZE = 320;
  private static final int TF_OD_API_INPUT_SIZE = 224;
  private static final boolean TF_OD_API_IS_QUANTIZED = false;
  private static final String TF_OD_API_MODEL_FILE = Constants.ModelFileName;
  private static final String NAILSEG_MODEL_FILE = Constants.nailsegModelFileName;
  private static final String NAILDETECT_MODEL_FILE = Constants.naildetectModelFileName;
  private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/result_model.txt";

  // Minimum detection confidence to track a detection.
  private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
  private static final boolean MAINTAIN_ASPECT = false;
  private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);
  private static final boolean SAVE_PREVIEW_BITMAP = false;
  private static final float TEXT_SIZE_DIP = 10;

  private Integer sensorOrientation;

  private Classifier detector;
  /**
   * Static, so they are shared by every instance and reached by the static helpers only through
   * parameters; setUseNNAPI and setNumThreads change both.
   */
  private static Classifier nailDetectDetector;
  private static Classifier nailSegDetector;

  private long lastProcessingTimeMs;
  private long lastNativeTimeMs;
  private long lastInferenceTimeMs;
  private Bitmap rgbFrameBitmap = null;
  private Bitmap croppedBitmap = null;
  private Bitmap cropCopyBitmap = null;
  private Matrix frameToRotateTransform;
  private Matrix frameToCropTransform;
  private Matrix cropToFrameTransform;

  /**
   * Set when a frame is taken and cleared only when its background work ends, so at most one frame
   * is processed at a time and croppedBitmap is not overwritten mid-inference.
   */
  private boolean computingDetection = false;

  private long timestamp = 0;

  private MultiBoxTracker tracker;

  private BorderedText borderedText;
  OverlayView  trackingOverlay;

  @Override
  public void onPreviewSizeChosen(final Size size, final int rotation) {

    final float textSizePx =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
    borderedText = new BorderedText(textSizePx);
    borderedText.setTypeface(Typeface.MONOSPACE);

    tracker = new MultiBoxTracker(requireContext());

    // Stays 224 unless both models load, in which case the crop matches the 320 detector input.
    int cropSize = TF_OD_API_INPUT_SIZE;

    try {
      nailSegDetector = TFLiteObjectDetectionAPIModel.create(requireContext().getAssets(),NAILSEG_MODEL_FILE, TF_OD_API_NAIL_SEG_INPUT_SIZE, TF_OD_API_IS_QUANTIZED);
      nailDetectDetector =TFLiteObjectDetectionAPIModel.create(requireContext().getAssets(),NAILDETECT_MODEL_FILE, TF_OD_API_NAIL_DETECT_INPUT_SIZE, TF_OD_API_IS_QUANTIZED);
      cropSize = TF_OD_API_NAIL_DETECT_INPUT_SIZE;
    } catch (final IOException e) {
      e.printStackTrace();
      LOGGER.e(e, "Exception initializing classifier!");

      Toast toast =
          Toast.makeText(
              requireContext().getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
      toast.show();
      requireActivity().finish();
    }
    setPreviewWidth(size.getWidth());
    setPreviewHeight(size.getHeight());


    // For example, a camera rotation of 90 with a screen orientation of 0 gives 90.
    sensorOrientation = rotation - getScreenOrientation();
    LOGGER.i("Camera orientation relative to screen canvas: %d", sensorOrientation);

    LOGGER.i("Initializing at size %dx%d", getPreviewWidth(), getPreviewHeight());
    rgbFrameBitmap = Bitmap.createBitmap(getPreviewWidth(), getPreviewHeight(), Bitmap.Config.ARGB_8888);
    // Maps the preview size to its transposed size, for example 640x480 to 480x640, so that
    // processImage can turn the painted frame upright.
    frameToRotateTransform =
        ImageUtils.getTransformationMatrix(
            getPreviewWidth(), getPreviewHeight(),
            getPreviewHeight(), getPreviewWidth(),
            sensorOrientation, MAINTAIN_ASPECT);

    croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);

    frameToCropTransform =
        ImageUtils.getTransformationMatrix(
            getPreviewWidth(), getPreviewHeight(),
            cropSize, cropSize,
            sensorOrientation, MAINTAIN_ASPECT);

    // Inverse of the frame-to-crop mapping, used to carry boxes found in crop pixels back to
    // preview pixels.
    cropToFrameTransform = new Matrix();
    frameToCropTransform.invert(cropToFrameTransform);

    // Needs the fragment's view to exist, so the preview size must be chosen after the view is
    // created.
    trackingOverlay = getView().findViewById(com.nailsroom.app.R.id.tracking_overlay);
    trackingOverlay.addCallback(
        new OverlayView.DrawCallback() {
          @Override
          public void drawCallback(final Canvas canvas) {
            // The subclass colour getters are read again on every overlay redraw.
            tracker.draw(canvas,getR(),getG(),getB());
          }
        });

    tracker.setFrameConfiguration(getPreviewWidth(), getPreviewHeight(), sensorOrientation);
  }
  protected abstract int getR();
  protected abstract int getG();
  protected abstract int getB();

  @Override
  public void processImage() {
    // Counts every frame, including those dropped below, so the tracker's timestamps keep
    // increasing.
    ++timestamp;
    final long currTimestamp = timestamp;
    trackingOverlay.postInvalidate();
    // No mutex needed as this method is not reentrant.
    if(computingDetection)
    {
      readyForNextImage();
      return;
    }

    computingDetection = true;

    // The frame is copied before readyForNextImage is called.
    rgbFrameBitmap.setPixels(getRgbBytes(), 0, getPreviewWidth(), 0, 0, getPreviewWidth(), getPreviewHeight());
    readyForNextImage();
    final Canvas canvas = new Canvas(croppedBitmap);
    // Done on the calling thread; the background task reads croppedBitmap and rgbFrameBitmap, and
    // later frames are dropped until it finishes, so they are not redrawn meanwhile.
    canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);
    runInBackground(() -> {
      try {
        ArrayList<NailPatternResult> infoList=getRecognition(croppedBitmap,rgbFrameBitmap,cropToFrameTransform,nailDetectDetector,nailSegDetector);
        // A mutable copy, so painting leaves rgbFrameBitmap as the camera frame and a Canvas can
        // draw on it.
        Bitmap newFrmBmp=rgbFrameBitmap.copy(Bitmap.Config.ARGB_8888, true);
        for(int i=0;i<infoList.size();i++)
        {
          // Each detected nail is painted in turn onto the same bitmap; -90 turns the pattern to
          // match the frame before it is rotated upright.
          newFrmBmp=ModifyBmp(newFrmBmp,infoList.get(i),-90);
        }
        // Width and height are swapped to receive the frame rotated by frameToRotateTransform.
        Bitmap rotatedFrmBmp =Bitmap.createBitmap(newFrmBmp.getHeight(), newFrmBmp.getWidth(),Bitmap.Config.ARGB_8888);
        final Canvas rotatedCanvas = new Canvas(rotatedFrmBmp);
        rotatedCanvas.drawBitmap(newFrmBmp, frameToRotateTransform, null);
        // Passes no detection list, only the painted upright frame.
        tracker.trackResults(null,currTimestamp, rotatedFrmBmp);
        trackingOverlay.postInvalidate();
      } catch (Exception e) {
        LOGGER.e(e, "Exception!");
      } finally {
        // Cleared last, also after a failed frame, so the next frame is only accepted once the
        // overlay has this result and a failure does not stop detection.
        computingDetection=false;
      }
    });
  }
  /**
   * Runs the detector on the crop and keeps only results that have a location and a confidence of
   * at least 0.5, in detector order; each kept one yields a frame region, its 64x64 crop and its
   * segmentation mask.
   */
  public static ArrayList<NailPatternResult> getRecognition(Bitmap croppedBitmap,Bitmap rgbFrameBitmap,Matrix cropToFrameTransform,Classifier nailDetectDetector,Classifier nailSegDetector)
  {
    ArrayList<NailPatternResult> nailDetectRes=new ArrayList<NailPatternResult>();
    final long startTime = System.currentTimeMillis();
    final List<Classifier.Recognition> results = nailDetectDetector.detectNailDetect(croppedBitmap);
    final long lastProcessingTimeMs = System.currentTimeMillis() - startTime;

    // Logs the detector time in milliseconds.
    Log.e("Total Spend:",String.valueOf(lastProcessingTimeMs));
    for (final Classifier.Recognition result : results) {
      final RectF location = result.getLocation();
      if (location != null && result.getConfidence() >= MINIMUM_CONFIDENCE_TF_OD_API)
      {
        // Changes the recognition's own RectF in place, from crop pixels to preview pixels.
        cropToFrameTransform.mapRect(location);
        // Square region centred on the detection, clamped to the frame
        float rectSize=Math.max(location.width(),location.height())*0.8f;
        float mx=(location.left+location.right)/2.0f;
        float my=(location.top+location.bottom)/2.0f;
        Rect nailRec=new Rect((int)(mx-rectSize),(int)(my-rectSize),(int)(mx+rectSize),(int)(my+rectSize));
        // Clamping can make the region narrower than square near an edge; getNailBmp then
        // stretches it to 64x64.
        if(nailRec.left<0){nailRec.left=0;}
        if(nailRec.top<0){nailRec.top=0;}
        if(nailRec.right>=rgbFrameBitmap.getWidth()){nailRec.right=rgbFrameBitmap.getWidth();}
        if(nailRec.bottom>=rgbFrameBitmap.getHeight()){nailRec.bottom=rgbFrameBitmap.getHeight();}
        NailPatternResult npr=new NailPatternResult();
        npr.nailRec=nailRec;
        // The segmentation model sees the region scaled to its input size, and its mask is later
        // stretched back over nailRec.
        npr.nailBmp=getNailBmp(nailRec,rgbFrameBitmap);
        npr.nailMask=nailSegDetector.detectNailSeg(npr.nailBmp);
        nailDetectRes.add(npr);
      }
    }
    return nailDetectRes;
  }
  static Bitmap getNailBmp(Rect rect,Bitmap rgbFrameBitmap)
  {
    Bitmap nailbmp=Bitmap.createBitmap(rgbFrameBitmap, rect.left, rect.top,rect.width(), rect.height());
    // Rotation 0 and no aspect keeping: the crop is scaled straight to 64x64.
    Matrix nailToCropTransform=ImageUtils.getTransformationMatrix(nailbmp.getWidth(), nailbmp.getHeight(),TF_OD_API_NAIL_SEG_INPUT_SIZE, TF_OD_API_NAIL_SEG_INPUT_SIZE,0,false);
    Bitmap croppedBmp = Bitmap.createBitmap(TF_OD_API_NAIL_SEG_INPUT_SIZE, TF_OD_API_NAIL_SEG_INPUT_SIZE, Bitmap.Config.ARGB_8888);
    Canvas cv=new Canvas(croppedBmp);
    cv.drawBitmap(nailbmp, nailToCropTransform, null);
    return croppedBmp;
  }
  // Paints the nail mask in the selected colour, adds grey shading and, if set, the pattern.
  public static Bitmap ModifyBmp(Bitmap raw,NailPatternResult npr,int rotateDegree) {
    // Builds three 64x64 layers, each drawn into npr.nailRec of raw: the colour fill, white
    // shading, and the pattern clipped to that shading; raw is changed in place and returned.
    int W= TF_OD_API_NAIL_SEG_INPUT_SIZE;
    int H=TF_OD_API_NAIL_SEG_INPUT_SIZE;
    Bitmap nailShapeBmp=Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    String colorPath = AppController.Companion.getNailColorSelected();
    int color = Color.parseColor(colorPath);

    int alpha=Color.alpha(color);
    int red=Color.red(color);
    int green=Color.green(color);
    int blue=Color.blue(color);

    int []pixels=new int[W*H];
    for(int i=0;i<W;i++)
    {
      for(int j=0;j<H;j++)
      {
        // i is the row and j the column of mask[i][j][0]; the colour's alpha is scaled by the mask
        // value, so alpha 255 at mask 0.5 gives 127.
        pixels[i*W+j]=Color.argb((int)(alpha*npr.nailMask[i][j][0]),red,green,blue);
      }
    }
    nailShapeBmp.setPixels(pixels, 0, W, 0, 0, W, H);
    try
    {
      Canvas canvas = new Canvas(raw);
      Rect src=new Rect(0,0,nailShapeBmp.getWidth(),nailShapeBmp.getHeight());
      // The 64x64 layer is stretched to the region's size in the frame.
      canvas.drawBitmap(nailShapeBmp, src, npr.nailRec, null);
    }
    catch (Exception e) {}

    // The same bitmap as the colour layer; this is safe only because the colour layer has already
    // been drawn onto raw before its pixels are replaced.
    Bitmap maskShadowLines=nailShapeBmp;
    Bitmap grayNailBmp=Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    Canvas cv=new Canvas(grayNailBmp);
    Paint paint=new Paint();
    ColorMatrix cm=new ColorMatrix();
    // Saturation 0 makes the copy greyscale, so its red channel is the grey level.
    cm.setSaturation(0);
    ColorMatrixColorFilter f=new ColorMatrixColorFilter(cm);
    paint.setColorFilter(f);
    cv.drawBitmap(npr.nailBmp, 0, 0, paint);
    for(int i=0;i<W;i++)
    {
      for(int j=0;j<H;j++)
      {
        // getPixel takes x then y, so (j,i) matches mask[i][j]; grey 200 at mask 1 gives a white
        // pixel with alpha 100.
        pixels[i*W+j]=Color.argb((int)(Color.red(grayNailBmp.getPixel(j,i))/2* npr.nailMask[i][j][0]),255,255,255);
      }
    }
    maskShadowLines.setPixels(pixels, 0, W, 0, 0, W, H);
    try
    {
      Canvas canvas = new Canvas(raw);
      Rect src=new Rect(0,0,maskShadowLines.getWidth(),maskShadowLines.getHeight());
      canvas.drawBitmap(maskShadowLines, src, npr.nailRec, null);
    }
    catch (Exception e){}

    Bitmap patternBmp = AppController.Companion.getPatternBitmap();
    if(patternBmp != null)
    {
      try
      {
        Bitmap designBmp=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888);
        // processImage passes -90, so the pattern is turned and fitted into 64x64 before it is
        // scaled.
        if(rotateDegree!=0)
        {
          Matrix origToDesignTrans=ImageUtils.getTransformationMatrix(patternBmp.getWidth(), patternBmp.getHeight(),W,H,rotateDegree,false);
          final Canvas canvas = new Canvas(designBmp);
          canvas.drawBitmap(patternBmp, origToDesignTrans, null);
          patternBmp=designBmp;
        }

        // The pattern fills the centre 60 percent; for 64 that is (12,12) to (51,51) after
        // truncation.
        float scaleRatio=0.6f;
        Bitmap scaledPtnBmp=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888);
        Rect src0=new Rect(0,0,patternBmp.getWidth(),patternBmp.getHeight());
        Rect dst0=new Rect((int)(W*(1- scaleRatio)/2f),(int)(H*(1- scaleRatio)/2f),
                (int)(W*(1+ scaleRatio)/2),(int)(H*(1+ scaleRatio)/2));
        Canvas canvas=new Canvas(scaledPtnBmp);
        canvas.drawBitmap(patternBmp, src0, dst0, null);

        Bitmap thumb_result = Bitmap.createBitmap(maskShadowLines.getWidth(),
                maskShadowLines.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas thumb_canvas = new Canvas(thumb_result);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the pattern already drawn only where the shading layer has alpha, weighted
        // by that alpha, so the pattern follows the nail shape and its shading.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        thumb_canvas.drawBitmap(scaledPtnBmp, 0, 0, null);
        thumb_canvas.drawBitmap(maskShadowLines, 0, 0, paint2);
        paint2.setXfermode(null);

        Canvas canvas2 = new Canvas(raw);
        Rect src2=new Rect(0,0,thumb_result.getWidth(),thumb_result.getHeight());
        canvas2.drawBitmap(thumb_result, src2, npr.nailRec, null);

      }
      catch (Exception e){}
    }

    return raw;
  }


  @Override
  public Size getDesiredPreviewFrameSize() {
    return DESIRED_PREVIEW_SIZE;
  }

  @Override
  public void setUseNNAPI(final boolean isChecked) { runInBackground(() -> { nailDetectDetector.setUseNNAPI(isChecked); nailSegDetector.setUseNNAPI(isChecked); }); }

  @Override
  public void setNumThreads(final int numThreads) { runInBackground(() -> { nailDetectDetector.setNumThreads(numThreads); nailSegDetector.setNumThreads(numThreads); }); }

  protected abstract void runInBackground(final Runnable r);
  protected abstract void readyForNextImage();
  protected abstract int[] getRgbBytes();
  protected abstract int getScreenOrientation();
  protected abstract void showInference(String inferenceTime);
  protected abstract void showCropInfo(String imageInfo);
  protected abstract void showFrameInfo(String frameInfo);
  protected abstract void setPreviewHeight(int height);
  protected abstract void setPreviewWidth(int width);
  protected abstract int getPreviewHeight();
  protected abstract int getPreviewWidth();
  @Override
  public int getLayoutId() { return R.layout.camera_connection_fragment_tracking; }
}
