// Stand-in for the org.aiwolf game platform, which no registry here serves: the client of a Java
// team, started by GameStarter.addJavaClient.
package org.aiwolf.common.bin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClientStarter {

   /**
    * Takes -h host -p port -c className -n name. Creates the team's class, then answers the server
    * until it closes the socket: its name to NAME, OK to any other line.
    */
   public static void main(String[] args) throws Exception {
      String host = "localhost", className = null, name = null;
      int port = 10000;
      for (int i = 0; i + 1 < args.length; i += 2) {
         if (args[i].equals("-h")) {
            host = args[i + 1];
         } else if (args[i].equals("-p")) {
            port = Integer.parseInt(args[i + 1]);
         } else if (args[i].equals("-c")) {
            className = args[i + 1];
         } else if (args[i].equals("-n")) {
            name = args[i + 1];
         }
      }
      Class.forName(className).getDeclaredConstructor().newInstance();
      try (Socket socket = new Socket(host, port)) {
         BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         OutputStream out = socket.getOutputStream();
         String line;
         while ((line = reader.readLine()) != null) {
            System.out.println(line);
            out.write(((line.equals("NAME") ? name : "OK") + "\n").getBytes(StandardCharsets.UTF_8));
         }
      }
   }
}
