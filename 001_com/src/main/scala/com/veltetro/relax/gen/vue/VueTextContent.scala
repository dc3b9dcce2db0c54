/*
 * Builds the text of a Vue client module and assembles its public-facing HTML page. Three string
 * builders produce starter content: a commented-out route table, a shell page holding a stylesheet
 * placeholder and an HTML/JS placeholder, and a sample counter component. generatePublicFacingPage
 * reads the shell page back from disk and cuts it at those two placeholders. It then splices CSS
 * tags, script tags, the global JS, group and fragment contents, the router script and the main
 * page between the pieces, and writes the result.
 */
package com.veltetro.relax.gen.vue

import com.veltetro.relax.reader.VueModuleNode
import com.veltetro.relax.reader.vue.{VueModuleReader, VueModuleRootNode}
import com.veltetro.relax.util.ClientCodeGenHelper
import sbt.IO

import java.io.File
import scala.io.Source

object VueTextContent {
    /**
     * Lines are joined with "\n", so a trailing line break in the file is lost. The source is
     * closed even when reading throws.
     */
    private def readFileLines(path: String): String = {
      val source = Source.fromFile(path)
      try source.getLines().mkString("\n") finally source.close()
    }

    /**
     * The whole routes array sits inside a JS block comment, so the output defines nothing until
     * it is uncommented. Each component is prefixed with the module name; for a module named
     * "shop" the first entry reads shop.Components.Home.
     */
    def routeJsContent(vueModuleNode: VueModuleNode): String = {
      s"""/*
        |var routes = [
        |   { path : '/', redirect: '/home'},
        |    { path : '/home', component: ${vueModuleNode.name}.Components.Home,
        |        children : [
        |            { path : '', name : 'a', component: ${vueModuleNode.name}.Components.A},
        |            { path : 'b/:paramb', name : 'b', component: ${vueModuleNode.name}.Components.B}
        |        ]
        |    },
        |    { path : 'c/d', name : 'c', component: ${vueModuleNode.name}.Components.C },
        |    { path: '/*',  redirect : '/home'}
        |]
        |*/
        """.stripMargin
    }

    /**
     * The stylesheet placeholder sits in the head and the HTML/JS placeholder sits just before the
     * closing body tag; generatePublicFacingPage splits the saved page at these two spots. The
     * login redirect script is inside an HTML comment, so it does not run.
     */
    def shellPageContent(vueModuleNode: VueModuleNode): String = {
      s"""<!DOCTYPE html>
        |
        |<html>
        |<head>
        |
        |<title>Write title here</title>
        |
        |${vueModuleNode.STYLESHEET_PLACEHOLDER}
        |
        |<!-- sample gompa auth code below -->
        |<!-- <script>
        |    var loggedInUser = window.localStorage.getItem("loggedInUser")
        |    var redirectPath = window.location.pathname;
        |    var appId = "${vueModuleNode.name}";
        |    if(!loggedInUser){
        |        window.location.href = '/login#/'+appId+'?redirectUrl='+redirectPath ;
        |    }
        |</script> -->
        |
        |
        |<style>
        |       [v-cloak] { display: none; }
        |</style>
        |
        |</head>
        |
        |<body>
        |
        |<div id="app" v-cloak>
        |
        |</div>
        |
        |${vueModuleNode.HTML_JS_PLACEHOLDER}
        |
        |</body>
        |
        |</html>
    """.stripMargin
    }

    /**
     * templateId links the template element to the "#id" selector in Vue.extend. For example,
     * templateId "a-tpl" gives template: "#a-tpl". The counter starts at 0 in data and mounted
     * sets it to 100, so counterPlus10 shows 110 after mounting.
     */
    def componentTemplateContent(
        vueModuleRootNode: VueModuleRootNode,
        templateId: String,
        componentName: String
    ): String = {
      s"""
       |<template id="${templateId}">
       |   <div>
       |     <div class="form-group">
       |        <label class="col-sm-2 control-label">Counter</label>
       |
       |        Clicked {{counter}} times.
       |
       |       <div class="col-sm-offset-2 col-sm-10">
       |            <button type="submit" class="btn btn-primary" @click="clickMe">Click</button>
       |        </div>
       |    </div>
       |
       |    <hr/>
       |    <h5>Counter+10 (Computed) = {{counterPlus10}} </h5>
       |  </div>
       |</template>
       |<script>
       |${vueModuleRootNode.name}.Components.${componentName} = Vue.extend({
       |    template: "#${templateId}",
       |
       |    data: function() {
       |        return {
       |            counter: 0
       |        }
       |    },
       |
       |    computed: {
       |      counterPlus10 : function() {
       |          return this.counter + 10;
       |      }
       |      //,
       |      //someStateData : function() {
       |      //   return store.state.someStateData
       |      // }
       |    },
       |
       |    mounted : function() {
       |           this.counter = 100;
       |    },
       |    destroyed : function() {
       |           console.log("destroyed callback");
       |    },
       |
       |    methods: {
       |
       |        clickMe() {
       |            this.counter ++;
       |            //${vueModuleRootNode.name}.XXXActions.sample(store)
       |        }
       |    }
       |
       |});
       |</script>
       |
            """.stripMargin
    }

    def generatePublicFacingPage(vueModuleNode : VueModuleNode, release: Boolean): File = {
      val file = new File(vueModuleNode.fqPublicFacingPage)
      val vueModuleRootNode = VueModuleReader.getVueModuleRootNode(vueModuleNode.name)

      val fileContent = readFileLines(vueModuleNode.fqShellPageName)

      // The three results are used as the text before the stylesheet placeholder, the text between
      // the two placeholders, and the text after the HTML/JS placeholder.
      val (shellPageFirst, shellPageMiddle, shellPageLast) = ClientCodeGenHelper.divide(fileContent,
        vueModuleNode.STYLESHEET_PLACEHOLDER, vueModuleNode.HTML_JS_PLACEHOLDER, new File(vueModuleNode.fqShellPageName).getAbsolutePath)

      def headerFragment = shellPageFirst.mkString("\n")
      // Bundle tags are placed before local tags, both for CSS here and for JS below; the release
      // flag chooses which details are used.
      val bundleStyleLinkTagFragment = vueModuleNode.bundleJsCssDetails(release).cssTagEntryList.mkString("\n")
      val localStyleLinkTagFragment = vueModuleNode.localJsCssDetails(release).cssTagEntryList.mkString("\n")
      def shellPageHtmlFragment = shellPageMiddle.mkString("\n")

      val bundleJsScriptTagFragment = vueModuleNode.bundleJsCssDetails(release).jsTagEntryList.mkString("\n")
      val localJsScriptTagFragment =  vueModuleNode.localJsCssDetails(release).jsTagEntryList.mkString("\n")
      // The release flag chooses which compiled Scala.js file the script tag points to.
      val scalaJsScriptTagFragment = s"""<script src="${vueModuleNode.scalaJsFile(release)}"></script>"""

      // The global JS file is inlined into a script element, not linked, so its text goes straight
      // into the page.
      val globalJsFileContent = s"""<script>${readFileLines(vueModuleNode.fqGlobalJsName)}</script>"""
      val groupFragment = vueModuleRootNode.importGroupFragmentNodes.map(_.fileContent).mkString("\n\n")
      val fragment      = vueModuleRootNode.fragmentList.map(_.content).mkString("\n\n")
      val routerJsFileContent = s"""<script>${readFileLines(vueModuleNode.fqRouterJsFileName)}</script>"""
      val mainHtmlContent = readFileLines(vueModuleNode.fqMainVuePageName)
      val lastFragment = shellPageLast.mkString("\n")

      // The list order sets the page layout: CSS links fill the stylesheet slot, and every script,
      // fragment and the main page fill the HTML/JS slot before the closing markup.
      val content = List(headerFragment, bundleStyleLinkTagFragment, localStyleLinkTagFragment, shellPageHtmlFragment,
        bundleJsScriptTagFragment, localJsScriptTagFragment, scalaJsScriptTagFragment, globalJsFileContent,
        groupFragment,  fragment ,routerJsFileContent, mainHtmlContent, lastFragment).mkString("\n")

      // The page is written to fqPublicFacingPage, and the same File is returned to the caller.
      IO.write(file, content)
      file
    }
}
