package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class StubServerTest {

    private static String get(StubServer server, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return conn.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void answersFromTheRequest() throws IOException {
        try (StubServer server = StubServer.start(0)) {
            String search = get(server, "/search?keyword=CCTV");
            assertTrue(search.contains("CCTV-1") && search.contains("CCTV-5"));
            assertFalse(search.contains("西游记"));

            assertTrue(get(server, "/weather?cityCode=310100").contains("\"city\": \"上海\""));
            assertTrue(get(server, "/weather?cityCode=000000").startsWith("404 "));

            Matcher time = Pattern.compile("\"stime\": (\\d+)").matcher(get(server, "/time?ts=1"));
            assertTrue(time.find());
            assertEquals(System.currentTimeMillis(), Long.parseLong(time.group(1)), 5000);

            assertTrue(get(server, "/api/appConfig").contains("\"search\": \"http://127.0.0.1:" + server.port() + "/search\""));
        }
    }
}
