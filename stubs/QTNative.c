/*
 * Stand-in for the native host media library, which does not exist on this machine. It holds only
 * the functions that the Java classes declare native, bound to them by name through JNA, and does
 * their work for real on a heap of its own: handles, pointers, graphics worlds and component
 * instances are 32-bit offsets into that heap, and 0 is never a valid one. Nothing is ever freed.
 * The compressor stores pixels uncompressed ('raw ').
 */
#include <stdint.h>
#include <string.h>

#define HEAP_SIZE (64 << 20)
#define FOUR(a, b, c, d) ((int32_t) ((a) << 24 | (b) << 16 | (c) << 8 | (d)))

static unsigned char heap[HEAP_SIZE];
static int64_t top = 16;
static int16_t memErr;
static int32_t curPort, curDevice;

#define AT(a) (heap + (a))

static int32_t rd(int32_t a)
{
    int32_t v;
    memcpy(&v, AT(a), 4);
    return v;
}

static void wr(int32_t a, int32_t v)
{
    memcpy(AT(a), &v, 4);
}

/* Takes n bytes, 8-byte aligned, from the top of the heap; 0 when there is no room. */
static int32_t take(int64_t n)
{
    const int64_t a = (top + 7) & ~7;
    if (n < 0 || a + n > HEAP_SIZE)
        return 0;
    top = a + n;
    return (int32_t) a;
}

/* Memory: a handle is a record of master pointer, size and lock flag. */

int16_t MemError(void)
{
    return memErr;
}

int32_t NewHandle(int32_t size)
{
    const int32_t h = size >= 0 && top + 32 + (int64_t) size <= HEAP_SIZE ? take(12) : 0;
    memErr = h ? 0 : -108;
    if (h)
    {
        wr(h, take(size));
        wr(h + 4, size);
        wr(h + 8, 0);
    }
    return h;
}

int32_t NewHandleClear(int32_t size)
{
    const int32_t h = NewHandle(size);
    if (h)
        memset(AT(rd(h)), 0, size);
    return h;
}

int32_t GetHandleSize(int32_t h)
{
    memErr = h ? 0 : -109;
    return h ? rd(h + 4) : 0;
}

void HLock(int32_t h)
{
    wr(h + 8, 1);
    memErr = 0;
}

void HUnlock(int32_t h)
{
    wr(h + 8, 0);
    memErr = 0;
}

/* Moves an unlocked block above every other one; a locked block stays where it is. */
void MoveHHi(int32_t h)
{
    const int32_t size = rd(h + 4);
    int32_t p;
    if (rd(h + 8))
    {
        memErr = -117;
        return;
    }
    if (!(p = take(size)))
    {
        memErr = -108;
        return;
    }
    memcpy(AT(p), AT(rd(h)), size);
    wr(h, p);
    memErr = 0;
}

void HLockHi(int32_t h)
{
    MoveHHi(h);
    wr(h + 8, 1);
}

void BlockMove(int32_t source, int32_t dest, int32_t size)
{
    memmove(AT(dest), AT(source), size);
    memErr = 0;
}

/* Primitives: offsets and lengths are in bytes, values in native byte order. */

int32_t getIntFromPointer(int32_t src, int32_t srcOffset)
{
    return rd(src + srcOffset);
}

void copyPointerToArray(int32_t src, int32_t srcOffset, void *dest, int32_t destOffset, int32_t len)
{
    memcpy((char *) dest + destOffset, AT(src + srcOffset), len);
}

void copyArrayToPointer(const void *src, int32_t srcOffset, int32_t dest, int32_t destOffset, int32_t len)
{
    memcpy(AT(dest + destOffset), (const char *) src + srcOffset, len);
}

#define HANDLE_ACCESS(type, get, set) \
    type get(int32_t h, int32_t offset) { type v; memcpy(&v, AT(rd(h) + offset), sizeof v); return v; } \
    void set(int32_t h, int32_t offset, type v) { memcpy(AT(rd(h) + offset), &v, sizeof v); }

HANDLE_ACCESS(int8_t, getByteFromHandle, setByteInHandle)
HANDLE_ACCESS(int16_t, getShortFromHandle, setShortInHandle)
HANDLE_ACCESS(int32_t, getIntFromHandle, setIntInHandle)
HANDLE_ACCESS(int64_t, getLongFromHandle, setLongInHandle)
HANDLE_ACCESS(float, getFloatFromHandle, setFloatInHandle)
HANDLE_ACCESS(double, getDoubleFromHandle, setDoubleInHandle)

/* Graphics worlds: a record of bounds (top, left, bottom, right) and pixel map handle, whose block
 * holds the pixels, 4 bytes each, rows top to bottom. */

int32_t NewGWorld(int32_t *offscreenGWorld, const int16_t *boundsRect)
{
    const int32_t width = boundsRect[3] - boundsRect[1], height = boundsRect[2] - boundsRect[0];
    int32_t pm, gw;
    if (width <= 0 || height <= 0)
        return -50;
    if (!(pm = NewHandleClear(width * height * 4)) || !(gw = take(12)))
        return -108;
    memcpy(AT(gw), boundsRect, 8);
    wr(gw + 8, pm);
    *offscreenGWorld = gw;
    return 0;
}

int32_t GetGWorldPixMap(int32_t gw)
{
    return rd(gw + 8);
}

void SetGWorld(int32_t port, int32_t device)
{
    curPort = port;
    curDevice = device;
}

void GetGWorld(int32_t *port, int32_t *device)
{
    *port = curPort;
    *device = curDevice;
}

/* Compression: a component instance is a record of codec type, depth and the handle of the
 * previous frame; the first two are its settings. */

int32_t OpenDefaultComponent(int32_t componentType, int32_t componentSubType)
{
    int32_t ci;
    if (componentType != FOUR('s', 'c', 'd', 'i') || componentSubType != FOUR('i', 'm', 'a', 'g') || !(ci = take(12)))
        return 0;
    wr(ci, FOUR('r', 'a', 'w', ' '));
    wr(ci + 4, 32);
    wr(ci + 8, 0);
    return ci;
}

int32_t SCGetInfo(int32_t ci, int32_t infoType, int32_t *info)
{
    int32_t h;
    if (infoType != FOUR('s', 's', 't', 'a'))
        return -50;
    if (!(h = NewHandle(8)))
        return memErr;
    memcpy(AT(rd(h)), AT(ci), 8);
    *info = h;
    return 0;
}

/* Copies the rect of the current graphics world from its pixel map into a new handle, and rates
 * it against the instance's previous frame of the same size. */
int32_t SCCompressSequenceFrame(int32_t ci, int32_t pixMap, const int16_t *srcRect, int32_t *data, int32_t *dataSize,
                                int16_t *similarity)
{
    int16_t b[4], r[4];
    int32_t width, height, size, out, prev, y, i, same = 0;
    memcpy(b, AT(curPort), 8);
    memcpy(r, srcRect ? srcRect : b, 8);
    if (r[0] < b[0] || r[1] < b[1] || r[2] > b[2] || r[3] > b[3] || r[2] < r[0] || r[3] < r[1])
        return -50;
    width = r[3] - r[1];
    height = r[2] - r[0];
    size = width * height * 4;
    if (!(out = NewHandle(size)))
        return memErr;
    for (y = 0; y < height; y++)
        memcpy(AT(rd(out) + y * width * 4), AT(rd(pixMap) + ((r[0] - b[0] + y) * (b[3] - b[1]) + r[1] - b[1]) * 4),
               width * 4);
    prev = rd(ci + 8);
    if (prev && rd(prev + 4) == size)
    {
        for (i = 0; i < size; i++)
            same += heap[rd(prev) + i] == heap[rd(out) + i];
        *similarity = size ? (int16_t) (255LL * same / size) : 255;
    }
    else
    {
        if (!(prev = NewHandle(size)))
            return memErr;
        wr(ci + 8, prev);
        *similarity = 0;
    }
    memcpy(AT(rd(prev)), AT(rd(out)), size);
    *data = out;
    *dataSize = size;
    return 0;
}
