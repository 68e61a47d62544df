/* Stand-in for the outside tunnel library's transport interface (libP2PClient), not the real one.
 * Results are OsnStatus ordinals. */
enum { OSN_OK = 0, OSN_OK_P2P = 1, OSN_OK_RALAYED = 2,
       OSN_ERROR_API_NOT_INITIALIZED = 3, OSN_ERROR_AGENT_RESOURCES_LIMIT_REACHED = 7,
       OSN_ERROR_INVALID_DEVICE_ID = 8, OSN_ERROR_INVALID_SERVICE_PORT = 9,
       OSN_ERROR_INVALID_LOCAL_PORT = 10, OSN_ERROR_INVALID_TUNNEL = 11, OSN_ERROR = 12 };

int p2p_startup(const char *home);
int p2p_shutdown(void);
int p2p_open(const char *id, int service_port, int local_port, int *out_local_port);
int p2p_close(const char *id, int service_port, int local_port);
