/*
 * Contract for attaching content to an SR by number, from a file or a named stream; each call
 * returns a Future for the upload.
 */
package com.vmware.ph.support.client.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Future;

public interface SrUploader {


   Future<?> attachFileToSr(final File file, final String srNumber) throws FileNotFoundException, SrUploadConnectionException;

   Future<?> attachStreamToSr(final String targetFileName, final InputStream stream, final String srNumber) throws SrUploadConnectionException;
}
