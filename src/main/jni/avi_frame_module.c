/*
 * avi_frame_module: the JNI library behind com.dradalor.frame.api.AviFramePort.
 * It writes MJPEG AVI files (RIFF 'AVI ': hdrl with avih and strl/strh/strf, movi with one 00dc
 * chunk a frame, idx1) from JPEG files, and appends JPEG files to such a file. All numbers are
 * little-endian. A JPEG file that can't be read is skipped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEAD_SIZE     224	/* bytes before the first frame chunk */
#define FRAMES_POS    48	/* avih dwTotalFrames */
#define LENGTH_POS    140	/* strh dwLength */
#define MOVI_SIZE_POS 216	/* size of the movi LIST */
#define MOVI_POS      220	/* the 'movi' fourcc, from which idx1 offsets count */

static void put16(unsigned char *p, unsigned int v)
{
	p[0] = v & 0xFF;
	p[1] = (v >> 8) & 0xFF;
}

static void put32(unsigned char *p, unsigned int v)
{
	put16(p, v);
	put16(p + 2, v >> 16);
}

static unsigned int get32(const unsigned char *p)
{
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static unsigned char *read_file(const char *name, long *len)
{
	unsigned char *data = NULL;
	FILE *f = fopen(name, "rb");

	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0) {
		data = malloc(*len);
		rewind(f);
		if (data != NULL && fread(data, 1, *len, f) != (size_t) *len) {
			free(data);
			data = NULL;
		}
	}
	fclose(f);
	return data;
}

/* Writes the named JPEG files as 00dc chunks where the file stands and adds their index entries
 * to idx, which holds n entries; returns the number of frames written. */
static int write_frames(JNIEnv *env, FILE *f, jobjectArray jpegs, unsigned char **idx, unsigned int *n)
{
	int count = 0;
	jsize i, len = (*env)->GetArrayLength(env, jpegs);

	for (i = 0; i < len; i++) {
		jstring js = (jstring) (*env)->GetObjectArrayElement(env, jpegs, i);
		const char *name;
		unsigned char *data, *more, head[8];
		long size = 0, pos;

		if (js == NULL)
			continue;
		name = (*env)->GetStringUTFChars(env, js, NULL);
		data = read_file(name, &size);
		(*env)->ReleaseStringUTFChars(env, js, name);
		(*env)->DeleteLocalRef(env, js);
		if (data == NULL)
			continue;
		more = realloc(*idx, (*n + 1) * 16);
		if (more == NULL) {
			free(data);
			break;
		}
		*idx = more;

		pos = ftell(f);
		memcpy(head, "00dc", 4);
		put32(head + 4, size);
		fwrite(head, 1, 8, f);
		fwrite(data, 1, size, f);
		if (size & 1)
			fputc(0, f);	/* chunks are word aligned */
		free(data);

		more = *idx + *n * 16;
		memcpy(more, "00dc", 4);
		put32(more + 4, 0x10);	/* AVIIF_KEYFRAME */
		put32(more + 8, pos - MOVI_POS);
		put32(more + 12, size);
		(*n)++;
		count++;
	}
	return count;
}

/* Writes idx1 where the file stands, sets the sizes and frame counts and closes the file. */
static int finish(FILE *f, unsigned char *idx, unsigned int n)
{
	unsigned char b[8];
	long idx_pos = ftell(f);
	int bad;

	memcpy(b, "idx1", 4);
	put32(b + 4, n * 16);
	fwrite(b, 1, 8, f);
	if (n > 0)
		fwrite(idx, 16, n, f);
	put32(b, ftell(f) - 8);
	fseek(f, 4, SEEK_SET);
	fwrite(b, 1, 4, f);
	put32(b, idx_pos - MOVI_POS);
	fseek(f, MOVI_SIZE_POS, SEEK_SET);
	fwrite(b, 1, 4, f);
	put32(b, n);
	fseek(f, FRAMES_POS, SEEK_SET);
	fwrite(b, 1, 4, f);
	fseek(f, LENGTH_POS, SEEK_SET);
	fwrite(b, 1, 4, f);
	bad = ferror(f);
	free(idx);
	return (fclose(f) != 0 || bad) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_dradalor_frame_api_AviFramePort_hal_1avi_1make(JNIEnv *env, jclass cls,
		jstring out_file, jint frame_per_sec, jint width, jint height, jobjectArray jpegs)
{
	unsigned char h[HEAD_SIZE];
	unsigned char *idx = NULL;
	unsigned int n = 0;
	const char *name = (*env)->GetStringUTFChars(env, out_file, NULL);
	FILE *f = fopen(name, "wb");
	int count;

	(*env)->ReleaseStringUTFChars(env, out_file, name);
	if (f == NULL)
		return -1;
	if (frame_per_sec <= 0)
		frame_per_sec = 1;

	memset(h, 0, sizeof(h));
	memcpy(h, "RIFF", 4);
	memcpy(h + 8, "AVI ", 4);
	memcpy(h + 12, "LIST", 4);
	put32(h + 16, 192);
	memcpy(h + 20, "hdrl", 4);
	memcpy(h + 24, "avih", 4);
	put32(h + 28, 56);
	put32(h + 32, 1000000 / frame_per_sec);	/* dwMicroSecPerFrame */
	put32(h + 44, 0x10);			/* dwFlags: AVIF_HASINDEX */
	put32(h + 56, 1);			/* dwStreams */
	put32(h + 64, width);
	put32(h + 68, height);
	memcpy(h + 88, "LIST", 4);
	put32(h + 92, 116);
	memcpy(h + 96, "strl", 4);
	memcpy(h + 100, "strh", 4);
	put32(h + 104, 56);
	memcpy(h + 108, "vids", 4);
	memcpy(h + 112, "MJPG", 4);
	put32(h + 128, 1);			/* dwScale */
	put32(h + 132, frame_per_sec);		/* dwRate */
	put32(h + 148, 0xFFFFFFFF);		/* dwQuality */
	put16(h + 160, width);			/* rcFrame right, bottom */
	put16(h + 162, height);
	memcpy(h + 164, "strf", 4);
	put32(h + 168, 40);
	put32(h + 172, 40);			/* BITMAPINFOHEADER */
	put32(h + 176, width);
	put32(h + 180, height);
	put16(h + 184, 1);
	put16(h + 186, 24);
	memcpy(h + 188, "MJPG", 4);
	put32(h + 192, width * height * 3);
	memcpy(h + 212, "LIST", 4);
	memcpy(h + 220, "movi", 4);
	fwrite(h, 1, HEAD_SIZE, f);

	count = write_frames(env, f, jpegs, &idx, &n);
	return finish(f, idx, n) < 0 ? -1 : count;
}

JNIEXPORT jint JNICALL Java_com_dradalor_frame_api_AviFramePort_hal_1avi_1append(JNIEnv *env, jclass cls,
		jstring out_file, jobjectArray jpegs)
{
	unsigned char h[HEAD_SIZE], b[8];
	unsigned char *idx = NULL;
	unsigned int n = 0;
	long idx_pos;
	const char *name = (*env)->GetStringUTFChars(env, out_file, NULL);
	FILE *f = fopen(name, "r+b");
	int count;

	(*env)->ReleaseStringUTFChars(env, out_file, name);
	if (f == NULL)
		return -1;
	if (fread(h, 1, HEAD_SIZE, f) != HEAD_SIZE || memcmp(h, "RIFF", 4) || memcmp(h + 8, "AVI ", 4)
			|| memcmp(h + 220, "movi", 4)) {
		fclose(f);
		return -1;
	}

	/* the old index is kept and the new frames take its place */
	idx_pos = MOVI_POS + get32(h + MOVI_SIZE_POS);
	if (fseek(f, idx_pos, SEEK_SET) == 0 && fread(b, 1, 8, f) == 8 && memcmp(b, "idx1", 4) == 0) {
		n = get32(b + 4) / 16;
		idx = malloc(n * 16 + 16);
		if (idx == NULL || fread(idx, 16, n, f) != n) {
			free(idx);
			fclose(f);
			return -1;
		}
	}
	fseek(f, idx_pos, SEEK_SET);

	count = write_frames(env, f, jpegs, &idx, &n);
	return finish(f, idx, n) < 0 ? -1 : count;
}
