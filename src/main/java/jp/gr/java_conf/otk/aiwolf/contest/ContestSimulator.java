/*
 * Runs an AI werewolf contest from the command line. It reads the team list from a JSON file, lets
 * TeamSelector split it into game sets, and plays the sets one after another, each through a fresh
 * GameStarter on the same port. For each set it starts the server thread and launches one client
 * process per team. It then polls until all teams have connected and polls again until the games
 * end, and finally destroys any client processes still alive.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContestSimulator {
   
   private int port = 10000;

   private String logPrefix;
   
   private Map<ContestTeam, File> agentLogFileMap = new HashMap<ContestTeam, File>();
   
   /**
    * Creating the prefix directory here lets startGameSet append to agents.log before any set
    * directory exists.
    */
   public ContestSimulator(String logPrefix, int port) {
      this.logPrefix = logPrefix;
      new File(logPrefix).mkdirs();
      this.port = port;
   }
   
   private void startContest(int agentNum, int gameNum, int gameSetNum, String jsonFileName) throws IOException, InterruptedException {
      TeamSelector teamSelector = new TeamSelector(new File(jsonFileName));
      for(List<ContestTeam> teamList : teamSelector.getTeamSets(agentNum, gameSetNum)) {
         startGameSet(teamList, gameNum);
      }
   }

   private void startGameSet(List<ContestTeam> teamList, int gameNum) throws IOException, InterruptedException {
      // The set name is the current time down to milliseconds; it names the set's log directory
      // and its line in agents.log.
      String gameSetName = new SimpleDateFormat("yyyyMMddHHmmss-SSS").format(new Date());
      System.out.println("Start game set:" + gameSetName);
      
      File gameSetLogDir = new File(String.format("%s/%s/game/", logPrefix, gameSetName));
      gameSetLogDir.mkdirs();

      // Opened in append mode, so agents.log gains one tab-separated line per set across runs,
      // with teams printed by ContestTeam.toString as names only.
      BufferedWriter bw = new BufferedWriter(new FileWriter(new File(String.format("%s/agents.log", logPrefix)), true));
      bw.append(String.format("%s\t%s\n", gameSetName,  teamList.toString()));
      bw.close();

      // The server's agent count is the size of this set, which TeamSelector caps at the number of
      // active teams, so it can be below the -a value.
      GameStarter starter = new GameStarter(port, teamList.size(), gameNum, gameSetLogDir);
      starter.startServer();
      
      for (ContestTeam team : teamList) {
         System.out.println("start team:" + team);
         
         // Agent logs sit beside the game directory: with prefix log, a team named X writes to
         // log/<set>/X.log while games go to log/<set>/game/.
         File agentLogFile = new File(String.format("%s/%s.log", gameSetLogDir.getParentFile().getCanonicalPath(), team.getName()));
         agentLogFileMap.put(team, agentLogFile);
         try {
            File archiveFile = new File(team.getArchiveName());
            // Any lang other than java or c_sharp is launched as a Python client.
            if (team.getLang().equals("java")) {
               starter.addJavaClient(archiveFile, team.getClassName(), team, agentLogFile);
            } else if(team.getLang().equals("c_sharp")) {
               starter.addDotNetCoreClient(archiveFile, team.getClassName(), team, agentLogFile);
            }else {
               starter.addPythonClient(archiveFile, team.getClassName(), team, agentLogFile);
            }
         } catch (IOException | RuntimeException e) {
            // Closed so that the server thread, still waiting for clients, ends with the contest.
            starter.getServer().close();
            throw e;
         }
      }

      // Waits until every team has reported a connection through GameStarter.connected. A set whose
      // server or one of whose client processes ends before that is given up for the next set.
      while (starter.getConnectTeamMap().size() < teamList.size())  {
         if (!starter.isServerAlive() || starter.getProcessMap().values().stream().anyMatch(p -> !p.isAlive())) {
            System.out.println("Failed to start game.");
            starter.getServer().close();
            // gameComplete still runs here so that the clients which did start are destroyed
            // before the next set.
            gameComplete(starter);
            return;
         }
         Thread.sleep(100);
      }
      System.out.println("Success to start game.");
      
      // Exits once the server thread flags all games as finished or the thread ends for any
      // reason, such as a lost client.
      while (!starter.isSuccessToFinish() && starter.isServerAlive())  {
         Thread.sleep(100);
      }
      System.out.println("Success to finish game.");
      
      gameComplete(starter);
   }

   /**
    * Only live processes are touched; a stream that fails to close is reported and the process is
    * still destroyed.
    */
   private void gameComplete(GameStarter starter) {
      for (Map.Entry<String, Process> entry : starter.getProcessMap().entrySet()) {
         Process p = entry.getValue();
         if (p.isAlive()) {
            try {
               p.getErrorStream().close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            try {
               p.getOutputStream().close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            p.destroy();
            System.out.println("Destroy " + entry.getKey() + " process.");
         }
      }
   }

   private static void usage() {
      System.out.println("Options:");
      System.out.println("\t-a agentNum");
      System.out.println("\t-j jsonFileName");
      System.out.println("\t-l logDirName");
      System.out.println("\t-n gameNum");
      System.out.println("\t-p port");
      System.out.println("\t-s gameSetNum");
   }

   public static void main(String[] args) {
      int gameNum = 100;
      int gameSetNum = 1;
      int agentNum = 15;
      int port = 10000;
      String jsonFileName = "teams.json";
      String logDirName = "log";
      // Each option takes the next argument as its value; arguments without a dash and unknown
      // options are ignored, and -h prints usage and returns before anything runs.
      for (int i = 0; i < args.length; i++) {
         if (args[i].startsWith("-")) {
            if (args[i].equals("-a")) {
               agentNum = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-h")) {
               usage();
               return;
            } else if (args[i].equals("-j")) {
               jsonFileName = args[++i];
            } else if (args[i].equals("-l")) {
               logDirName = args[++i];
            } else if (args[i].equals("-n")) {
               gameNum = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-p")) {
               port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-s")) {
               gameSetNum = Integer.parseInt(args[++i]);
            }
         }
      }
      
      ContestSimulator contest = new ContestSimulator(logDirName, port);

      try {
         contest.startContest(agentNum, gameNum, gameSetNum, jsonFileName);
      } catch (IOException | InterruptedException e) {
         e.printStackTrace();
      }
   }

}
