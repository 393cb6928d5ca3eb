/*
 * Bundles a local File with an int error code and an error message.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.File;

public class DownloadDriveModel {
    public File localFile;
    public int errorCode;
    public String errorMessage;
}
