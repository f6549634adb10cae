/*
 * Stand-in for the emulator core (the native library "main" that MainActivity loads with
 * System.loadLibrary("main")). The real core is not part of this code; this plain stand-in
 * implements every native method the Java side declares, with no emulation:
 *
 * - handleNatively prints each command to stderr as one line "core: <command>" and acts on:
 *     <path>              (no '!', '+' or '-' prefix) loads that game: remembers the path, clears
 *                         the cheats, the hunter results and the frame count.
 *     !reset              restarts: frame count and frame timing back to 0 (the game stays).
 *     !freeze [path]      writes a small text state file at path; bare: the auto-save state.
 *     !restore [path]     reads such a file back (frame count); bare: the auto-save state.
 *     !loadcheats path    keeps the lines of path that are cheats ("C0A5-09": 4 hex digits, '-',
 *                         2 hex digits), replacing the cheats kept before.
 *     !savecheats path    writes the kept cheats and then those the hunter found, one a line.
 *     !hunt reset         forgets what the hunter found.
 *     !hunt a,note,flags  the hunter "finds" hex address a; its cheat is AAAA-VV with VV the
 *                         low byte of a (the stand-in's memory holds each address's low byte).
 *   Everything else is only printed.
 *   The auto-save state follows MainActivity's sramFilePath rule: the game path with its last
 *   extension replaced by ".sta" (".sta" appended when it has none); with no game,
 *   <storage dir>/<package>.sta. Files are read as AppInfo.getCachedFile picks them (the newer of
 *   path and <storage dir>/<file name>) and written at path, else at <storage dir>/<file name>.
 * - jniDrawReady answers 3 when a frame is due at 60 frames a second (while started and not
 *   paused), else 0. jniHandleDraw paints 256x192 colour bars that move with the frame count
 *   into the bitmap, placed as EmulatorView places the picture, and returns (192<<16)|256.
 * - jniCheck gives the CRC that the zip at context.getPackageCodePath() records for
 *   classes.dex (what AppInfo.readDexCrc reads), 0xDEADBEEF when there is none.
 * - Audio is silence; GLES, input and overlay calls are accepted and change nothing visible. Keys
 *   and touches are printed as "core: key 0x<flags>" and "core: touch <type> <count> <x>,<y>", the
 *   audio set-up as "core: audio init <rate>,<latency>" (a negative latency: the core plays the
 *   sound itself), the GLES calls as "core: gles init", "core: gles resize <w>x<h>" and
 *   "core: gles move <x>,<y>,<w>,<h>".
 * Every printed line also goes to the file that the environment variable CORE_LOG names, if any.
 * Shared state is guarded by one mutex: the UI, timer, GL and audio threads call in.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

#define PIC_W 256
#define PIC_H 192
#define MAX_CHEATS 256
#define LEN 4096                          /* longest path or command kept */
#define LONG_LEN (2 * LEN + 512)           /* a path made of two of them */
#define STATE_MAGIC "emulator core stand-in state"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;

/* Prints one line "core: ..." to stderr and, when the environment names a file in CORE_LOG,
 * appends it there too, so that tests can read what reached the core. */
static void logLine(const char *fmt, ...)
{
  char line[LONG_LEN];
  const char *logPath = getenv("CORE_LOG");
  va_list args;

  va_start(args, fmt);
  vsnprintf(line, sizeof(line), fmt, args);
  va_end(args);
  pthread_mutex_lock(&logLock);
  fprintf(stderr, "core: %s\n", line);
  fflush(stderr);
  if(logPath && *logPath)
  {
    FILE *f = fopen(logPath, "a");
    if(f) { fprintf(f, "%s\n", line); fclose(f); }
  }
  pthread_mutex_unlock(&logLock);
}
static int started, paused, audioRate;
static long long frameCount, frameTime;   /* frameTime: elapsed ms times 60 */
static int frameX, frameY, frameW, frameH; /* from jniSetFrame */
static char gamePath[LEN], storageDir[LEN], packageName[256];
static char cheats[MAX_CHEATS][8];
static int cheatCount;
static unsigned foundAddr[MAX_CHEATS];
static int foundCount;

/* Reads a 16 or 32 bit little-endian number from a zip record. */
static unsigned get16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static unsigned get32(const unsigned char *p) { return get16(p) | ((unsigned)get16(p + 2) << 16); }

/* CRC that the zip's central directory records for "classes.dex", 0xDEADBEEF without one. */
static jlong dexCrc(const char *zipPath)
{
  jlong crc = 0xDEADBEEFLL;
  unsigned char *buf = NULL;
  long size, tail, i;
  FILE *f = fopen(zipPath, "rb");

  if(!f) return crc;
  if(fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 22)
  {
    tail = size < 65557 ? size : 65557;
    buf = malloc(tail);
    if(buf && fseek(f, size - tail, SEEK_SET) == 0 && fread(buf, 1, tail, f) == (size_t)tail)
      for(i = tail - 22; i >= 0; i--)
        if(get32(buf + i) == 0x06054b50 && i + 22 + (long)get16(buf + i + 20) == tail)
        {
          unsigned entries = get16(buf + i + 10), cdSize = get32(buf + i + 12), cdOff = get32(buf + i + 16), n;
          unsigned char *cd = (long)cdOff + cdSize <= size ? malloc(cdSize + 1) : NULL;

          if(cd && fseek(f, cdOff, SEEK_SET) == 0 && fread(cd, 1, cdSize, f) == cdSize)
          {
            unsigned char *e = cd;
            for(n = 0; n < entries && e + 46 <= cd + cdSize && get32(e) == 0x02014b50; n++)
            {
              unsigned nameLen = get16(e + 28);
              if(e + 46 + nameLen > cd + cdSize) break;
              if(nameLen == 11 && !memcmp(e + 46, "classes.dex", 11)) { crc = get32(e + 16); break; }
              e += 46 + nameLen + get16(e + 30) + get16(e + 32);
            }
          }
          free(cd);
          break;
        }
  }
  free(buf);
  fclose(f);
  return crc;
}

/* Copies a Java string into buf as UTF-8 (empty for null). */
static void getString(JNIEnv *env, jstring s, char *buf, size_t size)
{
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  snprintf(buf, size, "%s", c ? c : "");
  if(c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls a ()String method of obj into buf; empty on any failure. */
static void callString(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size)
{
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()Ljava/lang/String;");
  jstring s = m ? (jstring)(*env)->CallObjectMethod(env, obj, m) : NULL;

  buf[0] = 0;
  if((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  else getString(env, s, buf, size);
}

/* <storage dir>/<file name of path>, where AppInfo.getStoragePath puts side files. */
static void storagePath(const char *path, char *buf, size_t size)
{
  const char *name = strrchr(path, '/');
  snprintf(buf, size, "%s/%s", storageDir, name ? name + 1 : path);
}

/* Opens a side file: to read, as AppInfo.getCachedFile picks it; to write, at path, else in
 * the storage folder. */
static FILE *openSide(const char *path, const char *mode)
{
  char alt[LONG_LEN];
  struct stat orgStat, altStat;
  FILE *f;

  storagePath(path, alt, sizeof(alt));
  if(mode[0] == 'r')
    return fopen(storageDir[0] && stat(alt, &altStat) == 0 && (stat(path, &orgStat) != 0 || altStat.st_mtime > orgStat.st_mtime) ? alt : path, mode);
  f = fopen(path, mode);
  return f || !storageDir[0] ? f : fopen(alt, mode);
}

/* The auto-save state: the game path with its last extension replaced by ".sta". */
static void autoSavePath(char *buf, size_t size)
{
  const char *slash = strrchr(gamePath, '/'), *dot = strrchr(gamePath, '.');

  if(!gamePath[0] && !storageDir[0])
    buf[0] = 0;  /* nowhere to put it: nothing is read or written */
  else if(!gamePath[0])
    snprintf(buf, size, "%s/%s.sta", storageDir, packageName);
  else if(dot && (!slash || dot > slash))
    snprintf(buf, size, "%.*s.sta", (int)(dot - gamePath), gamePath);
  else
    snprintf(buf, size, "%s.sta", gamePath);
}

/* True for a cheat line "C0A5-09" (optionally followed by blanks and text). */
static int isCheat(const char *s)
{
  static const char hex[] = "0123456789ABCDEFabcdef";
  int i;

  for(i = 0; i < 7; i++)
    if(i == 4 ? s[i] != '-' : !s[i] || !strchr(hex, s[i])) return 0;
  return !s[7] || s[7] == ' ' || s[7] == '\t' || s[7] == '\r' || s[7] == '\n';
}

static void freezeState(const char *path)
{
  FILE *f = openSide(path, "w");
  if(f)
  {
    fprintf(f, "%s\ngame=%s\nframe=%lld\n", STATE_MAGIC, gamePath, frameCount);
    fclose(f);
  }
}

static void restoreState(const char *path)
{
  char line[LONG_LEN];
  FILE *f = openSide(path, "r");

  if(!f) return;
  if(fgets(line, sizeof(line), f) && !strncmp(line, STATE_MAGIC "\n", sizeof(STATE_MAGIC)))
    while(fgets(line, sizeof(line), f))
      if(!strncmp(line, "frame=", 6))
      { frameCount = atoll(line + 6);
        frameTime = 0;
      }
  fclose(f);
}

static void loadCheats(const char *path)
{
  char line[1024];
  FILE *f = openSide(path, "r");

  cheatCount = 0;
  if(!f) return;
  while(fgets(line, sizeof(line), f))
  {
    char *s = line + strspn(line, " \t");
    if(isCheat(s) && cheatCount < MAX_CHEATS)
      snprintf(cheats[cheatCount++], 8, "%.7s", s);
  }
  fclose(f);
}

static void saveCheats(const char *path)
{
  FILE *f;
  int i;

  if(cheatCount + foundCount == 0 || !(f = openSide(path, "w"))) return;
  for(i = 0; i < cheatCount; i++)
    fprintf(f, "%s\n", cheats[i]);
  for(i = 0; i < foundCount; i++)
    fprintf(f, "%04X-%02X\n", foundAddr[i], foundAddr[i] & 0xFF);
  fclose(f);
}

/* "!hunt reset", or "!hunt <address>,<note>,<flags>" (the note may hold commas). */
static void hunt(const char *arg)
{
  char *end;
  unsigned long addr;
  int i;

  if(!strcmp(arg, "reset")) { foundCount = 0; return; }
  if(!strchr(arg, ',')) return;
  addr = strtoul(arg, &end, 16);
  if(end == arg || *end != ',' || addr > 0xFFFF) return;
  for(i = 0; i < foundCount; i++)
    if(foundAddr[i] == addr) return;
  if(foundCount < MAX_CHEATS) foundAddr[foundCount++] = (unsigned)addr;
}

JNIEXPORT jlong JNICALL Java_com_dalbenor_emulib_MainActivity_jniCheck(JNIEnv *env, jobject self, jobject context)
{
  char path[LEN], name[256];

  if(!context) return 0xDEADBEEFLL;
  callString(env, context, "getPackageName", name, sizeof(name));
  callString(env, context, "getPackageCodePath", path, sizeof(path));
  pthread_mutex_lock(&lock);
  snprintf(packageName, sizeof(packageName), "%s", name);
  pthread_mutex_unlock(&lock);
  return path[0] ? dexCrc(path) : 0xDEADBEEFLL;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawReady(JNIEnv *env, jobject self, jlong ms)
{
  jint result = 0;

  pthread_mutex_lock(&lock);
  if(started && !paused)
  {
    frameTime += (ms > 0 ? ms : 0) * 60;
    if(frameTime >= 1000)
    {
      /* Late frames are dropped rather than drawn in a burst. */
      frameTime = frameTime >= 2000 ? 0 : frameTime - 1000;
      frameCount++;
      result = 3;
    }
  }
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jboolean JNICALL Java_com_dalbenor_emulib_MainActivity_jniInitAudio(JNIEnv *env, jobject self, jint rate, jint latency)
{
  logLine("audio init %d,%d", rate, latency);
  pthread_mutex_lock(&lock);
  audioRate = rate;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStart(JNIEnv *env, jobject self, jstring path, jbyteArray memfsData)
{
  char dir[LEN];

  getString(env, path, dir, sizeof(dir));
  pthread_mutex_lock(&lock);
  snprintf(storageDir, sizeof(storageDir), "%s", dir);
  started = 1;
  paused = 0;
  frameTime = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniStop(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&lock);
  started = paused = 0;
  frameCount = frameTime = 0;
  frameX = frameY = frameW = frameH = 0;
  gamePath[0] = 0;
  cheatCount = foundCount = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_jniPause(JNIEnv *env, jobject self, jboolean pause)
{
  pthread_mutex_lock(&lock);
  paused = pause ? 1 : 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniSetFrame(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h)
{
  pthread_mutex_lock(&lock);
  frameX = x; frameY = y; frameW = w; frameH = h;
  pthread_mutex_unlock(&lock);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniDrawOverlay(JNIEnv *env, jobject self, jobject bitmap, jboolean dirty)
{
  return 0;
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_MainActivity_jniHandleDraw(JNIEnv *env, jobject self, jobject bitmap, jboolean dirty, jboolean video)
{
  static const jint bars[8] = { 0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000, 0xFF0000FF, 0xFF000000 };
  jclass cls;
  jmethodID getWidth, getHeight, setPixels;
  jintArray array;
  jint *pixels, bw, bh, left, top, x0, y0, x1, y1, x, y;
  long long frame;
  int rx, ry, rw, rh;

  if(!bitmap) return 0;
  cls = (*env)->GetObjectClass(env, bitmap);
  getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
  getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
  setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
  if(!getWidth || !getHeight || !setPixels) return 0;
  bw = (*env)->CallIntMethod(env, bitmap, getWidth);
  bh = (*env)->CallIntMethod(env, bitmap, getHeight);
  if((*env)->ExceptionCheck(env) || bw <= 0 || bh <= 0) return 0;

  pthread_mutex_lock(&lock);
  frame = frameCount;
  rx = frameX; ry = frameY; rw = frameW; rh = frameH;
  pthread_mutex_unlock(&lock);

  /* As EmulatorView: centred in the frame set by jniSetFrame when it lies in the bitmap, else
   * centred across, and in a tall bitmap centred in the top part scaled to the width. */
  if(rw > 0 && rh > 0 && rx >= 0 && ry >= 0 && rx + rw <= bw && ry + rh <= bh)
  {
    left = rx + ((rw - PIC_W) >> 1);
    top  = ry + ((rh - PIC_H) >> 1);
  }
  else
  {
    left = (bw - PIC_W) >> 1;
    top  = ((bw >= bh ? bh : bw * PIC_H / PIC_W) - PIC_H) >> 1;
  }

  x0 = left < 0 ? 0 : left;  x1 = left + PIC_W > bw ? bw : left + PIC_W;
  y0 = top  < 0 ? 0 : top;   y1 = top  + PIC_H > bh ? bh : top  + PIC_H;
  if(x0 < x1 && y0 < y1 && (array = (*env)->NewIntArray(env, PIC_W * PIC_H)))
  {
    if((pixels = (*env)->GetIntArrayElements(env, array, NULL)))
    {
      /* Colour bars scrolling one pixel a frame, over a grey ramp with a marker moving along it. */
      for(y = 0; y < PIC_H; y++)
        for(x = 0; x < PIC_W; x++)
          pixels[y * PIC_W + x] = y < PIC_H - 32 ? bars[((x + frame) / 32) % 8]
                                : x == (int)(frame % PIC_W) ? (jint)0xFFFF0000 : (jint)(0xFF000000 | x * 0x010101);
      (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
      (*env)->CallVoidMethod(env, bitmap, setPixels, array, (y0 - top) * PIC_W + (x0 - left), PIC_W, x0, y0, x1 - x0, y1 - y0);
    }
    (*env)->DeleteLocalRef(env, array);
  }
  return (PIC_H << 16) | PIC_W;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_MainActivity_handleNatively(JNIEnv *env, jobject self, jstring command)
{
  char cmd[LEN], path[LONG_LEN];

  if(!command) return;
  getString(env, command, cmd, sizeof(cmd));
  pthread_mutex_lock(&lock);
  logLine("%s", cmd);

  if(cmd[0] && cmd[0] != '!' && cmd[0] != '+' && cmd[0] != '-')
  {
    snprintf(gamePath, sizeof(gamePath), "%s", cmd);
    frameCount = frameTime = 0;
    cheatCount = foundCount = 0;
  }
  else if(!strcmp(cmd, "!reset"))
    frameCount = frameTime = 0;
  else if(!strcmp(cmd, "!freeze") || !strcmp(cmd, "!restore"))
  {
    autoSavePath(path, sizeof(path));
    if(cmd[1] == 'f') freezeState(path); else restoreState(path);
  }
  else if(!strncmp(cmd, "!freeze ", 8))
    freezeState(cmd + 8);
  else if(!strncmp(cmd, "!restore ", 9))
    restoreState(cmd + 9);
  else if(!strncmp(cmd, "!loadcheats ", 12))
    loadCheats(cmd + 12);
  else if(!strncmp(cmd, "!savecheats ", 12))
    saveCheats(cmd + 12);
  else if(!strncmp(cmd, "!hunt ", 6))
    hunt(cmd + 6);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniPlayAudio(JNIEnv *env, jobject self, jshortArray buffer, jint size)
{
  jint count, rate;
  jshort *samples;

  if(!buffer || size <= 0) return 0;
  count = (*env)->GetArrayLength(env, buffer);
  if(size < count) count = size;
  if((samples = (*env)->GetShortArrayElements(env, buffer, NULL)))
  {
    memset(samples, 0, count * sizeof(jshort));
    (*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
  }

  /* Paces the audio thread as a real core would, one buffer of samples at a time. */
  pthread_mutex_lock(&lock);
  rate = audioRate;
  pthread_mutex_unlock(&lock);
  if(rate > 0)
  {
    long long ns = (long long)count * 1000000000LL / rate;
    struct timespec t = { (time_t)(ns / 1000000000LL), (long)(ns % 1000000000LL) };
    nanosleep(&t, NULL);
  }
  return count;
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniInitGLES(JNIEnv *env, jclass cls)
{
  logLine("gles init");
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniResizeGLES(JNIEnv *env, jclass cls, jint width, jint height)
{
  logLine("gles resize %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_GLESView_jniMoveGLES(JNIEnv *env, jclass cls, jint x, jint y, jint width, jint height)
{
  logLine("gles move %d,%d,%d,%d", x, y, width, height);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleKey(JNIEnv *env, jobject self, jint keyFlags)
{
  logLine("key 0x%08X", (unsigned)keyFlags);
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTilt(JNIEnv *env, jobject self, jdouble radX, jdouble radY, jdouble radZ)
{
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleLight(JNIEnv *env, jobject self, jint lightAmount)
{
}

JNIEXPORT void JNICALL Java_com_dalbenor_emulib_InputHandler_jniHandleTouch(JNIEnv *env, jobject self, jint eventType, jint pointerCount,
                                                                            jintArray pointerIds, jfloatArray touchX, jfloatArray touchY)
{
  jfloat x = 0, y = 0;

  if(pointerCount > 0 && touchX && touchY)
  {
    (*env)->GetFloatArrayRegion(env, touchX, 0, 1, &x);
    (*env)->GetFloatArrayRegion(env, touchY, 0, 1, &y);
  }
  logLine("touch %d %d %.0f,%.0f", eventType, pointerCount, x, y);
}
