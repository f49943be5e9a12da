/*
 * Stand-in for the native DevEnumerate library, which asks the system for the printers attached
 * to or reachable from this PC. This one reads them from the file named by the environment
 * variable DEVENUMERATE_LIST: one device a line as flag,name,address,channel[,key].
 * enumerateDevs(name, key) keeps the lines whose name starts with name, ignoring case (all lines
 * when name is null), and, when key is not null, only those whose key equals it. It returns the
 * kept records' four fields joined by commas, or "" when the variable, the file or a match is
 * missing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

JNIEXPORT jstring JNICALL Java_DeviceEnumerator_enumerateDevs(JNIEnv *env, jclass cls, jstring jname, jstring jkey)
{
    const char *listFile = getenv("DEVENUMERATE_LIST");
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    const char *key = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    FILE *f = listFile ? fopen(listFile, "r") : NULL;
    size_t used = 0, size = 256;
    char *result = malloc(size);
    char line[1024];
    jstring answer;

    result[0] = '\0';
    while (f && fgets(line, sizeof line, f)) {
        char *field[5] = { NULL, NULL, NULL, NULL, NULL };
        char *rest = line;
        int n = 0;

        line[strcspn(line, "\r\n")] = '\0';
        while (n < 5 && (field[n] = strsep(&rest, ",")) != NULL)
            n++;
        if (n < 4)
            continue;
        if (name && strncasecmp(field[1], name, strlen(name)) != 0)
            continue;
        if (key && (n < 5 || strcmp(field[4], key) != 0))
            continue;

        size_t need = used + strlen(field[0]) + strlen(field[1]) + strlen(field[2]) + strlen(field[3]) + 5;
        if (need > size) {
            size = need * 2;
            result = realloc(result, size);
        }
        used += sprintf(result + used, "%s%s,%s,%s,%s", used ? "," : "", field[0], field[1], field[2], field[3]);
    }
    if (f)
        fclose(f);
    if (name)
        (*env)->ReleaseStringUTFChars(env, jname, name);
    if (key)
        (*env)->ReleaseStringUTFChars(env, jkey, key);
    answer = (*env)->NewStringUTF(env, result);
    free(result);
    return answer;
}
