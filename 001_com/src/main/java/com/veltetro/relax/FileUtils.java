/*
 * Static helpers for stamping out projects from template trees: recursive listing, copying,
 * deletion, whole-file text reading and writing, and placeholder substitution in file contents and
 * names. Listing is the base for the rest. recursiveListFiles walks a tree, and its files-only and
 * directories-only filters feed copyDir, recursiveReplaceContents and renameChildren. Each text
 * edit reads the whole file with getContent, runs a String replace and overwrites the file with
 * writeToFile. Placeholders appear as %KEY% inside contents and as a _KEY_ prefix in file and
 * directory names.
 */
package com.veltetro.relax;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileUtils {

    /**
     * removes recursively a dir;
     */
    public static void removeDirectory(File dir) {

        // Children go first because File.delete removes a directory only when it is empty; a null
        // listing skips straight to the delete.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File aFile : files) {
                    removeDirectory(aFile);
                }
            }
            dir.delete();
        } else {
            // A plain file, or a path that does not exist, goes straight to delete, whose boolean
            // result is not checked here.
            dir.delete();
        }
    }

    public static void writeToFile(
            File file,
            String content
    ) throws IOException {

        // FileWriter creates or truncates the file and uses the platform default charset; the
        // content is written exactly as given, with no newline added.
        BufferedWriter bw = new BufferedWriter(
                new FileWriter(file)
        );
        bw.write(content);
        bw.close();
    }

    /**
     * Replaces every occurrence of one placeholder: token "X" matches only the text "%X%", so "a
     * %X% b" with "y" becomes "a y b\n", since getContent ends each line with "\n". A missing file
     * is skipped without error.
     */
    public static void replace(File file, String token,
                               String replacedToken
    ) throws IOException {
        if (file.exists()) {
            String content =
                    getContent(file);

            String newContent =
                    content.replace("%" + token + "%", replacedToken);
            writeToFile(file, newContent
            );
        }
    }

    public static void rename(File from, File to) throws IOException {
        // renameTo reports failure only as false; that is turned into an unchecked
        // RuntimeException rather than an IOException.
        boolean result = from.renameTo(to);
        if (!result)
            throw new RuntimeException("Not able to rename file"
                    + from.getAbsolutePath() + "to " + to.getAbsolutePath()
            );
    }

    public static String getContent(File file
    ) throws IOException {
        String sCurrentLine;
        StringBuffer ret = new StringBuffer("");
        BufferedReader br = new BufferedReader(
                new FileReader(file)
        );
        // readLine strips "\n", "\r\n" or "\r", and each line gets "\n" back, so "a\r\nb" reads as
        // "a\nb\n"; an empty file gives "".
        while ((sCurrentLine = br.readLine()) != null) {
            ret.append(sCurrentLine + "\n");
        }
        br.close();
        return ret.toString();
    }

    public static void copyFile(File from,
                                File to
    ) throws IOException {
        // The source is opened before the parent check, so a missing source fails before any
        // directory is created; an existing target is overwritten and file attributes are not
        // carried over.
        InputStream inStream = new FileInputStream(from);
        if (!(to.getParentFile().exists())) {
            to.getParentFile().mkdirs();
        }
        OutputStream outStream = new FileOutputStream(to);

        byte[] buffer = new byte[1024];

        int length;
        //copy the file content in bytes
        while ((length = inStream.read(buffer)) > 0) {

            outStream.write(buffer, 0, length);

        }

        inStream.close();
        outStream.close();

    }

    /**
     * Same result as copyFile but through Files.copy, which also copies attributes such as the
     * last-modified time and replaces an existing target.
     */
    public static void copyFile2(File from,
                                 File to
    ) throws IOException {
        Path source = from.toPath();
        Path dest = to.toPath();
        if (!(dest.toFile().getParentFile().exists())) {
            dest.toFile().getParentFile().mkdirs();
        }

        Files.copy(source, dest,
                StandardCopyOption.COPY_ATTRIBUTES,
                StandardCopyOption.REPLACE_EXISTING);

    }

    /**
     * Two passes: first every source subdirectory is recreated under toDir, so empty directories
     * survive, then every regular file is copied with overwrite. Files already in toDir that the
     * source lacks are kept. A missing fromDir gives empty lists, so nothing is copied.
     */
    public static void copyDir(File fromDir,
                               File toDir) throws IOException {


        Path fromPath = fromDir.toPath();
        Path toBasePath = toDir.toPath();
        List<File> sourceDirs =
                recursiveListOnlyDirs(fromDir);
        for (File sourceDir : sourceDirs) {
            Path sourcePath = sourceDir.toPath();
            // Each destination keeps its path relative to fromDir: copying /t to /p maps
            // /t/conf/a.xml to /p/conf/a.xml.
            Path destPath = toBasePath.resolve(fromPath.relativize(sourcePath));
            if (!destPath.toFile().exists()) {
                destPath.toFile().mkdirs();
            }
        }

        List<File> sourceFiles =
                recursiveListOnlyFiles(fromDir);
        for (File sourceFile : sourceFiles) {
            Path sourcePath = sourceFile.toPath();
            Path destPath = toBasePath.resolve(fromPath.relativize(sourcePath));
            if (!(destPath.toFile().getParentFile().exists())) {
                destPath.toFile().getParentFile().mkdirs();
            }
            Files.copy(sourcePath, destPath,
                    StandardCopyOption.COPY_ATTRIBUTES,
                    StandardCopyOption.REPLACE_EXISTING);
        }

    }

    /**
     * returns all files in given directory; recursively.
     */
    public static List<File> recursiveListFiles(File f) {
        // get all files under
        File[] these = f.listFiles();
        // listFiles returns null when f is not a directory or cannot be read, so a plain file
        // yields an empty list.
        if (these == null) {
            return new ArrayList<>();
        }
        List<File> files = new ArrayList<>();
        List<File> dirs = new ArrayList<>();
        // All direct children are added first, then each subdirectory's contents are appended, so
        // a directory always precedes its descendants; renameChildren depends on this when it
        // reverses the list.
        for (File thisOne : these) {
            files.add(thisOne);
            // in case this one was a directory
            if (thisOne.isDirectory()) {
                dirs.add(thisOne);
            }
        }
        //recursively all under subdirs
        for (File dir : dirs) {
            files.addAll(
                    recursiveListFiles(dir)
            );
        }
        return files;
    }

    /**
     * Keeps regular files only; the root itself is never included, and a missing root gives an
     * empty list.
     */
    public static List<File> recursiveListOnlyFiles(File f) {
        List<File> ret = new ArrayList<>();
        if (!f.exists()) {
            return ret;
        }
        for (File file : recursiveListFiles(f)) {
            if (file.isFile()) {
                ret.add(file);
            }
        }
        return ret;
    }

    /**
     * Keeps directories in parent-before-child order, excluding the root, so copyDir and
     * renameChildren never recreate or rename the root itself.
     */
    private static List<File> recursiveListOnlyDirs(File f) {
        List<File> ret = new ArrayList<>();
        if (!f.exists()) {
            return ret;
        }
        for (File file : recursiveListFiles(f)) {
            if (file.isDirectory()) {
                ret.add(file);
            }
        }
        return ret;
    }

    public static void recursiveReplaceContents(File file,
                                                Map<String, String> map
    ) throws IOException {
        // Every regular file but an image, font or archive is read as text and rewritten, even if it
        // contains no placeholder. Those binary files are left as copied.
        List<File> files = FileUtils.recursiveListOnlyFiles(file);
        for (File each : files) {
            String fileName = each.getName();

            // Matching is case-sensitive, so "LOGO.PNG" is not skipped and is rewritten as text.
            if (!endsWith(fileName, ".png", ".jpg", ".jpeg", ".gif", ".ico", ".woff", ".woff2", ".ttf", ".eot", ".jar", ".zip"))
                replaceInAFile(each, map);
        }
    }

    /**
     * Returns true if theOne ends with any of the suffixes; every suffix is checked even after a
     * match, and an empty list gives false.
     */
    private static boolean endsWith(String theOne, String... in) {
        boolean ret = false;
        for (String each : in) {
            if (theOne.endsWith(each)) {
                ret = true;
            }
        }
        return ret;
    }

    public static void replaceInAFile(File file,
                                      Map<String, String> map
    ) throws IOException {
        if (file.exists()) {
            String content =
                    FileUtils.getContent(file);
            // Keys are applied one after another in the map's iteration order, so a value that
            // itself contains %K% is replaced again if key K comes later.
            for (String key : map.keySet()) {
                String value = map.get(key);
                content = content.replace("%" + key + "%", value);
            }
            FileUtils.writeToFile(file, content
            );
        }
    }

    /**
     * Replaces the literal text with no % wrapping, at every occurrence; a missing file is
     * skipped.
     */
    public static void replaceContent(File file,
                                      String whatToReplace, String replacedToken
    ) throws IOException {
        if (file.exists()) {
            String content = FileUtils.getContent(file);
            content = content.replace(whatToReplace, replacedToken);
            FileUtils.writeToFile(file, content
            );
        }
    }

    /**
     * Only a leading "_TOKEN_" is matched: with token "CPN" and replacement "Shop",
     * "_CPN_Main.scala" becomes "ShopMain.scala", while a token in the middle of a name is left
     * alone. Files are renamed first, while the directory paths still hold their old names.
     */
    public static void renameChildren(
            File file,
            String token,
            String replacement) throws IOException {
        String realToken = "_" + token + "_";
        List<File> files =
                FileUtils.recursiveListOnlyFiles(file);
        for (File each : files) {
            String name = each.getName();
            if (name.startsWith(realToken)) {
                String finalName = replacement + name.substring((realToken.length()));
                // The new name stays in the same parent; a failed rename throws and stops the
                // remaining renames.
                File finalFile = new File(each.getParent() + "/" + finalName);
                FileUtils.rename(each, finalFile);
            }
        }

        List<File> dirs =
                FileUtils.recursiveListOnlyDirs(file);
        // Deepest directories first, so a parent's rename does not invalidate a child's path.
        Collections.reverse(dirs);
        for (File each : dirs) {
            String name = each.getName();
            if (name.startsWith(realToken)) {
                String finalName = replacement + name.substring((realToken.length()));
                File finalFile = new File(each.getParent() + "/" + finalName);
                FileUtils.rename(each, finalFile);
            }
        }
    }
}
