/*
 * Declares one native method that takes an input file path and an output file path and returns an
 * int.
 */
package com.mirabex.media.encoder.ffmpeg;

public class PCMtoAACToFileEncoder {

    public native int encodeFile(String inFilePath, String outFilePath);
}
