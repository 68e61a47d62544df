/* Stand-in for the outside tunnel library's peer-to-peer transport (libP2PClient), not the real one.
 * OsnCApiWrapper loads it before libOsnClientJNI. Here every cloud device answers on this machine,
 * so no peer connection is made and the tunnel table lives in OsnClientJNI.c; this library is empty. */
