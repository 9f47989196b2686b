package com.vmware.ph.upload.model;

/**
 * The kind of server, and so the way, that an upload goes to.
 */
public enum UploadAlgorithm {
   /** A web file site that takes the whole stream in one request. */
   JSCAPE_REST_v7,
   /** A web file site that takes the stream in chunks. */
   JSCAPE_REST_v8,
   /** An FTP server, used in passive mode. */
   FTP_CLIENT_IN_PASSIVE_MODE
}
