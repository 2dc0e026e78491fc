/*
 * Helpers that turn image bytes into JPEG output through ImageIO. One method re-encodes a stream
 * as JPEG and returns it as Base64 text. The other copies a fixed number of bytes to a temporary
 * file, decodes that file and writes it as a .jpg in a destination directory. Both return null
 * when no ImageIO reader can decode the input.
 */
package com.talvadex.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ServiceUtils {

    public static String encodeImageToBase64(InputStream imageInputStream) throws Exception {
        // The scan registers ImageIO plugins found on the classpath, so extra formats such as JPEG
        // 2000 can be read if a reader is present.
        ImageIO.scanForPlugins();
        // ImageIO.read returns null when no registered reader accepts the data.
        BufferedImage image = ImageIO.read(imageInputStream);
        if (image != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(image, "jpeg", outputStream);
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        }
        return null;
    }

    /**
     * Reads exactly imageLength bytes; readFully throws EOFException if the stream ends first.
     */
    public static String convertJp2ToJpg(int imageLength, InputStream imageInputStream, String destination, String fileName) throws IOException {

        String pathFormat = "%s/%s";

        // Read and store InputStream in temp jp2 file
        DataInputStream dis = new DataInputStream(imageInputStream);

        byte[] imageByte = new byte[imageLength];
        dis.readFully(imageByte, 0, imageLength);

        // The temporary file always has the fixed name tmp.jp2 in destination, and each call
        // overwrites it.
        try (FileOutputStream fileOutputStream = new FileOutputStream(String.format(pathFormat, destination, "tmp.jp2"))) {
            fileOutputStream.write(imageByte);
            fileOutputStream.flush();
        }
        // Closing the DataInputStream also closes the caller's stream.
        dis.close();

        // Read tmp jp2 file to BufferedImage
        File tmpJp2 = new File(String.format(pathFormat, destination, "tmp.jp2"));
        BufferedImage bufferedImage = ImageIO.read(tmpJp2);

        // The temporary file is removed once it is decoded, before the null check, so it is gone
        // on both paths.
        if (tmpJp2.exists()) {
            tmpJp2.delete();
        }
        // Nothing to convert: null, as encodeImageToBase64 answers.
        if (bufferedImage == null) {
            return null;
        }

        // Writes destination/fileName.jpg and returns its absolute path.
        File output = new File(String.format(pathFormat, destination, fileName + ".jpg"));
        ImageIO.write(bufferedImage, "jpg", output);
        return output.getAbsolutePath();
    }
}
