package com.smartbear.analytics;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class AnalyticsUtils
{
    /**
     * The user id kept in a file in the home directory; the first call makes and keeps a random one.
     * Where the file cannot be kept, each call returns a new one.
     */
    public static String getOrCreateUniqueUserId()
    {
        // Read from the user.home property at each call, so tests can point it at a temporary
        // folder.
        Path idFile = Path.of(System.getProperty("user.home"), ".analytics-user-id");
        try
        {
            if (!Files.exists(idFile))
            {
                Files.writeString(idFile, UUID.randomUUID().toString());
            }
            // Read back rather than returning the new UUID, so an id written earlier, even with
            // surrounding whitespace, comes back the same.
            return Files.readString(idFile).trim();
        }
        catch (IOException e)
        {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * The default screen's size as WIDTHxHEIGHT, or "unknown" where there is no display.
     */
    public static String getScreenSize()
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return "unknown";
        }
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        return size.width + "x" + size.height;
    }
}
