package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import net.sf.json.JSONObject;

/**
 * Stand-in for two outside services the admin modules call, answered from geo-data.properties on
 * 127.0.0.1: the IP geo-location service of the Zone Monitor (GET /json.gp?ip=...) and the country
 * database download of the Server Configurator (GET /geoip_download?..., a tar.gz holding a blank
 * GeoLite2-Country.mmdb dated as the data file says). Point the modules at it with the system
 * properties welvedor.geoLocationUrl=http://127.0.0.1:PORT/json.gp?ip= and
 * welvedor.geoDbUrl=http://127.0.0.1:PORT/geoip_download
 */
public class GeoServicesStandIn
{
	private final Properties data = new Properties();
	private HttpServer server;
	
	public static void main(String[] args) throws IOException
	{
		int port = new GeoServicesStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Geo services stand-in listening on 127.0.0.1:" + port);
	}
	
	/**
	 * Starts listening on 127.0.0.1 (port 0: any free port) and returns the port.
	 */
	public int start(int port) throws IOException
	{
		try (InputStream in = GeoServicesStandIn.class.getResourceAsStream("geo-data.properties"))
		{
			data.load(in);
		}
		
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/json.gp", this::lookup);
		server.createContext("/geoip_download", this::download);
		server.start();
		return server.getAddress().getPort();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void lookup(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String ip = query != null && query.startsWith("ip=") ? URLDecoder.decode(query.substring(3), "UTF-8") : "";
		String entry = data.getProperty("ip." + ip);
		
		// Fills only the request, the status and five location fields, fewer than the public
		// geo-location service returns.
		JSONObject json = new JSONObject();
		json.put("geoplugin_request", ip);
		json.put("geoplugin_status", entry == null ? 404 : 200);
		
		String[] fields = (entry == null ? "||||" : entry).split("\\|", -1);
		json.put("geoplugin_countryName", fields[0]);
		json.put("geoplugin_region", fields[1]);
		json.put("geoplugin_city", fields[2]);
		json.put("geoplugin_latitude", fields[3]);
		json.put("geoplugin_longitude", fields[4]);
		
		reply(exchange, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	private void download(HttpExchange exchange) throws IOException
	{
		// Ignores the query, so any licence key or edition it names goes unchecked, unlike the
		// public download service, which needs a valid key.
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes)))
			{
				TarArchiveEntry entry = new TarArchiveEntry("GeoLite2-Country/GeoLite2-Country.mmdb");
				entry.setModTime(new SimpleDateFormat("yyyy-MM-dd").parse(data.getProperty("GeoLite2-Country.releaseDate")));
				entry.setSize(0);
				tar.putArchiveEntry(entry);
				tar.closeArchiveEntry();
			}
			
			reply(exchange, "application/gzip", bytes.toByteArray());
		}
		catch (java.text.ParseException e)
		{
			throw new IOException(e);
		}
	}
	
	private void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
