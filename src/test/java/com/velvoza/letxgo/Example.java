package com.velvoza.letxgo;

import android.app.Activity;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: starts MainActivity, picks the image given by -Dimage as the Dart side does,
 * recognizes the copy with the Tesseract data in -DmodelDirectory, and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    File image = new File(System.getProperty("image", "src/test/resources/words.png")).getAbsoluteFile();
    String modelDirectory = System.getProperty("modelDirectory", "/usr/share/tesseract-ocr/5/tessdata");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    DartSide picked = DartSide.send(activity, "pickImage", null);
    DartSide.answerPicker(activity, Activity.RESULT_OK, image);
    System.out.println("pickImage: " + picked.await());
    if (picked.value != null) {
      Map<String, Object> arguments = Map.of("imagePath", picked.value, "modelDirectory", modelDirectory);
      System.out.println("recognize: " + DartSide.send(activity, "recognize", arguments).await());
    }
    controller.pause().stop().destroy();
  }
}
