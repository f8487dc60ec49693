/*
 * Reads HTTP-style data from a raw InputStream: header blocks up to the blank line, single lines,
 * fixed-length and chunked bodies, and the status code of a proxy's reply. It also writes payloads
 * split at timed markers. The header and line readers take one byte at a time, so they never
 * consume bytes past the point where they stop, and the stream is left at the body for the next
 * call. readInject and readResponse read a header and then discard its body, using Content-Length
 * or chunked framing through readChunkSize and skipBytes. Each byte becomes the char with the same
 * code 0 to 255.
 */
package app.fast.ssh.core.connection.util;

import app.fast.ssh.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class StreamReader {

    public static String readBody(InputStream inputStream, int size) throws IOException {
        // Decodes exactly size bytes with the platform default charset.
        return new String(readByte(inputStream, size), 0, size);
    }

    public static byte[] readByte(InputStream in, int howMuch) throws IOException {
        // The buffer starts zero-filled, so if the stream ends early the unread tail is returned
        // as zero bytes.
        final byte[] buffer = new byte[howMuch];

        final int tempLength = 8192;
        // Each read asks for at most 8192 bytes and never more than is still missing: for 10000
        // bytes the first read asks for 8192 and, if all arrive, the next asks for 1808; with
        // howMuch 0 the zero-length read returns 0 and the loop stops at once.
        int tempsize = tempLength > howMuch ? howMuch : tempLength;
        byte[] temp = new byte[tempsize];

        int currentRead = 0;
        int total = 0;

        while ((currentRead = in.read(temp, 0, tempsize)) != -1) {
            System.arraycopy(temp, 0, buffer, total, currentRead);
            total += currentRead;
            if (total == howMuch) {
                break;
            }
            tempsize = (howMuch - total);
            if (tempLength <= tempsize) {
                tempsize = tempLength;
            }
        }
        return buffer;
    }

    public static int readChunkSize(InputStream inputStream) throws IOException {
        return readChunkSize(inputStream, false);
    }

    public static int readChunkSize(InputStream inputStream, boolean isUpload) throws IOException {
        String cachedData = "";

        while (true) {
            int read = inputStream.read();

            if (read == -1) break;

            // Builds the line one byte at a time so that no byte after the size line's CRLF is
            // consumed.
            cachedData = cachedData.concat(String.valueOf((char) read));
            // The CRLF that ends the previous chunk's data arrives first, so a lone CRLF is
            // dropped and reading continues into the size line.
            if (cachedData.equals("\r\n"))
                cachedData = "";

            // Returns 0 as soon as "0\r\n" is seen; in upload mode it also reads the two bytes
            // that follow, which are the final CRLF when no trailer fields are sent.
            if (cachedData.equals("0\r\n")) {
                if (isUpload) readBody(inputStream, 2);
                return 0;
            }

            // A size line longer than 16 characters without a CRLF is reported as an IOException.
            if (cachedData.indexOf("\r\n") != -1)
                break;
            else if (cachedData.length() > 16)
                throw new IOException("buffer overflow");
        }

        cachedData = cachedData.trim();
        // If the stream ends before any size line, the result is 0, which callers treat as the
        // last chunk.
        if (cachedData.equals("")) return 0;

        // Drop chunk extensions after ';'
        int sp = cachedData.indexOf(";");
        if (sp != -1)
            cachedData = cachedData.substring(0, sp);

        // The size is hexadecimal: "1a;name=value" is cut to "1a" and parses to 26.
        return Integer.parseInt(cachedData, 16);
    }

    public static String readChunkedBody(InputStream inputStream) throws IOException {
        StringBuilder chunkedBody = new StringBuilder();
        int size;
        // The next readChunkSize call consumes each chunk's trailing CRLF; the loop ends at the
        // zero-size chunk.
        while ((size = readChunkSize(inputStream, true)) != 0) {
            chunkedBody.append(readBody(inputStream, size));
        }

        return chunkedBody.toString();
    }

    public static String readHeader(InputStream inputStream) throws IOException {
        return readHeader(inputStream, true);
    }

    public static String readHeader(InputStream inputStream, boolean showLog) throws IOException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            // Stops at CRLF CRLF, LF LF or end of stream, returning whatever was read, so the body
            // after the blank line stays unread in the stream.
            int read = inputStream.read();
            if (read == -1) {
                break;
            }
            builder.append((char) read);
            if (builder.indexOf("\r\n\r\n") != -1 || builder.indexOf("\n\n") != -1) {
                break;
            }
        }
        // Logs only the first line, such as the status line of a response.
        if (showLog) VpnStatus.logDebug((builder.toString().split("\r\n"))[0]);

        return builder.toString();
    }

    public static void readInject(InputStream inputStream) throws IOException {
        // Reads the reply header and then discards its body, so the next read starts at whatever
        // follows the response.
        String defaultResponse = readHeader(inputStream);
        RequestContext requestContext = RequestContext.tryParseResponse(defaultResponse);

        if (requestContext.hasBody())
            skipBytes(inputStream, requestContext.contentLength());
        else {
            // With no positive Content-Length and no chunked framing, no body bytes are read.
            if (!defaultResponse.toLowerCase().contains("transfer-encoding: chunked")) return;
            while (true) {
                int chunkSize = readChunkSize(inputStream, true);
                if (chunkSize == 0) break;
                skipBytes(inputStream, chunkSize);
            }
        }
    }

    private static void skipBytes(InputStream in, int howMuch) throws IOException {
        // Discards up to howMuch bytes in reads of at most 8192; if the stream ends early, the
        // skip just stops and raises no error.
        final byte[] temp = new byte[8192];
        int remaining = howMuch;
        while (remaining > 0) {
            int read = in.read(temp, 0, Math.min(temp.length, remaining));
            if (read == -1) break;
            remaining -= read;
        }
    }

    public static void readIntoByte(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        do {
            // Loops because read may return fewer bytes than asked for, continuing until length
            // bytes are stored from offset onward, and throws if the stream ends first.
            int read = inputStream.read(buffer, offset, length);
            if (read == -1) {
                throw new IOException("EOF");
            }

            offset += read;
            length -= read;
        } while (length > 0);
    }

    public static String readLine(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        int read;
        while ((read = inputStream.read()) != -1) {
            builder.append((char) read);
            // The returned line keeps its CRLF; at end of stream it returns what was read, which
            // may be "".
            if (builder.indexOf("\r\n") != -1 || builder.indexOf("\n\n") != -1)
                break;
        }
        return builder.toString();
    }

    public static int readProxyResponseCode(InputStream inputStream) throws IOException {
        // the added space ends a status line that has no reason phrase
        String response = readHeader(inputStream).split("\r\n")[0] + " ";
        // In "HTTP/1.1 200 Connection established" the code lies between the first and second
        // spaces, giving "200"; text that is not a number, or a missing second space, gives -1.
        int beginIndex = response.indexOf(' ') + 1;
        int endIndex = response.indexOf(' ', beginIndex);
        try {
            return Integer.parseInt(response.substring(beginIndex, endIndex));
        } catch (Exception e) {
            return -1;
        }
    }

    public static void readResponse(InputStream inputStream) throws IOException {
        // Lowercasing lets header names match whatever case the server sent.
        String responseBody = readHeader(inputStream).toLowerCase();
        int lengthAt = responseBody.indexOf("content-length: ");
        if (lengthAt == -1 && !responseBody.contains("transfer-encoding: chunked")) return;

        // without a length, lowerBody[0] is the status line, which parses to no size
        String[] lowerBody = responseBody.substring(Math.max(lengthAt, 0)).split("\r\n");
        // "content-length: 42" leaves "42"; a value that is not a number leaves responseSize at 0,
        // and the code falls through to the chunked check.
        String sizeText = lowerBody[0].replace("content-length: ", "")
                .trim();
        int responseSize = 0;
        try {
            responseSize = Integer.parseInt(sizeText);
        } catch (Exception e) {
        }

        if (responseSize > 0)
            skipBytes(inputStream, responseSize);
        else {
            if (!responseBody.contains("transfer-encoding: chunked")) return;
            while (true) {
                int chunkSize = readChunkSize(inputStream, true);
                if (chunkSize == 0) break;
                skipBytes(inputStream, chunkSize);
            }
        }
    }

    public static String readToEnd(InputStream inputStream) throws IOException {
        StringBuilder bodyBuilder = new StringBuilder();
        int data;
        // Reads until the stream ends, one char per byte.
        while ((data = inputStream.read()) != -1) {
            bodyBuilder.append((char) data);
        }
        return bodyBuilder.toString();
    }

    public static boolean splitWrite(OutputStream outputStream, String payload) throws IOException {
        // Matches markers such as [split], [instant_split], [delay_split] and [custom_split], each
        // optionally with a number, e.g. [split_250]; each distinct marker is kept once.
        Matcher matcher = Pattern.compile("\\[(custom_|instant_|delay_|)split(_\\d+|)]").matcher(payload);

        List<String> keys = new LinkedList<>();
        while (matcher.find()) {
            String group = matcher.group();
            if (!keys.contains(group))
                keys.add(group);
        }

        // If there are no markers, nothing is written and false is returned, so the caller must
        // send the payload itself.
        boolean splitFound = keys.size() != 0;

        if (splitFound) {
            try {
                String[] keysArray = new String[keys.size()];
                for (int i = 0; i < keys.size(); i++) {
                    keysArray[i] = keys.get(i);
                }
                List<String> tempByte = new LinkedList<>();
                // Cuts the payload into literal runs and markers, so "A[split]B" becomes "A",
                // "[split]", "B"; a '[' that starts no found marker becomes a one-character piece.
                loop:
                for (int i = 0; i < payload.length(); i++) {
                    char data = payload.charAt(i);
                    int skip;

                    if (Character.valueOf('[').equals(data)) {
                        for (String key : keysArray) {
                            String keyData = payload.substring(i);
                            keyData = keyData.substring(0, keyData.indexOf("]") + 1);
                            if (!keyData.contains(key)) continue;
                            String byteData = keyData.substring(0, key.length());
                            tempByte.add(byteData);
                            skip = byteData.length();
                            // Moves past the marker, one short because the loop's i++ makes the
                            // last step.
                            i += skip - 1;
                            continue loop;
                        }
                        tempByte.add(String.valueOf(data));
                    } else {
                        String keyData = payload.substring(i);
                        if (!keyData.contains("[")) {
                            tempByte.add(keyData);
                            break;
                        }

                        // A literal run ends just before the next '[', and i is set so that the
                        // next iteration lands on it.
                        String byteData = keyData.substring(0, keyData.indexOf("["));
                        tempByte.add(byteData);
                        skip = keyData.indexOf("[");
                        i += skip - 1;
                    }
                }

                // Writes the literal pieces in order and pauses at each marker, so the receiver
                // gets the payload as separate writes with gaps between them.
                loop:
                for (String byteSequence : tempByte) {
                    for (String key : keysArray) {
                        if (!key.equals(byteSequence)) continue;
                        switch (byteSequence) {
                            case "[split]":
                                Thread.sleep(500);
                                break;

                            case "[delay_split]":
                                Thread.sleep(1000);
                                break;

                            case "[instant_split]":
                                Thread.sleep(100);
                                break;

                            default:
                                // Other markers take their pause in milliseconds from the digits
                                // after the last underscore, so [custom_split_250] waits 250 ms.
                                int splitTime = Integer.parseInt(byteSequence.substring(byteSequence.lastIndexOf("_") + 1, byteSequence.indexOf("]")));
                                Thread.sleep(splitTime);
                        }
                        continue loop;
                    }
                    byte[] bytes = byteSequence.getBytes();
                    outputStream.write(bytes);
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is raised as an IOException; pieces
                // written before the failure have already been sent.
                throw new IOException(e);
            }
        }

        return splitFound;
    }

}
