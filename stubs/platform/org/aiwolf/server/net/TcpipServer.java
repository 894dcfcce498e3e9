// Stand-in for the org.aiwolf game platform, which no registry here serves. Its protocol is one
// UTF-8 line each way: the server asks, the client answers.
package org.aiwolf.server.net;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aiwolf.common.data.Agent;
import org.aiwolf.common.net.GameSetting;
import org.aiwolf.server.LostClientException;

public class TcpipServer {

   private final int port, agentNum;
   private long timeLimit;
   private final List<ServerListener> listenerList = new ArrayList<>();
   private final List<Agent> agentList = new ArrayList<>();
   private final Map<Agent, String> nameMap = new HashMap<>();
   private final Map<Agent, Socket> socketMap = new ConcurrentHashMap<>();
   private final Map<Agent, BufferedReader> readerMap = new HashMap<>();
   private ServerSocket serverSocket;
   private boolean isClosed;

   public TcpipServer(int port, int agentNum, GameSetting gameSetting) {
      this.port = port;
      this.agentNum = agentNum;
   }

   /** How long a client may take to answer, in milliseconds; 0 waits for ever. */
   public void setTimeLimit(long timeLimit) {
      this.timeLimit = timeLimit;
   }

   public void addServerListener(ServerListener listener) {
      listenerList.add(listener);
   }

   /**
    * Accepts agentNum clients and asks each its name. The listening socket is closed afterwards, so
    * that the next server can listen on the same port. A server closed before or while it waits
    * throws.
    */
   public void waitForConnection() throws IOException {
      synchronized (this) {
         if (isClosed) {
            throw new SocketException("Server closed");
         }
         serverSocket = new ServerSocket(port);
      }
      try (ServerSocket listening = serverSocket) {
         while (agentList.size() < agentNum) {
            Socket socket = listening.accept();
            socket.setSoTimeout((int) timeLimit);
            Agent agent = new Agent(agentList.size() + 1);
            agentList.add(agent);
            socketMap.put(agent, socket);
            readerMap.put(agent, new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
            nameMap.put(agent, request(agent, "NAME"));
            for (ServerListener listener : listenerList) {
               listener.connected(socket, agent, nameMap.get(agent));
            }
         }
      }
   }

   /**
    * Sends one line to the agent and returns its answer. A client that closed its socket or did not
    * answer in time is lost: the listeners are told, and this and every later request to it throws.
    */
   public String request(Agent agent, String line) {
      Socket socket = socketMap.get(agent);
      if (socket == null) {
         throw new LostClientException(agent);
      }
      try {
         socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
         String answer = readerMap.get(agent).readLine();
         if (answer != null) {
            return answer;
         }
      } catch (IOException e) {
         // Closed, reset or timed out: the client is lost as below.
      }
      socketMap.remove(agent);
      close(socket);
      for (ServerListener listener : listenerList) {
         listener.unconnected(socket, agent, nameMap.get(agent));
      }
      throw new LostClientException(agent);
   }

   public List<Agent> getAgentList() {
      return agentList;
   }

   public String getName(Agent agent) {
      return nameMap.get(agent);
   }

   /** Stops listening and closes the clients' sockets, which ends their programs. */
   public synchronized void close() {
      isClosed = true;
      if (serverSocket != null) {
         close(serverSocket);
      }
      for (Socket socket : socketMap.values()) {
         close(socket);
      }
      socketMap.clear();
   }

   private static void close(Closeable socket) {
      try {
         socket.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
