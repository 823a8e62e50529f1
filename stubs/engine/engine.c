/*
 * STAND-IN for the game's native engine (libModernCombat3.so), which is not part of this project.
 * The Maven build compiles it with gcc onto the tests' java.library.path, so that the game activity
 * starts and runs frames under Robolectric. It holds every native method that the Java side
 * declares and does the engine's part and no more: GL2JNILib.init calls back setupPaths,
 * getViewSettings calls back setViewSettings, getNumExtraContext asks for one extra context, and
 * the first frame (step) removes the logo screen (GloftM3HM.hidelogoscreen) and shows the menu
 * mark (Signature.onMenu(true)), as the engine does once its menu is up; isGamePlay answers false
 * (the menu). Every other native returns its type's empty value. Each call is logged with its
 * arguments through android.util.Log under the tag "Engine". Callbacks run on the calling thread,
 * where FindClass finds the classes of the caller's class loader (Robolectric's sandbox).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static long frames;

/* The text of an object argument: String.valueOf(obj). */
static void text(JNIEnv *env, jobject obj, char *out, size_t size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf",
		"(Ljava/lang/Object;)Ljava/lang/String;");
	jstring s = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, obj);
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, string);
}

static void say(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Engine");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static void call(JNIEnv *env, const char *cls, const char *method, const char *sig, ...)
{
	va_list args;
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, c, method, sig);
	va_start(args, sig);
	(*env)->CallStaticVoidMethodV(env, c, m, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, c);
}

/* Logs a call whose arguments are objects, each by its text. */
#define OBJECTS(name, ...) do { \
	jobject objs[] = { __VA_ARGS__ }; char all[900] = "", one[300]; \
	for (size_t k = 0; k < sizeof objs / sizeof objs[0]; k++) { \
		text(env, objs[k], one, sizeof one); \
		snprintf(all + strlen(all), sizeof all - strlen(all), "%s%s", k ? ", " : "", one); \
	} \
	say(env, "%s(%s)", name, all); } while (0)

#define GAME(name) Java_com_solsatra_android_ANMP_GloftM3HM_GloftM3HM_##name
#define LIB(name) Java_com_solsatra_glf_GL2JNILib_##name
#define IAB(name) Java_com_solsatra_android_ANMP_GloftM3HM_iab_InAppBilling_##name
#define INSTALLER(name) Java_com_solsatra_android_ANMP_GloftM3HM_installer_GameInstaller_##name

/* ---- GloftM3HM ---- */

JNIEXPORT void JNICALL GAME(Init)(JNIEnv *env, jobject self) { say(env, "GloftM3HM.Init()"); }
JNIEXPORT void JNICALL GAME(nativeMC3Init)(JNIEnv *env, jclass c) { say(env, "GloftM3HM.nativeMC3Init()"); }
JNIEXPORT jboolean JNICALL GAME(nativeTestReadObb)(JNIEnv *env, jclass c, jstring path)
{
	OBJECTS("GloftM3HM.nativeTestReadObb", path);
	return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL GAME(nativeonEditorAction)(JNIEnv *env, jobject self, jobject view, jint action, jobject event)
{
	char v[300], e[300];
	text(env, view, v, sizeof v);
	text(env, event, e, sizeof e);
	say(env, "GloftM3HM.nativeonEditorAction(%.60s, %d, %s)", v, action, e);
	return JNI_FALSE;
}
JNIEXPORT void JNICALL GAME(nativeHandleKey)(JNIEnv *env, jobject self, jint key) { say(env, "GloftM3HM.nativeHandleKey(%d)", key); }
JNIEXPORT void JNICALL GAME(nativeHideKeyboard)(JNIEnv *env, jobject self) { say(env, "GloftM3HM.nativeHideKeyboard()"); }
JNIEXPORT void JNICALL GAME(nativeHandleMessage)(JNIEnv *env, jobject self, jobject message) { OBJECTS("GloftM3HM.nativeHandleMessage", message); }
JNIEXPORT jboolean JNICALL GAME(isGamePlay)(JNIEnv *env, jobject self) { say(env, "GloftM3HM.isGamePlay()"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL GAME(isLoading)(JNIEnv *env, jobject self) { say(env, "GloftM3HM.isLoading()"); return JNI_FALSE; }
JNIEXPORT void JNICALL GAME(pauseGame)(JNIEnv *env, jclass c) { say(env, "GloftM3HM.pauseGame()"); }
JNIEXPORT void JNICALL GAME(resumeGame)(JNIEnv *env, jobject self) { say(env, "GloftM3HM.resumeGame()"); }
JNIEXPORT void JNICALL GAME(initGDRM)(JNIEnv *env, jclass c) { say(env, "GloftM3HM.initGDRM()"); }
JNIEXPORT void JNICALL GAME(nativeNeedShowDisclaimer)(JNIEnv *env, jclass c, jint status) { say(env, "GloftM3HM.nativeNeedShowDisclaimer(%d)", status); }

/* ---- Device, InAppBilling, GameInstaller, MyVideoView ---- */

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftM3HM_GLUtils_Device_nativeInit(JNIEnv *env, jclass c) { say(env, "Device.nativeInit()"); }

JNIEXPORT void JNICALL IAB(nativeInit)(JNIEnv *env, jclass c, jobject context) { OBJECTS("InAppBilling.nativeInit", context); }
JNIEXPORT void JNICALL IAB(nativeSetContext)(JNIEnv *env, jclass c, jobject context) { OBJECTS("InAppBilling.nativeSetContext", context); }
JNIEXPORT void JNICALL IAB(nativeSetIABObject)(JNIEnv *env, jclass c, jobject iab) { OBJECTS("InAppBilling.nativeSetIABObject", iab); }
JNIEXPORT jobject JNICALL IAB(nativeSendData)(JNIEnv *env, jclass c, jobject data)
{
	OBJECTS("InAppBilling.nativeSendData", data);
	return NULL;
}

JNIEXPORT void JNICALL INSTALLER(nativeStart)(JNIEnv *env, jclass c) { say(env, "GameInstaller.nativeStart()"); }
JNIEXPORT jstring JNICALL INSTALLER(nativeGetDevID)(JNIEnv *env, jclass c) { say(env, "GameInstaller.nativeGetDevID()"); return NULL; }
JNIEXPORT void JNICALL INSTALLER(initNative)(JNIEnv *env, jclass c) { say(env, "GameInstaller.initNative()"); }

JNIEXPORT void JNICALL Java_video_MyVideoView_playMovie(JNIEnv *env, jclass c) { say(env, "MyVideoView.playMovie()"); }
JNIEXPORT void JNICALL Java_video_MyVideoView_Init(JNIEnv *env, jclass c) { say(env, "MyVideoView.Init()"); }
JNIEXPORT void JNICALL Java_video_MyVideoView_SetFinished(JNIEnv *env, jclass c) { say(env, "MyVideoView.SetFinished()"); }

/* ---- GL2JNILib ---- */

JNIEXPORT void JNICALL LIB(init)(JNIEnv *env, jclass lib)
{
	say(env, "GL2JNILib.init()");
	frames = 0;
	call(env, "com/solsatra/glf/GL2JNILib", "setupPaths", "()V");
}
JNIEXPORT void JNICALL LIB(destroy)(JNIEnv *env, jclass lib) { say(env, "GL2JNILib.destroy()"); }
JNIEXPORT void JNICALL LIB(initGL)(JNIEnv *env, jclass lib) { say(env, "GL2JNILib.initGL()"); }
JNIEXPORT jint JNICALL LIB(getNumExtraContext)(JNIEnv *env, jclass lib) { say(env, "GL2JNILib.getNumExtraContext()"); return 1; }
JNIEXPORT void JNICALL LIB(setPaths)(JNIEnv *env, jclass lib, jstring game, jstring files, jstring cache)
{
	OBJECTS("GL2JNILib.setPaths", game, files, cache);
}
JNIEXPORT void JNICALL LIB(getViewSettings)(JNIEnv *env, jclass lib)
{
	say(env, "GL2JNILib.getViewSettings()");
	/* 32-bit colour, 24-bit depth, 8-bit stencil, no samples */
	call(env, "com/solsatra/glf/GL2JNILib", "setViewSettings", "(IIIII)V", 32, 24, 8, 0, 0);
}
JNIEXPORT void JNICALL LIB(resize)(JNIEnv *env, jclass lib, jint w, jint h) { say(env, "GL2JNILib.resize(%d, %d)", w, h); }
JNIEXPORT void JNICALL LIB(step)(JNIEnv *env, jclass lib)
{
	say(env, "GL2JNILib.step() frame %ld", ++frames);
	if (frames == 1) {
		/* the menu is up: the logo goes and the menu mark shows */
		call(env, "com/solsatra/android/ANMP/GloftM3HM/GloftM3HM", "hidelogoscreen", "()V");
		call(env, "com/evvafen/mc3/Signature", "onMenu", "(Z)V", JNI_TRUE);
	}
}
JNIEXPORT void JNICALL LIB(touchEvent)(JNIEnv *env, jclass lib, jint action, jint x, jint y, jint pointer)
{
	say(env, "GL2JNILib.touchEvent(%d, %d, %d, %d)", action, x, y, pointer);
}
JNIEXPORT void JNICALL LIB(keyboardEvent)(JNIEnv *env, jclass lib, jint key, jboolean down)
{
	say(env, "GL2JNILib.keyboardEvent(%d, %s)", key, down ? "true" : "false");
}
JNIEXPORT void JNICALL LIB(accelerometerEvent)(JNIEnv *env, jclass lib, jfloat x, jfloat y, jfloat z)
{
	say(env, "GL2JNILib.accelerometerEvent(%.3f, %.3f, %.3f)", x, y, z);
}
JNIEXPORT void JNICALL LIB(orientationChanged)(JNIEnv *env, jclass lib, jint o) { say(env, "GL2JNILib.orientationChanged(%d)", o); }
JNIEXPORT void JNICALL LIB(stateChanged)(JNIEnv *env, jclass lib, jboolean state) { say(env, "GL2JNILib.stateChanged(%s)", state ? "true" : "false"); }
JNIEXPORT void JNICALL LIB(lowBattery)(JNIEnv *env, jclass lib) { say(env, "GL2JNILib.lowBattery()"); }
JNIEXPORT void JNICALL LIB(gyroscopeEvent)(JNIEnv *env, jclass lib, jfloat x, jfloat y, jfloat z)
{
	say(env, "GL2JNILib.gyroscopeEvent(%.3f, %.3f, %.3f)", x, y, z);
}
JNIEXPORT jboolean JNICALL LIB(processTouchpadAsPointer)(JNIEnv *env, jclass lib, jint action, jobject parent, jboolean inUse)
{
	say(env, "GL2JNILib.processTouchpadAsPointer(%d, %s)", action, inUse ? "true" : "false");
	return JNI_FALSE;
}
JNIEXPORT void JNICALL LIB(nativeSetTouchPadDirections)(JNIEnv *env, jclass lib, jboolean u, jboolean d,
	jboolean l, jboolean r, jboolean ur, jboolean dl, jboolean ul, jboolean dr, jboolean live)
{
	say(env, "GL2JNILib.nativeSetTouchPadDirections(%d, %d, %d, %d, %d, %d, %d, %d, %d)", u, d, l, r, ur, dl, ul, dr, live);
}
JNIEXPORT void JNICALL LIB(nativeSetTouchPadDT)(JNIEnv *env, jclass lib, jfloat x, jfloat y, jint pointer)
{
	say(env, "GL2JNILib.nativeSetTouchPadDT(%.3f, %.3f, %d)", x, y, pointer);
}
JNIEXPORT void JNICALL LIB(nativeSetTouchPadDTLeft)(JNIEnv *env, jclass lib, jfloat x, jfloat y, jint pointer)
{
	say(env, "GL2JNILib.nativeSetTouchPadDTLeft(%.3f, %.3f, %d)", x, y, pointer);
}
JNIEXPORT void JNICALL LIB(nativeKeyboardEnabled)(JNIEnv *env, jclass lib, jboolean enabled, jboolean reverse)
{
	say(env, "GL2JNILib.nativeKeyboardEnabled(%s, %s)", enabled ? "true" : "false", reverse ? "true" : "false");
}
JNIEXPORT void JNICALL LIB(nativeSetTouchPadSprint)(JNIEnv *env, jclass lib, jfloat x, jfloat y, jint pointer)
{
	say(env, "GL2JNILib.nativeSetTouchPadSprint(%.3f, %.3f, %d)", x, y, pointer);
}
