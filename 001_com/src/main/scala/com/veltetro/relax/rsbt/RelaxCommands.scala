/*
 * Defines sbt commands that bring the project's recorded smile version, ProjectHome.relaxVersion,
 * in line with RelaxHome.RELAX_VERSION. Each command first compares the two versions and only logs
 * when they already match. One command rewrites the version file but stops while the project still
 * has components. Another only logs the manual steps. The third queues the remove, update, re-add
 * and smile commands on the returned state so sbt runs them next.
 */
package com.veltetro.relax.rsbt

import java.io.File

import com.veltetro.relax._
import sbt._

object RelaxCommands {

  /**
   * Because every command here is a lazy val, this list can name commands declared below it, and
   * each one is built on first access.
   */
  lazy val list = List(
    updateToCurrentVersionNumberCommand,
    stepsToUpdateRelaxCommand,
    oneStepUpgradeRelaxCommand
  )

  lazy val updateToCurrentVersionNumberCommand = Command.command("update-to-current-smile-version") {
    state: State =>

      val projectVersion = ProjectHome.relaxVersion

      if (projectVersion == RelaxHome.RELAX_VERSION) {
        state.log.info(s"project is in sync with smile version : $projectVersion")
      } else if (Component.fqComponentNameList.nonEmpty) {
        state.log.error( s"""the project is dependent on the following components:
               | ${Component.fqComponentNameList.mkString(",\n")}
               |remove the above components by 'remove-all-components' before you can change the smile version'
               |you can add the components back once you change the smile version
               |""".stripMargin)
      } else {
        // Reached only when no components are present, so the version file is overwritten with the
        // current version and nothing else changes.
        val versionFile: File = new File(ProjectHome.versionFileName)
        IO.write(versionFile, RelaxHome.RELAX_VERSION)
        state.log.info(s"project smile version is updated from $projectVersion to ${RelaxHome.RELAX_VERSION}")
      }

      // The state is returned unchanged in every branch, so this command queues no further work.
      state
  }

  lazy val stepsToUpdateRelaxCommand = Command.command("steps-to-update-smile") {
    state: State =>

      val projectVersion = ProjectHome.relaxVersion

      if (projectVersion == RelaxHome.RELAX_VERSION) {
        state.log.info(s"project is in sync with smile version : ${RelaxHome.RELAX_VERSION}")
      }
      else if (!PrivatePublicEntry.hasFqComponentRepoList) {
        state.log.error(s""" 'component-repository-list' is not defined in ${PrivatePublicEntry.publicFile.getCanonicalPath}""")
      }
      else {
        val existingComponentList = Component.fqComponentNameList
        val string: String = if (existingComponentList.nonEmpty) {
          s"""the project is dependent on the following components:
               |${existingComponentList.map(x => x + " -> " + ( if (Component.findComponent(x, state.log)) "Available" else "Not-Available")).mkString(",\n")}
               |1. run 'remove-all-components' to remove the above components'
               |2. run 'update-to-current-smile-version'
               |3. add the above components(s) in step 1 by running 'add-component <component-name>' one by one
               |4. run 'smile'
               |OR try 'one-step-smile-upgrade' if you're feeling lucky
            """.stripMargin
        } else {
          s"""
              |1. run 'update-to-current-smile-version'"
              |2. run 'smile'
            """.stripMargin
        }

        state.log.info(string)
      }

      state
  }

  lazy val oneStepUpgradeRelaxCommand = Command.command("one-step-smile-upgrade") {
    state: State =>

      val projectVersion = ProjectHome.relaxVersion

      if (projectVersion == RelaxHome.RELAX_VERSION) {
        state.log.info(s"project is in sync with smile version : ${RelaxHome.RELAX_VERSION}")
        state
      } else {
        val existingComponentList = Component.fqComponentNameList
        // Keeps the components that findComponent cannot find; if any remain, the upgrade is
        // refused before any command is queued.
        val notAvailableComponentList = existingComponentList.filterNot(Component.findComponent(_, state.log))

        if (notAvailableComponentList.nonEmpty) {
          state.log.error(s"""components not available : ${notAvailableComponentList.mkString(",")}""")
          state
        } else {
          // For components a and b, this gives remove-all-components,
          // update-to-current-smile-version, add-component a, add-component b. The fold then
          // prepends them right to left onto "smile" :: state, so they run in that order before
          // smile.
          val list = if (existingComponentList.isEmpty) {
            "update-to-current-smile-version" :: Nil
          } else {
            state.log.info("components to be re installed : " + existingComponentList.mkString(","))
            "remove-all-components" :: "update-to-current-smile-version" :: existingComponentList.map( x => s"add-component $x")
          }

          // queue the commands in order, followed by 'smile'
          (list :\ ("smile" :: state))(_ :: _)
        }
      }

  }
}
