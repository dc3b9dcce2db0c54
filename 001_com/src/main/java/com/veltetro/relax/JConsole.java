/*
 * Command-line entry point that dispatches on its first argument to create projects or libraries
 * from template trees, export a library as a zip, or rewrite generated files of an existing
 * project. All paths derive from two static fields set at class load: the working directory and
 * the SMILE_HOME system property, whose template directory holds the project templates. Project
 * creation copies a template, substitutes %PNLC%, %CPN% and %RELAX_VERSION% in contents, then
 * renames _PNLC_ and _CPN_ prefixed names through FileUtils. Argument errors go to stderr and main
 * returns normally without an exit status.
 */
package com.veltetro.relax;

import com.veltetro.relax.tool.SimpleFolderZipper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JConsole {
    /**
     * Printed by help and substituted as %RELAX_VERSION% into new projects.
     */
    private static String RELAX_VERSION = "3.4.4";

    /**
     * Resolved once when the class loads; every command builds its paths from it.
     */
    private static String userDir = getCurrentDir();
    /**
     * Read from a system property rather than the environment; if it is unset, the template paths
     * built from it begin with the text "null".
     */
    private static String relaxDir = System.getProperty("SMILE_HOME");

    public static void main(String[] args) throws IOException {
        // No argument, or "version" or "help" in any case, prints usage; every other command is
        // matched case-sensitively.
        if (args.length == 0 || args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("help")) {
            System.out.println("Smile Version - " + RELAX_VERSION);
            System.out.println("To create a new project : \"smile  new <project-name>\"");
            System.out.println("To create a new lib : \"smile  create-lib <lib-name>\"");
            System.out.println("To export lib : \"smile  export-lib\"");
            System.out.println("To reset the project : \"smile  spile\"");
        } else if (args[0].equals("vanilla")) {
            // Unlike "new", the name given here is not checked against a pattern.
            if (args.length < 2) {
                System.err.println("format error : expected: smile vanilla <projectName>");
            } else {
                createVanilaNew(args[1]);
            }

        } else if (args[0].equals("new")) {
            if (args.length < 2) {
                System.err.println("format error : expected: smile new <projectName>");
            } else {
                // The anchors make find() test the whole name: "MyApp2" passes, while "myApp" and
                // "My-App" fail.
                final String patternString = "^[A-Z][A-Za-z0-9]*$";
                Pattern r = Pattern.compile(patternString);
                Matcher  m = r.matcher(args[1]);

                if (m.find()) {
                    createPlayNew(args[1]);
                } else {
                    System.err.println("format error : invalid project name : Only letters and Numbers are allowed!, must start with Capital letter.");
                }


            }
        } else if (args[0].equals("create-lib")) {
            if (args.length < 2) {
                System.err.println("format error : expected: smile create-lib <libName>");
            } else {
                // Library names must start with a lowercase letter: "utils" passes, "Utils" fails.
                final String patternString = "^[a-z][A-Za-z0-9]*$";
                Pattern r = Pattern.compile(patternString);
                Matcher m = r.matcher(args[1]);
                if (m.find()) {
                    createLibNew(args[1]);
                } else {
                    System.err.println("format error : invalid project name : Only letters and Numbers are allowed!, must start with small letter.");
                }
            }
        } else if (args[0].equals("export-lib")) {
            // These two commands take no further arguments; any extra ones are ignored.
            createExportZip();

        } else if (args[0].equals("spile")) {
            spile();

        } else {
            System.err.println("wrong command: " + args[0] + ": Smile Version - " + RELAX_VERSION);
            System.out.println("To create a new project : \"smile  new <project-name>\"");
            System.out.println("To create a new lib : \"smile  create-lib <lib-name>\"");
            System.out.println("To export lib : \"smile  export-lib\"");
            System.out.println("To reset the project : \"smile  spile\"");
        }

    }

    /**
     * Requires conf/smile.xml and a k directory in the current directory. It then overwrites
     * smile.xml and project/ApplicationBuild.scala from the playapp template with the project's
     * names substituted, and rewrites each module's XML file.
     */
    private static void spile() throws IOException {
        File smileXmlFile = new File(userDir + "/conf/smile.xml");
        if (!smileXmlFile.exists()) {
            System.err.println("not a smile project : " + smileXmlFile.getAbsolutePath() + "is missing!");
            return;
        }

        File kDir = new File(userDir + "/k");
        if (!kDir.exists()) {
            System.err.println("not a smile project : " + kDir.getAbsolutePath() + "is missing!");
            return;
        }
        String projectDir = userDir;
        //defaults to the directory name unless a .ksmile file names the project
        String projectName = new File(projectDir).getName();


        File[] children = kDir.listFiles();
        // Name is the text before ".ksmile", so "Shop.ksmile" gives "Shop"; with several such
        // files the last one listed wins, and listFiles guarantees no order.
        for (File file : children) {
            if (file.isFile() && file.getName().endsWith(".ksmile")) {
                projectName = file.getName().substring(0, file.getName().indexOf(".ksmile"));

            }
        }

        File templateSmileXmlFile = new File(relaxDir + "/template/playapp/conf/smile.xml");
        FileUtils.copyFile(templateSmileXmlFile, smileXmlFile);

        String projectNameLowerCase = projectName.toLowerCase();
        // Only PNLC and CPN are set here, so a %RELAX_VERSION% in these template files stays as
        // is.
        Map<String, String> map = new HashMap<>();
        map.put("PNLC", projectNameLowerCase);
        map.put("CPN", projectName);
        FileUtils.replaceInAFile(smileXmlFile, map);

        File applicationBuildFile = new File(projectDir + "/project/ApplicationBuild.scala");
        File templateApplicationBuild = new File(relaxDir + "/template/playapp/project/ApplicationBuild.scala");
        FileUtils.copyFile(templateApplicationBuild, applicationBuildFile);
        FileUtils.replaceInAFile(applicationBuildFile, map);

        updateInitXml(projectDir, projectName);

        System.out.println("'sbt smile' and you are all set.");


    }

    /**
     * Each directory under k is a group, and each file in it whose name has a dot is a module. For
     * example, k/core/orders.kmongo writes modules/core/orders/conf/orders.xml containing
     * <mongo-module name="orders"></mongo-module>, overwriting any existing file. A write failure
     * is printed and the loop goes on, since the lambda cannot throw the checked IOException.
     */
    private static void updateInitXml(String projectDir, String projectName) throws IOException {
        Arrays.stream(new File(projectDir+"/k/").listFiles())
                .filter(x->x.isDirectory())
                .forEach(groupDir->{
                    String groupName = groupDir.getName();
                    Arrays.stream(groupDir.listFiles())
                            .filter(kFile->kFile.getName().indexOf('.')>=0)
                            .forEach(kFile->{
                                String moduleName = kFile.getName().substring(0,kFile.getName().indexOf('.'));
                                // Everything after the first dot counts, so "a.b.kdata" gives
                                // extension "b.kdata", which matches no case and is skipped.
                                String fileExtn = kFile.getName().substring(kFile.getName().indexOf('.')+1);
                                String initXmlContent = initXmlContent(moduleName,fileExtn);
                                if(initXmlContent!=null) {
                                    String xmlFileName = projectDir + "/modules/"+groupName+"/"+moduleName+"/conf/" + moduleName + ".xml";
                                    try {
                                        FileUtils.writeToFile(new File(xmlFileName), initXmlContent);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                });
    }

    /**
     * Maps a module file extension to the root element of its XML file, for example "kprocess" to
     * flow-module; null means an unknown extension, which the caller skips.
     */
    private static String initXmlContent(String moduleName, String fileExtension) {
        switch(fileExtension) {
            case "kdata" : return "<data-module name=\""+moduleName+"\"></data-module>";
            case "kmongo" :return "<mongo-module name=\""+moduleName+"\"></mongo-module>";
            case "kslick" :return "<slick-module name=\""+moduleName+"\"></slick-module>";
            case "kprocess" :return "<flow-module name=\""+moduleName+"\"></flow-module>";
            case "kstream" :return "<stream-module name=\""+moduleName+"\"></stream-module>";
            case "kdomain" :return "<domain-module name=\""+moduleName+"\"></domain-module>";
            case "kquery" :return "<query-module name=\""+moduleName+"\"></query-module>";
            case "kscript" :return "<script-module name=\""+moduleName+"\"></script-module>";
            case "kplay" :return "<play-module name=\""+moduleName+"\"></play-module>";
            case "kvue" :return "<vue-module name=\""+moduleName+"\"></vue-module>";

        }
        return null;
    }


    /**
     * Tries the user.dir property, then the PWD and CD environment variables, returning null if
     * none is set.
     */
    private static String getCurrentDir() {
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            return userDir;
        }
        String unix = System.getenv("PWD");
        if (unix != null) {
            return unix;
        }
        return System.getenv("CD");



    }


    private static boolean createVanilaNew(String projectName) throws IOException {
        // Uses the newapp template, while "new" uses playapp.
        return createNewFromTemplatePath(projectName, relaxDir + "/template/newapp");

    }

    private static boolean createPlayNew(String projectName) throws IOException {
        return createNewFromTemplatePath(projectName, relaxDir + "/template/playapp");

    }


    /**
     * Creates a lowercase directory with an export subdirectory, a lib.txt holding one comment
     * line and a version.txt of "0.1", which createExportZip later reads; an existing path is
     * refused.
     */
    private static boolean createLibNew(String projectName) throws IOException {
        String appPath =
                userDir + "/" + projectName.toLowerCase();
        File projectDir = new File(appPath);

        if (projectDir.exists()) {
            System.err.println("dir/file already exist!" + projectDir.getAbsolutePath());
            return false;
        }

        boolean created = projectDir.mkdir();

        //create export dir
        new File(appPath + "/export").mkdir();

        File libTextFile = new File(projectDir +
                File.separator + "lib.txt"
        );
        FileUtils.writeToFile(libTextFile, "//add lib string(sbt) below; one per line");

        File versionFile = new File(projectDir +
                File.separator + "version.txt"
        );
        FileUtils.writeToFile(versionFile, "0.1");


        return true;
    }

    /**
     * Run from inside a library directory. The version comes from version.txt, trimmed, and
     * defaults to "0.1", so a directory "utils" with "0.2" gives export/utils-0.2.zip. Only
     * lib.txt is staged in a folder named like the zip, which is zipped and then deleted.
     */
    private static boolean createExportZip() throws IOException {

        File libTextFile = new File(userDir +
                File.separator + "lib.txt"
        );

        if (!libTextFile.exists()) {
            System.err.println("file 'lib.txt' does not exist!" + libTextFile.getAbsolutePath());
            return false;
        }
        File versionTxtFile = new File(userDir +
                File.separator + "version.txt"
        );
        String versionNo = "0.1";
        if (versionTxtFile.exists()) {
            versionNo = FileUtils.getContent(versionTxtFile).trim();
        }
        String name = new File(userDir).getName() + "-" + versionNo;


        File tempFile = new File(userDir + "/" + name);
        boolean mkdir = tempFile.mkdir();


        FileUtils.copyFile(libTextFile, new File(tempFile.getAbsolutePath() + "/" + libTextFile.getName()));

        String exportFileName = userDir + "/export/" + name + ".zip";
        SimpleFolderZipper.zipFolder(tempFile.getAbsolutePath(), exportFileName);
        System.out.println("export file created: " + exportFileName);
        FileUtils.removeDirectory(tempFile);
        return true;
    }

    /**
     * The project directory is the lowercase name under the current directory: "MyApp" creates
     * ./myapp, with %PNLC% becoming "myapp" and %CPN% becoming "MyApp". An existing path is
     * refused so that no files are overwritten.
     */
    private static boolean createNewFromTemplatePath(String projectName, String templateProjectPath) throws IOException {
        String appPath =
                userDir + "/" + projectName.toLowerCase();
        File projectDir = new File(appPath);

        if (projectDir.exists()) {
            System.err.println("dir/file already exist!" + projectDir.getAbsolutePath());
            return false;
        }

        boolean created = projectDir.mkdir();


        String projectNameLowerCase = projectName.toLowerCase();

        // Contents are substituted before renaming, while the files still sit at the paths that
        // were listed.
        FileUtils.copyDir(new File(templateProjectPath), projectDir);
        Map<String, String> map = new HashMap<>();
        map.put("PNLC", projectNameLowerCase);
        map.put("CPN", projectName);
        map.put("RELAX_VERSION",RELAX_VERSION);
        FileUtils.recursiveReplaceContents(projectDir, map);

        //replace file names
        FileUtils.renameChildren(projectDir, "PNLC", projectNameLowerCase);
        FileUtils.renameChildren(projectDir, "CPN", projectName);


        System.out.println("project created :" + projectName);
        System.out.println("cd to " + projectNameLowerCase + " and 'sbt smile'");
        return true;

    }

}
