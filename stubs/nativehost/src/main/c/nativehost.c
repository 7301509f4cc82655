/*
 * STAND-IN for a native host's part: the two native methods that the SDK leaves to the host
 * program, NativeStatusWindow.nupdate and NativeFunctionCaller.func. They write what they see,
 * a line each, to the file that NATIVE_HOST_LOG names (standard output without it).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *open_log(void)
{
    const char *name = getenv("NATIVE_HOST_LOG");
    FILE *f = name ? fopen(name, "a") : NULL;
    return f ? f : stdout;
}

static void close_log(FILE *f)
{
    if (f != stdout) {
        fclose(f);
    } else {
        fflush(f);
    }
}

/* The project's ready count, at each status update. */
JNIEXPORT void JNICALL Java_fi_valleza_user_NativeStatusWindow_nupdate(JNIEnv *env, jobject self, jint ready)
{
    FILE *f = open_log();
    fprintf(f, "ready %d\n", (int) ready);
    close_log(f);
}

/* An intermediate result file: its name and first line. */
JNIEXPORT void JNICALL Java_fi_valleza_user_NativeFunctionCaller_func(JNIEnv *env, jclass cls, jstring filename)
{
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    char line[256] = "";
    FILE *in = fopen(name, "r");
    if (in) {
        if (fgets(line, sizeof line, in) == NULL) {
            line[0] = '\0';
        }
        fclose(in);
    }
    line[strcspn(line, "\r\n")] = '\0';
    const char *base = strrchr(name, '/');
    FILE *f = open_log();
    fprintf(f, "intermediate %s: %s\n", base ? base + 1 : name, line);
    close_log(f);
    (*env)->ReleaseStringUTFChars(env, filename, name);
}
