// Stand-in for Mixpanel's servers, which these machines can't reach. Run it with
// `java stubs/MixpanelServer.java <port>`; it listens on 127.0.0.1 and takes what the Mixpanel Java
// library posts to /track and /engage: a form body "data=" followed by the URL-encoded base64 of a
// JSON array of messages. It prints the path and the decoded array on one line for each request and
// answers 1, or 0 for a body that doesn't decode.

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MixpanelServer
{
    public static void main( String[] args ) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        HttpHandler handler = exchange ->
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "0";
            try
            {
                if (body.startsWith("data="))
                {
                    byte[] json = Base64.getDecoder().decode(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8));
                    System.out.println(exchange.getRequestURI().getPath() + " " + new String(json, StandardCharsets.UTF_8));
                    answer = "1";
                }
            }
            catch (IllegalArgumentException ignore)
            {
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        };
        server.createContext("/track", handler);
        server.createContext("/engage", handler);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
