/*
 * Writes a file or a directory tree into a zip archive named outZipPath/title.zip. zipFolder
 * checks the input, creates the output folder, opens the stream chain and finishes the archive;
 * addToZip walks the tree depth-first and adds each regular file as one entry. Both calls receive
 * the same root path, so every entry name is measured from the folder being zipped. A failure
 * while writing makes zipFolder return false, and an input that is neither a file nor a directory
 * throws.
 */
package com.alritor.sppa.camera.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * path stays the top-level root through the whole recursion, so that entry names stay relative
     * to it and not to the current subdirectory.
     */
    public void addToZip(File file, String path, ZipOutputStream zipOutputStream) throws IOException {
        if (file.isDirectory()) {
            // Any directory named ".metadata", in any letter case, is skipped with all its
            // contents; a plain file with that name is still added.
            if (file.getName().equalsIgnoreCase(".metadata")) {
                return;
            }

            // Only files create entries, so an empty directory leaves no trace in the archive.
            File[] children = file.listFiles();
            for (File childFile: children) {
                addToZip(childFile, path, zipOutputStream);
            }
        } else {
            BufferedInputStream bufferedInputStream = null;

            try {
                String unmodifiedFilePath = file.getPath();
                Log.i("aa", unmodifiedFilePath);

                // The entry name is the path below the zipped folder, so that files of the same
                // name in subfolders stay apart: zipping "/sdcard/qr_error/images" stores
                // "/sdcard/qr_error/images/a.jpg" as "a.jpg" and ".../images/sub/a.jpg" as
                // "sub/a.jpg". A zipped single file keeps its last '/'-separated token.
                StringTokenizer tokenizer = new StringTokenizer(unmodifiedFilePath, "/");
                // The loop leaves relativePath as the last token, e.g. "/sdcard/x/a.jpg" splits
                // into sdcard, x, a.jpg and gives "a.jpg".
                int count = tokenizer.countTokens();
                String relativePath = tokenizer.toString();

                while (count != 0) {
                    relativePath = tokenizer.nextToken();
                    count--;
                }
                // File.getPath drops a trailing separator, so "/sdcard/qr_error/images/" and
                // ".../images" both become the same prefix once "/" is added.
                String folder = new File(path).getPath() + "/";
                if (unmodifiedFilePath.startsWith(folder)) {
                    relativePath = unmodifiedFilePath.substring(folder.length());
                }

                FileInputStream fileInputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);

                ZipEntry zipEntry = new ZipEntry(relativePath);
                // Gives the entry the file's modification time instead of the time of zipping.
                zipEntry.setTime(file.lastModified());
                zipOutputStream.putNextEntry(zipEntry);

                // Copies in 8192-byte chunks until read returns -1 at the end of the file.
                int bufferSize = 8192;
                byte data[] = new byte[bufferSize];

                int bytesRead;
                while ((bytesRead = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                    zipOutputStream.write(data, 0, bytesRead);
                }

                zipOutputStream.closeEntry();
            } finally {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            }
        }
    }

    /**
     * Returns true on success and false if building the archive throws. It throws when the input
     * does not exist, and also if closing the streams fails.
     */
    public boolean zipFolder(String inputFolderPath, String outZipPath, String title) throws Exception {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        Log.d("ZipManager", "zipFolder: inputFolderPath " + inputFolderPath);
        Log.d("ZipManager", "zipFolder: outZipPath " + outZipPath);
        Log.d("ZipManager", "zipFolder: title " + title);

        File inputFolder = new File(inputFolderPath);

        if (inputFolder.isFile() || inputFolder.isDirectory()) {
            File outputFolder = new File(outZipPath);

            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            try {
                // For example, outZipPath "/sdcard/qr_error/zip" and title "report" give
                // "/sdcard/qr_error/zip/report.zip"; an existing file of that name is overwritten.
                String zipOutputFilePath = outZipPath + "/" + title + ".zip";
                fileOutputStream = new FileOutputStream(zipOutputFilePath);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                zipOutputStream = new ZipOutputStream(bufferedOutputStream);

                // Level 0 keeps the DEFLATED method but does no compression, so the entries stay
                // about their original size and writing is fast.
                zipOutputStream.setLevel(0);
                addToZip(inputFolder, inputFolderPath, zipOutputStream);
                // finish writes the central directory, without which the archive cannot be read.
                zipOutputStream.finish();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Closing the ZipOutputStream also closes the streams it wraps; the following
                // closes handle the case where building the chain stopped partway.
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }

            return true;
        } else {
            // Thrown when the input path is neither a file nor a directory, for example when it
            // does not exist.
            throw new Exception("압축 대상의 파일을 찾을 수가 없습니다.");
        }
    }
}
