/*
 * Implements SrUploader on top of an UploadService. A File is checked, opened through
 * FileSystemOperationsWrapper and passed to attachStreamToSr. That method validates its inputs and
 * builds a remote name of the form "/<SR>/<base>.<GMT timestamp><extension>". It creates fresh
 * instance and upload ids and hands the stream to the service under a fixed collector id. Through
 * the package-private constructor, another wrapper can be supplied, which changes how files are
 * opened.
 */
package com.vmware.ph.support.client.api.impl;

import com.vmware.ph.support.client.api.SrUploader;
import com.vmware.ph.upload.service.UploadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SrUploaderImpl implements SrUploader {
   /**
    * Collector id passed as the first argument of every upload call.
    */
   static final String GSS_SR_FILING_COLLECTOR = "gss.sr.noncollector";

   /**
    * Pattern for the GMT timestamp inserted between the base name and the extension.
    */
   static final String FILENAME_TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd-HHmm-ss.SSS";

   /**
    * Multi-part extensions are tried in list order before the last-dot fallback, so "logs.tar.gz"
    * keeps ".tar.gz" rather than ".gz". ".pkg.tar.xz" precedes ".tar.xz", so the longer form wins.
    * Matching is case-sensitive: "A.TAR.GZ" falls back to ".GZ".
    */
   private static final List<String> RECOGNIZED_LONG_FILE_EXTENSIONS =
           Arrays.asList(".jar.pack", ".tar.bz2", ".tar.gz2", ".tar.gz", ".tar.lzma", ".tar.lz", ".pkg.tar.xz",
                         ".tar.xz", ".tar.z", ".pack.gz", ".pkg.tar", ".ufs.uzip");

   private static final Logger log = LoggerFactory.getLogger(SrUploaderImpl.class);

   private final UploadService uploadService;
   private final FileSystemOperationsWrapper fileSystemOperationsWrapper;

   /**
    * Public constructor used by the factory; the default wrapper opens files with FileInputStream.
    */
   public SrUploaderImpl(final UploadService uploadService) {
      this(uploadService, new FileSystemOperationsWrapper());
   }

   SrUploaderImpl(final UploadService uploadService, final FileSystemOperationsWrapper fileSystemOperationsWrapper) {
      this.uploadService = uploadService;
      this.fileSystemOperationsWrapper = fileSystemOperationsWrapper;
   }

   @Override
   public Future<?> attachFileToSr(final File fileToUpload, final String srNumber) throws FileNotFoundException {
      // The SR number is checked before the file is opened, so a refused call leaves no file open.
      Validate.notEmpty(srNumber);
      // Rejects empty files; a file that does not exist is left to createStream, which throws
      // FileNotFoundException.
      if (fileToUpload.exists() && fileToUpload.length() <= 0) {
         throw new IllegalArgumentException("The file to be uploaded must have size > 0.");
      }
      final InputStream stream = fileSystemOperationsWrapper.createStream(fileToUpload);
      return attachStreamToSr(fileToUpload.getName(), stream, srNumber);
   }

   /**
    * The stream is neither read nor closed here, and the returned Future is the one from
    * uploadService.upload.
    */
   @Override
   public Future<?> attachStreamToSr(final String targetFileName, final InputStream stream, final String srNumber) {
      Validate.notEmpty(srNumber);
      Validate.notEmpty(targetFileName);
      Validate.notNull(stream);

      final String targetFileNameUnique = makeRemoteFilename(srNumber, targetFileName);
      // Both ids are random on each call, so uploading the same file twice produces two separate
      // uploads.
      final String instanceId = UUID.randomUUID().toString();
      final String uploadId = UUID.randomUUID().toString();
      // The size argument is the constant 1 on every call, whatever the stream length.
      final int size = 1;

      log.debug("Attaching '{}' file to SR#='{}' with instanceId='{}' and uploadId='{}' and destination name='{}'",
                targetFileName, srNumber, instanceId, uploadId, targetFileNameUnique);

      return uploadService.upload(GSS_SR_FILING_COLLECTOR, instanceId, uploadId, targetFileNameUnique, stream, size);
   }

   /**
    * For SR "123" and "app.log" this gives "/123/app.<timestamp>.log".
    */
   private String makeRemoteFilename(final String srNumber, final String fileName) {
      final String folderName = "/" + srNumber;
      final String fileNameWithTimestamp = addCurrentTimestampToFileName(fileName);
      return folderName + "/" + fileNameWithTimestamp;
   }

   private String addCurrentTimestampToFileName(final String fileName) {
      final SimpleDateFormat format = new SimpleDateFormat(FILENAME_TIMESTAMP_DATE_FORMAT);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      final String timestamp = format.format(new Date());

      final int fileExtensionIndex;

      final String fileExtension = getFileExtensionFromFilename(fileName);

      // With no extension the timestamp goes at the end: "README" becomes "README.<timestamp>".
      if (fileExtension == null || fileExtension.length() <= 0) {
         fileExtensionIndex = fileName.length();
      } else {
         // lastIndexOf cuts at the final occurrence: "a.log.b.log" gives base "a.log.b" and
         // extension ".log".
         fileExtensionIndex = fileName.lastIndexOf(fileExtension);
      }

      final String filenameWithoutExtension = fileName.substring(0, fileExtensionIndex);

      // A leading-dot name like ".bashrc" has the whole name as its extension, giving
      // ".<timestamp>.bashrc"; a trailing dot, as in "a.", gives "a.<timestamp>.".
      return filenameWithoutExtension + "." + timestamp + (fileExtension != null ? fileExtension : "");
   }

   private String getFileExtensionFromFilename(final String fileName) {
      // Returns null for a null or empty name; attachStreamToSr has already rejected an empty name
      // before this is reached.
      if (fileName == null || fileName.length() == 0) {
         return null;
      }

      String fileExtension = null;

      for (final String longFileExtension : RECOGNIZED_LONG_FILE_EXTENSIONS) {
         if (fileName.endsWith(longFileExtension)) {
            fileExtension = longFileExtension;
            break;
         }
      }

      if (fileExtension == null) {
         // The fallback takes everything from the last dot onward, including the dot.
         final int fileExtensionIndex = fileName.lastIndexOf(".");
         if (fileExtensionIndex != -1) {
            fileExtension = fileName.substring(fileExtensionIndex);
         }
      }
      return fileExtension;
   }

   /**
    * Opens files for attachFileToSr; swapping it through the package-private constructor changes
    * stream creation without touching the upload logic.
    */
   static class FileSystemOperationsWrapper {

      public InputStream createStream(final File file) throws FileNotFoundException {
         return new FileInputStream(file);
      }

   }

}
