/*
 * Stand-in for the CRT document scanner's vendor library (a device that is not here).
 * It exports only the functions CardReader calls and answers from a document folder instead of
 * a scanner. The folder is named by the environment variable CRT_DOCUMENT, read on every call:
 *   card.txt                    one Key=Value field per line (IDType, Name, IDNo, Birth, Expire, ...)
 *   Face.jpg VL.jpg IR.jpg UV.jpg  the images the scanner would take
 * No folder means no card on the scanner. A document whose IDType is DL is a driving licence:
 * RecogCard answers -112 for it and RecogDLCard reads it.
 * Build: gcc -shared -fPIC -o CRT/liblibEF_DGRead.so stubs/crt/EF_DGRead.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define ERR_NOT_INIT -100
#define ERR_INVALID_PARAMS -101
#define ERR_TAKE_PHOTOS -102
#define ERR_READ_CHIP -105
#define ERR_NO_CARD -110
#define ERR_MRZ_WRONG -112
#define CARD_DATA_SIZE 65536

static int initialized = 0;
static char last_error[512] = "";
static char capture_dir[256] = "";

static int fail(int code, const char *message)
{
    snprintf(last_error, sizeof(last_error), "%s", message);
    return code;
}

static int ok(void)
{
    last_error[0] = '\0';
    return 0;
}

static const char *document_dir(void)
{
    struct stat st;
    const char *dir = getenv("CRT_DOCUMENT");
    if (dir == NULL || *dir == '\0' || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode))
        return NULL;
    return dir;
}

/* Reads the document's fields as "Key=Value,Key=Value,..." into out. */
static int read_fields(const char *dir, char *out, size_t size)
{
    char path[1024], line[1024];
    size_t used = 0;
    snprintf(path, sizeof(path), "%s/card.txt", dir);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return -1;
    out[0] = '\0';
    while (fgets(line, sizeof(line), f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strchr(line, '=') == NULL)
            continue;
        size_t len = strlen(line);
        if (used + len + 2 > size)
            break;
        if (used > 0)
            out[used++] = ',';
        memcpy(out + used, line, len + 1);
        used += len;
    }
    fclose(f);
    return 0;
}

/* Copies the value of key from the fields into value, or "" when the key is absent. */
static void field_value(const char *fields, const char *key, char *value, size_t size)
{
    size_t key_len = strlen(key);
    const char *p = fields;
    value[0] = '\0';
    while (p != NULL && *p != '\0') {
        if (strncmp(p, key, key_len) == 0 && p[key_len] == '=') {
            const char *start = p + key_len + 1;
            size_t len = strcspn(start, ",");
            if (len >= size)
                len = size - 1;
            memcpy(value, start, len);
            value[len] = '\0';
            return;
        }
        p = strchr(p, ',');
        if (p != NULL)
            p++;
    }
}

static int copy_file(const char *from, const char *to)
{
    char buffer[8192];
    size_t n;
    FILE *in = fopen(from, "rb");
    if (in == NULL)
        return -1;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    while ((n = fread(buffer, 1, sizeof(buffer), in)) > 0)
        fwrite(buffer, 1, n, out);
    fclose(in);
    fclose(out);
    return 0;
}

/* Common checks of the document calls: reader initialised, a document on it, its fields read. */
static int load_document(char *fields, size_t size, const char **dir)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    *dir = document_dir();
    if (*dir == NULL)
        return fail(ERR_NO_CARD, "No document on the scanner");
    if (read_fields(*dir, fields, size) != 0)
        return fail(ERR_NO_CARD, "Document has no card.txt");
    return 0;
}

int CrtReaderInit(int *param)
{
    if (param == NULL)
        return fail(ERR_INVALID_PARAMS, "Init parameters missing");
    initialized = 1;
    return ok();
}

int CrtReaderUnInit(void)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    initialized = 0;
    return ok();
}

int CrtReaderCheckCard(int *recVal, int *getIdFnsh)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    if (recVal == NULL || getIdFnsh == NULL)
        return fail(ERR_INVALID_PARAMS, "Output parameters missing");
    *recVal = document_dir() != NULL ? 1 : 0;
    *getIdFnsh = 1;
    return ok();
}

/* Writes the document's fields when it is (dl = 1) or is not (dl = 0) a driving licence. */
static int recognize(int dl, char *card_data)
{
    char fields[CARD_DATA_SIZE], type[64];
    const char *dir;
    int rc = load_document(fields, sizeof(fields), &dir);
    if (rc != 0)
        return rc;
    field_value(fields, "IDType", type, sizeof(type));
    int is_dl = strcmp(type, "DL") == 0;
    if (is_dl && !dl)
        return fail(ERR_MRZ_WRONG, "No MRZ on this document");
    if (!is_dl && dl)
        return fail(ERR_READ_CHIP, "Document is not a driving licence");
    strcpy(card_data, fields);
    return ok();
}

int CrtReaderRecogCard(int read_mode, int visual_flag, char *card_data)
{
    return recognize(0, card_data);
}

int CrtReaderRecogDLCard(int visual_flag, char *card_data)
{
    return recognize(1, card_data);
}

/* The chip opens only with the document's own number, birth date and expiry date. */
static int open_chip(const char *number, const char *birth, const char *valid, char *fields, const char **dir)
{
    char id_no[128], card_birth[64], card_expire[64];
    int rc = load_document(fields, CARD_DATA_SIZE, dir);
    if (rc != 0)
        return rc;
    if (number == NULL || birth == NULL || valid == NULL)
        return fail(ERR_INVALID_PARAMS, "Access key missing");
    field_value(fields, "IDNo", id_no, sizeof(id_no));
    field_value(fields, "Birth", card_birth, sizeof(card_birth));
    field_value(fields, "Expire", card_expire, sizeof(card_expire));
    if (strcmp(number, id_no) != 0 || strcmp(birth, card_birth) != 0 || strcmp(valid, card_expire) != 0)
        return fail(ERR_READ_CHIP, "Access denied: number or dates do not match the document");
    return 0;
}

int CrtReaderReadDGCardInfo(const char *pstrCardNumber, const char *pstrBirthDate, const char *pstrValidDate, char *card_data)
{
    char fields[CARD_DATA_SIZE];
    const char *dir;
    int rc = open_chip(pstrCardNumber, pstrBirthDate, pstrValidDate, fields, &dir);
    if (rc != 0)
        return rc;
    strcpy(card_data, fields);
    return ok();
}

/* Answers the face image (Face.jpg) as Base64. */
int CrtReaderReadDGCardPic(const char *pstrCardNumber, const char *pstrBirthDate, const char *pstrValidDate, char *card_data)
{
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char fields[CARD_DATA_SIZE], path[1024];
    unsigned char in[3];
    const char *dir;
    size_t n, out = 0;
    int rc = open_chip(pstrCardNumber, pstrBirthDate, pstrValidDate, fields, &dir);
    if (rc != 0)
        return rc;
    snprintf(path, sizeof(path), "%s/Face.jpg", dir);
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return fail(ERR_READ_CHIP, "Document has no face image");
    while ((n = fread(in, 1, 3, f)) > 0 && out + 5 < CARD_DATA_SIZE) {
        card_data[out++] = alphabet[in[0] >> 2];
        card_data[out++] = alphabet[((in[0] & 3) << 4) | (n > 1 ? in[1] >> 4 : 0)];
        card_data[out++] = n > 1 ? alphabet[((in[1] & 15) << 2) | (n > 2 ? in[2] >> 6 : 0)] : '=';
        card_data[out++] = n > 2 ? alphabet[in[2] & 63] : '=';
    }
    card_data[out] = '\0';
    fclose(f);
    return ok();
}

const char *CrtReaderGetLastError(void)
{
    return last_error;
}

/* lightType 1 takes the infrared image, 2 the ultraviolet one, any other the visible one. */
int CrtReaderCaptureAll(int lightType, int rfFlag, const char *picPath)
{
    char fields[CARD_DATA_SIZE], source[1024];
    const char *dir;
    int rc = load_document(fields, sizeof(fields), &dir);
    if (rc != 0)
        return rc;
    if (picPath == NULL)
        return fail(ERR_INVALID_PARAMS, "Picture path missing");
    snprintf(source, sizeof(source), "%s/%s", dir, lightType == 1 ? "IR.jpg" : lightType == 2 ? "UV.jpg" : "VL.jpg");
    if (copy_file(source, picPath) != 0)
        return fail(ERR_TAKE_PHOTOS, "Could not write the picture");
    return ok();
}

int CrtReaderCloseRFField(void)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    return ok();
}

/* Writes Face.jpg, VL.jpg, IR.jpg and UV.jpg of the document into image_path. */
int CrtReaderAcquire(int read_mode, const char *image_path)
{
    static const char *names[] = { "Face.jpg", "VL.jpg", "IR.jpg", "UV.jpg" };
    char fields[CARD_DATA_SIZE], source[1024], target[1024];
    const char *dir;
    int rc = load_document(fields, sizeof(fields), &dir);
    if (rc != 0)
        return rc;
    if (image_path == NULL)
        return fail(ERR_INVALID_PARAMS, "Image path missing");
    for (int i = 0; i < 4; i++) {
        snprintf(source, sizeof(source), "%s/%s", dir, names[i]);
        snprintf(target, sizeof(target), "%s/%s", image_path, names[i]);
        if (copy_file(source, target) != 0)
            return fail(ERR_TAKE_PHOTOS, "Could not write the images");
    }
    return ok();
}

int CrtReaderSetCaptureDir(const char *directory)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    if (directory == NULL || strlen(directory) >= sizeof(capture_dir))
        return fail(ERR_INVALID_PARAMS, "Invalid capture directory");
    strcpy(capture_dir, directory);
    return ok();
}

int CrtReaderGetCaptureDir(char *directory)
{
    if (!initialized)
        return fail(ERR_NOT_INIT, "Reader not initialized");
    if (directory == NULL)
        return fail(ERR_INVALID_PARAMS, "Buffer missing");
    strcpy(directory, capture_dir);
    return ok();
}
