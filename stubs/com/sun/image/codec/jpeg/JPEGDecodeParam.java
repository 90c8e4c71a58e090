package com.sun.image.codec.jpeg;

/**
 * Compile-only stand-in: metadata-extractor names this type, gone from the JDK, in one overload
 * of JpegMetadataReader.readMetadata. javac needs it to resolve the calls; it is never loaded.
 */
public interface JPEGDecodeParam {
}
