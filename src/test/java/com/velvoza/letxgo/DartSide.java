package com.velvoza.letxgo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity;

/** Plays the Dart side and the system picker for the tests and Example. */
final class DartSide implements MethodChannel.Result {
  boolean done;
  Object value;
  String errorCode;
  boolean notImplemented;

  /** Sends a call as the Dart side does; false when no handler is registered. */
  static boolean send(MainActivity activity, String method, Map<String, ?> arguments, DartSide reply) {
    return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send("com.velvoza.letxgo/local_ocr", new MethodCall(method, arguments), reply);
  }

  static DartSide send(MainActivity activity, String method, Map<String, ?> arguments) {
    DartSide reply = new DartSide();
    send(activity, method, arguments, reply);
    return reply;
  }

  /** Answers the started picker with a file, or with no data when file is null. */
  static ShadowActivity.IntentForResult answerPicker(MainActivity activity, int resultCode, File file) {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
    shadowOf(activity).receiveResult(started.intent, resultCode, data);
    return started;
  }

  /** Idles the main looper, where replies arrive, until this one has come. */
  DartSide await() throws InterruptedException {
    for (int i = 0; i < 3000 && !done; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!done) {
        Thread.sleep(10);
      }
    }
    assertTrue("no reply", done);
    return this;
  }

  @Override
  public void success(Object result) {
    done = true;
    value = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    done = true;
    this.errorCode = errorCode;
  }

  @Override
  public void notImplemented() {
    done = true;
    notImplemented = true;
  }

  @Override
  public String toString() {
    return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
  }
}
