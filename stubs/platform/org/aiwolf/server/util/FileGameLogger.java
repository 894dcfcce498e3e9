// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.server.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a game's log lines to a file.
 */
public class FileGameLogger {

   private final PrintWriter writer;

   public FileGameLogger(File logFile) throws IOException {
      writer = new PrintWriter(logFile, StandardCharsets.UTF_8.name());
   }

   public void log(String line) {
      writer.println(line);
   }

   public void close() {
      writer.close();
   }
}
