/*
 * Command-line entry point that reports one action to Mixpanel. Arguments are the action name
 * followed by key/value pairs. The pairs keyed Product, Version and MixPanelToken configure the
 * provider, and all remaining pairs become event parameters. Before sending, it rewrites the
 * user's soapui-settings.xml so the disable_analytics setting reads false instead of true. It then
 * tracks the action, which is delivered on a background thread, and sets a profile under a
 * persistent user id.
 */
import com.smartbear.analytics.ActionDescription;
import com.smartbear.analytics.AnalyticsManager;
import com.smartbear.analytics.AnalyticsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackOutAppAction
{
    public static void main( String[] args )
    {
        // The id is fetched before any argument check, so it runs even when no arguments are
        // given.
        String uniqueUserId = getOrCreateUniqueUserId();

        int argsCount = args.length;
        if (argsCount == 0)
        {
            return;
        }

        // the action name must be followed by key/value pairs
        if (((argsCount - 1) % 2) != 0)
        {
            System.err.println("Incorrect number of parameters");
            return;
        }

        // The boolean result is not checked, so the event is sent whether or not the settings file
        // was rewritten.
        optInAnalytics();

        Map<String, String> params = new HashMap<String, String>();

        for (int i = 1; i < argsCount; i += 2)
        {
            // A repeated key keeps the value of its last pair.
            params.put(args[i], args[i + 1]);
        }

        String productName = "ReadyAPI";
        String productVersion = "0.0.0";
        String mixpanelToken = "YOUR_MIXPANEL_TOKEN";

        // Removing through the iterator keeps the configuration keys out of the event parameters
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();

            if (entry.getKey().equals("Product"))
            {
                productName = entry.getValue();
                iterator.remove();
            }

            if (entry.getKey().equals("Version"))
            {
                productVersion = entry.getValue();
                iterator.remove();
            }

            if (entry.getKey().equals("MixPanelToken"))
            {
                mixpanelToken = entry.getValue();
                iterator.remove();
            }
        }

        String action = args[0];
        // Every call uses the same fixed session id.
        ActionDescription description = new ActionDescription("no_session_id", AnalyticsManager.Category.ACTION, action, params);

        MixpanelAnalyticsProvider mixpanelProvider = new MixpanelAnalyticsProvider( productName, productVersion, uniqueUserId, mixpanelToken );

        mixpanelProvider.trackAction( description );
        // The profile is set after the event is handed to its delivery thread.
        mixpanelProvider.createProfile( uniqueUserId );
    }

    private static String getOrCreateUniqueUserId()
    {
        return AnalyticsUtils.getOrCreateUniqueUserId();
    }

    private static boolean optInAnalytics()
    {
        String path = System.getProperty("user.home");
        // Returns false, with nothing changed, when there is no home directory or no regular
        // settings file.
        if (path == null || path.equals(""))
        {
            return false;
        }
        String pathToSettings = path + File.separator + "soapui-settings.xml";
        File settingsFile = new File(pathToSettings);

        if (!settingsFile.exists() || settingsFile.isDirectory())
        {
            return false;
        }

        Path settingsPath = settingsFile.toPath();

        byte[] fileBytes = new byte[0];
        try
        {
            fileBytes = Files.readAllBytes(settingsPath);
        }
        catch (IOException e)
        {
            return false;
        }
        // Bytes are decoded and later re-encoded with the platform default charset.
        String data = new String(fileBytes);
        // Only the first matching setting is changed; the whole file is written back even when
        // nothing matched.
        data = data.replaceFirst("<con:setting id=\"UISettings@disable_analytics\">true</con:setting>", "<con:setting id=\"UISettings@disable_analytics\">false</con:setting>");
        BufferedWriter writer = null;
        boolean isCompletedSaving = false;
        try
        {
            writer = new BufferedWriter(new FileWriter(pathToSettings));
            writer.write(data);

            // Set only after the full write succeeds; a failed write leaves it false.
            isCompletedSaving = true;
        }
        catch (IOException ignore)
        {

        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e)
            {
                // A failure while closing returns false even if the write itself succeeded.
                return false;
            }
        }

        return isCompletedSaving;
    }
}
