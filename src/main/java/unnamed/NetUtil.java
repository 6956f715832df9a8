/*
 * Static helpers for blocking LCDUI forms, string splitting and padding, key-decoded resources,
 * HTTP requests, text decoding and URL encoding. Each dialog saves the current screen, shows a
 * form, polls every 200 ms until the given listener sets dialogClosed, and then restores the saved
 * screen. readDecryptedResource stores its byte count in the shared field length, which
 * readParamLines reads right after the call. decodeText fetches bytes with httpRequest and turns
 * them into a string in a chosen charset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;

public final class NetUtil {
    /**
     * Set by readDecryptedResource to the number of resource bytes read.
     */
    public static int length = 0;
    public static ChoiceGroup choiceGroup;
    public static ChoiceGroup altChoiceGroup;
    private static Display display;
    /**
     * Written by the command listener and polled by the dialog loops; volatile makes that write
     * visible to the waiting thread.
     */
    public static volatile boolean dialogClosed = false;
    public static int choice = 0;

    /**
     * Blocks the caller until dialogClosed turns true. The OK command is type 4, which is
     * Command.OK, with priority 1.
     */
    public static void showMessageDialog(String title, String message, String okLabel, Runnable onOk,
                                         Display display, CommandListener listener) {
        NetUtil.display = display;
        // Saved so it can be shown again once the dialog closes.
        Displayable prev = display.getCurrent();

        sleep(200L);

        Form dialog = new Form(title);
        dialog.append(message);
        dialog.addCommand(new Command(okLabel, 4, 1));
        dialog.setCommandListener(listener);

        // The listener must set dialogClosed to true, or this loop never ends. The flag is reset
        // before the form is shown, so a command given at once still closes it.
        dialogClosed = false;
        showScreen(dialog);

        while (!dialogClosed) {
            sleep(200L);
        }

        showScreen(prev);
    }

    public static void showChoiceDialog(String title, String message, String positiveLabel,
                                        String negativeLabel, Runnable onDone,
                                        Display display, CommandListener listener) {
        NetUtil.display = display;
        Displayable prev = display.getCurrent();

        sleep(200L);

        Form dialog = new Form(title);

        // Type 1 is Choice.EXCLUSIVE, so only one entry is selected; negativeLabel is at index 0
        // and positiveLabel at index 1.
        choiceGroup = new ChoiceGroup(message, 1);
        choiceGroup.append(negativeLabel, null);
        choiceGroup.append(positiveLabel, null);
        dialog.append(choiceGroup);

        dialog.addCommand(new Command("\u78ba\u8a8d", 4, 1));
        dialog.setCommandListener(listener);
        // The listener must also implement ItemStateListener, or this cast throws
        // ClassCastException.
        dialog.setItemStateListener((ItemStateListener) listener);

        dialogClosed = false;
        // Sets the initial choice before showing; the listener is expected to update it.
        choice = Seeds.nextSeed();
        showScreen(dialog);

        while (!dialogClosed) {
            sleep(200L);
        }

        showScreen(prev);
    }

    /**
     * setCurrent may switch screens later, so this polls every 100 ms until the display reports
     * the new screen. It needs display to have been set by one of the dialog methods.
     */
    private static void showScreen(Displayable screen) {
        display.setCurrent(screen);
        while (display.getCurrent() != screen) {
            sleep(100L);
        }
    }

    /**
     * An interrupt is ignored and only ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Returns null for null or empty text. Otherwise n delimiters give n+1 tokens, empty ones
     * included: "a,,b" gives "a", "", "b", and "a," gives "a", "".
     */
    public static final String[] split(String text, char delimiter) {
        if (text == null || text.length() == 0) {
            return null;
        }

        Vector tokens = new Vector();
        int start = 0;

        while (start != -1) {
            int index = text.indexOf(delimiter, start);
            if (index == -1) {
                tokens.addElement(text.substring(start));
                start = -1;
            } else {
                tokens.addElement(text.substring(start, index));
                start = index + 1;
            }
        }

        String[] result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            result[i] = (String) tokens.elementAt(i);
        }

        return result;
    }

    /**
     * Always pads to three digits, whatever minDigits is: 7 gives "007", 42 gives "042", and 1234
     * stays "1234".
     */
    public static String padNumber(int value, int minDigits) {
        String s = "" + value;

        if (s.length() < 3) {
            int padCount = 3 - s.length();
            String prefix = "";
            for (int i = 0; i < padCount; i++) {
                prefix = prefix + "0";
            }
            s = prefix + s;
        }
        return s;
    }

    /**
     * Subtracts the key bytes from the data in a repeating cycle, so byte i becomes raw[i] - key[i
     * % key.length]. For 10 data bytes and a 4-byte key, two full passes cover bytes 0 to 7, then
     * the remainder loop applies key[0] and key[1] to bytes 8 and 9. If the key fails, including
     * an empty key (division by zero), it returns the undecoded bytes. If the data fails, it
     * returns null.
     */
    public static byte[] readDecryptedResource(String resourceName, String keyName) {
        DataInputStream rawStream = null;
        DataInputStream keyStream = null;
        byte[] result = null;
        byte[] raw = null;
        int rawLen = 1;

        try {
            rawStream = ResourceLoader.openStream(resourceName);
            // available() sizes the buffer and a single read fills it; bytesRead is the count
            // actually read.
            raw = new byte[rawStream.available()];
            int bytesRead = rawStream.read(raw);
            result = new byte[bytesRead];

            // Decode by subtracting the key, repeated over the data
            try {
                keyStream = ResourceLoader.openStream(keyName);
                byte[] key = new byte[keyStream.available()];
                keyStream.read(key);

                if (key != null && raw != null) {
                    int pos = 0;
                    byte[] output = new byte[raw.length];
                    System.arraycopy(raw, 0, output, 0, raw.length);

                    for (int i = 0; i < raw.length / key.length; i++) {
                        for (int j = 0; j < key.length; j++) {
                            output[pos++] -= key[j];
                        }
                    }

                    for (int i = 0; i < raw.length % key.length; i++) {
                        output[pos++] -= key[i];
                    }

                    result = output;
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                // rawLen 0 marks the key failure, so the undecoded raw array is returned instead
                // of result.
                rawLen = 0;
                System.out.println(new StringBuffer()
                        .append("Get key error: keyname=").append(keyName)
                        .append("Exception=").append(e.toString())
                        .toString());
            }

            // length is set only when the data read succeeds, including the path where the key
            // failed.
            length = bytesRead;

        } catch (Exception e) {
            if (rawStream != null) {
                try {
                    rawStream.close();
                    // keyStream is still null if the key failed to open; the exception from this
                    // close is swallowed after rawStream is already closed.
                    keyStream.close();
                } catch (Exception ex) {
                }
            }
            return rawLen != 0 ? result : raw;

        } catch (Throwable t) {
            if (rawStream != null) {
                try {
                    rawStream.close();
                    keyStream.close();
                } catch (Exception ex) {
                }
            }
            return rawLen != 0 ? result : raw;
        }

        if (rawStream != null) {
            try {
                rawStream.close();
                keyStream.close();
            } catch (Exception e) {
            }
        }

        return rawLen != 0 ? result : raw;
    }

    /**
     * Each value is the text after the first '=' with the line's last character dropped, so
     * "k=abc\r" gives "abc". A line without '=' keeps its text from the start.
     */
    public static String[] readParamLines(int count) {
        String[] params = new String[count];

        byte[] data = readDecryptedResource("fi", "key");
        // length comes from the readDecryptedResource call just above.
        String decoded = new String(data, 0, length);
        String[] lines = split(decoded, '\n');

        // If there are fewer lines than count, the exception stops the loop; entries already
        // filled are kept and the rest stay null.
        try {
            for (int i = 0; i < count; i++) {
                int start = lines[i].indexOf("=") + 1;
                int end = lines[i].length() - 1;
                params[i] = lines[i].substring(start, end);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer()
                    .append("parameters Fi Error Exception=").append(e.toString())
                    .toString());
        }

        return params;
    }

    /**
     * Method 0 sends a GET to the full URL. Any other method POSTs to the part before '?' and
     * sends the query as the body. A POST URL without '?' throws inside the try and returns null.
     */
    private static byte[] httpRequest(String url, int method, int retryCount) {
        HttpConnection conn = null;
        OutputStream os = null;
        DataInputStream is = null;
        byte[] result = null;

        try {
            if (method == 0) {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod("GET");
            } else {
                conn = (HttpConnection) Connector.open(url.substring(0, url.indexOf("?")));
                conn.setRequestMethod("POST");
                os = conn.openOutputStream();

                byte[] body = url.substring(url.indexOf("?") + 1).getBytes();
                for (int i = 0; i < body.length; i++) {
                    // Prints each body byte to the console before the body is written.
                    System.out.println(new StringBuffer()
                            .append("AAtemp[").append(i).append("]=")
                            .append(body[i]).toString());
                }

                os.write(url.substring(url.indexOf("?") + 1).getBytes());
                os.flush();
            }

            int responseCode = conn.getResponseCode();
            // Only 200 and 302 are accepted; any other code throws and the method returns null.
            if (responseCode != 200 && responseCode != 302) {
                throw new IOException(new StringBuffer()
                        .append("HTTP response code: ").append(responseCode).toString());
            }

            if (responseCode == 302) {
                String redirectUrl = conn.getHeaderField("location");
                // Follows the Location header with the same method; each redirect adds a nested
                // call.
                result = httpRequest(redirectUrl, method, retryCount);
            } else {
                is = conn.openDataInputStream();
                byte[] chunk = new byte[2048];
                int totalRead = 0;
                int bytesRead;
                // Reads one byte per call and stops at end of stream or at 2048 bytes, so longer
                // responses are cut to their first 2048 bytes.
                while ((bytesRead = is.read(chunk, totalRead, 1)) > 0) {
                    totalRead += bytesRead;
                    if (totalRead == chunk.length) break;
                }
                int len = totalRead;
                result = new byte[len];
                System.arraycopy(chunk, 0, result, 0, len);
            }

            // The finally block closes the stream, output and connection on every path.
            return result;

        } catch (Exception e) {
            return null;

        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception e) { }
            }
            if (os != null) {
                try { os.close(); } catch (Exception e) { }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Always uses GET and passes encoding as httpRequest's third argument. Returns null for a
     * failed or empty response and "-1" when the charset is unsupported.
     */
    public static String decodeText(String url, int retryCount, int encoding) {
        byte[] data = httpRequest(url, 0, encoding);

        if (data == null || data.length == 0) {
            return null;
        }

        int len = data.length;
        try {
            String text;
            // 0 uses the platform default; any value other than 0 to 3 uses the
            // microedition.encoding system property.
            switch (encoding) {
                case 0:
                    text = new String(data, 0, len);
                    break;
                case 1:
                    text = new String(data, 0, len, "UTF-8");
                    break;
                case 2:
                    text = new String(data, 0, len, "BIG5");
                    break;
                case 3:
                    text = new String(data, 0, len, "ISO8859_1");
                    break;
                default:
                    text = new String(data, 0, len, System.getProperty("microedition.encoding"));
                    break;
            }
            return text;
        } catch (Exception e) {
            return "-1";
        }
    }

    /**
     * Letters, digits and the characters - _ . * pass through unchanged, and a space becomes '+'.
     * Any other character is encoded in charset, and each byte is written as %XY in uppercase hex.
     * For example, '/' becomes "%2F". If the charset is unsupported, the default encoding is used,
     * since UnsupportedEncodingException is an IOException.
     */
    public static String urlEncode(String input, String charset) {
        StringBuffer encoded = new StringBuffer(input.length());

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            char result = c;

            if ((c >= 'a' && result <= 'z')
                    || (result >= 'A' && result <= 'Z')
                    || (result >= '0' && result <= '9')
                    || result == ' ' || result == '-'
                    || result == '_' || result == '.'
                    || result == '*') {
                if (result == ' ') result = '+';
                encoded.append(result);
            } else {
                byte[] bytes;
                try {
                    bytes = new String(input.substring(i, i + 1)).getBytes(charset);
                } catch (IOException e) {
                    bytes = new String(input.substring(i, i + 1)).getBytes();
                }
                for (int j = 0; j < bytes.length; j++) {
                    encoded.append('%');
                    // The 0x0f mask keeps negative bytes correct: byte 0xE4 shifts to -2, masks to
                    // 14 and prints 'E'.
                    int high = (bytes[j] >> 4) & 0x0f;
                    encoded.append((char) (high < 10 ? high + 48 : high + 55));
                    int low = bytes[j] & 0x0f;
                    // Adding 55 maps 10 to 15 onto 'A' to 'F'; adding 48 maps 0 to 9 onto '0' to
                    // '9'.
                    encoded.append((char) (low < 10 ? low + 48 : low + 55));
                }
            }
        }

        return encoded.toString();
    }
}
