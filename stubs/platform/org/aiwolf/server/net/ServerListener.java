// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.server.net;

import java.net.Socket;

import org.aiwolf.common.data.Agent;

public interface ServerListener {

   void connected(Socket socket, Agent agent, String name);

   void unconnected(Socket socket, Agent agent, String name);
}
