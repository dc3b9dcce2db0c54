/*
 * Defines the sbt commands that list, add, remove, install and upload components for a project.
 * Each command validates its arguments, reports problems through the state's logger and returns
 * the state it was given. Adding a component writes the import entry file, copies the component's
 * public and privilege files into the project and rewrites the `<projects>` block of the Eclipse
 * `.project` file. Removing a component undoes these steps through removeComponentFromProject.
 * Installing and uploading go through RemoteRepository, after checking the repository settings in
 * PrivatePublicEntry.
 */
package com.veltetro.relax.rsbt

import sbt._

import java.io.File

import com.veltetro.Relax._
import com.veltetro.relax._
import com.veltetro.relax.Component._
import com.veltetro.relax.RelaxHome.RELAX_VERSION
import com.veltetro.relax.ProjectHome.relaxVersion

object ComponentCommands {
  
  /**
   * The command definitions below are lazy vals, so each one is built only when this Seq is first
   * evaluated.
   */
  def list = Seq(                      
    listComponentsCommand,
    addComponentCommand,
    removeComponentCommand,
    
    removeAllComponentsCommand,
    installComponentCommand,
    
    uploadToSmileRepoCommand
  )
  
  lazy val uploadToSmileRepoCommand =  Command.args("upload-to-repo", "<upload-file-path>") { (state, args) =>
    // The checks run in order, and the first one that fails logs an error and stops the command.
    // Only the first argument is used as the file path, and any further arguments are ignored.
    if(args.size < 1)
      state.log.error("file-path-to-upload expected : upload-to-repo <upload-file-path>")
    else if(! PrivatePublicEntry.hasUserName)
       state.log.error(" 'component-repository-user-name' is not defined in " + PrivatePublicEntry.privateFile.getCanonicalPath)
    else if(! PrivatePublicEntry.hasPassword)
       state.log.error(" 'component-repository-password' is not defined in " + PrivatePublicEntry.privateFile.getCanonicalPath)
    else if(! PrivatePublicEntry.hasFqComponentRepoList)
       state.log.error(" 'component-repository-list' is not defined in " + PrivatePublicEntry.publicFile.getCanonicalPath)
    else if(! new File(args.head).exists)
       state.log.error("file : " + args.head  + " does not exist!")
    else{
      val uploadFilePath = args.head
      // The upload succeeds when uploadFile returns Some, which holds the URL the file was stored
      // under.
      RemoteRepository.uploadFile(uploadFilePath, state.log) match{
        case Some(uploadUrl) => 
          state.log.info("file : " + args.head  + " uploaded to the repo url :" + uploadUrl)
        case None => 
          state.log.error("file : " + args.head  + " could not be uploaded! check userName/password/Repository/permission etc...!")
      }
    }
    state
  }  
  
  lazy val listComponentsCommand = Command.command("list-components") { state => 
    val list = importComponentEntryList
    // Output goes to println, not the sbt logger, and shows one desc line for each import entry.
    if (list == Nil) println("No component added") 
    else list map (_.desc) foreach (println)
    state
  }
   
  lazy val addComponentCommand = Command.args("add-component", "<name>") { (state, args) => 
    args.toList match {
        case Nil =>
          state.log.error("component name expected : <componentName>")

        // This guard is tried before the root-name check, so an exact duplicate gets its own error
        // message.
        case fqComponentName :: Nil if(present(fqComponentName)) =>
          state.log.error("component already added : " + fqComponentName)

        case fqComponentName :: Nil => 
          // The root name is the text before the first '-'. For example, "blog-1.0" and "blog-2.0"
          // share the root "blog", so a second version is refused until the first is removed.
          val componentRootName = fqComponentName.split("-").head
          Component.fqComponentNameList.find(_.split('-').head == componentRootName) match{
            case Some(project) =>
              state.log.error("existing project component '" + project 
                + "' is already added! remove it before adding this one by calling 'remove-component " + project)
                
            case None =>
              //install it. if already installed it will do nothing.
              val installed = if (notInstalled(fqComponentName) ) installComponent(fqComponentName, state.log) else true
              if(installed) addComponent(fqComponentName, state.log)
          }

        case _ => 
          state.log.error("component name expected : <componentName>")
    }
        
    state
  }
  
  lazy val removeComponentCommand = Command.args("remove-component", "<name>") { (state, args) =>
    args.toList match {
        case Nil => 
          state.log.error("component Name expected : <fqComponentName>")

        case fqComponentName :: Nil if(absent(fqComponentName)) =>
          state.log.error("component not added : " + fqComponentName)

        case fqComponentName :: Nil => 
          //check if any compoennt is using the component to be removed. we cannt remove in that case          
          val importComponentEntry = Component.importComponentEntryList.find(_.fqName == fqComponentName).get
          
          // Each added component is looked up in the installed list, and only those whose
          // dependentComponentList names the target are kept. The `.get` throws if an added
          // component has no installed entry.
          val otherEntryList = Component.importComponentEntryList
                                .map(_.fqName)
                                .map(fqName => Component.installedComponentEntryList.find(_.fqName == fqName).get)
                                .filter(_.dependentComponentList.contains(fqComponentName))
          
          // Any dependent left in the list blocks the removal, and no files are touched.
          if(otherEntryList.nonEmpty){
            state.log.error("following components are using '" + fqComponentName 
                + "': remove them before removing it : " + otherEntryList.map(_.fqName).mkString(","))
          }
          else{
            //remove from project
            removeComponentFromProject(fqComponentName)            
            state.log.info(fqComponentName + " is removed from the project")

            // The installed entry is read only to show the user its import string.
            val componentExportEntry = Component.installedComponentEntryList.find(_.fqName == fqComponentName).get

            //display msg
            state.log.info("remove the import '" + componentExportEntry.importString + "' from " + ProjectHome.kSmileFileName + " and smile")
            state.log.info("refresh eclipse project")
          }
        case _ => 
          state.log.error("component Name expected : <componentName>")
    }
        
    state
  }  
  
  lazy val installComponentCommand = Command.args("install-component", "<name>") { (state, args) =>
    args.toList match {
        case Nil => 
          state.log.error("component Name expected : <componentName>")

        // An exact match in installedFqComponentNameList is refused. Any other single name goes to
        // installComponent, and its result is ignored.
        case componentName :: Nil if( installedFqComponentNameList.contains(componentName) ) =>
          state.log.error("component already installed : " + componentName)

        case componentName :: Nil => 
          installComponent(componentName, state.log)
          
        case _ => 
          state.log.error("component Name expected : <componentName>")
    }
        
    state
  }
    
  lazy val removeAllComponentsCommand = Command.command("remove-all-components") { state => 
    // Unlike remove-component, this command checks no dependencies between components and removes
    // them one by one.
    val list = fqComponentNameList
    if (list == Nil){ 
      state.log.info("No component is installed! Nothing to remove.") 
    }
    else {
      list foreach { componentName => 
        state.log.info("removing component ... " + componentName)
        removeComponentFromProject(componentName)        
      } 
      
      //display msg
      state.log.info("Remove the 'import-component' lines for above components in " + ProjectHome.kSmileFileName + " file and smile")      
      state.log.info("refresh eclipse project")      
    }
    state
  }
  
  /**
   * Steps in order: rewrite the import entry file without the name, delete its public directory
   * and privilege files, then rewrite the Eclipse project list from the same reduced list.
   */
  private def removeComponentFromProject(componentName:String)={
    val newList = fqComponentNameList.filterNot(_ == componentName)
    updateImportEntryFile(newList)
    
    deleteLocalPublicDir(componentName)
    deletePrivilegeFiles(componentName)
    
    updateEclipseProjectFile(newList)
  }
  
  /**
   * The file is overwritten with one fully qualified name per line, and an empty list leaves it
   * empty.
   */
  private def updateImportEntryFile(componentList:List[String]):Unit = file(ProjectHome.importEntryFileName) write componentList.mkString("\n")
  private def deleteLocalPublicDir(componentName:String)={
    // The directory is named by the root name. For example, "blog-1.0" deletes publicDir/blog.
    val componentProjectName = componentName.split("-").head
    val localPublicDir = file(ProjectHome.publicDir + "/" + componentProjectName)
    
    if(localPublicDir.exists()){
      IO.delete(localPublicDir)
    }
  }
  private def deletePrivilegeFiles(componentName:String)={
    val componentPublicDir = file(RelaxHome.componentPath + "/" + componentName + "/privilege")
    // The installed component's privilege folder decides which project files go, and only names
    // ending in ".privilege.xml" count. If that folder is missing, nothing is deleted.
    val privilegeFileNames = 
            if(componentPublicDir.exists) componentPublicDir.listFiles.filter(_.getName().endsWith(".privilege.xml")).map(_.getName())
            else Array[String]()
            
    val localFiles = privilegeFileNames map { fileName => file(ProjectHome.confDir + "/privilege/" + fileName ) }
    
    localFiles foreach { localFile => if(localFile.exists()) IO.delete(localFile) }
  }  
  
  private def updateEclipseProjectFile(componentList:List[String])={
    val eclipseProjectFile = new File(ProjectHome.kDir + "/.project")
    // Each name becomes one `<project>` line. For example, "blog-1.0" becomes
    // `<project>blog-1.0-smile-` followed by the project's relaxVersion and `</project>`.
    replaceFileContent(eclipseProjectFile, componentList.map("<project>" + _ + "-smile-" + ProjectHome.relaxVersion + "</project>").mkString("\n") )
  }
  
  def installComponent(componentName:String, logger:Logger):Boolean={
    // Without a repository list, the command logs an error and reports false without trying to
    // download.
    if(!PrivatePublicEntry.hasFqComponentRepoList){
      logger.error(" 'component-repository-list' is not defined in " + PrivatePublicEntry.publicFile.getCanonicalPath)
      false
    }
    else{
      // For example, "blog-1.0" asks the repository for "blog-1.0-smile-" followed by
      // RELAX_VERSION and ".zip".
      val componentZipFileName = componentName + "-smile-" + RELAX_VERSION + ".zip"
      RemoteRepository.installFile(componentZipFileName, logger)
    }
  }  
  
  /**
   * @return true if component is added. false otherwise  
   */
  def addComponent(componentName : String, logger:Logger):Boolean={
    // The `.get` throws if the component is not installed, so callers install it first.
    val componentInstalledEntry = installedComponentEntryList.find(_.fqName == componentName).get

   //check if we need any libs. add error if missing any
    val dependentLibNameList = componentInstalledEntry.dependentLibNameList

    // Missing libs are checked before missing components. Either failure returns false before any
    // file is written.
    val diffLibList = dependentLibNameList.filterNot(Lib.libNameList.contains(_))
   	if(!diffLibList.isEmpty) {
   	  logger.error("add the following dependent libs and try again : " + diffLibList.map{"add-lib " + _}.mkString("\n"))
      false
   	}
    else{
      //check if we need any components. add error if missing any
      val dependentComponentList = componentInstalledEntry.dependentComponentList
      // Only dependencies already listed in the project count as present.
      val diffList = dependentComponentList.filterNot(fqComponentNameList.contains(_))
      
     	if(!diffList.isEmpty){
     	  logger.error("add the following dependent components and try again : " 
               + diffList.reverse.map{"add-component " + _}.mkString("\n"))         
        false
     	}
      else{
      
    	  //add a new component
    	  //write to a file
    	  val newList = (fqComponentNameList ++ List(componentName)).distinct
    	  (ProjectHome.importEntryFileName asFile) write newList.mkString("\n")

    	  //copy the public dirs to the project's public location
    	  val componentPublicDir = file(RelaxHome.componentPath + "/" + componentName + "/public/" + componentInstalledEntry.modelName )
    	  // The public folder is keyed by the entry's modelName and is copied over the project's
    	  // folder with overwrite enabled.
    	  if(componentPublicDir.exists()){
    	      IO.copyDirectory(componentPublicDir, file(ProjectHome.publicDir + "/" + componentInstalledEntry.modelName), true)
    	  }

    	  //copy privilege files
    	  val privilegeDir = file(RelaxHome.componentPath + "/" + componentName + "/privilege")
    	  if(privilegeDir.exists()){
    	    // Every file in the privilege folder is copied, whatever its suffix, into
    	    // confDir/privilege under the same name.
    	    privilegeDir.listFiles.foreach{ file => IO.copyFile(file , new File(ProjectHome.confDir + "/privilege/" + file.getName))}			  
    	  }
    	  
        //add to .project so that it is identified by eclipse
    		val eclipseProjectFile = new File(ProjectHome.kDir + "/.project")			
    		// This is the same `<projects>` rewrite as updateEclipseProjectFile, using newList, so
    		// the new component is included.
    		replaceFileContent(eclipseProjectFile, newList.map{"<project>" + _ + "-smile-" + relaxVersion + "</project>"}.mkString("\n") )

    	  //display msg
    	  logger.info(componentName + " is added to the project")
    	  logger.info("refresh eclipse project")
    	  logger.info("add the import  '" + componentInstalledEntry.importString + "' to " + ProjectHome.kSmileFileName + " and smile.")

        // True is returned only after every copy and file rewrite above has run.
        true
      }
   	}
  }
    
  /**
   * Replaces the text between the first `<projects>` and the first `</projects>`. If either token
   * is missing, the file is left unchanged and nothing is logged.
   */
  private def replaceFileContent(file:File,  newContent:String)={ 
    val startToken = "<projects>"
    val endToken = "</projects>"
    
    val existingContent = IO.read(file)
    val startIndex = existingContent.indexOf(startToken)
    val endIndex = existingContent.indexOf(endToken)

    if(startIndex != -1 && endIndex != -1){
      
      // Both tokens are kept. For example, "a<projects>old</projects>b" with "X" becomes
      // "a<projects>X</projects>b".
      val firstPart = existingContent.substring(0, startIndex + startToken.length())
      val lastPart = existingContent.substring(endIndex)
      
      val fullContent = firstPart + newContent + lastPart
      
      IO.write(file, fullContent)
    }
  }
}
