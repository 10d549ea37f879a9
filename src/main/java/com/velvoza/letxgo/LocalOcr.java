/*
 * Connects a Flutter method channel to on-device text recognition. "pickImage" opens the system
 * document picker; onActivityResult then copies the chosen image into the cache and answers with
 * the copy's path. "recognize" decodes an image file into an upright ARGB_8888 bitmap whose longer
 * side is capped near 2560 pixels, then passes it to a native recognizer and answers with the
 * returned text. Slow work runs on one background thread, and every answer is posted back to the
 * UI thread. The host activity must forward onActivityResult and call dispose, and pendingResult
 * allows only one pick at a time.
 */
package com.velvoza.letxgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalOcr {

  @NotNull
  public static final Companion Companion = new Companion();
  /**
   * onActivityResult uses this code to recognise the picker's answer, and returns false for any
   * other code so the host can handle it.
   */
  public static final int REQUEST_CODE_PICK_IMAGE = 4841;
  @NotNull
  public final Activity activity;
  @NotNull
  public final MethodChannel channel;
  /**
   * Set by pickImage and cleared by onActivityResult or dispose; while it is non-null, a second
   * pickImage is refused with "busy".
   */
  @Nullable
  public MethodChannel.Result pendingResult;
  /**
   * With a single thread, image copies and recognitions run one at a time, in the order they were
   * submitted, off the UI thread.
   */
  public final ExecutorService executor;

  public LocalOcr(@NotNull Activity activity, @NotNull BinaryMessenger messenger) {
    this.activity = activity;
    this.executor = Executors.newSingleThreadExecutor();
    this.channel = new MethodChannel(messenger, "com.velvoza.letxgo/local_ocr");
    // Remove images left in the cache by earlier picks
    File[] leftoverFiles = activity.getCacheDir().listFiles(LocalOcr::isOcrInput);
    // listFiles returns null when the cache directory cannot be listed, so cleanup is then
    // skipped.
    if (leftoverFiles != null) {
      for (int i = 0; i < leftoverFiles.length; i++) {
        leftoverFiles[i].delete();
      }
    }
    // The handler is registered last, so calls only arrive once every field is set.
    this.channel.setMethodCallHandler((call, result) -> handleMethodCall(
            LocalOcr.this,
            call,
            result) );
  }

  public static final void handleMethodCall(LocalOcr localOcr, MethodCall call, MethodChannel.Result result) {
    String method = call.method;
    if (Intrinsics.areEqual(method, "pickImage")) {
      if (localOcr.pendingResult != null) {
        result.error("busy", "\u8bf7\u5148\u5b8c\u6210\u56fe\u7247\u9009\u62e9", null);
        return;
      }
      // The result is stored before the picker launches so that onActivityResult can find it
      // later.
      localOcr.pendingResult = result;
      try {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        localOcr.activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        return;
      } catch (Exception e) {
        // Clearing the result when the launch fails keeps later picks from being refused as busy.
        localOcr.pendingResult = null;
        result.error("image_error", "\u65e0\u6cd5\u6253\u5f00\u56fe\u7247\u9009\u62e9\u5668", null);
        return;
      }
    }
    if (!Intrinsics.areEqual(method, "recognize")) {
      result.notImplemented();
      return;
    }
    String imagePath = call.argument("imagePath");
    String modelDirectory = call.argument("modelDirectory");
    // Both arguments are required; if either is missing, the call is answered at once and nothing
    // is queued.
    if (imagePath == null || modelDirectory == null) {
      result.error("invalid_arguments", "\u7f3a\u5c11\u8bc6\u522b\u56fe\u7247\u6216\u8d44\u6e90", null);
    } else {
      // The result is answered later, from the background task, through the UI thread.
      localOcr.executor.execute(() -> recognizeInBackground(
              localOcr,
              imagePath,
              modelDirectory,
              result) );
    }
  }

  /**
   * A failure to load or link the native library arrives as a LinkageError and answers
   * engine_error. Any Exception from decoding or recognition answers recognition_error.
   */
  public static void recognizeInBackground(LocalOcr localOcr,
                                           String imagePath,
                                           String modelDirectory,
                                           MethodChannel.Result result) {

    try {
      System.loadLibrary("letxgo_ocr");
      Bitmap bitmap = localOcr.decodeBitmap(new File(imagePath));
      String text;
      try {
        // The native call returns raw bytes, which are decoded as UTF-8 text.
        text = StringsKt.decodeToString(localOcr.recognizeBitmap(bitmap, modelDirectory));
      } finally {
        // Recycling in finally frees the pixel memory even when recognition throws.
        bitmap.recycle();
      }
      // Flutter requires Result methods to be called on the platform (main) thread, so every
      // answer is posted there.
      localOcr.activity.runOnUiThread(() -> deliverRecognitionResult(
              result, text) );
    } catch (Exception e) {
      localOcr.activity.runOnUiThread(() -> reportRecognitionError(
              result) );
    } catch (LinkageError e) {
      localOcr.activity.runOnUiThread(() -> reportEngineError(
              result) );
    }
  }

  public static void deliverRecognitionResult(MethodChannel.Result result, String text) {
    result.success(text);
  }

  public static void reportRecognitionError(MethodChannel.Result result) {
    result.error("recognition_error",
            "\u6587\u5b57\u8bc6\u522b\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u66f4\u6362\u56fe\u7247",
            null);
  }

  public static void reportEngineError(MethodChannel.Result result) {
    result.error("engine_error", "\u5f53\u524d\u8bbe\u5907\u65e0\u6cd5\u542f\u52a8\u6587\u5b57\u8bc6\u522b", null);
  }

  /**
   * Matches the cache copies named by copyPickedImage, so the constructor can delete them.
   */
  public static final boolean isOcrInput(File file) {
    return StringsKt.startsWith(file.getName(), "ocr-input-", false);
  }

  /**
   * Answering an outstanding pick with null means the Dart caller is not left waiting forever.
   * shutdown still lets already queued tasks finish.
   */
  public final void dispose() {
    this.channel.setMethodCallHandler(null);
    MethodChannel.Result pending = this.pendingResult;
    if (pending != null) {
      pending.success(null);
    }
    this.pendingResult = null;
    this.executor.shutdown();
  }

  /**
   * From API 28 (P), ImageDecoder decodes with the size cap set in configureDecoder. Older
   * releases sample with BitmapFactory and apply the EXIF orientation by hand.
   */
  public final Bitmap decodeBitmap(File file) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file),
              (decoder, info, source) -> configureDecoder(decoder, info, source));
      // Any other config, such as RGB_565 or RGBA_F16, is copied to ARGB_8888, the format that is
      // handed to recognizeBitmap.
      if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
        Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        bitmap = converted;
      }
      return bitmap;
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // This first pass reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    options.inSampleSize = 1;
    // Halve the sample until the longer side fits within 2560 pixels
    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2560) {
      options.inSampleSize = options.inSampleSize * 2;
    }
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
    if (decoded == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    // ORIENTATION_NORMAL means no transform. A missing or unreadable EXIF block keeps that value.
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    try {
      orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL);
    } catch (Exception e) {
    }
    // The matrix stays identity for normal, undefined or unknown orientations.
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1.0f, 1.0f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180.0f);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1.0f, -1.0f);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        // A transposed image is rotated 90 degrees and then mirrored horizontally; transverse does
        // the same with -90.
        matrix.setRotate(90.0f);
        matrix.postScale(-1.0f, 1.0f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90.0f);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90.0f);
        matrix.postScale(-1.0f, 1.0f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90.0f);
        break;
    }
    Bitmap oriented = Bitmap.createBitmap(decoded,
            0,
            0,
            decoded.getWidth(),
            decoded.getHeight(),
            matrix,
            true);
    // createBitmap may return the source itself when nothing changes, and that object must not be
    // recycled.
    if (oriented != decoded) {
      decoded.recycle();
    }
    return oriented;
  }

  /**
   * Example: for 5120x3840, the scale is 2560/5120=0.5, so the target size is 2560x1920. When the
   * scale is 1 or more, the image keeps its size.
   */
  public static final void configureDecoder(ImageDecoder imageDecoder,
                                            ImageDecoder.ImageInfo imageInfo,
                                            ImageDecoder.Source source) {

    // ALLOCATOR_SOFTWARE keeps the pixels in ordinary memory so the bitmap can be copied and its
    // pixels read directly rather than living in a hardware buffer.
    imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    double scale = 2560.0d / Math.max(imageInfo.getSize().getWidth(),
            imageInfo.getSize().getHeight());
    if (scale < 1.0d) {
      // Math.max keeps thin images from reaching zero. For 10000x2, the scale is 0.256, the height
      // becomes 0.512, which truncates to 0 and is raised to 1.
      imageDecoder.setTargetSize(Math.max(1, (int) (imageInfo.getSize().getWidth() * scale)),
              Math.max(1, (int) (imageInfo.getSize().getHeight() * scale)));
    }
  }

  /**
   * Returns true for the picker's code even when no result is waiting, so the event counts as
   * handled.
   */
  public final boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
    if (requestCode != REQUEST_CODE_PICK_IMAGE) {
      return false;
    }
    MethodChannel.Result pending = this.pendingResult;
    if (pending == null) {
      return true;
    }
    // Cleared before answering, so a new pick may start while the copy is still running.
    this.pendingResult = null;
    Uri data = intent != null ? intent.getData() : null;
    // A cancel or an empty URI answers null rather than an error.
    if (resultCode != Activity.RESULT_OK || data == null) {
      pending.success(null);
    } else {
      // Copying may be slow for large files, so it runs on the executor instead of the UI thread.
      this.executor.execute(() -> copyPickedImage(
              LocalOcr.this,
              data,
              pending) );
    }
    return true;
  }

  // Copies the picked image into the cache, refusing anything above 32 MB
  public static final void copyPickedImage(LocalOcr localOcr,
                                           Uri uri,
                                           MethodChannel.Result result) {

    // A random UUID name avoids clashes between picks, and the ocr-input- prefix lets the
    // constructor clean up old copies.
    File file = new File(localOcr.activity.getCacheDir(),
            "ocr-input-" + UUID.randomUUID() + ".image");
    try {
      InputStream input = localOcr.activity.getContentResolver().openInputStream(uri);
      try {
        if (input == null) {
          throw new IllegalArgumentException("Required value was null.");
        }
        FileOutputStream output = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[8192];
          // The limit 33554432 is 32 x 1024 x 1024 bytes. The chunk that crosses it throws before
          // it is written, and the partial file is deleted in the outer catch.
          int total = 0;
          while (true) {
            int read = input.read(buffer);
            if (read < 0) {
              break;
            }
            total += read;
            if (total > 33554432) {
              throw new IllegalArgumentException(
                      "\u56fe\u7247\u8d85\u8fc732MB\uff0c\u8bf7\u88c1\u526a\u540e\u91cd\u8bd5");
            }
            output.write(buffer, 0, read);
          }
        } catch (Throwable e) {
          // closeFinally closes the stream and attaches any close failure to e as suppressed
          // before e is rethrown.
          CloseableKt.closeFinally(output, e);
          throw e;
        }
        CloseableKt.closeFinally(output, null);
      } catch (Throwable e) {
        CloseableKt.closeFinally(input, e);
        throw e;
      }
      CloseableKt.closeFinally(input, null);
      // The path is sent only after both streams are closed, so the file is complete when the
      // caller sees it.
      localOcr.activity.runOnUiThread(() -> deliverImagePath(
              result, file) );
    } catch (Exception e) {
      // Any Exception, including the size limit, removes the partial copy before image_error is
      // reported.
      file.delete();
      localOcr.activity.runOnUiThread(() -> reportImageError(
              result) );
    }
  }

  /**
   * The absolute path is the form that recognize expects as imagePath.
   */
  public static final void deliverImagePath(MethodChannel.Result result, File file) {
    result.success(file.getAbsolutePath());
  }

  public static final void reportImageError(MethodChannel.Result result) {
    result.error("image_error",
            "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6\u6216\u8d85\u8fc732MB\uff0c\u8bf7\u6362\u4e00\u5f20\u56fe\u7247",
            null);
  }

  /**
   * Receives an ARGB_8888 bitmap and the model directory, and returns the recognized text as
   * bytes.
   */
  private final native byte[] recognizeBitmap(Bitmap bitmap,
                                              String modelDirectory);

  public static final class Companion {

    public Companion() {
    }
  }
}
