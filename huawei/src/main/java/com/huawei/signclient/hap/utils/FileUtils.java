/*
 * Writes text as a file: the string is encoded with the given charset and the bytes go to
 * Utils.outputFile; characters the charset can't map are replaced during encoding.
 */
package com.huawei.signclient.hap.utils;

import com.huawei.provision.lib.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Write the text to the file, replacing its content.
     *
     * @param text text
     * @param path file path
     * @param charset charset of the text
     * @throws IOException if writing fails
     */
    public static void writeStringToFile(String text, String path, Charset charset) throws IOException {
        Utils.outputFile(text.getBytes(charset), new File(path));
    }
}
