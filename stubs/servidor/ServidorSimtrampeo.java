/*
 * Stand-in for the app's PHP server (android.php/simtrampeo/...), which can't be had here.
 * It serves guardaRegistro, updateTableUbic and upload_file over HTTPS on 127.0.0.1 with the JDK's
 * com.sun.net.httpserver, with the certificate for the app's host kept beside the catalogue
 * (servidor.p12, password "simtrampeo"). Runs and tests reach it through the JVM's proxy setting
 * (https.proxyHost / https.proxyPort): its port takes the client's CONNECT and tunnels it to the
 * HTTPS server, so the app's URLs stay as they are; a CONNECT to any other host gets 502, as from
 * a proxy that can't reach it.
 * Its trap catalogue is a CSV file (stubs/trampas.csv). Records and files are kept in memory;
 * a form field sent twice keeps its first value.
 * On its own: java stubs/servidor/ServidorSimtrampeo.java [puerto] [catalogo.csv]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServidorSimtrampeo
{
	static final String HOST = "app-server.example";
	static final String RUTA = "/android.php/simtrampeo/";
	static final String CLAVE = "simtrampeo";

	private final HttpsServer server;
	private final ServerSocket proxy;
	private final SSLContext contextoTLS;
	private final Path catalogo;
	private final Map<String, Map<String, String>> registros = new ConcurrentHashMap<>();
	private final Map<String, byte[]> archivos = new ConcurrentHashMap<>();

	public ServidorSimtrampeo(int puerto, Path catalogo) throws IOException
	{
		this.catalogo = catalogo;
		contextoTLS = crearContextoTLS(catalogo.resolveSibling("servidor.p12"));
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(contextoTLS));
		server.createContext(RUTA + "guardaRegistro", responder(this::guardaRegistro));
		server.createContext(RUTA + "updateTableUbic", responder(this::updateTableUbic));
		server.createContext(RUTA + "upload_file", responder(this::uploadFile));
		server.start();
		proxy = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		new Thread(this::aceptar).start();
	}

	/** The port of its proxy, for https.proxyPort. */
	public int getPuerto()
	{
		return proxy.getLocalPort();
	}

	/** Holds its certificate: a client that trusts this context trusts the stand-in. */
	public SSLContext getContextoTLS()
	{
		return contextoTLS;
	}

	public void detener()
	{
		server.stop(0);
		try
		{
			proxy.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** The record kept for that phone and that row id of the phone's database, or null. */
	public Map<String, String> getRegistro(String imei, String idBdCel)
	{
		return registros.get(imei + "/" + idBdCel);
	}

	public int getNumeroRegistros()
	{
		return registros.size();
	}

	public byte[] getArchivo(String imei)
	{
		return archivos.get(imei);
	}

	interface Accion
	{
		String atender(HttpExchange ex, byte[] cuerpo) throws IOException;
	}

	static SSLContext crearContextoTLS(Path almacen) throws IOException
	{
		try (InputStream is = Files.newInputStream(almacen))
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(is, CLAVE.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, CLAVE.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return ctx;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	// Each connection to the proxy port: a CONNECT to the app's host, then bytes both ways
	private void aceptar()
	{
		while (!proxy.isClosed())
		{
			try
			{
				Socket cliente = proxy.accept();
				new Thread(() -> tunel(cliente)).start();
			}
			catch (IOException e)
			{
				// detener() closed the port
			}
		}
	}

	private void tunel(Socket cliente)
	{
		try (Socket c = cliente; Socket destino = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort()))
		{
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			StringBuilder cabecera = new StringBuilder();
			while (!cabecera.toString().endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b < 0) return;
				cabecera.append((char) b);
			}
			if (!cabecera.toString().startsWith("CONNECT " + HOST + ":443 "))
			{
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> {
				try
				{
					in.transferTo(destino.getOutputStream());
					destino.shutdownOutput();
				}
				catch (IOException e)
				{
					// either end closed
				}
			}).start();
			destino.getInputStream().transferTo(out);
		}
		catch (IOException e)
		{
			// either end closed
		}
	}

	private HttpHandler responder(Accion accion)
	{
		return ex -> {
			byte[] respuesta;
			try (InputStream is = ex.getRequestBody())
			{
				respuesta = accion.atender(ex, is.readAllBytes()).getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, respuesta.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(respuesta);
			}
		};
	}

	protected String guardaRegistro(HttpExchange ex, byte[] cuerpo)
	{
		Map<String, String> campos = decodificar(new String(cuerpo, StandardCharsets.UTF_8));
		if (vacio(campos.get("imei")) || vacio(campos.get("trampa_id")))
		{
			return "{\"success\":0,\"msg\":\"Faltan imei o trampa_id\"}";
		}
		registros.put(campos.get("imei") + "/" + campos.get("id_bd_cel"), campos);
		return "{\"success\":1,\"msg\":\"Insertado\"}";
	}

	private String updateTableUbic(HttpExchange ex, byte[] cuerpo) throws IOException
	{
		List<String> lineas = Files.readAllLines(catalogo, StandardCharsets.UTF_8);
		String[] columnas = lineas.get(0).split(",");
		StringBuilder json = new StringBuilder("{\"success\":1,\"data\":[");
		for (int i = 1; i < lineas.size(); i++)
		{
			String[] valores = lineas.get(i).split(",", -1);
			json.append(i > 1 ? ",{" : "{");
			for (int j = 0; j < columnas.length; j++)
			{
				String valor = valores[j].trim();
				json.append(j > 0 ? "," : "").append('"').append(columnas[j]).append("\":");
				json.append(valor.matches("-?\\d+(\\.\\d+)?") ? valor : "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private String uploadFile(HttpExchange ex, byte[] cuerpo)
	{
		String imei = decodificar(ex.getRequestURI().getRawQuery()).get("imei");
		if (vacio(imei))
		{
			return "{\"success\":0}";
		}
		archivos.put(imei, cuerpo);
		return "{\"success\":1}";
	}

	static Map<String, String> decodificar(String form)
	{
		Map<String, String> campos = new HashMap<>();
		if (form == null || form.isEmpty()) return campos;
		for (String par : form.split("&"))
		{
			int igual = par.indexOf('=');
			String nombre = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			campos.putIfAbsent(URLDecoder.decode(nombre, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
		return campos;
	}

	static boolean vacio(String s)
	{
		return s == null || s.isEmpty();
	}

	public static void main(String[] args) throws IOException
	{
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path catalogo = Paths.get(args.length > 1 ? args[1] : "stubs/trampas.csv");
		ServidorSimtrampeo s = new ServidorSimtrampeo(puerto, catalogo);
		System.out.println("Servidor de SIMTRAMPEO en 127.0.0.1:" + s.getPuerto() + " (use -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.getPuerto() + " -Djavax.net.ssl.trustStore=" + catalogo.resolveSibling("servidor.p12") + " -Djavax.net.ssl.trustStorePassword=" + CLAVE + ")");
	}
}
