package com.vmware.ph.upload.model;

/**
 * Where an upload goes, as the upload server answers it.
 */
public class UploadServerInfo {
   /**
    * Gson fills these fields by name, so renaming one stops it being read; absent keys leave null
    * or 0.
    */
   public UploadAlgorithm algorithm;
   public String urlProtocol;
   public String urlHost;
   public int urlPort;
   /**
    * The user name and password as "user:password".
    */
   public String credentials;
   /**
    * The largest piece, in bytes, that an uploader sends in one request.
    */
   public long chunkSize;
}
