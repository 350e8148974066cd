/*
 * Checks registration files fetched relative to a context URL and records the outcome in a status
 * string and an error message. loadRegFiles reads each comma-separated file and decodes it through
 * ByteCodec. It then gunzips the result, splits it into length-prefixed blocks and raises each
 * block to the exponent modulo the fixed modulus, giving one byte per block. For an http base URL,
 * the decoded text must occur inside that URL; other protocols accept any file that loads.
 * setContextUrl and setBaseUrl must be called before loadRegFiles, since both URLs are
 * dereferenced there.
 */
package javazoom.transfer.client.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrationVerifier {

    private static final Log log = LogFactory.getLog(RegistrationVerifier.class);

    /**
     * contextUrl resolves registration file names; baseUrl is the address the decoded text is
     * matched against.
     */
    private URL baseUrl = null, contextUrl = null;

    private String error = null, status = null;

    /**
     * Parsed into the BigInteger key in the constructor and again in resetKeys.
     */
    private String exponentString = "65537";

    private String modulusString = "10870737498433595238051102892037922959243013800033455270292354687557677564174209546599303384720663819236646041897641819564498815789690329428900046291514549";

    private BigInteger exponent = null;

    private BigInteger modulus = null;

    private ByteCodec codec = null;

    /**
     * Constructor for RegistrationVerifier.
     */
    public RegistrationVerifier() {
        super();
        error = null;
        status = null;
        codec = new ByteCodec();
        modulus = new BigInteger(modulusString);
        exponent = new BigInteger(exponentString);
    }

    /**
     * Tries each file name in order and stops at the first one that leaves status empty. A null
     * argument sets the codec-decoded default status without reading anything.
     */
    public void loadRegFiles(String files) {
        error = null;
        status = new String(codec.decodeBytes("VU5SRUdJU1RFUkVE".getBytes()));
        if (files != null) {
            StringTokenizer stFiles = new StringTokenizer(files, ",");
            while (stFiles.hasMoreTokens()) {
                String regFile = stFiles.nextToken();
                log.info("Loading regFile : " + regFile);
                String regFileApplet = "";
                // Always false here, so readRegFile keeps the bytes exactly as read, line breaks
                // included.
                boolean buffered = false;
                try {
                    regFileApplet = readRegFile(regFile, buffered);
                } catch (MalformedURLException e) {
                    error = "Error : Cannot load " + regFile;
                    log.error("Load regFile : " + e.getMessage());
                } catch (IOException e) {
                    error = "Error : Cannot load " + regFile;
                    log.error("Load regFile : " + e.getMessage());
                }
                // Decode regFile.
                if (error == null) {
                    // Any protocol starting with "http" requires a match; for anything else the
                    // file is accepted as soon as it loads.
                    if (getBaseUrl().getProtocol().startsWith("http")) {
                        status = new String(codec.decodeBytes("VU5SRUdJU1RFUkVE".getBytes()));
                        try {
                            String regData = new String(decodeRegData(regFileApplet.getBytes()));
                            log.info("Registered to :" + regData);
                            String urlData = getBaseUrl().toString();
                            // Case-insensitive substring search. For example, with a 30-character
                            // base URL and 10 characters of regData, offsets 0 to 19 are tried.
                            for (int i = 0; i < (urlData.length() - regData.length()); i++) {
                                if (urlData.regionMatches(true, i, regData, 0, regData.length())) {
                                    status = "";
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            error = "Error : Invalid regfile (" + regFile + ")";
                            log.error("Invalid regfile : " + e.getMessage());
                        }
                    } else {
                        status = "";
                    }
                }
                // Stop at the first regfile that validates.
                if ((status != null) && (status.equals(""))) {
                    break;
                }
            }
        } else {
            status = new String(codec.decodeBytes("VU5SRUdJU1RFUkVE".getBytes()));
        }
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URL getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(URL contextUrl) {
        this.contextUrl = contextUrl;
    }

    private String readRegFile(String fileName, boolean bufferedRead) throws IOException, MalformedURLException {
        String regFile = "";
        // A relative name resolves against the context URL's directory; an absolute URL replaces
        // it.
        URL url = new URL(getContextUrl(), fileName);
        DataInputStream ois = new DataInputStream(url.openStream());
        if (ois != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte buffer[] = new byte[512];
            int bytesRead = 0;
            int bufferSize = 0;
            boolean eof = false;
            while (!eof) {
                if (bufferedRead) bytesRead = ois.read(buffer);
                else bytesRead = ois.read(buffer, 0, buffer.length);
                if (bytesRead == -1) eof = true;
                else {
                    baos.write(buffer, 0, bytesRead);
                    baos.flush();
                    bufferSize += bytesRead;
                }
            }
            byte[] rawByteClass = baos.toByteArray();
            baos.close();
            baos = null;
            ois.close();
            ois = null;
            System.gc();
            // Optionally drop CR and replace LF with a marker byte.
            int size = 0;
            // In buffered mode, CR bytes are dropped and each LF becomes byte -89, compacting the
            // array in place. Otherwise the bytes are copied onto themselves unchanged.
            if (bufferedRead) {
                for (int l = 0; l < bufferSize; l++) {
                    if (rawByteClass[l] == '\r') continue;
                    else if (rawByteClass[l] == '\n') rawByteClass[size++] = -89;
                    else rawByteClass[size++] = rawByteClass[l];
                }
            } else {
                for (int l = 0; l < bufferSize; l++) {
                    rawByteClass[size++] = rawByteClass[l];
                }

            }
            // This deprecated constructor turns each byte into a char with high byte zero, so byte
            // -89 becomes char 0xA7.
            regFile = new String(rawByteClass, 0, 0, size);
        }
        return regFile;
    }

    /**
     * Keeps only the low 8 bits of each modPow result, so every block yields exactly one byte; a
     * result of 300 gives byte 44. Returns null if any modPow throws.
     */
    private byte[] modPowToBytes(BigInteger[] bi, BigInteger exponent, BigInteger modulus) {
        BigInteger[] biout = new BigInteger[bi.length];
        try {
            for (int i = 0; i < biout.length; i++) biout[i] = bi[i].modPow(exponent, modulus);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
        byte[] bout = new byte[biout.length];
        for (int i = 0; i < bout.length; i++) bout[i] = (byte) biout[i].intValue();
        return bout;
    }

    /**
     * Decodes the text with ByteCodec and gunzips it fully into memory before recovering one byte
     * per block.
     */
    private byte[] decodeRegData(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte buffer[] = new byte[1024];
        ByteArrayInputStream in = new ByteArrayInputStream(codec.decodeString(new String(data)));
        GZIPInputStream zipper = new GZIPInputStream(in);
        boolean eof = false;
        while (!eof) {
            bytesRead = zipper.read(buffer, 0, buffer.length);
            if (bytesRead == -1) eof = true;
            else baos.write(buffer, 0, bytesRead);
        }
        zipper.close();
        zipper = null;
        in = null;
        buffer = null;
        baos.close();
        data = baos.toByteArray();
        baos = null;
        return modPowToBytes(splitBlocks(data), exponent, modulus);
    }

    /**
     * Makes two passes over the data: the first only counts blocks to size the array, the second
     * copies each block out.
     */
    private BigInteger[] splitBlocks(byte[] data) {
        int rsaData = 0, index = 0;
        int size = 0, count = 0;
        // Each block is prefixed by its little-endian 16-bit length.
        while (index < data.length) {
            size = (short) (((data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) & 0xff00) & 0xffff);
            // A header of 0x40 0x00 gives size 64, so the next header starts 66 bytes later.
            index += size + 2;
            count++;
        }
        BigInteger[] biIn = new BigInteger[count];
        index = 0;
        rsaData = 0;
        while (index < data.length) {
            size = (short) ((data[index++] & 0xff) | ((data[index++] & 0xff) << 8) & 0xff00);
            byte[] rsa = new byte[size];
            for (int i = 0; i < rsa.length; i++) {
                rsa[i] = data[index++];
            }
            try {
                // Signum 1 reads each block as an unsigned big-endian number, whatever its top
                // bit.
                biIn[rsaData++] = new BigInteger(1, rsa);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        return biIn;
    }

    /**
     * Restores the key fields from their decimal strings.
     */
    private void resetKeys() {
        modulus = new BigInteger(modulusString);
        exponent = new BigInteger(exponentString);
    }

    public String getError() {
        return this.error;
    }

    /**
     * Empty once a file has validated; otherwise the codec-decoded default set by loadRegFiles, or
     * null before it runs.
     */
    public String getStatus() {
        return this.status;
    }

}
