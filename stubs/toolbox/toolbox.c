/*
 * Stand-in for the classic Mac OS Toolbox (Memory Manager, Sound Manager, interrupt handlers,
 * Code Fragment Manager, file specs) that the project's native methods call on their original
 * platform. It is a JNI library attached with -agentpath:libtoolbox.so[=SOUNDFILE]; HotSpot looks
 * native methods up in agent libraries, so no project class loads it. Records are big-endian, and
 * an int address is an offset into one arena (0 is never valid). Sound channels play their
 * 8-bit offset samples in real time by appending them to SOUNDFILE, and trace every command they
 * execute on stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

#define ARENA_SIZE (64 << 20)
#define MAX_FREE 4096
#define MAX_CHANNELS 64
#define MAX_HANDLERS 256
#define MAX_DIRS 256

enum { noErr = 0, fnfErr = -43, dirNFErr = -120, queueFull = -203, badChannel = -205, cfragNoLibraryErr = -2801 };
enum { quietCmd = 3, flushCmd = 4, callBackCmd = 13, availableCmd = 24, versionCmd = 25, bufferCmd = 81 };
enum { sampledSynth = 5, STAND_IN_LIBRARY = 1, STAND_IN_ZONE = 1 };

static unsigned char arena[ARENA_SIZE];
static int arenaTop = 16;
static int freeAddr[MAX_FREE], freeSize[MAX_FREE], freeCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static char *soundFile;
static JavaVM *vm;

static int get16(int a) { return (short) (arena[a] << 8 | arena[a + 1]); }
static int get32(int a) { return (int) ((unsigned) arena[a] << 24 | arena[a + 1] << 16 | arena[a + 2] << 8 | arena[a + 3]); }
static void put16(int a, int v) { arena[a] = v >> 8; arena[a + 1] = v; }
static void put16b(jbyte *b, int v) { b[0] = v >> 8; b[1] = v; }
static void put32b(jbyte *b, int v) { b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v; }

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *jvm, char *options, void *reserved) {
	if (options != NULL && *options)
		soundFile = strdup(options);
	return 0;
}

/* ---- Memory: first fit among freed blocks, else from the top; the size sits 8 bytes before. */

static int allocate(int size) {
	int addr = 0, i;
	size = (size + 7) & ~7;
	pthread_mutex_lock(&lock);
	for (i = 0; i < freeCount && !addr; i++)
		if (freeSize[i] >= size) {
			addr = freeAddr[i];
			freeAddr[i] = freeAddr[--freeCount];
			freeSize[i] = freeSize[freeCount];
		}
	if (!addr && arenaTop + 8 + size <= ARENA_SIZE) {
		addr = arenaTop + 8;
		memcpy(arena + addr - 8, &size, sizeof size);
		arenaTop = addr + size;
	}
	if (addr) {
		memcpy(&size, arena + addr - 8, sizeof size);
		memset(arena + addr, 0, size);
	}
	pthread_mutex_unlock(&lock);
	return addr;
}

static void release(int addr) {
	int i;
	pthread_mutex_lock(&lock);
	/* A block given back twice is kept once. */
	for (i = 0; i < freeCount; i++)
		if (freeAddr[i] == addr)
			addr = 0;
	if (addr > 0 && addr < arenaTop && freeCount < MAX_FREE) {
		freeAddr[freeCount] = addr;
		memcpy(&freeSize[freeCount++], arena + addr - 8, sizeof(int));
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_unnamed_MemoryManager_NewPtrClear(JNIEnv *env, jclass c, jint size) { return allocate(size); }
JNIEXPORT jint JNICALL Java_unnamed_MemoryManager_NewPtrSys(JNIEnv *env, jclass c, jint size) { return allocate(size); }
JNIEXPORT void JNICALL Java_unnamed_MemoryManager_DisposePtr(JNIEnv *env, jclass c, jint p) { release(p); }
JNIEXPORT jint JNICALL Java_unnamed_NativeAllocator_sysMalloc(JNIEnv *env, jclass c, jint size) { return allocate(size); }
JNIEXPORT void JNICALL Java_unnamed_NativeAllocator_sysFree(JNIEnv *env, jclass c, jint p) { release(p); }

JNIEXPORT void JNICALL Java_unnamed_PointerUtil_copyArrayToPointer___3BIIII(JNIEnv *env, jclass c,
		jbyteArray src, jint srcOffset, jint dst, jint dstOffset, jint count) {
	(*env)->GetByteArrayRegion(env, src, srcOffset, count, (jbyte *) arena + dst + dstOffset);
}

JNIEXPORT void JNICALL Java_unnamed_PointerUtil_copyPointerToArray__II_3BII(JNIEnv *env, jclass c,
		jint src, jint srcOffset, jbyteArray dst, jint dstOffset, jint count) {
	(*env)->SetByteArrayRegion(env, dst, dstOffset, count, (jbyte *) arena + src + srcOffset);
}

/* ---- Interrupt handlers: a handle names a global reference, which a call notifies. */

static jobject handlers[MAX_HANDLERS + 1];

JNIEXPORT void JNICALL Java_unnamed_NativeAllocator_InitializeInterruptHandlerSupport(JNIEnv *env, jclass c) {
	(*env)->GetJavaVM(env, &vm);
}

JNIEXPORT jint JNICALL Java_unnamed_InterruptHandler_NewInterruptHandler(JNIEnv *env, jclass c, jobject o, jint flags) {
	int h, found = 0;
	pthread_mutex_lock(&lock);
	for (h = 1; h <= MAX_HANDLERS && !found; h++)
		if (handlers[h] == NULL) {
			handlers[h] = (*env)->NewGlobalRef(env, o);
			found = h;
		}
	pthread_mutex_unlock(&lock);
	return found;
}

JNIEXPORT void JNICALL Java_unnamed_InterruptHandler_DisposeInterruptHandler(JNIEnv *env, jclass c, jint h) {
	pthread_mutex_lock(&lock);
	if (h > 0 && h <= MAX_HANDLERS && handlers[h] != NULL) {
		(*env)->DeleteGlobalRef(env, handlers[h]);
		handlers[h] = NULL;
	}
	pthread_mutex_unlock(&lock);
}

static void callRoutine(int h) {
	JNIEnv *env;
	jobject o = NULL;
	jclass objectClass;
	pthread_mutex_lock(&lock);
	if (h > 0 && h <= MAX_HANDLERS && handlers[h] != NULL && vm != NULL &&
			(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) == JNI_OK)
		o = (*env)->NewLocalRef(env, handlers[h]);
	pthread_mutex_unlock(&lock);
	if (o == NULL)
		return;
	objectClass = (*env)->FindClass(env, "java/lang/Object");
	(*env)->MonitorEnter(env, o);
	(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, objectClass, "notifyAll", "()V"));
	(*env)->MonitorExit(env, o);
	(*env)->DeleteLocalRef(env, objectClass);
	(*env)->DeleteLocalRef(env, o);
}

/* ---- Sound channels: the queue lives in the channel record, a thread per channel plays it. */

typedef struct {
	int rec, busy, quiet, disposed;
} Channel;

static Channel *channels[MAX_CHANNELS];

static Channel *findChannel(int rec) {
	int i;
	for (i = 0; i < MAX_CHANNELS; i++)
		if (channels[i] != NULL && channels[i]->rec == rec && rec != 0)
			return channels[i];
	return NULL;
}

static void appendSamples(const unsigned char *samples, int n) {
	FILE *f;
	if (soundFile == NULL || n <= 0 || (f = fopen(soundFile, "ab")) == NULL)
		return;
	fwrite(samples, 1, n, f);
	fclose(f);
}

/* Plays a sound header in 10 ms slices, ending early when a quiet command arrives. */
static void playHeader(Channel *ch, int header) {
	int length = get32(header + 4), rate = (int) ((unsigned) get32(header + 8) >> 16), done = 0;
	struct timespec start, until;
	if (rate <= 0)
		rate = 8000;
	clock_gettime(CLOCK_MONOTONIC, &start);
	pthread_mutex_lock(&lock);
	ch->busy = 1;
	ch->quiet = 0;
	while (done < length && !ch->quiet && !ch->disposed) {
		int n = length - done < rate / 100 ? length - done : rate / 100;
		long long ns;
		appendSamples(arena + header + 22 + done, n);
		done += n;
		ns = start.tv_nsec + (long long) done * 1000000000LL / rate;
		until.tv_sec = start.tv_sec + ns / 1000000000LL;
		until.tv_nsec = ns % 1000000000LL;
		pthread_mutex_unlock(&lock);
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &until, NULL);
		pthread_mutex_lock(&lock);
	}
	ch->busy = 0;
	pthread_mutex_unlock(&lock);
}

/* Runs one command; the lock is not held. */
static void execute(Channel *ch, const jbyte *cmd) {
	int code = (short) ((unsigned char) cmd[0] << 8 | (unsigned char) cmd[1]);
	int param1 = (short) ((unsigned char) cmd[2] << 8 | (unsigned char) cmd[3]);
	int param2 = (int) ((unsigned) (unsigned char) cmd[4] << 24 | (unsigned char) cmd[5] << 16 | (unsigned char) cmd[6] << 8 | (unsigned char) cmd[7]);
	int routine = 0;
	fprintf(stderr, "toolbox: channel %d cmd %d param1 %d param2 %d\n", ch->rec, code, param1, param2);
	pthread_mutex_lock(&lock);
	if (code == quietCmd && ch->busy)
		ch->quiet = 1;
	else if (code == flushCmd && !ch->disposed)
		put16(ch->rec + 32, -1);
	else if (code == callBackCmd && !ch->disposed)
		routine = get32(ch->rec + 8);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	if (code == bufferCmd)
		playHeader(ch, param2);
	else if (routine != 0)
		callRoutine(routine);
}

static void *player(void *arg) {
	Channel *ch = arg;
	jbyte cmd[8];
	pthread_mutex_lock(&lock);
	for (;;) {
		int head, length;
		while (!ch->disposed && get16(ch->rec + 32) == -1)
			pthread_cond_wait(&changed, &lock);
		if (ch->disposed)
			break;
		head = get16(ch->rec + 32);
		length = get16(ch->rec + 30);
		memcpy(cmd, arena + ch->rec + 36 + 8 * head, 8);
		head = (head + 1) % length;
		put16(ch->rec + 32, head == get16(ch->rec + 34) ? -1 : head);
		pthread_cond_broadcast(&changed);
		pthread_mutex_unlock(&lock);
		execute(ch, cmd);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	if (vm != NULL)
		(*vm)->DetachCurrentThread(vm);
	free(ch);
	return NULL;
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndNewChannel(JNIEnv *env, jclass c, jintArray handles, jshort synth, jint init, jint userRoutine) {
	jint rec;
	int i;
	pthread_t thread;
	Channel *ch = calloc(1, sizeof *ch);
	(*env)->GetJavaVM(env, &vm);
	(*env)->GetIntArrayRegion(env, handles, 0, 1, &rec);
	ch->rec = rec;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_CHANNELS && channels[i] != NULL; i++)
		;
	if (i == MAX_CHANNELS) {
		pthread_mutex_unlock(&lock);
		free(ch);
		return badChannel;
	}
	channels[i] = ch;
	put16(rec + 32, -1);
	put16(rec + 34, 0);
	pthread_mutex_unlock(&lock);
	pthread_create(&thread, NULL, player, ch);
	pthread_detach(thread);
	return noErr;
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndDisposeChannel(JNIEnv *env, jclass c, jint rec, jboolean quietNow) {
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAX_CHANNELS; i++)
		if (channels[i] != NULL && channels[i]->rec == rec) {
			channels[i]->disposed = 1;
			channels[i] = NULL;
			pthread_cond_broadcast(&changed);
			pthread_mutex_unlock(&lock);
			return noErr;
		}
	pthread_mutex_unlock(&lock);
	return badChannel;
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndDoCommand(JNIEnv *env, jclass c, jint rec, jbyteArray cmd, jboolean noWait) {
	Channel *ch;
	int tail, length;
	pthread_mutex_lock(&lock);
	while ((ch = findChannel(rec)) != NULL && get16(rec + 32) == get16(rec + 34)) {
		if (noWait) {
			pthread_mutex_unlock(&lock);
			return queueFull;
		}
		pthread_cond_wait(&changed, &lock);
	}
	if (ch == NULL) {
		pthread_mutex_unlock(&lock);
		return badChannel;
	}
	tail = get16(rec + 34);
	length = get16(rec + 30);
	(*env)->GetByteArrayRegion(env, cmd, 0, 8, (jbyte *) arena + rec + 36 + 8 * tail);
	if (get16(rec + 32) == -1)
		put16(rec + 32, tail);
	put16(rec + 34, (tail + 1) % length);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return noErr;
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndDoImmediate(JNIEnv *env, jclass c, jint rec, jbyteArray cmd) {
	jbyte bytes[8];
	Channel *ch;
	pthread_mutex_lock(&lock);
	ch = findChannel(rec);
	pthread_mutex_unlock(&lock);
	if (ch == NULL)
		return badChannel;
	(*env)->GetByteArrayRegion(env, cmd, 0, 8, bytes);
	execute(ch, bytes);
	return noErr;
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndChannelStatus(JNIEnv *env, jclass c, jint rec, jshort size, jbyteArray status) {
	jbyte bytes[24] = {0};
	Channel *ch;
	pthread_mutex_lock(&lock);
	ch = findChannel(rec);
	if (ch != NULL)
		bytes[12] = ch->busy;
	pthread_mutex_unlock(&lock);
	if (ch == NULL)
		return badChannel;
	(*env)->SetByteArrayRegion(env, status, 0, size < 24 ? size : 24, bytes);
	return noErr;
}

/* NumVersion 3.2.0 final: major, minor and bug revision, stage, non-release revision. */
static const jbyte standInVersion[4] = {0x03, 0x20, (jbyte) 0x80, 0x00};

JNIEXPORT void JNICALL Java_unnamed_SoundManager_SndSoundManagerVersion(JNIEnv *env, jclass c, jbyteArray version) {
	(*env)->SetByteArrayRegion(env, version, 0, 4, standInVersion);
}

JNIEXPORT jshort JNICALL Java_unnamed_SoundManager_SndControl(JNIEnv *env, jclass c, jshort id, jbyteArray cmd) {
	jbyte bytes[8];
	if (id != sampledSynth)
		return badChannel;
	(*env)->GetByteArrayRegion(env, cmd, 0, 8, bytes);
	fprintf(stderr, "toolbox: control %d cmd %d\n", id, bytes[0] << 8 | (unsigned char) bytes[1]);
	if (bytes[1] == availableCmd)
		put16b(bytes + 2, 1);
	else if (bytes[1] == versionCmd)
		memcpy(bytes + 4, standInVersion, 4);
	(*env)->SetByteArrayRegion(env, cmd, 0, 8, bytes);
	return noErr;
}

/* ---- Code Fragment Manager: the libraries the project opens are all this stand-in. */

static const char *libraryNames[] = {"InterfaceLib", "SoundLib", "CFragManager", "DriverServicesLib", "AppleJava"};
static const char *symbols[] = {
	"NewPtrClear", "NewPtrSys", "DisposePtr", "SndNewChannel", "SndDisposeChannel", "SndDoCommand",
	"SndDoImmediate", "SndChannelStatus", "SndControl", "SndSoundManagerVersion", "CountSymbols", "GetIndSymbol"
};
#define SYMBOL_COUNT ((int) (sizeof symbols / sizeof *symbols))

JNIEXPORT jint JNICALL Java_unnamed_LibraryLoader_loadNativeLibrary(JNIEnv *env, jclass c, jbyteArray name, jboolean flag) {
	int n = (*env)->GetArrayLength(env, name), i;
	char buf[256] = {0};
	(*env)->GetByteArrayRegion(env, name, 0, n < 255 ? n : 255, (jbyte *) buf);
	for (i = 0; i < 5; i++)
		if (strcmp(buf, libraryNames[i]) == 0)
			return STAND_IN_LIBRARY;
	return 0;
}

JNIEXPORT jint JNICALL Java_unnamed_NativeLibrary_findMethod(JNIEnv *env, jobject library, jstring name) {
	jint handle = (*env)->GetIntField(env, library, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, library), "handle", "I"));
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int i, id = 0;
	for (i = 0; i < SYMBOL_COUNT && handle == STAND_IN_LIBRARY && !id; i++)
		if (strcmp(s, symbols[i]) == 0)
			id = i + 1;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return id;
}

JNIEXPORT jint JNICALL Java_unnamed_NativeLibrary_currentZone(JNIEnv *env, jclass c) { return STAND_IN_ZONE; }

JNIEXPORT void JNICALL Java_unnamed_NativeLibrary_finalize(JNIEnv *env, jobject library) {}

JNIEXPORT jshort JNICALL Java_unnamed_NativeSymbols_CountSymbols(JNIEnv *env, jclass c, jint lib, jintArray count) {
	jint n = SYMBOL_COUNT;
	if (lib != STAND_IN_LIBRARY)
		return cfragNoLibraryErr;
	(*env)->SetIntArrayRegion(env, count, 0, 1, &n);
	return noErr;
}

JNIEXPORT jshort JNICALL Java_unnamed_NativeSymbols_GetIndSymbol(JNIEnv *env, jclass c, jint lib, jint index,
		jbyteArray outName, jintArray outEntryPoint, jbyteArray scratch) {
	jbyte len;
	if (lib != STAND_IN_LIBRARY || index < 0 || index >= SYMBOL_COUNT)
		return cfragNoLibraryErr;
	len = strlen(symbols[index]);
	(*env)->SetByteArrayRegion(env, outName, 0, 1, &len);
	(*env)->SetByteArrayRegion(env, outName, 1, len, (const jbyte *) symbols[index]);
	if (outEntryPoint != NULL) {
		jint id = index + 1;
		(*env)->SetIntArrayRegion(env, outEntryPoint, 0, 1, &id);
	}
	return noErr;
}

/* ---- File specs: vRefNum -1, parID the directory's index in a table, name the last part. */

static char *directories[MAX_DIRS + 1];

static int directoryId(const char *dir) {
	int i;
	for (i = 1; i <= MAX_DIRS && directories[i] != NULL; i++)
		if (strcmp(directories[i], dir) == 0)
			return i;
	if (i > MAX_DIRS)
		return 0;
	directories[i] = strdup(dir);
	return i;
}

JNIEXPORT jshort JNICALL Java_unnamed_NativeAllocator_Path2FSSpec(JNIEnv *env, jclass c, jbyteArray pathName, jbyteArray specData) {
	int n = (*env)->GetArrayLength(env, pathName);
	char path[1024] = {0}, *slash;
	jbyte spec[70] = {0};
	struct stat st;
	int parID, nameLength;
	(*env)->GetByteArrayRegion(env, pathName, 0, n < 1023 ? n : 1023, (jbyte *) path);
	slash = strrchr(path, '/');
	if (slash == NULL)
		return dirNFErr;
	*slash = 0;
	if (stat(*path ? path : "/", &st) != 0 || !S_ISDIR(st.st_mode))
		return dirNFErr;
	pthread_mutex_lock(&lock);
	parID = directoryId(path);
	pthread_mutex_unlock(&lock);
	nameLength = strlen(slash + 1) > 63 ? 63 : strlen(slash + 1);
	put16b(spec, -1);
	put32b(spec + 2, parID);
	spec[6] = nameLength;
	memcpy(spec + 7, slash + 1, nameLength);
	(*env)->SetByteArrayRegion(env, specData, 0, 70, spec);
	*slash = '/';
	return stat(path, &st) == 0 ? noErr : fnfErr;
}

static jint specToPath(JNIEnv *env, jbyteArray specData, int mustExist) {
	jbyte spec[70];
	char path[1024];
	struct stat st;
	int parID, addr, nameLength;
	(*env)->GetByteArrayRegion(env, specData, 0, 70, spec);
	parID = (int) ((unsigned) (unsigned char) spec[2] << 24 | (unsigned char) spec[3] << 16 | (unsigned char) spec[4] << 8 | (unsigned char) spec[5]);
	nameLength = (unsigned char) spec[6] > 63 ? 63 : (unsigned char) spec[6];
	if (parID < 1 || parID > MAX_DIRS || directories[parID] == NULL)
		return 0;
	snprintf(path, sizeof path, "%s/%.*s", directories[parID], nameLength, (char *) spec + 7);
	if (mustExist && stat(path, &st) != 0)
		return 0;
	addr = allocate(strlen(path) + 1);
	if (addr)
		strcpy((char *) arena + addr, path);
	return addr;
}

JNIEXPORT jint JNICALL Java_unnamed_NativeAllocator_Spec2FullPath(JNIEnv *env, jclass c, jbyteArray spec) {
	return specToPath(env, spec, 1);
}

JNIEXPORT jint JNICALL Java_unnamed_NativeAllocator_PossibleSpec2FullPath(JNIEnv *env, jclass c, jbyteArray spec, jboolean flag) {
	return specToPath(env, spec, 0);
}
