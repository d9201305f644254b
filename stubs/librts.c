/*
 * Stand-in for the native runtime librts that com.oracle.rts.RTS loads. The real runtime is outside
 * code that can't be had here; this plain C replacement does the work its Java callers need with
 * pthreads and one lock: configuration, logging, a worker pool, tags, thread placement specs,
 * parallel loops, jobs and scheduling classes, bulk memory and a profile. It is not the runtime.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_oracle_rts_RTS_##name

static JavaVM *jvm;
static jclass rts_class;
static jmethodID attach_mid, clear_mid, add_mid, done_mid, log_mid, run_mid;
static pthread_mutex_t L = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t CV;
static struct timespec t0;

static void lock(void) { pthread_mutex_lock(&L); }
static void unlock(void) { pthread_mutex_unlock(&L); }

static long long now_us(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (t.tv_sec - t0.tv_sec) * 1000000LL + (t.tv_nsec - t0.tv_nsec) / 1000;
}

static JNIEnv *get_env(void) {
	JNIEnv *env = NULL;
	(*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_8);
	return env;
}

static char *jstr(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* ---------------------------------------------------------------- configuration */

enum { T_BOOL, T_INT, T_STR, T_POOL, T_PROF };
enum {
	O_THREAD_POOL, O_POLICY, O_POOL_SIZE, O_IO_THREADS, O_CORES_PER_SOCKET, O_MEMORY_PLACEMENT,
	O_SHOW_WARNINGS, O_SHOW_LOGGING, O_SHOW_DEBUG, O_SHOW_ENVIRONMENT, O_SHOW_PROFILING, O_MARK_LOOP,
	O_SHOW_ALLOCATIONS, O_PC, O_REGION_PC, O_PC_LIBRARY, O_PC_PCM_SHOW_CODES, O_PC_JOB_REGIONS,
	O_PC_SHOW_STATS, O_SHOW_SCHEDULER_STATE, O_DETERMINISTIC, O_SPIN_ON_EXIT, O_DEBUG_SIGNAL,
	O_FIX_THREADS, O_CHECK_UNUSED_ENV, O_READ_ENV, NOPTS
};
static struct option {
	const char *name;
	int type;
	long num;
	char *str;
} opt[NOPTS] = {
	{"thread_pool", T_POOL, 1}, {"thread_scheduling_policy", T_STR}, {"pthread_pool_size", T_INT},
	{"io_threads_per_job", T_INT}, {"cores_per_socket", T_INT}, {"memory_placement", T_BOOL},
	{"show_warnings", T_BOOL, 1}, {"show_logging", T_BOOL}, {"show_debug", T_BOOL},
	{"show_environment", T_BOOL}, {"show_profiling", T_PROF}, {"mark_loop_for_profiling", T_STR},
	{"show_allocations", T_BOOL}, {"performance_counters", T_STR},
	{"region_performance_counters", T_STR}, {"performance_counters_library", T_INT},
	{"performance_counters_pcm_show_codes", T_INT}, {"performance_counters_job_regions", T_INT},
	{"performance_counters_show_stats", T_INT}, {"show_scheduler_state", T_BOOL},
	{"deterministic_output", T_BOOL}, {"spin_on_exit", T_BOOL}, {"debug_signal", T_BOOL},
	{"fix_threads_used_from_main", T_BOOL}, {"check_unused_environment", T_BOOL},
	{"read_environment", T_BOOL},
};
static int config_final;

/* ---------------------------------------------------------------- logging */

enum { K_DEBUG, K_LOG, K_STATE, K_CONFIGURATION, K_PROFILING, K_ALLOCATION, K_WARN, K_ERROR };
static const char *kind_names[] = {"DEBUG", "LOG", "STATE", "CONFIGURATION", "PROFILING",
				   "ALLOCATION", "WARN", "ERROR"};
static const int kind_switch[] = {O_SHOW_DEBUG, O_SHOW_LOGGING, O_SHOW_SCHEDULER_STATE,
				  O_SHOW_ENVIRONMENT, O_SHOW_PROFILING, O_SHOW_ALLOCATIONS,
				  O_SHOW_WARNINGS, -1};
static int log_receiver;

/* Shows a message of a kind when forced or when its switch is on. Never called under L. */
static void vlog(int kind, int force, const char *fmt, va_list ap) {
	if (!force && kind_switch[kind] >= 0 && !opt[kind_switch[kind]].num)
		return;
	char text[1024];
	vsnprintf(text, sizeof text, fmt, ap);
	JNIEnv *env = get_env();
	if (log_receiver && env != NULL && !(*env)->ExceptionCheck(env)) {
		struct timespec wall;
		clock_gettime(CLOCK_REALTIME, &wall);
		jstring s = (*env)->NewStringUTF(env, text);
		(*env)->CallStaticVoidMethod(env, rts_class, log_mid, kind, (jlong) now_us(),
					     (jlong) wall.tv_sec * 1000 + wall.tv_nsec / 1000000, s);
		(*env)->DeleteLocalRef(env, s);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	} else {
		fprintf(stderr, "rts %s: %s\n", kind_names[kind], text);
	}
}

static void rts_log(int kind, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vlog(kind, 0, fmt, ap);
	va_end(ap);
}

static void force_log(int kind, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vlog(kind, 1, fmt, ap);
	va_end(ap);
}

J(void, setLoggingReceiverJNI)(JNIEnv *env, jclass c, jboolean on) { log_receiver = on; }

static void set_opt(int o, long num, char *str) {
	lock();
	int final = config_final;
	if (!final) {
		opt[o].num = num;
		free(opt[o].str);
		opt[o].str = str;
	}
	unlock();
	if (final) {
		free(str);
		rts_log(K_WARN, "configuration is final: %s ignored", opt[o].name);
	} else if (o >= O_PC && o <= O_PC_SHOW_STATS) {
		rts_log(K_WARN, "performance counters are not supported here: %s recorded only", opt[o].name);
	}
}

#define SET_NUM(jname, o, jtype) \
	J(void, jname)(JNIEnv *env, jclass c, jtype v) { set_opt(o, v, NULL); }
#define SET_STR(jname, o) \
	J(void, jname)(JNIEnv *env, jclass c, jstring v) { set_opt(o, 0, jstr(env, v)); }
SET_NUM(readEnvironmentJNI, O_READ_ENV, jboolean)
SET_NUM(setThreadPoolJNI, O_THREAD_POOL, jint)
SET_STR(setThreadSchedulingPolicyJNI, O_POLICY)
SET_NUM(setPThreadPoolSizeJNI, O_POOL_SIZE, jint)
SET_NUM(setIOThreadsPerJobJNI, O_IO_THREADS, jint)
SET_NUM(overrideCoresPerSocketJNI, O_CORES_PER_SOCKET, jint)
SET_NUM(overrideMemoryPlacementJNI, O_MEMORY_PLACEMENT, jboolean)
SET_NUM(showWarningsJNI, O_SHOW_WARNINGS, jboolean)
SET_NUM(showLoggingJNI, O_SHOW_LOGGING, jboolean)
SET_NUM(showDebugJNI, O_SHOW_DEBUG, jboolean)
SET_NUM(showEnvironmentJNI, O_SHOW_ENVIRONMENT, jboolean)
SET_NUM(showProfilingJNI, O_SHOW_PROFILING, jint)
SET_STR(markLoopForProfilingJNI, O_MARK_LOOP)
SET_NUM(showAllocationsJNI, O_SHOW_ALLOCATIONS, jboolean)
SET_STR(selectPerformanceCountersJNI, O_PC)
SET_STR(selectRegionPerformanceCountersJNI, O_REGION_PC)
SET_NUM(selectPerformanceCountersLibraryJNI, O_PC_LIBRARY, jint)
SET_NUM(selectPerformanceCountersPCMShowCodesJNI, O_PC_PCM_SHOW_CODES, jint)
SET_NUM(selectPerformanceCountersJobRegionsJNI, O_PC_JOB_REGIONS, jint)
SET_NUM(selectPerformanceCountersShowStatsJNI, O_PC_SHOW_STATS, jint)
SET_NUM(showSchedulerStateJNI, O_SHOW_SCHEDULER_STATE, jboolean)
SET_NUM(spinOnExitJNI, O_SPIN_ON_EXIT, jboolean)
SET_NUM(enableDebugSignalJNI, O_DEBUG_SIGNAL, jboolean)
SET_NUM(fixThreadsUsedFromMainJNI, O_FIX_THREADS, jboolean)
SET_NUM(checkUnusedEnvironmentJNI, O_CHECK_UNUSED_ENV, jboolean)

SET_NUM(showDeterministicOutputJNI__Z, O_DETERMINISTIC, jboolean)

J(jboolean, showDeterministicOutputJNI__)(JNIEnv *env, jclass c) { return opt[O_DETERMINISTIC].num != 0; }

J(jboolean, isConfigurationFinalJNI)(JNIEnv *env, jclass c) { return config_final; }

static void report_configuration(void) {
	for (int o = 0; o < NOPTS; o++) {
		struct option *p = &opt[o];
		const char *s = p->str ? p->str : "";
		char num[32];
		snprintf(num, sizeof num, "%ld", p->num);
		if (p->type == T_BOOL)
			s = p->num ? "true" : "false";
		else if (p->type == T_INT)
			s = num;
		else if (p->type == T_POOL)
			s = p->num ? "PTHREAD" : "OPENMP";
		else if (p->type == T_PROF)
			s = p->num ? "TXT" : "NONE";
		rts_log(K_CONFIGURATION, "%s=%s", p->name, s);
	}
}

/* ---------------------------------------------------------------- pool, slots, thread ids */

static int pool_size(void) {
	return opt[O_POOL_SIZE].num > 0 ? opt[O_POOL_SIZE].num : sysconf(_SC_NPROCESSORS_ONLN);
}

struct pool {
	int id, n, stop, first_tid, joined;
	pthread_t *threads;
};
static struct pool *pool;
static int pools_started, available = 1, busy, allocated_slots, njobs, nloops, next_tid, no_heuristics;
static __thread int tid = -1;

static int thread_id(void) {
	if (tid < 0)
		tid = __atomic_fetch_add(&next_tid, 1, __ATOMIC_SEQ_CST);
	return tid;
}

/* Attaches the calling native thread to the JVM as a daemon of pool poolId. */
static JNIEnv *attach(int pool_id) {
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	(*env)->CallStaticVoidMethod(env, rts_class, attach_mid, (jlong) pool_id);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	rts_log(K_DEBUG, "thread %d joined pool %d", thread_id(), pool_id);
	return env;
}

static int work_for(JNIEnv *env);

static void *worker(void *arg) {
	struct pool *p = arg;
	tid = p->first_tid + __atomic_fetch_add(&p->joined, 1, __ATOMIC_SEQ_CST);
	JNIEnv *env = attach(p->id);
	lock();
	while (!p->stop) {
		if (!work_for(env))
			pthread_cond_wait(&CV, &L);
	}
	unlock();
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* Starts the pool unless one runs; the first start makes the configuration final. */
static void ensure_pool(void) {
	lock();
	int first = !config_final;
	if (pool == NULL) {
		config_final = 1;
		opt[O_POOL_SIZE].num = pool_size();
		if (opt[O_CORES_PER_SOCKET].num <= 0)
			opt[O_CORES_PER_SOCKET].num = opt[O_POOL_SIZE].num;
		pool = calloc(1, sizeof *pool);
		pool->id = ++pools_started;
		pool->n = opt[O_POOL_SIZE].num;
		pool->threads = calloc(pool->n, sizeof(pthread_t));
		pool->first_tid = __atomic_fetch_add(&next_tid, pool->n, __ATOMIC_SEQ_CST);
		available = 1;
		for (int i = 0; i < pool->n; i++)
			pthread_create(&pool->threads[i], NULL, worker, pool);
	}
	unlock();
	if (first)
		report_configuration();
}

static int idle(void) { return njobs == 0 && nloops == 0 && busy == 0; }

static void wait_idle(void) {
	lock();
	while (!idle())
		pthread_cond_wait(&CV, &L);
	unlock();
}

/* Stops the workers; joins them when join is set. */
static void stop_pool(int join) {
	lock();
	struct pool *p = pool;
	pool = NULL;
	if (p != NULL)
		p->stop = 1;
	pthread_cond_broadcast(&CV);
	unlock();
	if (p != NULL && join) {
		for (int i = 0; i < p->n; i++)
			pthread_join(p->threads[i], NULL);
		free(p->threads);
		free(p);
	}
}

static void report(void);

J(jint, getThreadID)(JNIEnv *env, jclass c) { return thread_id(); }

J(jint, getThreadIDBound)(JNIEnv *env, jclass c) {
	ensure_pool();
	thread_id();
	return __atomic_load_n(&next_tid, __ATOMIC_SEQ_CST);
}

J(void, disableIterationDistributionHeuristics)(JNIEnv *env, jclass c) { no_heuristics = 1; }

J(jint, getTotalSlots)(JNIEnv *env, jclass c) { return pool_size(); }
J(jint, getAllocatedSlots)(JNIEnv *env, jclass c) { return allocated_slots; }
J(jint, getBusySlots)(JNIEnv *env, jclass c) { return busy; }
J(jint, getIdleSlots)(JNIEnv *env, jclass c) { return pool_size() - busy; }
J(jint, getLowestPriority)(JNIEnv *env, jclass c) { return 0; }
J(jint, getHighestPriority)(JNIEnv *env, jclass c) { return 9; }
J(jboolean, isAvailableJNI)(JNIEnv *env, jclass c) { return available; }

J(void, waitUntilIdleJNI__)(JNIEnv *env, jclass c) { wait_idle(); }

J(jboolean, waitUntilIdleJNI__J)(JNIEnv *env, jclass c, jlong millis) {
	struct timespec until;
	clock_gettime(CLOCK_MONOTONIC, &until);
	until.tv_sec += millis / 1000;
	until.tv_nsec += millis % 1000 * 1000000;
	if (until.tv_nsec >= 1000000000) {
		until.tv_sec++;
		until.tv_nsec -= 1000000000;
	}
	lock();
	while (!idle() && pthread_cond_timedwait(&CV, &L, &until) == 0)
		;
	int r = idle();
	unlock();
	return r;
}

J(void, shutdownJNI)(JNIEnv *env, jclass c) {
	wait_idle();
	stop_pool(1);
	available = 0;
	report();
}

J(void, restartJNI)(JNIEnv *env, jclass c) {
	wait_idle();
	stop_pool(1);
	ensure_pool();
}

J(void, unloadJNI)(JNIEnv *env, jclass c) {
	report();
	stop_pool(0);
}

/* ---------------------------------------------------------------- tags */

#define NTAGS 16
static const char *tag_names[NTAGS + 1] = {
	"", "allocate_as", "allocate_with", "allocation_accesses", "allocation_distribution",
	"allocation_placement", "batch_size", "current_job", "default_max_threads_per",
	"explicit_placement", "job_name", "loop_name", "max_threads", "max_threads_per", "near",
	"schedule_iterations", "scheduling_class"};
enum { TAG_BATCH_SIZE = 6, TAG_DEFAULT_MAX_THREADS_PER = 8, TAG_JOB_NAME = 10, TAG_LOOP_NAME = 11,
       TAG_MAX_THREADS = 12, TAG_MAX_THREADS_PER = 13, TAG_SCHEDULING_CLASS = 16 };
struct tag_value {
	long num;
	char *str;
};
static __thread struct tag_stack {
	int n, cap;
	struct tag_value *v;
} tags[NTAGS + 1];

/* The latest value pushed for tag handle h on this thread, or NULL. */
static struct tag_value *tag(int h) {
	return tags[h].n ? &tags[h].v[tags[h].n - 1] : NULL;
}

J(jlong, getTagNameJNI)(JNIEnv *env, jclass c, jstring name) {
	char *s = jstr(env, name);
	int h = NTAGS;
	while (h > 0 && strcmp(tag_names[h], s) != 0)
		h--;
	if (h == 0)
		rts_log(K_WARN, "unknown tag name %s", s);
	free(s);
	return h;
}

J(void, checkNumTagNames)(JNIEnv *env, jclass c, jint n) {
	if (n != NTAGS)
		rts_log(K_WARN, "%d tag names, %d expected", n, NTAGS);
}

static void push_tag(jlong h, long num, char *str) {
	struct tag_stack *s = &tags[h];
	if (s->n == s->cap) {
		s->cap = s->cap ? 2 * s->cap : 4;
		s->v = realloc(s->v, s->cap * sizeof *s->v);
	}
	s->v[s->n++] = (struct tag_value) {num, str};
}

static void pop_tag(jlong h) {
	if (tags[h].n > 0)
		free(tags[h].v[--tags[h].n].str);
}

J(void, addLongTagJNI)(JNIEnv *env, jclass c, jlong h, jlong data) { push_tag(h, data, NULL); }
J(void, addStringTagJNI)(JNIEnv *env, jclass c, jlong h, jstring data) { push_tag(h, 0, jstr(env, data)); }
J(void, removeLongTagJNI)(JNIEnv *env, jclass c, jlong h) { pop_tag(h); }
J(void, removeStringTagJNI)(JNIEnv *env, jclass c, jlong h) { pop_tag(h); }

/* ---------------------------------------------------------------- thread placement specs */

/* A rep packs the kind (0 unconstrained, 1 one per, 2 n per), the granularity and the argument. */
static const char *granularity_names[] = {"CONTEXT", "CORE", "SOCKET", "MACHINE"};

static jlong spec(long kind, long granularity, jint arg) {
	return kind << 48 | (granularity & 0xff) << 40 | (uint32_t) arg;
}

J(jlong, getThreadPlacementSpecOnePerJNI)(JNIEnv *env, jclass c, jint g, jint limit) { return spec(1, g, limit); }
J(jlong, getThreadPlacementSpecNPerJNI)(JNIEnv *env, jclass c, jint g, jint n) { return spec(2, g, n); }
J(jlong, getThreadPlacementSpecUnconstrainedJNI)(JNIEnv *env, jclass c) { return spec(0, 0, 0); }

J(jstring, threadPlacementRepToStringJNI)(JNIEnv *env, jclass c, jlong rep) {
	char s[64];
	const char *g = granularity_names[(rep >> 40 & 0xff) % 4];
	int arg = (int32_t) rep;
	if (rep >> 48 == 1)
		snprintf(s, sizeof s, "one thread per %s (limit %d)", g, arg);
	else if (rep >> 48 == 2)
		snprintf(s, sizeof s, "%d threads per %s", arg, g);
	else
		snprintf(s, sizeof s, "unconstrained");
	return (*env)->NewStringUTF(env, s);
}

/* How many threads a spec allows: contexts = cores = pool size, sockets by cores_per_socket. Called
 * once the pool has started, so cores_per_socket holds its default. */
static long placement_limit(long rep) {
	long n = pool_size(), cores = opt[O_CORES_PER_SOCKET].num;
	long g = rep >> 40 & 0xff, units = g == 3 ? 1 : g == 2 ? (n + cores - 1) / cores : n;
	if (rep >> 48 == 1)
		return units;
	if (rep >> 48 == 2)
		return units * (int32_t) rep;
	return n;
}

/* ---------------------------------------------------------------- profile */

struct entry {
	const char *kind;
	char *name;
	long count;
	long long total_us;
};
static struct entry *entries;
static int nentries;

static void profile_add(const char *kind, const char *name, long long us) {
	lock();
	int i = 0;
	while (i < nentries && !(strcmp(entries[i].kind, kind) == 0 && strcmp(entries[i].name, name) == 0))
		i++;
	if (i == nentries) {
		entries = realloc(entries, ++nentries * sizeof *entries);
		entries[i] = (struct entry) {kind, strdup(name), 0, 0};
	}
	entries[i].count++;
	entries[i].total_us += us;
	unlock();
}

/* The profile, one line an entry: <kind> <name> count <n> total_us <t>. */
static char *profile_text(void) {
	size_t len = 0;
	char *text = strdup(""), line[1200];
	lock();
	for (int i = 0; i < nentries; i++) {
		int k = snprintf(line, sizeof line, "%s %s count %ld total_us %lld\n", entries[i].kind,
				 entries[i].name, entries[i].count, entries[i].total_us);
		text = realloc(text, len + k + 1);
		memcpy(text + len, line, k + 1);
		len += k;
	}
	unlock();
	return text;
}

J(void, profileResetJNI)(JNIEnv *env, jclass c) {
	lock();
	for (int i = 0; i < nentries; i++)
		free(entries[i].name);
	nentries = 0;
	unlock();
}

J(void, profileOutputJNI)(JNIEnv *env, jclass c, jstring prefix) {
	char *p = jstr(env, prefix), path[4096];
	snprintf(path, sizeof path, "%sprofile.txt", p);
	free(p);
	char *text = profile_text();
	FILE *f = fopen(path, "w");
	if (f == NULL) {
		rts_log(K_WARN, "cannot write profile %s", path);
	} else {
		fputs(text, f);
		fclose(f);
	}
	free(text);
}

struct region {
	char *name;
	long long start;
};

J(jlong, profileSytemProfileRegionNewJNI)(JNIEnv *env, jclass c, jstring name) {
	struct region *r = malloc(sizeof *r);
	r->name = jstr(env, name);
	r->start = now_us();
	return (jlong) (intptr_t) r;
}

J(void, profileSytemProfileRegionDeleteJNI)(JNIEnv *env, jclass c, jlong ptr) {
	struct region *r = (struct region *) (intptr_t) ptr;
	profile_add("region", r->name, now_us() - r->start);
	free(r->name);
	free(r);
}

/* ---------------------------------------------------------------- bulk memory */

static long bulk_count, jobs_count, requests_count;
static long long bulk_bytes;
struct block {
	struct block *next;
	void *p;
};
struct allocator {
	struct block *blocks;
};

J(jlong, bulkAllocatorNewJNI)(JNIEnv *env, jclass c) {
	return (jlong) (intptr_t) calloc(1, sizeof(struct allocator));
}

J(jlong, bulkAllocatorAllocateBytesJNI)(JNIEnv *env, jclass c, jlong allocator, jlong size, jint exp) {
	struct allocator *a = (struct allocator *) (intptr_t) allocator;
	size_t align = (size_t) 1 << exp, n = size > 0 ? size : 1;
	void *p;
	if (posix_memalign(&p, align < sizeof(void *) ? sizeof(void *) : align, n) != 0)
		return 0;
	memset(p, 0, n);
	struct block *b = malloc(sizeof *b);
	b->p = p;
	lock();
	b->next = a->blocks;
	a->blocks = b;
	bulk_count++;
	bulk_bytes += n;
	unlock();
	return (jlong) (intptr_t) p;
}

J(void, bulkAllocatorDeallocateJNI)(JNIEnv *env, jclass c, jlong allocator, jlong ptr) {
	struct allocator *a = (struct allocator *) (intptr_t) allocator;
	struct block **b, *found = NULL;
	lock();
	for (b = &a->blocks; *b != NULL; b = &(*b)->next) {
		if ((*b)->p == (void *) (intptr_t) ptr) {
			found = *b;
			*b = found->next;
			break;
		}
	}
	unlock();
	if (found == NULL) {
		rts_log(K_WARN, "bulk allocator does not own address %llx", (unsigned long long) ptr);
		return;
	}
	free(found->p);
	free(found);
}

J(void, bulkAllocatorDeallocateAllJNI)(JNIEnv *env, jclass c, jlong allocator) {
	struct allocator *a = (struct allocator *) (intptr_t) allocator;
	lock();
	struct block *b = a->blocks;
	a->blocks = NULL;
	unlock();
	while (b != NULL) {
		struct block *next = b->next;
		free(b->p);
		free(b);
		b = next;
	}
}

J(void, bulkAllocatorDeleteJNI)(JNIEnv *env, jclass c, jlong allocator) {
	Java_com_oracle_rts_RTS_bulkAllocatorDeallocateAllJNI(env, c, allocator);
	free((void *) (intptr_t) allocator);
}

/* The reports of a shutdown or of the JVM's exit. */
static void report(void) {
	char *text = profile_text(), *save, *line;
	for (line = strtok_r(text, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save))
		rts_log(K_PROFILING, "%s", line);
	free(text);
	rts_log(K_ALLOCATION, "allocations: bulk %ld (%lld bytes), jobs %ld, work requests %ld",
		bulk_count, bulk_bytes, jobs_count, requests_count);
}

/* ---------------------------------------------------------------- jobs and scheduling */

enum { IDLE, SUBMITTED, RUNNING, SUCCEEDED, CANCEL_REQUESTED, CANCELLED };
static const char *state_names[] = {"IDLE", "SUBMITTED", "RUNNING", "SUCCEEDED", "CANCEL_REQUESTED",
				    "CANCELLED"};
struct cap {
	char *name;
	int slots, running;
};
static struct sched_class {
	char *name;
	int io, weight, priority, min_slots, threads_per_job;
	struct cap *cap;
} builtin_class = {"default", 0, 1, 1, 1, 0, NULL}, **classes;
static int nclasses = 1, default_class, notify_on, notifying;

struct job {
	struct job *next; /* in the list of jobs submitted and not ended, in submission order */
	int state, weight, cls_set, done, disposed;
	long cls;
	char *name;
	jobject body;
	long long started;
	struct sched_class *sc;
};
static struct job *active;
static __thread struct job *cur_job;
static __thread int no_cancel;

static const char *job_name(struct job *j) { return j->name ? j->name : "unnamed"; }

static int cancelled(struct job *j) {
	int s = __atomic_load_n(&j->state, __ATOMIC_SEQ_CST);
	return s == CANCEL_REQUESTED || s == CANCELLED;
}

static void unlink_job(struct job *j) {
	struct job **p = &active;
	while (*p != j)
		p = &(*p)->next;
	*p = j->next;
	njobs--;
	pthread_cond_broadcast(&CV);
}

/* Logs a job's state change and, while a receiver is set, hands the scheduler's list to it. */
static void changed(JNIEnv *env, struct job *j) {
	rts_log(K_STATE, "job %s %s", job_name(j), state_names[j->state]);
	if (!notify_on)
		return;
	lock();
	while (notifying)
		pthread_cond_wait(&CV, &L);
	notifying = 1;
	int n = 0, seen = 0;
	for (struct job *a = active; a != NULL; a = a->next)
		n++;
	struct { struct job *job; int state; } *v = malloc((n + 1) * sizeof *v);
	n = 0;
	for (struct job *a = active; a != NULL; a = a->next) {
		v[n].job = a;
		v[n++].state = a->state;
		seen |= a == j;
	}
	if (!seen) {
		v[n].job = j;
		v[n++].state = j->state;
	}
	unlock();
	(*env)->CallStaticVoidMethod(env, rts_class, clear_mid, n);
	for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
		(*env)->CallStaticVoidMethod(env, rts_class, add_mid, (jlong) (intptr_t) v[i].job,
					     v[i].state, v[i].state == RUNNING);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethod(env, rts_class, done_mid);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	free(v);
	lock();
	notifying = 0;
	pthread_cond_broadcast(&CV);
	unlock();
}

static void free_job(struct job *j) {
	free(j->name);
	free(j);
}

/* The stand-in no longer touches the job; a disposed job is freed now. */
static void ended(struct job *j) {
	lock();
	j->done = 1;
	int f = j->disposed;
	unlock();
	if (f)
		free_job(j);
}

/* Called under L. */
static void start_job(struct job *j) {
	j->state = RUNNING;
	j->started = now_us();
	if (!j->sc->io) {
		allocated_slots += j->sc->min_slots;
		if (j->sc->cap != NULL)
			j->sc->cap->running++;
	}
}

static void run_job(JNIEnv *env, struct job *j) {
	changed(env, j);
	struct job *prev = cur_job;
	cur_job = j;
	(*env)->CallVoidMethod(env, j->body, run_mid);
	cur_job = prev;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		rts_log(K_WARN, "job %s: exception cleared", job_name(j));
	}
	int fin = cancelled(j) ? CANCELLED : SUCCEEDED;
	profile_add("job", job_name(j), now_us() - j->started);
	rts_log(K_LOG, "job %s finished %s", job_name(j), state_names[fin]);
	lock();
	j->state = fin;
	if (!j->sc->io) {
		allocated_slots -= j->sc->min_slots;
		if (j->sc->cap != NULL)
			j->sc->cap->running--;
	}
	unlink_job(j);
	unlock();
	changed(env, j);
	(*env)->DeleteGlobalRef(env, j->body);
	ended(j);
}

/* Called under L: the first queued CPU job of the highest priority whose cap has a free slot. */
static struct job *pick_job(void) {
	struct job *best = NULL;
	for (struct job *j = active; j != NULL; j = j->next) {
		struct sched_class *sc = j->sc;
		if (j->state == SUBMITTED && !sc->io && (sc->cap == NULL || sc->cap->running < sc->cap->slots)
		    && (best == NULL || sc->priority > best->sc->priority))
			best = j;
	}
	return best;
}

static void *io_thread(void *arg) {
	struct job *j = arg;
	JNIEnv *env = attach(pools_started);
	lock();
	int go = j->state == SUBMITTED;
	if (go)
		start_job(j);
	unlock();
	if (go)
		run_job(env, j);
	else
		ended(j);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

J(jlong, newJobJNI)(JNIEnv *env, jclass c) {
	__atomic_fetch_add(&jobs_count, 1, __ATOMIC_SEQ_CST);
	return (jlong) (intptr_t) calloc(1, sizeof(struct job));
}

#define JOB(h) ((struct job *) (intptr_t) (h))

J(void, setJobNameJNI)(JNIEnv *env, jclass c, jlong job, jstring name) {
	free(JOB(job)->name);
	JOB(job)->name = jstr(env, name);
}

J(void, setSchedulingClassJNI)(JNIEnv *env, jclass c, jlong job, jlong n) {
	JOB(job)->cls = n;
	JOB(job)->cls_set = 1;
}

J(void, submitJobJNI)(JNIEnv *env, jclass c, jlong job, jobject body) {
	struct job *j = JOB(job);
	struct tag_value *t;
	ensure_pool();
	if (j->name == NULL && (t = tag(TAG_JOB_NAME)) != NULL && t->str != NULL)
		j->name = strdup(t->str);
	if (!j->cls_set)
		j->cls = (t = tag(TAG_SCHEDULING_CLASS)) != NULL ? t->num : default_class;
	j->body = (*env)->NewGlobalRef(env, body);
	lock();
	j->sc = j->cls > 0 && j->cls < nclasses ? classes[j->cls] : &builtin_class;
	j->weight = j->sc->weight;
	j->state = SUBMITTED;
	struct job **p = &active;
	while (*p != NULL)
		p = &(*p)->next;
	*p = j;
	njobs++;
	pthread_cond_broadcast(&CV);
	unlock();
	rts_log(K_LOG, "job %s submitted", job_name(j));
	changed(env, j);
	if (j->sc->io) {
		pthread_t t;
		pthread_create(&t, NULL, io_thread, j);
		pthread_detach(t);
	}
}

J(void, waitForJobJNI)(JNIEnv *env, jclass c, jlong job) {
	struct job *j = JOB(job);
	lock();
	while (j->state != IDLE && j->state != SUCCEEDED && j->state != CANCELLED)
		pthread_cond_wait(&CV, &L);
	unlock();
}

J(jint, getJobStateJNI)(JNIEnv *env, jclass c, jlong job) { return JOB(job)->state; }
J(jlong, getCurrentJobJNI)(JNIEnv *env, jclass c) { return (jlong) (intptr_t) cur_job; }
J(jboolean, jobIsCancelledJNI)(JNIEnv *env, jclass c, jlong job) { return cancelled(JOB(job)); }
J(jboolean, currentJobIsCancelledJNI)(JNIEnv *env, jclass c) { return cur_job != NULL && cancelled(cur_job); }
J(void, disableCancellationJNI)(JNIEnv *env, jclass c) { no_cancel++; }
J(void, enableCancellationJNI)(JNIEnv *env, jclass c) { if (no_cancel > 0) no_cancel--; }
J(jboolean, cancellationDisabledJNI)(JNIEnv *env, jclass c) { return no_cancel > 0; }

J(void, cancelJobJNI)(JNIEnv *env, jclass c, jlong job) {
	struct job *j = JOB(job);
	lock();
	int s = j->state;
	if (s == SUBMITTED) {
		j->state = CANCELLED;
		unlink_job(j);
	} else if (s == RUNNING) {
		j->state = CANCEL_REQUESTED;
	}
	unlock();
	if (s == SUBMITTED || s == RUNNING)
		changed(env, j);
	if (s == SUBMITTED) {
		(*env)->DeleteGlobalRef(env, j->body);
		if (!j->sc->io)
			ended(j); /* an IO job's thread ends it */
	}
}

J(void, disposeJobJNI)(JNIEnv *env, jclass c, jlong job) {
	struct job *j = JOB(job);
	lock();
	int f = j->state == IDLE || j->done;
	j->disposed = 1;
	unlock();
	if (f)
		free_job(j);
}

J(void, setCurrentJobWeightJNI)(JNIEnv *env, jclass c, jint weight) {
	if (cur_job != NULL) {
		cur_job->weight = weight;
		rts_log(K_STATE, "job %s weight %d", job_name(cur_job), weight);
	}
}

J(jlong, defineSchedulingCapJNI)(JNIEnv *env, jclass c, jstring name, jint slots) {
	struct cap *cap = calloc(1, sizeof *cap);
	cap->name = jstr(env, name);
	cap->slots = slots;
	rts_log(K_LOG, "scheduling cap %s slots %d", cap->name, slots);
	return (jlong) (intptr_t) cap;
}

static int define_class(struct sched_class sc) {
	struct sched_class *p = malloc(sizeof *p);
	*p = sc;
	lock();
	classes = realloc(classes, (nclasses + 1) * sizeof *classes);
	int id = nclasses++;
	classes[id] = p;
	unlock();
	return id;
}

J(jint, defineCPUSchedulingClassJNI)(JNIEnv *env, jclass c, jstring name, jint weight, jint priority,
				     jint min_slots, jlong cap) {
	struct cap *cp = (struct cap *) (intptr_t) cap;
	struct sched_class sc = {jstr(env, name), 0, weight, priority, min_slots, 0, cp};
	int id = define_class(sc);
	rts_log(K_LOG, "scheduling class %s id %d cpu weight %d priority %d min slots %d cap %s", sc.name, id,
		weight, priority, min_slots, cp != NULL ? cp->name : "none");
	return id;
}

J(jint, defineIOSchedulingClassJNI)(JNIEnv *env, jclass c, jstring name, jint threads_per_job) {
	struct sched_class sc = {jstr(env, name), 1, 1, 0, 0, threads_per_job, NULL};
	int id = define_class(sc);
	rts_log(K_LOG, "scheduling class %s id %d io threads per job %d", sc.name, id, threads_per_job);
	return id;
}

J(void, setDefaultSchedulingClassJNI)(JNIEnv *env, jclass c, jint n) { default_class = n; }
J(void, setSchedulerNotificationReceiverJNI)(JNIEnv *env, jclass c, jboolean on) { notify_on = on; }

/* ---------------------------------------------------------------- parallel loops */

struct loop {
	struct loop *next; /* in the list of loops that want helpers */
	int64_t next_index, end, batch;
	jobject body;
	struct job *job;
	int wanted, joined, active, closed;
};
static struct loop *loops;
static __thread struct loop *cur_loop;

static void unlink_loop(struct loop *lp) {
	for (struct loop **p = &loops; *p != NULL; p = &(*p)->next) {
		if (*p == lp) {
			*p = lp->next;
			return;
		}
	}
}

/* Runs the loop's body on this thread with the loop's job as its current job. */
static void run_body(JNIEnv *env, struct loop *lp) {
	struct loop *prev_loop = cur_loop;
	struct job *prev_job = cur_job;
	cur_loop = lp;
	cur_job = lp->job;
	(*env)->CallVoidMethod(env, lp->body, run_mid);
	cur_loop = prev_loop;
	cur_job = prev_job;
}

/* Called under L by an idle worker: helps a loop, else runs a job; returns whether it did. */
static int work_for(JNIEnv *env) {
	struct loop *lp = loops;
	struct job *j = NULL;
	if (lp == NULL && (j = pick_job()) == NULL)
		return 0;
	busy++;
	if (lp != NULL) {
		if (++lp->joined == lp->wanted)
			unlink_loop(lp);
		lp->active++;
	} else {
		start_job(j);
	}
	unlock();
	if (lp != NULL) {
		run_body(env, lp);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	} else {
		run_job(env, j);
	}
	lock();
	busy--;
	if (lp != NULL)
		lp->active--;
	pthread_cond_broadcast(&CV);
	return 1;
}

J(void, parallelLoopJNI)(JNIEnv *env, jclass c, jlong start, jlong end, jobject body) {
	if (end <= start)
		return;
	ensure_pool();
	struct tag_value *t;
	long threads = pool_size();
	if ((t = tag(TAG_MAX_THREADS)) != NULL && t->num > 0 && t->num < threads)
		threads = t->num;
	if ((t = tag(TAG_MAX_THREADS_PER)) != NULL || (t = tag(TAG_DEFAULT_MAX_THREADS_PER)) != NULL) {
		long limit = placement_limit(t->num);
		if (limit < threads)
			threads = limit > 0 ? limit : 1;
	}
	int64_t n = end - start, batch;
	if ((t = tag(TAG_BATCH_SIZE)) != NULL && t->num > 0)
		batch = t->num;
	else
		batch = no_heuristics || n / (4 * threads) < 1 ? 1 : n / (4 * threads);
	int64_t batches = n / batch + (n % batch != 0);
	if (batches < threads)
		threads = batches;
	const char *name = (t = tag(TAG_LOOP_NAME)) != NULL && t->str != NULL ? t->str : "unnamed";
	int marked = opt[O_MARK_LOOP].str != NULL && strcmp(opt[O_MARK_LOOP].str, name) == 0;
	if (marked)
		force_log(K_PROFILING, "loop %s start", name);
	struct loop lp = {NULL, start, end, batch, (*env)->NewGlobalRef(env, body), cur_job, threads - 1};
	long long t0 = now_us();
	lock();
	nloops++;
	if (lp.wanted > 0) {
		lp.next = loops;
		loops = &lp;
		pthread_cond_broadcast(&CV);
	}
	unlock();
	run_body(env, &lp);
	lock();
	lp.closed = 1;
	unlink_loop(&lp);
	while (lp.active > 0)
		pthread_cond_wait(&CV, &L);
	nloops--;
	pthread_cond_broadcast(&CV);
	unlock();
	(*env)->DeleteGlobalRef(env, lp.body);
	long long us = now_us() - t0;
	profile_add("loop", name, us);
	rts_log(K_LOG, "loop %s [%lld,%lld) on %ld threads in batches of %lld", name, (long long) start,
		(long long) end, threads, (long long) batch);
	if (marked)
		force_log(K_PROFILING, "loop %s end after %lld us", name, us);
}

/* A work request's buffer, tied to the loop that the calling thread runs. */
struct request {
	struct loop *loop;
	int start_off, end_off;
	char data[];
};
#define REQUEST(addr) ((struct request *) ((char *) (intptr_t) (addr) - offsetof(struct request, data)))

JNIEXPORT jlong JNICALL Java_com_oracle_rts_WorkRequest_allocateNative(JNIEnv *env, jobject self, jint start_off,
								       jint end_off, jint bytes) {
	struct request *r = calloc(1, sizeof *r + bytes);
	r->loop = cur_loop;
	r->start_off = start_off;
	r->end_off = end_off;
	__atomic_fetch_add(&requests_count, 1, __ATOMIC_SEQ_CST);
	return (jlong) (intptr_t) r->data;
}

JNIEXPORT void JNICALL Java_com_oracle_rts_WorkRequest_deallocateNative(JNIEnv *env, jobject self, jlong addr) {
	free(REQUEST(addr));
}

JNIEXPORT jboolean JNICALL Java_com_oracle_rts_WorkRequest_getNextBatch(JNIEnv *env, jclass c, jlong addr) {
	struct request *r = REQUEST(addr);
	struct loop *lp = r->loop;
	if (lp == NULL || (lp->job != NULL && cancelled(lp->job)))
		return JNI_FALSE;
	int64_t b = __atomic_load_n(&lp->next_index, __ATOMIC_SEQ_CST), e;
	do {
		if (b >= lp->end)
			return JNI_FALSE;
		e = lp->end - b < lp->batch ? lp->end : b + lp->batch;
	} while (!__atomic_compare_exchange_n(&lp->next_index, &b, e, 0, __ATOMIC_SEQ_CST, __ATOMIC_SEQ_CST));
	memcpy(r->data + r->start_off, &b, sizeof b);
	memcpy(r->data + r->end_off, &e, sizeof e);
	return JNI_TRUE;
}

/* ---------------------------------------------------------------- start */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jvm = vm;
	clock_gettime(CLOCK_MONOTONIC, &t0);
	pthread_condattr_t a;
	pthread_condattr_init(&a);
	pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
	pthread_cond_init(&CV, &a);
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8);
	rts_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/oracle/rts/RTS"));
	attach_mid = (*env)->GetStaticMethodID(env, rts_class, "attachThread", "(J)V");
	clear_mid = (*env)->GetStaticMethodID(env, rts_class, "schedListClear", "(I)V");
	add_mid = (*env)->GetStaticMethodID(env, rts_class, "schedListAdd", "(JII)V");
	done_mid = (*env)->GetStaticMethodID(env, rts_class, "schedListDone", "()V");
	log_mid = (*env)->GetStaticMethodID(env, rts_class, "logMessageUpcall", "(IJJLjava/lang/String;)V");
	run_mid = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Runnable"), "run", "()V");
	return JNI_VERSION_1_8;
}
