package com.talvadex.service;

import com.talvadex.reader.CardReader;
import com.talvadex.reader.CardReader.CardInfo;
import com.talvadex.reader.CardReader.CardStatus;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * CrtPassportService - Spring service wrapping CardReader.
 */
@Service
public class CrtPassportService
{

    /**
     * One CardReader per service instance; init state is held inside it, not in this service.
     */
    private final CardReader reader = new CardReader();

    /**
     * Reader initialization
     *
     * @return true if initialization successful
     */
    public boolean initReader()
    {
        // Both init parameters are fixed at 1.
        boolean result = reader.init(1, 1);
        if (result)
        {
            // Set the default image cache directory
            try
            {
                reader.setCaptureDir("./CRT/images");
            }
            catch (Exception e)
            {
                System.err.println("Could not set image cache dir: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Read card information
     *
     * @return instance CardInfo containing the card data
     */
    public CardInfo readCard()
    {
        // checkCard throws on a nonzero status, so a reader that is not initialised may surface as
        // that exception rather than the one below.
        CardStatus status = reader.checkCard();

        if (status.isPresent())
        {
            return reader.recogCard(CardReader.MODE_DEFAULT, CardReader.OPTION_ALL);
        }
        else
        {
            throw new RuntimeException("No card detected or reader not initialized");
        }
    }

    /**
     * Shutdown the reader
     */
    public void closeReader()
    {
        try
        {
            // The RF field is turned off before uninit, because closeRFField does nothing once
            // close has cleared the initialised flag.
            reader.closeRFField();
            reader.close();
        }
        catch (Exception e)
        {
            System.err.println("Error closing reader: " + e.getMessage());
        }
    }

    /**
     * Capture the image and save to a file
     *
     * @return The absolute path of the image file
     */
    public String captureImage(int lightType)
    {
        String dirPath = "./CRT/images";
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // Names use the millisecond clock, so two captures in the same millisecond target the same
        // file.
        String fileName = "capture_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        String filepath = file.getAbsolutePath();
        reader.captureAll(lightType, filepath);
        return filepath;
    }

    /**
     * Capture all images
     *
     * @return The absolute path of the image file
     */
    public String captureAllImages(int lightType, int rfFlag)
    {
        String dirPath = "./CRT/images";
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        String fileName = "captureAll_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        String filepath = file.getAbsolutePath();
        reader.captureAllWithMode(lightType, rfFlag, filepath);
        return filepath;
    }

    /**
     * Acquire images and information, then automatically return images in Base64 format
     *
     * @param imgSave Save mode (OPTION_IMAGE)
     * @return Map of image name to base64 data URI
     */
    public Map<String, String> acquireImages(int imgSave)
    {
        // Each call gets its own timestamped folder so the fixed file names below do not collide
        // with earlier acquisitions.
        String folderName = "acquire_" + System.currentTimeMillis();
        String dirPath = "./CRT/images/" + folderName;
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        String cachePath = dir.getAbsolutePath();

        reader.acquire(imgSave, cachePath);

        Map<String, String> base64Images = new HashMap<>();
        // Only these four names are looked for; a missing file is skipped and leaves no entry in
        // the map.
        String[] fileNames = {"Face.jpg", "VL.jpg", "IR.jpg", "UV.jpg"};
        for (String fileName : fileNames)
        {
            File imgFile = new File(dir, fileName);
            if (imgFile.exists())
            {
                try
                {
                    byte[] fileContent = Files.readAllBytes(imgFile.toPath());
                    String base64Str = Base64.getEncoder().encodeToString(fileContent);
                    String imageDataUri = "data:image/jpeg;base64," + base64Str;
                    // Map keys drop the .jpg extension, for example "Face".
                    base64Images.put(fileName.replace(".jpg", ""), imageDataUri);
                }
                catch (Exception e)
                {
                    // On a read error the key keeps its .jpg extension and the value is the error
                    // text, not a data URI.
                    base64Images.put(fileName, "Error reading file: " + e.getMessage());
                }
            }
        }
        return base64Images;
    }

    /**
     * Clean up resources when the service is destroyed
     */
    @PreDestroy
    public void destroy()
    {
        closeReader();
    }
}
