/* Stand-in for the app's own native library toolbox_native (not here), its global-hotkey part only:
 * initGlobalHotkey, registerGlobalHotkey and unregisterGlobalHotkeys as GlobalHotkeyInterop.kt calls
 * them through JNA, on X11. The hotkey is the string the Settings field writes (convertToShortcut in
 * HotkeyInput.kt): modifiers Ctrl, Win, Shift, Alt, AltGr and a key (a character, or an AWT key name
 * such as F5 or Page Up), joined by "+". It is grabbed on the root window over the library's own
 * display connection, whose events a thread reads, calling the callback on each press.
 * stubs/desktop/toolbox-launcher builds it: gcc -shared -fPIC -o libtoolbox_native.so toolbox_native.c -lX11
 */
#include <X11/Xlib.h>
#include <X11/keysym.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef void (*hotkey_callback)(void);

struct hotkeys {
    Display *display;
    pthread_mutex_t lock;
    hotkey_callback callback;
};

static Display *grabbing;
static int grab_failed;
static XErrorHandler previous_handler;

/* A grab another client holds fails with BadAccess, which the default handler would end the app for. */
static int on_error(Display *display, XErrorEvent *error) {
    if (display != grabbing) return previous_handler ? previous_handler(display, error) : 0;
    grab_failed = 1;
    return 0;
}

static void *read_events(void *arg) {
    struct hotkeys *h = arg;
    struct pollfd fd = { ConnectionNumber(h->display), POLLIN, 0 };
    for (;;) {
        hotkey_callback pressed = NULL;
        pthread_mutex_lock(&h->lock);
        while (XPending(h->display)) {
            XEvent event;
            XNextEvent(h->display, &event);
            if (event.type == KeyPress) pressed = h->callback;
        }
        pthread_mutex_unlock(&h->lock);
        if (pressed) pressed();
        poll(&fd, 1, 200);
    }
    return NULL;
}

void *initGlobalHotkey(void *tray_icon) {
    struct hotkeys *h = calloc(1, sizeof *h);
    pthread_t thread;
    if (!(h->display = XOpenDisplay(NULL))) {
        free(h);
        return NULL;
    }
    pthread_mutex_init(&h->lock, NULL);
    pthread_create(&thread, NULL, read_events, h);
    pthread_detach(thread);
    return h;
}

static unsigned int modifier(const char *name, size_t length) {
    static const struct { const char *name; unsigned int mask; } masks[] = {
        { "Ctrl", ControlMask }, { "Win", Mod4Mask }, { "Shift", ShiftMask }, { "Alt", Mod1Mask }, { "AltGr", Mod5Mask } };
    for (size_t i = 0; i < sizeof masks / sizeof *masks; i++)
        if (strlen(masks[i].name) == length && !strncmp(name, masks[i].name, length)) return masks[i].mask;
    return 0;
}

/* One character is the AWT key code as a char; a longer key is the AWT key text ("Page Up"), which
 * X names alike but for Enter and Backspace. */
static KeySym keysym(const char *key) {
    char name[32];
    if (!strcmp(key, "Enter")) return XK_Return;
    if (!strcmp(key, "Backspace")) return XK_BackSpace;
    if (!key[1]) switch (key[0]) {
        case '\n': return XK_Return;
        case '\t': return XK_Tab;
        case '\b': return XK_BackSpace;
        case 127: return XK_Delete;
        default: return (unsigned char) key[0];
    }
    snprintf(name, sizeof name, "%s", key);
    for (char *c = name; *c; c++) if (*c == ' ') *c = '_';
    return XStringToKeysym(name);
}

void registerGlobalHotkey(struct hotkeys *h, const char *hotkey, hotkey_callback callback) {
    unsigned int modifiers = 0;
    const char *key = hotkey, *plus;
    KeySym sym;
    KeyCode code;
    if (!h) return;
    for (; (plus = strchr(key, '+')) && plus[1]; key = plus + 1) modifiers |= modifier(key, plus - key);
    if ((sym = keysym(key)) == NoSymbol || !(code = XKeysymToKeycode(h->display, sym))) {
        fprintf(stderr, "toolbox_native: no key for %s\n", hotkey);
        return;
    }
    pthread_mutex_lock(&h->lock);
    h->callback = callback;
    grabbing = h->display;
    grab_failed = 0;
    previous_handler = XSetErrorHandler(on_error);
    XGrabKey(h->display, code, modifiers, DefaultRootWindow(h->display), False, GrabModeAsync, GrabModeAsync);
    XSync(h->display, False);
    XSetErrorHandler(previous_handler);
    pthread_mutex_unlock(&h->lock);
    if (grab_failed) fprintf(stderr, "toolbox_native: %s is taken by another client\n", hotkey);
}

void unregisterGlobalHotkeys(struct hotkeys *h) {
    if (!h) return;
    pthread_mutex_lock(&h->lock);
    h->callback = NULL;
    XUngrabKey(h->display, AnyKey, AnyModifier, DefaultRootWindow(h->display));
    XFlush(h->display);
    pthread_mutex_unlock(&h->lock);
}
