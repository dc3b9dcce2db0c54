package com.veltetro.smile.mongo

import com.mongodb.client.MongoDatabase
import java.io.FileInputStream
import java.io.File
import com.mongodb.client.gridfs.model.GridFSUploadOptions
import java.io.FileOutputStream
import com.mongodb.client.gridfs.GridFSBuckets
import com.veltetro.smile.Id

/**
 * provide a connection with the database
 */
trait MongoGateway {
  /**
   * get the mongo data base
   * @return mongo database
   */
  def getDb: MongoDatabase

  /**
   * get the file store
   * @param bucketName the name of the file store
   */
  def fileStore(bucketName: String): FileStore = new FileStore(bucketName, getDb)
}

/**
 * handle the file storage for the under laying database
 * @param bucketName name of the file store
 * @param database used by the file store
 */
class FileStore(bucketName: String, db: MongoDatabase) {
  val gfs = GridFSBuckets.create(db, bucketName);
  /**
   * add a file into this file store
   * @param a file descriptor for the file to be uploaded
   * @param name given to the file to be stored under (may not be the same as the original file name)
   * @return file id which can use to as a reference for the upload file
   */
  def addFile(file: File, withFileName: String): Id = {
    val streamToUploadFrom = new FileInputStream(file);
    try {
      // Chunks of 1024 bytes, so a 1 MiB file is stored as 1024 chunk documents.
      val options = new GridFSUploadOptions().chunkSizeBytes(1024);
      gfs.uploadFromStream(withFileName, streamToUploadFrom, options)
    } finally {
      streamToUploadFrom.close()
    }
  }

  /**
   * retrieve a file from the file store based on the file id
   * @param file id 
   * @return a file descriptor for the file retrieved
   */
  def retrieveFile(fileId: Id, file: File): File = {
    // Opening the stream creates the file or truncates an existing one before any download starts.
    val streamToDownloadTo = new FileOutputStream(file);
    try {
      gfs.downloadToStream(fileId, streamToDownloadTo);
    } finally {
      streamToDownloadTo.close()
    }
    // Returns the same File that was passed in, now holding the downloaded bytes.
    file
  }

  /**
   * remove a file represented by the fileId from the file store
   * @param file id 
   */
  def removeFile(fileId: Id): Unit = {
    gfs.delete(fileId)
  }
}
