// Stand-in for the notification server (wm2.notifications.example), which these machines don't have.
// Run: java stubs/NotificationServer.java PORT FILE
// FILE holds a notification a line: id|icon number|ticker|panel message|URL
// It answers Command=Wiki2_GetNotificationTrayAlert with the first notification whose id is greater than nt_lastid.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationServer
{
	public static void main(String[] args) throws IOException
	{
		List<String> lines = Files.readAllLines(Path.of(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/es/s/Ctrl", exchange -> answer(exchange, lines));
		server.start();
		System.out.println("Notification server on 127.0.0.1:" + args[0] + " with " + lines.size() + " notifications");
	}

	static void answer(HttpExchange exchange, List<String> lines) throws IOException
	{
		Map<String, String> vars = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			String[] kv = pair.split("=", 2);
			vars.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println("Request: " + vars);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (!"Wiki2_GetNotificationTrayAlert".equals(vars.get("Command")))
		{
			out.writeByte(1);
		}
		else
		{
			out.writeByte(0);
			long lastId = Long.parseLong(vars.getOrDefault("nt_lastid", "-99"));
			String[] found = null;
			for (String line : lines)
			{
				String[] f = line.split("\\|");
				if (f.length == 5 && Integer.parseInt(f[0].trim()) > lastId)
				{
					found = f;
					break;
				}
			}
			out.writeInt(found == null ? -1 : Integer.parseInt(found[0].trim()));
			if (found != null)
			{
				out.writeInt(Integer.parseInt(found[1].trim()));
				out.writeUTF(found[2]);
				out.writeUTF(found[3]);
				out.writeUTF(found[4]);
			}
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}
}
