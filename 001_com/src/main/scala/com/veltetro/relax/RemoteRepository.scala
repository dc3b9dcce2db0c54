/*
 * Checks, downloads and uploads component archives by running curl against configured
 * repositories. Presence is probed with a HEAD request per download repository. installFile picks
 * the first repository that has the file, downloads it into the component path, unzips it there
 * and deletes the archive. Uploads try each upload repository in order and stop at the first 2xx
 * response.
 */
package com.veltetro.relax

import scala.sys.process.Process

object RemoteRepository {

  def filePresent(fileName: String, logger: sbt.Logger): Boolean =
    PrivatePublicEntry.fqComponentRepoUrlForDownloadList.exists(filePresent(fileName, _, logger))

  private def filePresent(fileName: String, repoUrl: String, logger: sbt.Logger): Boolean = {
    val fqFileUrl = s"$repoUrl/$fileName"
    val command = s"curl -I -s  -o /dev/null -w %{http_code} $fqFileUrl "
    // curl prints only the status code, and 0 means no HTTP response arrived, which is reported as
    // unreachable.
    val status = Process(command).lineStream_!.toList.head.toInt
    if(status >= 400 || status == 0) {
      status match {
        case 0 =>
          logger.warn(s"repository not reachable : $fqFileUrl"); false
        case 401 =>
          logger.warn(s"bad credential to retrieve the file: $fqFileUrl"); false
        case 404 =>
          logger.warn(s"file not found : $fqFileUrl"); false
        case _ =>
          logger.warn(s"got response status : $status"); false
      }
    }
    else true
  }

  def fileAbsent(fileName: String, logger: sbt.Logger):Boolean = !filePresent(fileName, logger)

  /**
    * downloads the file from the given repository into the component directory,
    * returns true if curl exits successfully
    */
  private def downloadFile(fileName: String, logger: sbt.Logger, url: String): Boolean = {
    val toDir = sbt.file(RelaxHome.componentPath)
    if(!toDir.exists)
      sbt.IO.createDirectory(toDir)

    logger.info(s"downloading $fileName from $url ...")
    // -L follows redirects and -O saves under the remote name inside toDir, so the archive lands
    // at componentPath/fileName.
    val x = Process(s"curl --progress-bar -LO $url/$fileName", toDir).!
    x == 0
  }

  /**
    * return true if the installation is successful
    */
  def installFile(fileName: String, logger: sbt.Logger):Boolean = {
    val repoUrl = PrivatePublicEntry.fqComponentRepoUrlForDownloadList.find(filePresent(fileName, _, logger))
    if(repoUrl.isEmpty) {
      logger.error(s"file $fileName not present in the repositories")
      return false
    }
    val downloaded = downloadFile(fileName, logger, repoUrl.get)
    val theFile = sbt.file(s"${RelaxHome.componentPath}/$fileName")
    // An empty file counts as a failed download even when curl exited with 0.
    if(downloaded && theFile.length > 0){
      sbt.IO.unzip(theFile, sbt.file(s"${RelaxHome.componentPath}"))
      sbt.IO.delete(theFile)
      logger.info(s"$fileName is installed in local repository")
      true
    }
    else {
      logger.error(s"not able to download $fileName ...")
      false
    }
  }

  /**
    * return the url of the uploaded repo if success otherwise None
    */
  def uploadFile(fqFileName: String, logger: sbt.Logger):Option[String] =
    // Returns the URL of the first repository that accepts the upload.
    PrivatePublicEntry.fqComponentRepoUrlForUploadList.find(uploadFile(fqFileName, _))

  private def uploadFile(fqFileName:String, uploadRepoUrl:String):Boolean = {
    val userName = PrivatePublicEntry.userName
    val password = PrivatePublicEntry.password
    // the credentials reach curl as a config on its stdin, not as an argument that the process list shows
    val credentials = s"$userName:$password".replace("\\", "\\\\").replace("\"", "\\\"")
    val statusCode = (Process(Seq("curl", "--progress-bar", "-o", "/dev/null", "-K", "-", "-X", "POST", uploadRepoUrl, "-F", s"files=@$fqFileName", "-w", "%{http_code}")) #<
      new java.io.ByteArrayInputStream(s"""user = "$credentials"\n""".getBytes("UTF-8"))).lineStream_!.toList.head.toInt
    // Only 2xx codes count as success.
    statusCode >= 200 & statusCode < 300
  }
}
