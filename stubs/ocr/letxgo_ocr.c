/*
 * Replacement for the app's native OCR engine letxgo_ocr, which no registry serves: a small JNI
 * library that reads the bitmap through its own Java methods and hands the work to Tesseract.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static jbyteArray fail(JNIEnv *env, const char *message) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
  return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_velvoza_letxgo_LocalOcr_recognizeBitmap(
    JNIEnv *env, jobject self, jobject bitmap, jstring modelDirectory) {
  jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
  jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
  jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
  jintArray pixels = (*env)->NewIntArray(env, width * height);
  if (pixels == NULL) {
    return NULL;
  }
  (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                         pixels, 0, width, 0, 0, width, height);
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }
  jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
  unsigned char *grey = malloc((size_t) width * height);
  for (jint i = 0; i < width * height; i++) {
    unsigned int c = (unsigned int) argb[i];
    grey[i] = (unsigned char) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
  }
  (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);

  const char *dataPath = (*env)->GetStringUTFChars(env, modelDirectory, NULL);
  TessBaseAPI *api = TessBaseAPICreate();
  int failed = TessBaseAPIInit3(api, dataPath, "eng");
  (*env)->ReleaseStringUTFChars(env, modelDirectory, dataPath);
  char *text = NULL;
  if (failed == 0) {
    TessBaseAPISetImage(api, grey, width, height, 1, width);
    text = TessBaseAPIGetUTF8Text(api);
  }
  free(grey);
  TessBaseAPIEnd(api);
  TessBaseAPIDelete(api);
  if (failed != 0) {
    return fail(env, "Tesseract cannot start on the model directory");
  }
  if (text == NULL) {
    return fail(env, "Tesseract gave no text");
  }
  jsize length = (jsize) strlen(text);
  jbyteArray result = (*env)->NewByteArray(env, length);
  if (result != NULL) {
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) text);
  }
  TessDeleteText(text);
  return result;
}
