/*
 * Connects the Flutter engine to a LocalOcr helper: the helper is built on the engine's binary
 * messenger when the engine is configured, is offered each activity result first, and is disposed
 * at engine cleanup.
 */
package com.velvoza.letxgo;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends FlutterActivity {
  private LocalOcr localOcr;

  @Override
  public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    localOcr = new LocalOcr(this, flutterEngine.getDartExecutor().getBinaryMessenger());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // A true return means the helper handled the result, so the superclass only sees results the
    // helper declined.
    if (!localOcr.onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void cleanUpFlutterEngine(@NotNull FlutterEngine flutterEngine) {
    // Runs before the superclass cleanup; the tests show disposal answering an open pick and
    // unregistering the channel handler.
    localOcr.dispose();
    super.cleanUpFlutterEngine(flutterEngine);
  }
}
