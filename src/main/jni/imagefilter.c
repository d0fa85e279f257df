/*
 * libimagefilter: the native side of com.obmelix.imagefilter.ImageFilter.
 *
 * init(bitmap) keeps the (ARGB_8888) bitmap and a copy of its original pixels. Every filter
 * computes its effect from those original pixels and writes the result back into the same
 * bitmap, so filters never stack; original() writes the original pixels back and release()
 * frees what init kept.
 *
 * Pixels are reached only through the bitmap's own Java methods (getWidth, getHeight,
 * getPixels, setPixels), which both the platform and Robolectric provide. Colours are the
 * 0xAARRGGBB ints of getPixels; alpha is always kept as it was.
 *
 * State is kept per ImageFilter object (a short list keyed by a weak reference to it) and all
 * access goes through the ImageFilter class monitor, since filters run on a worker thread.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- colour helpers */

#define A(p) (((uint32_t)(p) >> 24) & 0xff)
#define R(p) (((uint32_t)(p) >> 16) & 0xff)
#define G(p) (((uint32_t)(p) >> 8) & 0xff)
#define B(p) ((uint32_t)(p) & 0xff)

static inline int clamp(double v)
{
	return v <= 0 ? 0 : v >= 255 ? 255 : (int)(v + 0.5);
}

static inline jint pack(uint32_t a, int r, int g, int b)
{
	return (jint)((a << 24) | ((uint32_t)r << 16) | ((uint32_t)g << 8) | (uint32_t)b);
}

static inline double luma(double r, double g, double b)
{
	return 0.299 * r + 0.587 * g + 0.114 * b;
}

/* Contrast around mid grey: k > 1 spreads values away from 128. */
static inline double contrast(double v, double k)
{
	return (v - 128.0) * k + 128.0;
}

/* Squared distance of (x, y) from the image centre, 0 in the middle and 1 in a corner. */
static inline double corner_dist2(int x, int y, int w, int h)
{
	double dx = (x + 0.5) / w * 2.0 - 1.0, dy = (y + 0.5) / h * 2.0 - 1.0;
	return (dx * dx + dy * dy) / 2.0;
}

/* Multiply blend of a mask pixel into a colour channel, at strength s times the mask alpha. */
static inline double multiply(double c, jint m, int channel, double s)
{
	double a = A(m) / 255.0 * s;
	double mc = (channel == 0 ? R(m) : channel == 1 ? G(m) : B(m)) / 255.0;
	return c * (1.0 - a + a * mc);
}

/* Box blur of one 8-bit plane in place, horizontal then vertical, edges clamped. */
static int blur_plane(uint8_t *p, int w, int h, int r)
{
	int n = w > h ? w : h, div = 2 * r + 1;
	uint8_t *line = malloc((size_t)n);
	if (!line)
		return 0;
	for (int pass = 0; pass < 2; pass++) {
		int len = pass ? h : w, count = pass ? w : h;
		size_t step = pass ? (size_t)w : 1, next = pass ? 1 : (size_t)w;
		for (int k = 0; k < count; k++) {
			uint8_t *row = p + k * next;
			int sum = 0;
			for (int i = -r; i <= r; i++)
				sum += row[(i < 0 ? 0 : i >= len ? len - 1 : i) * step];
			for (int i = 0; i < len; i++) {
				int in = i + r + 1, out = i - r;
				line[i] = (uint8_t)((sum + div / 2) / div);
				sum += row[(in >= len ? len - 1 : in) * step] - row[(out < 0 ? 0 : out) * step];
			}
			for (int i = 0; i < len; i++)
				row[i * step] = line[i];
		}
	}
	free(line);
	return 1;
}

/* Blurs the colour channels of src into dst (alpha kept), blurring twice for a softer result. */
static int blur_rgb(const jint *src, jint *dst, int w, int h, int r)
{
	size_t n = (size_t)w * h;
	uint8_t *pl = malloc(3 * n);
	if (!pl)
		return 0;
	for (size_t i = 0; i < n; i++) {
		pl[i] = R(src[i]);
		pl[n + i] = G(src[i]);
		pl[2 * n + i] = B(src[i]);
	}
	int ok = 1;
	for (int c = 0; c < 3 && ok; c++)
		ok = blur_plane(pl + c * n, w, h, r) && blur_plane(pl + c * n, w, h, r);
	for (size_t i = 0; i < n && ok; i++)
		dst[i] = pack(A(src[i]), pl[i], pl[n + i], pl[2 * n + i]);
	free(pl);
	return ok;
}

/* Grey plane of src (malloc'd), or NULL when out of memory. */
static uint8_t *grey_plane(const jint *src, size_t n)
{
	uint8_t *g = malloc(n);
	if (g)
		for (size_t i = 0; i < n; i++)
			g[i] = (uint8_t)clamp(luma(R(src[i]), G(src[i]), B(src[i])));
	return g;
}

/* A blur radius that scales with the picture, at least min. */
static int radius(int w, int h, int per, int min)
{
	int r = (w < h ? w : h) / per;
	return r < min ? min : r;
}

/* ---------------------------------------------------------------- the filters */

/* Each filter reads the original pixels src (w x h), writes dst, and may use mask (scaled to
 * w x h, or NULL when none was given). Returns 0 only when out of memory. */
typedef int (*Filter)(const jint *src, jint *dst, int w, int h, const jint *mask);

/* Grey: every channel set to the pixel's luma. */
static int fx_black_white(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	for (size_t i = 0; i < (size_t)w * h; i++) {
		int y = clamp(luma(R(src[i]), G(src[i]), B(src[i])));
		dst[i] = pack(A(src[i]), y, y, y);
	}
	return 1;
}

/* Lomo: more contrast and saturation, dark corners (vignette), the mask multiplied in. */
static int fx_lomo(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			size_t i = (size_t)y * w + x;
			double c[3] = { R(src[i]), G(src[i]), B(src[i]) };
			double l = luma(c[0], c[1], c[2]);
			double vignette = 1.0 - 0.7 * corner_dist2(x, y, w, h);
			int out[3];
			for (int k = 0; k < 3; k++) {
				double v = contrast(l + 1.2 * (c[k] - l), 1.25);
				v = (v < 0 ? 0 : v > 255 ? 255 : v) * vignette;
				if (mask)
					v = multiply(v, mask[i], k, 0.5);
				out[k] = clamp(v);
			}
			dst[i] = pack(A(src[i]), out[0], out[1], out[2]);
		}
	return 1;
}

/* Film: a little more contrast, slightly muted colours and a cool cyan-blue tint. */
static int fx_film(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	for (size_t i = 0; i < (size_t)w * h; i++) {
		double r = R(src[i]), g = G(src[i]), b = B(src[i]), l = luma(r, g, b);
		r = contrast(l + 0.85 * (r - l), 1.15);
		g = contrast(l + 0.85 * (g - l), 1.15);
		b = contrast(l + 0.85 * (b - l), 1.15);
		dst[i] = pack(A(src[i]), clamp(r * 0.88), clamp(g * 0.97 + 8), clamp(b * 0.95 + 24));
	}
	return 1;
}

/* Impression: soft (blurred), washed-out pastel colours, lighter overall. */
static int fx_impression(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	if (!blur_rgb(src, dst, w, h, radius(w, h, 150, 1)))
		return 0;
	for (size_t i = 0; i < (size_t)w * h; i++) {
		double r = R(dst[i]), g = G(dst[i]), b = B(dst[i]), l = luma(r, g, b);
		r = l + 0.6 * (r - l);
		g = l + 0.6 * (g - l);
		b = l + 0.6 * (b - l);
		dst[i] = pack(A(dst[i]), clamp(r * 0.75 + 64), clamp(g * 0.75 + 64), clamp(b * 0.75 + 64));
	}
	return 1;
}

/* Years: sepia toning (so red >= green >= blue) and a slight fade of the blacks. */
static int fx_years(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	for (size_t i = 0; i < (size_t)w * h; i++) {
		double r = R(src[i]), g = G(src[i]), b = B(src[i]);
		int sr = clamp(0.393 * r + 0.769 * g + 0.189 * b);
		int sg = clamp(0.349 * r + 0.686 * g + 0.168 * b);
		int sb = clamp(0.272 * r + 0.534 * g + 0.131 * b);
		dst[i] = pack(A(src[i]), clamp(12 + sr * 0.9), clamp(12 + sg * 0.9), clamp(12 + sb * 0.9));
	}
	return 1;
}

/* Good old days: the mask multiplied in, then a faded yellowed monochrome (red >= green >=
 * blue) with softly darkened edges. */
static int fx_good_old_days(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			size_t i = (size_t)y * w + x;
			double c[3] = { R(src[i]), G(src[i]), B(src[i]) };
			if (mask)
				for (int k = 0; k < 3; k++)
					c[k] = multiply(c[k], mask[i], k, 0.5);
			double l = luma(c[0], c[1], c[2]) * (1.0 - 0.35 * corner_dist2(x, y, w, h));
			dst[i] = pack(A(src[i]), clamp(0.9 * l + 35), clamp(0.85 * l + 25), clamp(0.7 * l + 15));
		}
	return 1;
}

/* Light edge: Sobel edge strength of the grey picture; edges glow in their own colour on
 * black, flat areas go black. */
static int fx_light_edge(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	uint8_t *g = grey_plane(src, (size_t)w * h);
	if (!g)
		return 0;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int x0 = x > 0 ? x - 1 : 0, x1 = x < w - 1 ? x + 1 : x;
			int y0 = y > 0 ? y - 1 : 0, y1 = y < h - 1 ? y + 1 : y;
#define P(xx, yy) ((int)g[(size_t)(yy) * w + (xx)])
			int gx = P(x1, y0) + 2 * P(x1, y) + P(x1, y1) - P(x0, y0) - 2 * P(x0, y) - P(x0, y1);
			int gy = P(x0, y1) + 2 * P(x, y1) + P(x1, y1) - P(x0, y0) - 2 * P(x, y0) - P(x1, y0);
#undef P
			size_t i = (size_t)y * w + x;
			double e = sqrt((double)gx * gx + (double)gy * gy) * 0.6 / 255.0;
			dst[i] = pack(A(src[i]), clamp(e * (128 + R(src[i]))), clamp(e * (128 + G(src[i]))),
				      clamp(e * (128 + B(src[i]))));
		}
	free(g);
	return 1;
}

/* Sketch: grey picture colour-dodged with its blurred negative, which leaves flat areas white
 * and draws the edges as grey pencil lines (squared to darken the strokes). */
static int fx_sketch(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	size_t n = (size_t)w * h;
	uint8_t *g = grey_plane(src, n), *inv = malloc(n);
	int ok = g && inv;
	if (ok) {
		for (size_t i = 0; i < n; i++)
			inv[i] = (uint8_t)(255 - g[i]);
		ok = blur_plane(inv, w, h, radius(w, h, 100, 2));
	}
	for (size_t i = 0; i < n && ok; i++) {
		double d = inv[i] >= 255 ? 255 : g[i] * 255.0 / (255 - inv[i]);
		int v = d >= 255 ? 255 : clamp(d * d / 255.0);
		dst[i] = pack(A(src[i]), v, v, v);
	}
	free(g);
	free(inv);
	return ok;
}

/* Z blur: a strong, even blur of the whole picture. */
static int fx_z_blur(const jint *src, jint *dst, int w, int h, const jint *mask)
{
	(void)mask;
	return blur_rgb(src, dst, w, h, radius(w, h, 60, 2));
}

/* ---------------------------------------------------------------- JNI plumbing */

typedef struct State {
	jweak owner;    /* the ImageFilter object this belongs to */
	jobject bitmap; /* global reference to the bitmap given to init */
	int w, h;
	jint *orig; /* its pixels as they were at init */
	struct State *next;
} State;

static State *states;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c) {
		(*env)->ThrowNew(env, c, msg);
		(*env)->DeleteLocalRef(env, c);
	}
}

static State *find_state(JNIEnv *env, jobject thiz)
{
	for (State *s = states; s; s = s->next)
		if ((*env)->IsSameObject(env, s->owner, thiz))
			return s;
	return NULL;
}

static void drop_state(JNIEnv *env, State *s)
{
	for (State **p = &states; *p; p = &(*p)->next)
		if (*p == s) {
			*p = s->next;
			break;
		}
	(*env)->DeleteGlobalRef(env, s->bitmap);
	(*env)->DeleteWeakGlobalRef(env, s->owner);
	free(s->orig);
	free(s);
}

/* Looks up a method of obj's class; NULL with NoSuchMethodError pending if it has none. */
static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return m;
}

/* Reads all pixels of a bitmap through its getWidth, getHeight and getPixels. Returns a
 * malloc'd w*h array, or NULL with a Java exception pending. */
static jint *read_pixels(JNIEnv *env, jobject bmp, int *pw, int *ph)
{
	jmethodID gw = method(env, bmp, "getWidth", "()I");
	jmethodID gh = gw ? method(env, bmp, "getHeight", "()I") : NULL;
	jmethodID gp = gh ? method(env, bmp, "getPixels", "([IIIIIII)V") : NULL;
	if (!gp)
		return NULL;
	int w = (*env)->CallIntMethod(env, bmp, gw);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	int h = (*env)->CallIntMethod(env, bmp, gh);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (w <= 0 || h <= 0 || (size_t)w * h > INT_MAX) {
		throw_new(env, "java/lang/IllegalArgumentException", "ImageFilter: bad bitmap size");
		return NULL;
	}
	jsize n = (jsize)((size_t)w * h);
	jintArray arr = (*env)->NewIntArray(env, n);
	if (!arr)
		return NULL;
	jint *buf = NULL;
	(*env)->CallVoidMethod(env, bmp, gp, arr, 0, w, 0, 0, w, h);
	if (!(*env)->ExceptionCheck(env)) {
		buf = malloc((size_t)n * sizeof(jint));
		if (buf)
			(*env)->GetIntArrayRegion(env, arr, 0, n, buf);
		else
			throw_new(env, "java/lang/OutOfMemoryError", "ImageFilter: no memory for pixels");
	}
	(*env)->DeleteLocalRef(env, arr);
	*pw = w;
	*ph = h;
	return buf;
}

/* Writes w*h pixels into the state's bitmap through its setPixels. Returns 0 with a Java
 * exception pending on failure. */
static int write_pixels(JNIEnv *env, State *s, const jint *px)
{
	jobject bmp = s->bitmap;
	jsize n = (jsize)((size_t)s->w * s->h);
	jintArray arr = (*env)->NewIntArray(env, n);
	if (!arr)
		return 0;
	(*env)->SetIntArrayRegion(env, arr, 0, n, px);
	jmethodID sp = method(env, bmp, "setPixels", "([IIIIIII)V");
	if (sp)
		(*env)->CallVoidMethod(env, bmp, sp, arr, 0, s->w, 0, 0, s->w, s->h);
	(*env)->DeleteLocalRef(env, arr);
	return !(*env)->ExceptionCheck(env);
}

/* Reads a mask bitmap and scales it to w x h by nearest sampling. NULL with an exception
 * pending on failure. */
static jint *scaled_mask(JNIEnv *env, jobject mask, int w, int h)
{
	int mw, mh;
	jint *m = read_pixels(env, mask, &mw, &mh);
	if (!m)
		return NULL;
	jint *out = malloc((size_t)w * h * sizeof(jint));
	if (out)
		for (int y = 0; y < h; y++) {
			const jint *row = m + (size_t)((long long)y * mh / h) * mw;
			for (int x = 0; x < w; x++)
				out[(size_t)y * w + x] = row[(long long)x * mw / w];
		}
	else
		throw_new(env, "java/lang/OutOfMemoryError", "ImageFilter: no memory for mask");
	free(m);
	return out;
}

/* Runs one filter for thiz under the class monitor: original pixels in, result written to the
 * kept bitmap. fx NULL means write the original pixels back. Does nothing after release(). */
static void run(JNIEnv *env, jobject thiz, jobject mask, Filter fx)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, cls) != JNI_OK) {
		(*env)->DeleteLocalRef(env, cls);
		return;
	}
	State *s = find_state(env, thiz);
	if (s) {
		jint *m = NULL, *dst = NULL;
		if (fx && mask)
			m = scaled_mask(env, mask, s->w, s->h);
		if (!(*env)->ExceptionCheck(env)) {
			if (!fx) {
				write_pixels(env, s, s->orig);
			} else if (!(dst = malloc((size_t)s->w * s->h * sizeof(jint))) ||
				   !fx(s->orig, dst, s->w, s->h, m)) {
				throw_new(env, "java/lang/OutOfMemoryError", "ImageFilter: no memory to filter");
			} else {
				write_pixels(env, s, dst);
			}
		}
		free(dst);
		free(m);
	}
	(*env)->MonitorExit(env, cls);
	(*env)->DeleteLocalRef(env, cls);
}

#define FN(name) JNIEXPORT void JNICALL Java_com_obmelix_imagefilter_ImageFilter_##name

FN(init)(JNIEnv *env, jobject thiz, jobject bitmap)
{
	if (!bitmap) {
		throw_new(env, "java/lang/NullPointerException", "ImageFilter: bitmap is null");
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, cls) != JNI_OK) {
		(*env)->DeleteLocalRef(env, cls);
		return;
	}
	/* A second init on the same object replaces the first; entries whose ImageFilter was
	 * collected without release() are dropped too. */
	for (State *s = states, *next; s; s = next) {
		next = s->next;
		if ((*env)->IsSameObject(env, s->owner, thiz) || (*env)->IsSameObject(env, s->owner, NULL))
			drop_state(env, s);
	}
	int w, h;
	jint *px = read_pixels(env, bitmap, &w, &h);
	State *s = px ? calloc(1, sizeof *s) : NULL;
	if (s) {
		s->owner = (*env)->NewWeakGlobalRef(env, thiz);
		s->bitmap = (*env)->NewGlobalRef(env, bitmap);
		s->w = w;
		s->h = h;
		s->orig = px;
		if (s->owner && s->bitmap) {
			s->next = states;
			states = s;
		} else {
			if (s->owner)
				(*env)->DeleteWeakGlobalRef(env, s->owner);
			if (s->bitmap)
				(*env)->DeleteGlobalRef(env, s->bitmap);
			free(px);
			free(s);
			if (!(*env)->ExceptionCheck(env))
				throw_new(env, "java/lang/OutOfMemoryError", "ImageFilter: no global reference");
		}
	} else if (px) {
		free(px);
		throw_new(env, "java/lang/OutOfMemoryError", "ImageFilter: no memory");
	}
	(*env)->MonitorExit(env, cls);
	(*env)->DeleteLocalRef(env, cls);
}

FN(release)(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, cls) == JNI_OK) {
		State *s = find_state(env, thiz);
		if (s)
			drop_state(env, s);
		(*env)->MonitorExit(env, cls);
	}
	(*env)->DeleteLocalRef(env, cls);
}

FN(original)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, NULL); }
FN(lomo)(JNIEnv *env, jobject thiz, jobject mask) { run(env, thiz, mask, fx_lomo); }
FN(film)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_film); }
FN(impression)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_impression); }
FN(years)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_years); }
FN(blackWhite)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_black_white); }
FN(goodOldDays)(JNIEnv *env, jobject thiz, jobject mask) { run(env, thiz, mask, fx_good_old_days); }
FN(lightEdge)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_light_edge); }
FN(sketch)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_sketch); }
FN(zBlur)(JNIEnv *env, jobject thiz) { run(env, thiz, NULL, fx_z_blur); }
