/*
 * Registers sbt commands that list, install, add and remove libs for the project. install-lib
 * fetches "<name>.zip" through RemoteRepository. add-lib installs the lib first when Lib reports
 * it as not installed, then importLib writes the sorted, duplicate-free name list to the lib
 * import entry file. remove-lib refuses while any component imported by this project is a reverse
 * dependent of the lib; otherwise it rewrites the file without that name. Every command logs
 * errors for wrong argument counts and returns the state it received.
 */
package com.veltetro.relax.rsbt

import com.veltetro.Relax.RichFile
import com.veltetro.Relax.RichString
import com.veltetro.relax.Lib
import com.veltetro.relax.ProjectHome
import com.veltetro.relax.Component
import com.veltetro.relax.ImportComponentEntry
import com.veltetro.relax.RemoteRepository
import sbt.Command
import sbt.Logger
import sbt.State

/*
 * lib API entry point:
 * list-libs/install-lib/add-lib/remove-lib commands
 */
object LibCommands {

  /**
   * Each command is a lazy val, so it is built the first time this list is requested.
   */
  def list : Seq[Command] =
    Seq(
      listLibCommand,
      installLibCommand,
      addLibCommand,
      removeLibCommand
    )

  lazy val listLibCommand =
    Command.command("list-libs") { state: State =>
      // Prints one lib name per line, or a single message when no lib has been added.
      Lib.libNameList match {
        case Nil => println("No lib added")
        case x => x.foreach((entry: String) => println(entry))
      }
      state
    }

  lazy val installLibCommand =
    Command.args("install-lib", "<name>") { (state: State, args: Seq[String]) =>

      // Only exactly one argument is accepted; for example "install-lib a b" falls to the last
      // case, logs an error and installs nothing.
      args.toList match {
        case Nil => state.log.error("lib Name expected : <lib>")
        case libName :: Nil if Lib.installed(libName) => state.log.error("lib already installed : " + libName)
        case libName :: Nil => installLib(libName, state.log)
        case _ => state.log.error("lib Name expected : <lib>")
      }
      state
    }

  /**
   * The result is whatever installFile returns; add-lib uses it as a success flag and imports the
   * lib only when it is true.
   */
  def installLib(libName: String, logger: Logger) = {
    val libZipFileName = libName + ".zip"

    RemoteRepository.installFile(libZipFileName, logger)
 }

  lazy val addLibCommand =
    Command.args("add-lib", "<name>") { (state: State, args: Seq[String]) =>

      args.toList match {
        case Nil => state.log.error("lib Name expected : <lib>")
        case libName :: Nil if Lib.present(libName) => state.log.error("lib already added : " + libName)
        case libName :: Nil => {
          // install the lib first if needed
          val installed = 
            // Being installed and being added are checked separately, so a lib that is already
            // installed but not yet added skips the download.
            if (Lib.notInstalled(libName)) 
              installLib(libName, state.log) 
            else
              true
          
          if (installed) importLib(libName, state.log)  
        }
        case _ => state.log.error("lib Name expected : <lib>")
      }
      state
    }

  /**
   * Appends the name, removes duplicates, sorts and writes the whole list separated by newlines;
   * for example ["b","c"] plus "a" becomes "a\nb\nc". It always returns true.
   */
  def importLib(libName: String, logger: Logger) = {
    val newList =
      (Lib.libNameList ++ List(libName)).
        distinct.
        sorted

    // add the  lib to the list 
    ProjectHome.libImportEntryFileName.asFile.
      write(newList.mkString("\n"))

    logger.info( libName + " is added to the project")
    // The kSmile file is not edited; the user is only told to add the import there.
    logger.info( "add the import-lib  'import-lib " + libName + "' to " + ProjectHome.kSmileFileName + " and smile.")
    true
    
  }
  
  lazy val removeLibCommand =
    Command.args("remove-lib", "<name>") { (state: State, args: Seq[String]) =>
      args.toList match {
        case Nil => state.log.error("lib name expected : <lib>")
        case libName :: Nil if Lib.absent(libName) => state.log.error("lib not yet added : " + libName)
        case libName :: Nil => {

          // components of the project that depend on this lib
          val reverseDependentList =
            // Keeps only the reverse dependents whose name equals the fqName of a component entry
            // imported by this project, so other dependents do not block removal.
            Lib.reverseDependentList(libName).
              filter((componentName: String) => Component.importComponentEntryList.map((entry: ImportComponentEntry) => entry.fqName).contains(componentName))

          if (reverseDependentList.nonEmpty) {
            state.log.error("following components are using '" + libName + "': remove them before removing it : " + reverseDependentList.mkString(","))
          }
          else {

            val newList =
              // filterNot drops every occurrence of the name, not just the first.
              Lib.libNameList.
                filterNot (_ == libName)

            // update list
            ProjectHome.libImportEntryFileName.asFile.
              write(newList.mkString("\n"))

            state.log.info( libName + " is removed from the project")
            state.log.info( "remove the import 'import-lib " + libName + "' from " + ProjectHome.kSmileFileName + " and smile")
            state.log.info("refresh eclipse project")
          }
        }
        case _ => state.log.error("lib Name expected : <lib>")
      }
      // The state is returned unchanged on every branch, including the error branches.
      state
    }

}
