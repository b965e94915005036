/*
 * Packs files and folder trees into a zip archive, and extracts a zip archive into a directory:
 * either every entry, or only entries whose names contain a given string. zipFiles passes each
 * input to the recursive addToZip, which names each entry by its path below the input's parent
 * folder. Both extract methods build each target as the directory plus the entry name and check it
 * with ensureInside before creating anything. They then create missing parent folders and copy the
 * entry's bytes through a 1 MiB buffer.
 */
package com.seltavio.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Each top-level file or folder starts with an empty prefix, so a folder data holding a.txt
     * yields the entry data, separator, a.txt. Closing the stream in finally also finishes the
     * archive.
     */
    public static void zipFiles(Collection<File> files, File toZip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toZip), 1024 * 1024));
        try {
            for (File file : files) {
                addToZip(file, out, "");
            }
        } finally {
            out.close();
        }
    }

    /**
     * The whole directory chain for path is created if absent. An existing file with an entry's
     * name is overwritten, because FileOutputStream truncates it.
     */
    public static void unzipAll(File zipFile, String path) throws IOException {
        File unzipDir = new File(path);
        if (!unzipDir.exists()) {
            unzipDir.mkdirs();
        }

        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream in = zip.getInputStream(entry);
            // The entry name is appended as it stands, so a name like x/../y is only resolved when
            // ensureInside canonicalizes it.
            String filePath = path + File.separator + entry.getName();

            File file = new File(filePath);
            // Runs before any folder or file is made, so an entry resolving outside path throws
            // IOException and stops extraction. Entries written earlier stay on disk.
            ensureInside(path, file);
            if (entry.isDirectory()) {
                // A folder entry becomes a folder, so the entries under it can be written.
                file.mkdirs();
                in.close();
                continue;
            }
            // The parent chain may not exist yet when a file entry comes before its folder entry,
            // or has no folder entry at all.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) parent.mkdirs();
                file.createNewFile();
            }

            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024 * 1024];
            int len;
            try {
                // Copies until read reports the end of the entry with -1. With a non-empty buffer,
                // read does not return 0 before that.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        zip.close();
    }

    /**
     * Same extraction as unzipAll, but only for entries whose name contains ext anywhere, not just
     * at the end: ".txt" also matches notes.txt.bak. Only the last level of path is made here,
     * while each file's parents come from mkdirs below. Returns the written files in archive
     * order.
     */
    public static ArrayList<File> unzipMatching(File zipFile, String path, String ext) throws IOException {
        ArrayList<File> files = new ArrayList<File>();
        File unzipDir = new File(path);
        if (!unzipDir.exists()) {
            unzipDir.mkdir();
        }
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.getName().contains(ext)) continue;
            InputStream in = zip.getInputStream(entry);
            String filePath = path + File.separator + entry.getName();

            File file = new File(filePath);
            ensureInside(path, file);
            if (entry.isDirectory()) {
                // A folder entry becomes a folder, so the entries under it can be written.
                file.mkdirs();
                in.close();
                continue;
            }
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) parent.mkdirs();
                file.createNewFile();
            }

            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024 * 1024];
            int len;
            try {
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            // Folder entries leave the loop through continue before this point, so only regular
            // files are returned.
            files.add(file);
        }
        zip.close();
        return files;
    }

    /**
     * Both paths are canonicalized, which resolves .. and symbolic links, so real locations are
     * compared. The separator-ended prefix stops a sibling such as /out2/a from passing for base
     * /out. A target equal to base itself is accepted.
     */
    private static void ensureInside(String path, File file) throws IOException {
        String base = new File(path + File.separator).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = file.getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + file.getPath());
        }
    }

    /**
     * Recurses into folders, extending dir with each folder's name. A blank dir means the top
     * level, so no leading separator is added. Folders get no entry of their own, so an empty
     * folder leaves nothing in the archive.
     */
    private static void addToZip(File file, ZipOutputStream zos, String dir) throws IOException {
        String entryName = dir + (dir.trim().length() == 0 ? "" : File.separator) + file.getName();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                addToZip(f, zos, entryName);
            }
        } else {
            byte[] buffer = new byte[1024 * 1024];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
            // Each regular file maps to exactly one entry, opened after its source opens and
            // closed once all its bytes are written.
            zos.putNextEntry(new ZipEntry(entryName));
            int len;
            while ((len = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
            bis.close();
            zos.flush();
            zos.closeEntry();
        }
    }


}
