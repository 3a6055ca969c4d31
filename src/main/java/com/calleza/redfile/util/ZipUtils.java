/*
 * Unpacks zip archives into a directory and packs files or directory trees into a new zip.
 * Extraction checks each entry's canonical path against the target directory before creating it.
 * Packing drops files whose names repeat and stores each given file or directory under its own
 * name at the archive root, recursing into directories.
 */
package com.calleza.redfile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    /**
     * 解压压缩包
     *
     * @param zipInputStream 压缩文件输入流
     * @param newPath        另存解压路径
     */
    public static void extractZip(InputStream zipInputStream,String newPath) throws Exception {

        ZipInputStream inZip = new ZipInputStream(zipInputStream);
        try {
            ZipEntry zipEntry;
            // getNextEntry moves the stream to the next entry, and read on inZip then returns only
            // that entry's bytes until -1.
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(newPath + File.separator + szName);
                    // The check runs before mkdirs or createNewFile, so an entry such as '../x'
                    // fails before anything is written outside newPath.
                    ensureInside(newPath, folder, szName);
                    folder.mkdirs();
                } else {
                    File file = new File(newPath + File.separator + szName);
                    ensureInside(newPath, file, szName);
                    File parent = file.getParentFile();
                    // A file entry can come before any entry for its directory, so missing parents
                    // are created here.
                    if (!parent.exists()) {
                        parent.mkdirs();
                        file.createNewFile();
                    } else {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        byte[] buffer = new byte[1024];
                        while ((len = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }

    /**
     * Rejects targets whose canonical path lies outside the canonical newPath. Example: newPath
     * '/data/out' and entry '../x' resolve to '/data/x', which lacks the prefix '/data/out/', so
     * it throws. A target equal to the base itself is allowed.
     */
    private static void ensureInside(String newPath, File target, String entryName) throws IOException {
        File base = new File(newPath + File.separator).getCanonicalFile();
        File resolved = target.getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as '/data/out2/a' from passing the prefix
        // test for '/data/out'.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!resolved.equals(base) && !resolved.getPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
    }

    public static void extractZipFile(String zipFilePath, String newPath) throws Exception {
        // extractZip closes the ZipInputStream, which also closes this file stream.
        extractZip(new FileInputStream(zipFilePath),newPath);
    }

    public static void zipFiles(Collection<File> resFileList, String zipFilePath) throws Exception {
        ArrayList<File> uniqueFiles = new ArrayList<>();
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFilePath));
        // keep only the first file of each file name
        for (File resFile : resFileList) {
            boolean isAdd = true;
            for (File kept : uniqueFiles) {
                // Entries are named by file name only, so two files with the same name would
                // produce duplicate entries, which ZipOutputStream rejects.
                if (resFile.getName().equals(kept.getName())) {
                    isAdd = false;
                    break;
                }
            }
            if (isAdd) {
                uniqueFiles.add(resFile);
            }
        }
        try {
            for (File file : uniqueFiles) {
                String path = file.getParent() + File.separator;
                // path ends with a separator so addToZip can rebuild the full path as path plus
                // name.
                addToZip(path, file.getName(), zipOut);
            }
            zipOut.finish();
        } finally {
            zipOut.close();
        }
    }

    private static void addToZip(String path, String srcFile, ZipOutputStream zipOut) throws Exception {
        if (null == zipOut) {
            return;
        }
        File file = new File(path + srcFile);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(srcFile);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOut.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[1024 * 1024 * 2];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
            } finally {
                inputStream.close();
            }
            zipOut.flush();
            zipOut.closeEntry();
        } else {
            String[] fileList = file.list(new VisibleFilenameFilter());
            // A directory with no listed children is kept as an entry whose name ends with the
            // separator, such as 'docs' plus separator.
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(srcFile + File.separator);
                zipOut.putNextEntry(zipEntry);
                zipOut.flush();
                zipOut.closeEntry();
            } else {
                for (String childName : fileList) {
                    // The relative name grows with each level, such as 'docs' then 'docs/a.txt',
                    // while path stays the same base directory.
                    addToZip(path, srcFile + File.separator + childName, zipOut);
                }
            }
        }

    }
}
