/*
 * Drives TrackOutAppAction.main end to end against an HTTP server run from stubs/ as a separate
 * Java process. Startup points the mixpanel.endpoint system property at that server, and a daemon
 * thread feeds every line the server prints into a static queue. Each test gives user.home a fresh
 * temporary directory, calls main through run, which waits for the /track and /engage messages,
 * and then checks the decoded JSON or the files left in that home.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does, against the stand-in from stubs/ on a free port, with a new home
 * directory for each test.
 */
class TrackOutAppActionTest
{
    /**
     * Each entry is one handled request, printed as the path, a space and the decoded JSON array;
     * it is static so the startup thread and every test share it.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static Process standIn;

    @TempDir
    Path home;

    @BeforeAll
    static void startStandIn() throws IOException
    {
        // Uses the JVM that runs the tests; port 0 lets the system pick a free port, which the
        // server reports on its first line.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        standIn = new ProcessBuilder(java, "stubs/MixpanelServer.java", "0").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String listening = out.readLine();
        System.setProperty("mixpanel.endpoint", listening.substring(listening.indexOf("http")));
        // Background reading lets later request lines reach the queue while tests run; as a
        // daemon, the thread does not keep the JVM alive afterwards.
        Thread reader = new Thread(() -> out.lines().forEach(received::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    static void stopStandIn()
    {
        standIn.destroy();
    }

    @BeforeEach
    void useTemporaryHome()
    {
        // The user-id file and soapui-settings.xml therefore start absent unless the test writes
        // them.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void trackingAnActionSendsItsEvent() throws Exception
    {
        // Product, Version and MixPanelToken must come out renamed as product_name,
        // product_version and token, while other pairs such as Color pass through unchanged.
        JSONObject event = run("Start", "Product", "X", "Version", "1.2", "MixPanelToken", "tok", "Color", "blue").get("/track");
        assertEquals("Start", event.getString("event"));
        JSONObject properties = event.getJSONObject("properties");
        Map.of("action", "Start", "session_id", "no_session_id", "category", "ACTION", "product_name", "X", "product_version", "1.2", "token", "tok", "Color", "blue")
            .forEach((key, value) -> assertEquals(value, properties.get(key), key));
        List.of("Product", "Version", "MixPanelToken").forEach(key -> assertFalse(properties.has(key), key));
    }

    @Test
    void theProfileIsSetUnderTheUserId() throws Exception
    {
        // The /engage profile must carry the same id as the distinct_id of the /track event.
        Map<String, JSONObject> sent = run("Start");
        String userId = distinctId(sent);
        JSONObject profile = sent.get("/engage");
        assertEquals(userId, profile.getString("$distinct_id"));
        assertEquals(userId, profile.getJSONObject("$set").getString("userId"));
        assertEquals(userId, profile.getJSONObject("$set").getString("$name"));
    }

    @Test
    void aRunOptsBackInToAnalytics() throws Exception
    {
        // The file starts with analytics disabled; after one run the flag must read false.
        Path settings = writeSettings();
        run("Start");
        assertEquals(setting("false"), Files.readString(settings));
    }

    @Test
    void theUserIdIsKeptBetweenRuns() throws Exception
    {
        // The second run in the same home must reuse the id that the first run wrote.
        assertEquals(distinctId(run("Start")), distinctId(run("Stop")));
    }

    @Test
    void anOddNumberOfKeyValueWordsSendsNothing() throws Exception
    {
        Path settings = writeSettings();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush puts the error text in the buffer before the check, and the finally block
        // restores stderr even if main throws.
        System.setErr(new PrintStream(printed, true));
        try
        {
            TrackOutAppAction.main(new String[] {"Start", "Color"});
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("Incorrect number of parameters"));
        assertEquals(setting("true"), Files.readString(settings));
        // A one-second poll that returns null shows that no request reached the server.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void keyValueWordsReplaceBuiltInPropertiesAndEarlierValuesCaseSensitively() throws Exception
    {
        // Key matching is case-sensitive, so "product" is not renamed the way "Product" is;
        // "action" overrides the built-in value, and a repeated Color keeps its last value, blue.
        JSONObject properties = run("Start", "action", "Other", "product", "Y", "Color", "red", "Color", "blue").get("/track").getJSONObject("properties");
        assertEquals("Other", properties.get("action"));
        assertEquals("Y", properties.get("product"));
        assertEquals("blue", properties.get("Color"));
    }

    /**
     * Runs the program and waits for its two posts; returns the message of each, by path.
     */
    private static Map<String, JSONObject> run(String... args) throws InterruptedException
    {
        TrackOutAppAction.main(args);
        Map<String, JSONObject> sent = new HashMap<>();
        // Arrival order doesn't matter, and twenty seconds with no line fails the test with the
        // paths that did arrive; a repeated path overwrites its entry instead of counting twice.
        while (sent.size() < 2)
        {
            String line = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(line, "only " + sent.keySet() + " arrived");
            // The split stops at the first space because the JSON may contain spaces, and only the
            // first message of each array is kept.
            String[] pathAndMessages = line.split(" ", 2);
            sent.put(pathAndMessages[0], new JSONArray(pathAndMessages[1]).getJSONObject(0));
        }
        return sent;
    }

    private static String distinctId(Map<String, JSONObject> sent)
    {
        return sent.get("/track").getJSONObject("properties").getString("distinct_id");
    }

    private Path writeSettings() throws IOException
    {
        return Files.writeString(home.resolve("soapui-settings.xml"), setting("true"));
    }

    private static String setting(String value)
    {
        // For example, setting("true") gives <con:setting
        // id="UISettings@disable_analytics">true</con:setting>, which tests compare against the
        // whole file text.
        return "<con:setting id=\"UISettings@disable_analytics\">" + value + "</con:setting>";
    }
}
