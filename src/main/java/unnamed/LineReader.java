/*
 * Splits an InputStream into text lines, reading up to 4096 bytes at a time through
 * RemoteFileSystem.readWithTimeout and turning each chunk into a String with the default encoding.
 * line holds the current chunk and linePos the next unread position. A line ends at '\n' or '\r'.
 * lastCr remembers a '\r' so that a '\n' right after it, even at the start of the next chunk, is
 * skipped and "\r\n" counts once. Text without a terminator is collected across chunks. After
 * close, reads throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LineReader {
   private InputStream in;
   private byte[] buffer;
   private String line = null;
   public int linePos = 0;
   private boolean lastCr = false;
   private static int bufferSize = 4096;
   private static int lineCapacity = 80;

   public LineReader(InputStream in) {
      this.in = in;
      buffer = new byte[bufferSize];
   }

   public LineReader(InputStream in, boolean isReaderThread) {
      this.in = in;
      buffer = new byte[bufferSize];
   }

   private void ensureOpen() throws IOException
   {
      if (in == null) {
         throw new IOException("Stream closed");
      }
   }

   private void fill(int mode) throws IOException {
      int rc;
      // Retry until data arrives or the stream ends.
      while ((rc = RemoteFileSystem.readWithTimeout(in, buffer, mode)) == 0) {
      }
      // A negative count marks the end of input; line becomes null, which readLineInternal treats
      // as end of stream.
      if (rc > 0) {
         line = new String(buffer, 0, rc);
         linePos = 0;
      } else {
         line = null;
      }
   }

   private String readLineInternal(boolean useLast, int mode) throws IOException {
      StringBuffer lineData = null;
      // prev is 1 when a leading '\n' must be skipped; readLine passes false, so only lastCr
      // decides.
      int prev = (useLast || lastCr) ? 1 : 0;

      ensureOpen();
      try {
         while (true) {
            // Keeps a chunk fetched just above from being replaced again in the same pass.
            boolean getNextBuffer = true;
            if (line == null) {
               fill(mode);
               getNextBuffer = false;
            }

            // Read one line from given InputStream
            // fill(): If line has been exhausted or no data has been buffered,
            // fetch a new line.
            if (line != null && getNextBuffer && linePos >= line.length()) {
               fill(mode);
            }

            if (line == null) {
               // At end of input a pending partial line is returned without a terminator; if
               // nothing is pending the result is null.
               if (lineData != null && lineData.length() > 0) {
                  return lineData.toString();
               } else {
                  return null;
               }
            }

            // It's most likely, that a complete line is there --> try to find
            // a standard line-terminator before trying to buffer.
            boolean isLine = false;
            char lastRead = 0;
            // After a line ended with '\r', skip a directly following '\n'.
            if (prev == 1 && line.charAt(linePos) == '\n') {
               ++linePos;
            }
            lastCr = false;
            // Clearing prev limits the skip to the first character of a line.
            prev = 0;
            int end = linePos;
            for (end = linePos; end < line.length(); end++) {
               lastRead = line.charAt(end);
               if (lastRead == '\n' || lastRead == '\r') {
                  isLine = true;
                  break;
               }
            }

            if (isLine) {
               String lineRead = null;
               if (lineData == null) {
                  lineRead = line.substring(linePos, end);
               } else {
                  lineData.append(line.substring(linePos, end));
                  lineRead = lineData.toString();
               }
               // Setting lastCr makes the next call drop a following '\n': "a\r\nb" yields "a" and
               // then "b".
               if (lastRead == '\r') {
                  lastCr = true;
               }
               // Move to end of currently read line.
               linePos = end + 1;
               return lineRead;
            } else {
               // No terminator in this chunk: the rest goes into lineData and linePos moves to the
               // chunk end, so the next pass fetches another chunk and keeps appending.
               if (lineData == null) {
                  lineData = new StringBuffer(lineCapacity);
               }
               if (linePos <= end) {
                  lineData.append(line.substring(linePos, end));
               }
               linePos = end;
            }
         }
      } catch (StringIndexOutOfBoundsException e) {
         // A string index error while scanning ends the read with null.
         return null;
      }
   }

   public final String readLine(int mode) throws IOException {
      return readLineInternal(false, mode);
   }

   public final void close() throws IOException {
      if (in == null) {
         return;
      }
      in.close();
      in = null;
      line = null;
   }
}
