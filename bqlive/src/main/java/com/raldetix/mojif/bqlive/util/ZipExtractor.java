/*
 * Extracts a zip archive whose bytes are stored in a rearranged order. The source file is first
 * copied into a file named "temp" in targetDir, with each full 10 KB block reordered. That temp
 * file is then read as an ordinary zip, and its entries are written under targetDir. The method
 * returns true after all entries are handled and false after an I/O error. The finally block
 * closes every stream that was opened.
 */
package com.raldetix.mojif.bqlive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    // isOverwrite: 是否能覆盖已经存在的文件、文件夹
    public static boolean unzip(String zipFile, String targetDir, boolean isOverwrite) {
        int bufferSize = 1024 * 10; // 这里缓冲区我们使用10KB

        FileInputStream fis = null;
        FileOutputStream tempOut = null;
        FileInputStream tempIn = null;
        ZipInputStream zis = null;

        try {
            File targetFile = new File(targetDir);
            if (!targetFile.exists())
                targetFile.mkdirs();

            fis = new FileInputStream(zipFile);

            byte[] buffer = new byte[bufferSize];

            // If a file named "temp" already exists, createNewFile leaves it in place and the
            // FileOutputStream truncates it.
            File tempFile = new File(targetDir+File.separator+"temp");
            tempFile.createNewFile();
            tempOut = new FileOutputStream(tempFile);

            // pos counts the bytes in the buffer and len the space still free. Together they let
            // short reads add up to exactly one full 10 KB block.
            int len = buffer.length;
            int pos = 0;
            while (true)
            {
                int bytesRead = fis.read(buffer, pos, len);
                if (bytesRead > 0)
                {
                    pos += bytesRead;
                    len -= bytesRead;
                    // For a full block holding bytes 0..10239, the output is 9216..10239 followed
                    // by 0..9215.
                    if (len == 0)
                    {
                        // Buffer full: write it out with its last 1 KB moved to the front
                        tempOut.write(buffer, 9 * 1024, 1024);
                        tempOut.write(buffer, 0, 9 * 1024);
                        pos = 0;
                        len = buffer.length;
                    }
                }
                else
                {
                    break;
                }
            }
            // A trailing partial block is copied in its original order. For example, a 23480-byte
            // file gives two reordered blocks plus 3000 bytes left as they are.
            if (pos > 0)
            {
                tempOut.write(buffer, 0, pos);
            }

            //用tempFile来进行解压操作
            tempIn = new FileInputStream(tempFile);

            // Extraction reads only the rebuilt temp file and never the source archive directly.
            zis = new ZipInputStream(tempIn);
            ZipEntry entry; // 每个zip条目的实例
            File baseDir = new File(targetDir + File.separator);

            while ((entry = zis.getNextEntry()) != null) {
                int count;
                byte[] data = new byte[1024 * 1024];
                // Entries whose canonical path falls outside targetDir, such as names starting
                // with "../", are skipped without being written. If canonicalization throws
                // IOException, the whole extraction ends with false.
                if (!isInside(baseDir, new File(targetDir + File.separator + entry.getName()))) {
                    continue;
                }
                if (entry.isDirectory()) {
                    File file = new File(targetDir + File.separator + entry.getName());
                    // 是否覆盖，如果是不覆盖的话则判断目录是否存在，不存在则建立
                    if (isOverwrite || !file.exists()) {
                        // mkdir creates a single level only. createNewFile below expects the
                        // parent to exist, so an entry under a directory that was never created
                        // throws IOException and the method returns false.
                        file.mkdir();
                    }
                } else {
                    File file = new File(targetDir + File.separator + entry.getName());
                    // 是否覆盖，如果不能则判断文件是否存在，如果存在则直接下一个
                    if (isOverwrite || !file.exists()) {
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            while ((count = zis.read(data)) > 0) {
                                fos.write(data, 0, count);
                            }
                        } finally {
                            // 关闭输出流
                            fos.close();
                        }
                    }
                }
            }
            // The temp file is removed only on this success path; after an exception it remains in
            // targetDir.
            if(tempFile.exists()){
                tempFile.delete();
            }
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) fis.close();
                if (tempOut != null) tempOut.close();
                if (tempIn != null) tempIn.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. Adding the separator to the prefix keeps a sibling such as "/data/out2" from matching
     * the base "/data/out". The equals test accepts the base directory itself.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}
