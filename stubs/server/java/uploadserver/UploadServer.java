/*
 * Stand-in for the upload server side of this product (its maker's server, which can't be had): the
 * HTTP end the upload applet talks to. Plain sockets and no dependencies (com.sun.net.httpserver would
 * rewrite the lowercase response headers "size" and "checksum" the client looks for).
 *
 *   java stubs/server/java/uploadserver/UploadServer.java PORT DIR [USER:PASSWORD] [KEYSTORE PASS]
 *
 * Listens on 127.0.0.1 only (HTTPS with the keystore), stores uploads under DIR:
 * - HEAD: "size" and "checksum" (md5 lowercase hex or CRC32 decimal, as the "checksum" header asks) of
 *   the file named by the "filename" (or "relativefilename") header, 404 when it is not there.
 * - POST multipart: each part with a file name is stored under that name, or under the
 *   "relativefilename" field; "emptydirectory" makes that folder; the other fields are kept in the
 *   request record and printed.
 * - PUT: the body, named by the "filename" header or else the url.
 * - "Content-Range: bytes FROM-..." writes from FROM on; "chunkid"/"chunkamount"/"chunkbase" store the
 *   parts and join them into chunkbase when the last is there; "account" is a sub folder of DIR.
 * - USER:PASSWORD asks for Basic credentials: 401 and WWW-Authenticate, or, for an absolute-form
 *   request (the server standing as a proxy), 407 and Proxy-Authenticate.
 * - A store that fails answers 500 with the reason in the "X-Upload-Error" header.
 */
package uploadserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer implements Runnable
{
	public static final String ERROR_HEADER = "X-Upload-Error";

	private final ServerSocket server;
	private final File dir;
	private final String credentials;
	/** One map a request: "method", "target", the lowercase request headers, then the form fields. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public UploadServer(int port, File dir, String credentials, File keystore, String pass) throws Exception
	{
		this.dir = dir.getCanonicalFile();
		this.credentials = credentials;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if (keystore == null)
		{
			server = new ServerSocket(port, 50, local);
		}
		else
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keystore))
			{
				ks.load(in, pass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = ctx.getServerSocketFactory().createServerSocket(port, 50, local);
		}
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public UploadServer start()
	{
		Thread t = new Thread(this, "upload-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				Thread t = new Thread(() -> handle(s));
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	/** One request a connection. */
	private void handle(Socket s)
	{
		try (Socket sock = s)
		{
			sock.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) return;
			String[] rl = line.split(" ");
			Map<String, String> req = new LinkedHashMap<>();
			req.put("method", rl[0].toUpperCase());
			req.put("target", rl.length > 1 ? rl[1] : "/");
			while ((line = readLine(in)) != null && !line.isEmpty())
			{
				int c = line.indexOf(':');
				if (c > 0) req.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(req.get("expect")))
			{
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, req);
			requests.add(req);
			Map<String, String> headers = new LinkedHashMap<>();
			int status;
			String text;
			if (body == null)
			{
				status = 400;
				text = "incomplete request";
			}
			else if (!authorized(req, headers))
			{
				status = req.containsKey("proxy") ? 407 : 401;
				text = "credentials required";
			}
			else
			{
				try
				{
					String[] r = serve(req, body, headers);
					status = Integer.parseInt(r[0]);
					text = r[1];
				}
				catch (IOException | RuntimeException e)
				{
					status = 500;
					text = "cannot store: " + e;
					headers.put(ERROR_HEADER, text);
				}
			}
			System.out.println(req.get("method") + " " + req.get("target") + " -> " + status + " " + text);
			byte[] b = (text + "\n").getBytes(StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + reason(status) + "\r\n");
			for (Map.Entry<String, String> h : headers.entrySet())
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			sb.append("Content-Type: text/plain; charset=UTF-8\r\nConnection: close\r\n");
			sb.append("Content-Length: ").append(req.get("method").equals("HEAD") ? 0 : b.length).append("\r\n\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!req.get("method").equals("HEAD")) out.write(b);
			out.flush();
		}
		catch (IOException e)
		{
			System.out.println("connection dropped: " + e);
		}
	}

	private static String reason(int status)
	{
		switch (status)
		{
			case 200: return "OK";
			case 201: return "Created";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 407: return "Proxy Authentication Required";
			case 416: return "Range Not Satisfiable";
			default: return "Internal Server Error";
		}
	}

	private boolean authorized(Map<String, String> req, Map<String, String> headers)
	{
		String target = req.get("target");
		boolean proxy = target.startsWith("http://") || target.startsWith("https://");
		if (proxy)
		{
			req.put("proxy", "true");
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			req.put("target", slash < 0 ? "/" : target.substring(slash));
		}
		if (credentials == null) return true;
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		if (expected.equals(req.get(proxy ? "proxy-authorization" : "authorization"))) return true;
		headers.put(proxy ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"upload\"");
		return false;
	}

	/** @return status and text of the answer. */
	private String[] serve(Map<String, String> req, byte[] body, Map<String, String> headers) throws IOException
	{
		String method = req.get("method");
		String path = URLDecoder.decode(req.get("target").replaceFirst("\\?.*", ""), "UTF-8");
		if (method.equals("GET")) return new String[] { "200", "upload server" };
		if (method.equals("HEAD"))
		{
			String name = req.containsKey("relativefilename") ? req.get("relativefilename") : req.get("filename");
			if (name == null) return new String[] { "200", "" };
			File f = resolve(req, name);
			if (!f.exists()) return new String[] { "404", "no " + name };
			headers.put("size", String.valueOf(f.isFile() ? f.length() : 0));
			String cs = req.get("checksum");
			if ("md5".equalsIgnoreCase(cs)) headers.put("checksum", md5(f));
			else if ("crc".equalsIgnoreCase(cs)) headers.put("checksum", String.valueOf(crc(f)));
			return new String[] { "200", "" };
		}
		if (method.equals("PUT"))
		{
			String name = req.get("relativefilename");
			if (name == null) name = req.get("filename");
			if (name == null) name = path.substring(path.lastIndexOf('/') + 1);
			return store(req, name, body, 0, body.length);
		}
		if (!method.equals("POST")) return new String[] { "405", method + " not served" };
		String type = req.get("content-type");
		int bi = type == null ? -1 : type.indexOf("boundary=");
		if (bi < 0) return new String[] { "400", "not multipart" };
		byte[] delim = ("\r\n--" + type.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		// Parts: [start, end) of each content, with its name and file name.
		List<Object[]> files = new ArrayList<>();
		Map<String, String> fields = new LinkedHashMap<>();
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		if (pos < 0) return new String[] { "400", "no parts" };
		pos += delim.length - 2;
		while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n')
		{
			int hend = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int end = hend < 0 ? -1 : indexOf(body, delim, hend + 4);
			if (end < 0) return new String[] { "400", "broken part" };
			String ph = new String(body, pos + 2, hend - pos - 2, StandardCharsets.ISO_8859_1);
			String cs = attribute(ph, "charset=");
			ph = new String(ph.getBytes(StandardCharsets.ISO_8859_1), cs == null ? "ISO-8859-1" : cs);
			String name = attribute(ph, "name=\"");
			String fname = attribute(ph, "filename=\"");
			if (fname != null) files.add(new Object[] { fname, hend + 4, end });
			else if (name != null) fields.put(name, new String(body, hend + 4, end - hend - 4, cs == null ? "ISO-8859-1" : cs));
			pos = end + delim.length;
		}
		System.out.println("fields " + fields);
		req.putAll(fields);
		if (files.isEmpty())
		{
			String empty = req.get("emptydirectory");
			if (empty == null || empty.equalsIgnoreCase("true")) return new String[] { "200", "no file" };
			File d = resolve(req, empty);
			if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cannot make " + empty);
			return new String[] { "200", "folder " + empty };
		}
		String[] r = null;
		for (Object[] f : files)
		{
			String name = req.containsKey("relativefilename") ? req.get("relativefilename") : (String) f[0];
			r = store(req, name, body, (Integer) f[1], (Integer) f[2]);
		}
		return r;
	}

	private static String attribute(String headers, String key)
	{
		int i = headers.indexOf(key);
		if (i < 0) return null;
		i += key.length();
		int end = i;
		while (end < headers.length() && "\";\r\n ".indexOf(headers.charAt(end)) < 0) end++;
		return headers.substring(i, end);
	}

	/** Stores body[from, to) as name, honouring Content-Range and the chunk fields. */
	private String[] store(Map<String, String> req, String name, byte[] body, int from, int to) throws IOException
	{
		String chunkid = req.get("chunkid");
		String base = req.get("chunkbase");
		String parent = new File(name).getParent();
		File target = resolve(req, chunkid == null || base == null ? name : parent == null ? base : new File(parent, base).getPath());
		File f = chunkid == null ? target : new File(target.getPath() + ".part" + chunkid);
		long offset = 0;
		String range = req.get("content-range");
		if (range != null && range.startsWith("bytes ")) offset = Long.parseLong(range.substring(6, range.indexOf('-')));
		if (offset > 0 && (!f.isFile() || f.length() < offset))
		{
			return new String[] { "416", "cannot resume " + name + " at " + offset };
		}
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.setLength(offset);
			raf.seek(offset);
			raf.write(body, from, to - from);
		}
		if (chunkid != null)
		{
			int amount = Integer.parseInt(req.get("chunkamount"));
			for (int i = 1; i <= amount; i++)
				if (!new File(target.getPath() + ".part" + i).isFile()) return new String[] { "200", "stored part " + chunkid + "/" + amount + " of " + base };
			try (OutputStream out = new FileOutputStream(target))
			{
				for (int i = 1; i <= amount; i++)
				{
					File p = new File(target.getPath() + ".part" + i);
					out.write(java.nio.file.Files.readAllBytes(p.toPath()));
					p.delete();
				}
			}
			return new String[] { "201", "joined " + base + " (" + target.length() + " bytes)" };
		}
		return new String[] { "201", "stored " + name + " (" + f.length() + " bytes)" };
	}

	/** The file for name under DIR (and the account folder); never outside DIR. */
	private File resolve(Map<String, String> req, String name) throws IOException
	{
		File base = req.get("account") == null ? dir : new File(dir, req.get("account"));
		File f = new File(base, name.replace('\\', '/')).getCanonicalFile();
		if (!f.getPath().startsWith(dir.getPath() + File.separator)) throw new IOException("outside the upload folder: " + name);
		return f;
	}

	private static byte[] readBody(InputStream in, Map<String, String> req) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(req.get("transfer-encoding")))
		{
			while (true)
			{
				String size = readLine(in);
				if (size == null) return null;
				int n = Integer.parseInt(size.replaceFirst(";.*", "").trim(), 16);
				if (n == 0) break;
				if (!copy(in, body, n)) return null;
				readLine(in);
			}
			String l;
			while ((l = readLine(in)) != null && !l.isEmpty()) ;
			return body.toByteArray();
		}
		String len = req.get("content-length");
		if (len != null && !copy(in, body, Long.parseLong(len))) return null;
		return body.toByteArray();
	}

	private static boolean copy(InputStream in, OutputStream out, long n) throws IOException
	{
		byte[] buf = new byte[8192];
		while (n > 0)
		{
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) return false;
			out.write(buf, 0, r);
			n -= r;
		}
		return true;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r') b.write(c);
		if (c < 0 && b.size() == 0) return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer: for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String md5(File f) throws IOException
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(f.toPath()));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	private static long crc(File f) throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(java.nio.file.Files.readAllBytes(f.toPath()));
		return crc.getValue();
	}

	/** PORT DIR [USER:PASSWORD] [KEYSTORE PASS] */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: java UploadServer.java PORT DIR [USER:PASSWORD] [KEYSTORE PASS]");
			System.exit(2);
		}
		File dir = new File(args[1]);
		dir.mkdirs();
		String creds = args.length % 2 == 1 ? args[2] : null;
		File ks = args.length >= 4 ? new File(args[args.length - 2]) : null;
		UploadServer s = new UploadServer(Integer.parseInt(args[0]), dir, creds, ks, ks == null ? null : args[args.length - 1]);
		System.out.println("Upload server on " + (ks == null ? "http" : "https") + "://localhost:" + s.getPort() + "/ storing in " + s.dir);
		s.run();
	}
}
