/*
 * Drives MainActivity under Robolectric, using DartSide to play both the Dart side of the channel
 * and the system picker. The tests cover removal of leftover pick copies at start, the picker
 * intent and the cached copy it yields, cancel and busy replies, read and size failures, unknown
 * methods, teardown, and recognition with the Tesseract data at TESSDATA. Each test starts the
 * activity through the controller field before sending calls, except the first, which creates its
 * files before setup.
 */
package com.velvoza.letxgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Recognition tests need Tesseract data installed at this path.
   */
  private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Built but not started, so the engine and the channel handler exist only after a test calls
   * setup.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

  private File[] pickCopies() {
    // Lists the cache files that LocalOcr.isOcrInput accepts, so a test can check that a failed
    // pick left none.
    return controller.get().getCacheDir().listFiles(LocalOcr::isOcrInput);
  }

  private File resource(String name) throws Exception {
    File file = temp.newFile(name);
    // Picker answers and recognize calls take file paths, so the resource is copied to a real
    // file; REPLACE_EXISTING is needed because newFile has already created it.
    Files.copy(getClass().getResourceAsStream("/" + name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return file;
  }

  @Test
  public void startRemovesLeftoverPicksOnly() throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    File leftover = new File(cache, "ocr-input-old.image");
    // This name differs only in the prefix's letter case, so it survives only if the cleanup
    // matches the prefix case-sensitively.
    File other = new File(cache, "OCR-input-kept.image");
    assertTrue(leftover.createNewFile() && other.createNewFile());
    controller.setup();
    assertFalse(leftover.exists());
    assertTrue(other.exists());
  }

  @Test
  public void pickCopiesTheImageAndAnswersItsPath() throws Exception {
    MainActivity activity = controller.setup().get();
    File picked = resource("words.png");
    DartSide reply = DartSide.send(activity, "pickImage", null);
    ShadowActivity.IntentForResult started = DartSide.answerPicker(activity, Activity.RESULT_OK, picked);
    // The request code must be LocalOcr's, because MainActivity only hands results to LocalOcr and
    // LocalOcr decides by this code.
    assertEquals(LocalOcr.REQUEST_CODE_PICK_IMAGE, started.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals("image/*", started.intent.getType());
    assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    File copy = new File((String) reply.await().value);
    assertEquals(activity.getCacheDir(), copy.getParentFile());
    // Allows 36 hex digits and dashes, the length of a UUID string laid out 8-4-4-4-12.
    assertTrue(copy.getName().matches("ocr-input-[0-9a-f-]{36}\\.image"));
    assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void cancelAnswersNullAndASecondPickIsBusy() throws Exception {
    MainActivity activity = controller.setup().get();
    DartSide first = DartSide.send(activity, "pickImage", null);
    // No await is needed here, because the busy error arrives during the send call itself.
    assertEquals("error busy", DartSide.send(activity, "pickImage", null).toString());
    // A cancel carries no data, so the first call must succeed with null rather than fail.
    DartSide.answerPicker(activity, Activity.RESULT_CANCELED, null);
    assertTrue(first.done);
    assertNull(first.value);
    assertNull(first.errorCode);
  }

  @Test
  public void unreadableOrOversizedPicksAnswerImageErrorAndLeaveNoCopy() throws Exception {
    MainActivity activity = controller.setup().get();
    File oversized = temp.newFile("big.image");
    try (RandomAccessFile file = new RandomAccessFile(oversized, "rw")) {
      // 32 * 1024 * 1024 + 1 = 33554433 bytes, one byte past 32 MiB, with no content written.
      file.setLength(32 * 1024 * 1024 + 1);
    }
    // Both the missing file and the oversized one must give image_error and leave no copy in the
    // cache.
    for (File picked : new File[] {new File(temp.getRoot(), "missing.png"), oversized}) {
      DartSide reply = DartSide.send(activity, "pickImage", null);
      DartSide.answerPicker(activity, Activity.RESULT_OK, picked);
      assertEquals("error image_error", reply.await().toString());
      assertEquals(0, pickCopies().length);
    }
  }

  @Test
  public void otherMethodsAreNotImplemented() throws Exception {
    MainActivity activity = controller.setup().get();
    // A method name the handler does not know, such as scan, gets notImplemented.
    assertTrue(DartSide.send(activity, "scan", null).await().notImplemented);
  }

  @Test
  public void destroyAnswersAnOpenPickAndRemovesTheHandler() throws Exception {
    MainActivity activity = controller.setup().get();
    DartSide pick = DartSide.send(activity, "pickImage", null);
    // Destroy reaches cleanUpFlutterEngine, so LocalOcr is disposed and must answer the open pick
    // with null.
    controller.pause().stop().destroy();
    assertTrue(pick.done);
    assertNull(pick.value);
    // send returns false only when no handler is registered, which shows that dispose removed it.
    assertFalse(DartSide.send(activity, "scan", null, new DartSide()));
  }

  @Test
  public void recognizeAnswersThePrintedWords() throws Exception {
    MainActivity activity = controller.setup().get();
    Map<String, String> arguments = Map.of("imagePath", resource("words.png").getPath(), "modelDirectory", TESSDATA);
    // trim drops surrounding whitespace, so only the recognized words are compared.
    assertEquals("HELLO WORLD", ((String) DartSide.send(activity, "recognize", arguments).await().value).trim());
  }

  @Test
  public void recognizeRefusesMissingArgumentsAndNonImages() throws Exception {
    MainActivity activity = controller.setup().get();
    // A call missing either argument is refused at once with invalid_arguments.
    assertEquals("error invalid_arguments", DartSide.send(activity, "recognize", Map.of("modelDirectory", TESSDATA)).toString());
    assertEquals("error invalid_arguments", DartSide.send(activity, "recognize", Map.of("imagePath", "x.png")).toString());
    File text = temp.newFile("notes.png");
    // The file has a .png name but holds text, so the call passes the argument check and must fail
    // during recognition instead.
    Files.writeString(text.toPath(), "not an image");
    DartSide reply = DartSide.send(activity, "recognize", Map.of("imagePath", text.getPath(), "modelDirectory", TESSDATA));
    assertEquals("error recognition_error", reply.await().toString());
  }
}
