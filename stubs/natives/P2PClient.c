/* Stand-in for the outside tunnel library's peer-to-peer transport (libP2PClient), not the real one.
 * p2p_startup reads <home>/osn.conf (copied from the app's assets install/): one known cloud device
 * id a line, then optionally how its tunnel is made, "p2p" or "relay" (none: direct), which p2p_open
 * answers (OSN_OK_P2P, OSN_OK_RALAYED, else OSN_OK); '#' starts a comment. Those devices answer on
 * this machine (127.0.0.1) at their service ports, so a tunnel's local port is its service port.
 * libOsnClientJNI is its JNI layer. */
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include "P2PClient.h"

#define ID_LEN 64
#define MAX_DEVICES 32
#define MAX_TUNNELS 64

struct tunnel { int used; char id[ID_LEN]; int service_port; int local_port; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised;
static int device_count;
static char devices[MAX_DEVICES][ID_LEN];
static int device_status[MAX_DEVICES];
static struct tunnel tunnels[MAX_TUNNELS];

/* The status a tunnel to the device opens with, or -1 for an unknown device. */
static int device_tunnel_status(const char *id)
{
    for (int i = 0; i < device_count; i++)
        if (strcmp(devices[i], id) == 0) return device_status[i];
    return -1;
}

int p2p_startup(const char *home)
{
    char path[4096], line[256], id[ID_LEN], word[16];
    snprintf(path, sizeof path, "%s/osn.conf", home);
    FILE *f = fopen(path, "r");
    if (f == NULL) return OSN_ERROR;
    pthread_mutex_lock(&lock);
    device_count = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        int n = sscanf(line, "%63s %15s", id, word);
        if (n < 1 || id[0] == '#' || device_count >= MAX_DEVICES) continue;
        device_status[device_count] = n < 2 ? OSN_OK : strcmp(word, "p2p") == 0 ? OSN_OK_P2P
                : strcmp(word, "relay") == 0 ? OSN_OK_RALAYED : OSN_OK;
        strcpy(devices[device_count++], id);
    }
    initialised = 1;
    pthread_mutex_unlock(&lock);
    fclose(f);
    return OSN_OK;
}

int p2p_shutdown(void)
{
    pthread_mutex_lock(&lock);
    memset(tunnels, 0, sizeof tunnels);
    device_count = 0;
    initialised = 0;
    pthread_mutex_unlock(&lock);
    return OSN_OK;
}

int p2p_open(const char *id, int service_port, int local_port, int *out_local_port)
{
    int status = OSN_ERROR_AGENT_RESOURCES_LIMIT_REACHED;
    pthread_mutex_lock(&lock);
    int made = device_tunnel_status(id);
    if (!initialised) status = OSN_ERROR_API_NOT_INITIALIZED;
    else if (made < 0) status = OSN_ERROR_INVALID_DEVICE_ID;
    else if (service_port <= 0 || service_port > 65535) status = OSN_ERROR_INVALID_SERVICE_PORT;
    else if (local_port != 0 && local_port != service_port) status = OSN_ERROR_INVALID_LOCAL_PORT;
    else {
        for (int i = 0; i < MAX_TUNNELS; i++) {
            if (tunnels[i].used) continue;
            tunnels[i].used = 1;
            snprintf(tunnels[i].id, ID_LEN, "%s", id);
            tunnels[i].service_port = service_port;
            tunnels[i].local_port = *out_local_port = service_port;
            status = made;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return status;
}

int p2p_close(const char *id, int service_port, int local_port)
{
    pthread_mutex_lock(&lock);
    int status = initialised ? OSN_ERROR_INVALID_TUNNEL : OSN_ERROR_API_NOT_INITIALIZED;
    for (int i = 0; initialised && i < MAX_TUNNELS; i++) {
        if (tunnels[i].used && tunnels[i].service_port == service_port
                && tunnels[i].local_port == local_port && strcmp(tunnels[i].id, id) == 0) {
            tunnels[i].used = 0;
            status = OSN_OK;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return status;
}
