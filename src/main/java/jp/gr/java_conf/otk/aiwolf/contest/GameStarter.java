/*
 * Hosts one game set. startServer runs a TCP game server on its own thread, which waits for every
 * agent to connect, plays gameNum games in a row, logs each game to its own file and counts wins
 * and roles per agent name. The add*Client methods launch each team's agent as a separate Java,
 * .NET or Python process aimed at localhost on the same port, using external unzip, rm and chmod
 * commands to prepare archives. As a ServerListener it records connecting and disconnecting
 * agents. The caller's thread follows the set's progress through these maps and the volatile
 * flags.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.aiwolf.common.bin.ClientStarter;
import org.aiwolf.common.data.Agent;
import org.aiwolf.common.data.Role;
import org.aiwolf.common.data.Team;
import org.aiwolf.common.net.GameSetting;
import org.aiwolf.common.util.Counter;
import org.aiwolf.server.AIWolfGame;
import org.aiwolf.server.GameData;
import org.aiwolf.server.LostClientException;
import org.aiwolf.server.net.ServerListener;
import org.aiwolf.server.net.TcpipServer;
import org.aiwolf.server.util.FileGameLogger;

/**
 * 人狼知能サーバ，スレーブを起動するためのクラス．
 * 
 */
public class GameStarter implements ServerListener {
	/**
	 * Seconds that each external unzip, rm or chmod command is waited for; if a command takes
	 * longer, the caller carries on anyway.
	 */
	static int timeout = 200;
	int port, agentNum, gameNum;

	File logDir;
	GameSetting gameSetting;
	TcpipServer server;
	Thread serverThread;
	/**
	 * Keyed by team name; a second client with the same name replaces the first entry, so only the
	 * later process is tracked and destroyed.
	 */
	Map<String, Process> processMap = new HashMap<>();
	/**
	 * For each agent name, counts each role it played on the winning side.
	 */
	Map<String, Counter<Role>> winCounterMap = new HashMap<>();
	/**
	 * For each agent name, counts each role it was assigned, won or lost.
	 */
	Map<String, Counter<Role>> roleCounterMap = new HashMap<>();
	/**
	 * Filled by connected on the server's side and polled by ContestSimulator to tell when all
	 * agents are in.
	 */
	Map<Agent, String> connectTeamMap = new HashMap<>();
	/**
	 * Teams registered by the add*Client methods; the game loop looks up a lost client's name here
	 * to decide whether to skip only that game.
	 */
	Map<String, ContestTeam> teamMap = new HashMap<>();
	Map<Agent, String> disconnectTeamMap = new HashMap<>();
	Map<String, File> teamLogFileMap = new HashMap<String, File>();
	/**
	 * Written by the server thread and read by the caller's polling loops, hence volatile.
	 */
	volatile boolean isRunning, isSuccessToFinish;

	public GameStarter(int port, int agentNum, int gameNum, File logDir) {
		this.port = port;
		this.agentNum = agentNum;
		this.gameNum = gameNum;
		this.logDir = logDir;
		gameSetting = GameSetting.getDefaultGame(agentNum);
	}
	
	/**
	 * サーバーを起動する．非同期処理このメソッドは即時に制御を返す．
	 */
	public void startServer() {
	   // Reset so that a reused starter does not report an earlier run as finished.
	   isSuccessToFinish = false;
		server = new TcpipServer(port, agentNum, gameSetting);
		server.setTimeLimit(10000);
		server.addServerListener(this);

		// 非同期処理を行うためのRunnableインターフェース実装を作成
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks until agentNum agents have connected; the games start only after
					// that.
					server.waitForConnection();
					isRunning = true;
					for (int i = 0; i < gameNum; i++) {
						AIWolfGame game = new AIWolfGame(gameSetting, server);
						game.setShowConsoleLog(false);
						// Game i is seeded with i, so each game index gets the same random
						// sequence in every set; game 0 always uses new Random(0).
						game.setRand(new Random(i));
						// Log files are numbered from zero with three digits: game 7 writes
						// 007.log.
						File logFile = new File(String.format(
								"%s/%03d.log",
								logDir.getAbsolutePath(), i));
						game.setGameLogger(new FileGameLogger(logFile));
						try {
						   game.start();
						   Team winner = game.getWinner();
						   // 勝敗カウント
						   GameData gameData = game.getGameData();
						   for (Agent agent : gameData.getAgentList()) {
						      String agentName = game.getAgentName(agent);
						      // An agent counts as a winner when the team of its role equals the
						      // winning team; that adds one to its counter for the role it played.
						      if (winner == gameData.getRole(agent).getTeam()) {
						         if (!winCounterMap.containsKey(agentName))
						            winCounterMap.put(agentName, new Counter<Role>());
						         winCounterMap.get(agentName).add(gameData.getRole(agent));
						      }
						      
						      // 配役カウント
						      if (!roleCounterMap.containsKey(agentName))
						         roleCounterMap.put(agentName, new Counter<Role>());
						      roleCounterMap.get(agentName).add(gameData.getRole(agent));
						   }
						}catch(LostClientException e) {
						   // LostClientExceptionでかつそのチームが存在していた場合
						   // ゲームインスタンスをスキップする
						   Agent agent = e.getAgent();
                     // The counts for the skipped game stay unchanged; a name missing from teamMap
                     // is rethrown and ends all remaining games.
                     String teamName = server.getName(agent);
                     ContestTeam team = teamMap.get(teamName);
                     if(team == null)
                        throw e;
						}
					}
					// Set only after the loop has gone through all gameNum games, so the caller
					// can tell a full run from an early stop.
					isSuccessToFinish = true;
				} catch (LostClientException e) {
				   // On a lost client, timeout or I/O error the loop stops; the server is closed
				   // below all the same.
				   String teamName = server.getName(e.getAgent());
				   if (teamName != null)
				      System.err.println("Lost connection " + teamName);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached on every path, so the server is closed and isRunning is false once the
				// thread ends.
				server.close();
				isRunning = false;
			}
		};
		// 別スレッドでの実行
		serverThread = new Thread(r);
		serverThread.start();
	}
	
	public boolean isServerAlive() {
	   // False once run has returned, whether the games finished or a failure ended them.
	   return serverThread.isAlive();
	}

	/**
	 * プレイヤーを追加する．
	 * 
	 * @param jarFile プレイヤーのJarファイル
	 * @param className プレイヤーのクラス名
	 * @param team チーム
	 * @param logFile ログファイル
	 * @throws IOException
	 */
	public void addJavaClient(File jarFile, String className, ContestTeam team, File logFile) throws IOException {
	   
	   String teamName = team.getName();
	   
	   // Registering the team before its process starts lets the game loop recognize its name if
	   // the client is lost later.
	   teamMap.put(teamName, team);
	   teamLogFileMap.put(teamName, logFile);
	   
	   String fileSeparator = System.getProperty("file.separator");
	   String pathSplitter = System.getProperty("path.separator");

		// CLASSPATHを通す
		String jars = System.getProperty("java.class.path") + pathSplitter
				+ jarFile.getAbsolutePath();
      // The classpath is this JVM's classpath, then the agent jar, then the working directory,
      // then any jars nested in the agent jar.
      jars += pathSplitter + ".";
		
		logFile.getParentFile().mkdirs();
		
      List<File> jarInJarPath = getJarInJarPath(jarFile, logFile);
      if (!jarInJarPath.isEmpty()) {
         for (File jarPath : jarInJarPath) {
            jars += pathSplitter + jarPath.getPath();
         }
      }
		
		// Javaの実行パス
		String javaPath = System.getProperty("java.home") + fileSeparator
				+ "bin" + fileSeparator + "java";

		// プロセスの実行に必要な文字列のリスト
		List<String> command = new ArrayList<>();
		command.add(javaPath);
		// Each Java agent runs in its own JVM with a 4 GB maximum heap.
		command.add("-Xmx4g");			  
		command.add("-cp");
		command.add(jars);
		// The client is started through ClientStarter, with the port, host, agent class and team
		// name passed as options.
		command.add(ClientStarter.class.getName());
		command.add("-p");
		command.add(port + "");
		command.add("-h");
		command.add("localhost");
		command.add("-c");
		command.add(className);
		command.add("-n");
		command.add(teamName);
		
		// プロセスの起動
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// Both output streams are appended to the team's log, so output from earlier sets is kept.
		processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(logFile));
		processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
		Process process = processBuilder.start();
		// プロセスを保持しておく
		processMap.put(teamName, process);
}

   /**
    * Nested jars are extracted into lib beside the agent jar and made readable by all users; if
    * opening or extracting fails, the error is printed and an empty list lets the client start
    * without them.
    */
   private List<File> getJarInJarPath(File jarFile, File outputFile) {
      try (JarInJar jij = new JarInJar(jarFile )) {
         List<File> ret = jij.extractJars(jarFile.getAbsoluteFile().getParent() + "/lib/");
         if (!ret.isEmpty())
            chmodDirectory("a+r", jarFile.getAbsoluteFile().getParentFile(), "lib", outputFile);
         return ret;
      } catch (IOException | InterruptedException e) {
         e.printStackTrace();
      }
      
      return new ArrayList<File>();
   }
   
   public void addDotNetCoreClient(File zipFile, String executableName, ContestTeam team, File logFile) throws IOException, InterruptedException {
      String teamName = team.getName();
      
      teamMap.put(teamName, team);
      teamLogFileMap.put(teamName, logFile);
      
      // The archive is unpacked beside itself into a directory named after the team: a zip in
      // directory d for team X yields d/X/<executableName>.
      File executableDir = new File(String.format("%s/%s/", zipFile.getAbsoluteFile().getParent(), teamName));
      String executablePath = String.format("%s/%s", executableDir.getAbsolutePath(), executableName);
      
      logFile.getParentFile().mkdirs();
      
      // 前の実行ファイルを削除して展開
      unzipAgentFile(zipFile, teamName, logFile);
      
      // 実行権限を追加
      chmodFile("a+x", zipFile.getAbsoluteFile().getParentFile(), executablePath, logFile);
      
      // プロセスの実行に必要な文字列のリスト
      List<String> command = new ArrayList<>();
      // The executable is run directly, with host, port and team name as options.
      command.add(executablePath);
      command.add("-h");
      command.add("localhost");
      command.add("-p");
      command.add(port+"");
      command.add("-n");
      command.add(teamName);
     
      // プロセスの起動
      ProcessBuilder processBuilder = new ProcessBuilder(command);
      processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(logFile));
      processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
      Process process = processBuilder.start();

      // プロセスを保持しておく
      processMap.put(teamName, process);
      
   }

   public void addPythonClient(File zipFile, String script, ContestTeam team, File logFile) throws IOException, InterruptedException {
      String teamName = team.getName();
      
      teamMap.put(teamName, team);
      teamLogFileMap.put(teamName, logFile);
      
      File scriptDir = new File(String.format("%s/%s/", zipFile.getAbsoluteFile().getParent(), teamName));
      String scriptPath = String.format("%s/%s", scriptDir.getAbsolutePath(), script);

      logFile.getParentFile().mkdirs();
      
      // 前のディレクトリを削除して展開
      unzipAgentFile(zipFile, teamName, logFile);
      // The script is unpacked and made executable the same way as a .NET client, although it is
      // run through the interpreter below.
      chmodFile("a+x", zipFile.getAbsoluteFile().getParentFile(), scriptPath, logFile);

      // プロセスの実行に必要な文字列のリスト
      List<String> command = new ArrayList<>();
      // python -u turns off output buffering, so the agent's log fills while it runs; python is
      // looked up on the PATH.
      command.add("python");
      command.add("-u");
      command.add(scriptPath);
      command.add("-p");
      command.add(port+"");
      command.add("-h");
      command.add("localhost");
      command.add("-n");
      command.add(teamName);

      // プロセスの起動
      ProcessBuilder processBuilder = new ProcessBuilder(command);
      processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(logFile));
      processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
      Process process = processBuilder.start();

      // プロセスを保持しておく
      processMap.put(teamName, process);
   }

   
   /**
    * Rebuilds directoryName beside the zip from scratch: the old directory is removed, the archive
    * is unzipped into it with overwriting, and the tree is made readable and traversable by all
    * users.
    */
   protected void unzipAgentFile(File zipFile, String directoryName, File outputFile)
         throws IOException, InterruptedException{
      File work = zipFile.getAbsoluteFile().getParentFile();
      
      // Removing the directory first keeps files from an earlier archive from mixing with the new
      // ones.
      deleteDirectory(work, directoryName, outputFile);
      
      ProcessBuilder unzipProcessBuilder = new ProcessBuilder("unzip", "-q", "-o", "-d", directoryName, zipFile.getName());
      unzipProcessBuilder.directory(work);
      unzipProcessBuilder.redirectError(ProcessBuilder.Redirect.appendTo(outputFile));
      Process unzipProcess = unzipProcessBuilder.start();
      unzipProcess.waitFor(timeout, TimeUnit.SECONDS);

      chmodDirectory("a+rx", work, directoryName, outputFile);
   }
   
   /**
    * Like the chmod helpers, this runs one external command relative to workingDirectory, appends
    * its stderr to outputFile and waits up to timeout seconds.
    */
   protected void deleteDirectory(File workingDirectory, String directoryName, File outputFile) throws IOException, InterruptedException {
      ProcessBuilder processBuilder = new ProcessBuilder("rm", "-rf", directoryName);
      processBuilder.directory(workingDirectory);
      processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(outputFile));
      Process process = processBuilder.start();
      process.waitFor(timeout, TimeUnit.SECONDS);
   }
   
   protected void chmodDirectory(String permission, File workingDirectory, String directoryName, File outputFile) throws IOException, InterruptedException {
      ProcessBuilder chmodProcessBuilder = new ProcessBuilder("chmod", "-R", permission, directoryName);
      chmodProcessBuilder.directory(workingDirectory);
      chmodProcessBuilder.redirectError(ProcessBuilder.Redirect.appendTo(outputFile));
      Process chmodProcess = chmodProcessBuilder.start();
      chmodProcess.waitFor(timeout, TimeUnit.SECONDS);
   }
   
   protected void chmodFile(String permission, File workingDirectory, String fileName, File outputFile) throws IOException, InterruptedException {
      ProcessBuilder chmodProcessBuilder = new ProcessBuilder("chmod", permission, fileName);
      chmodProcessBuilder.directory(workingDirectory);
      chmodProcessBuilder.redirectError(ProcessBuilder.Redirect.appendTo(outputFile));
      Process chmodProcess = chmodProcessBuilder.start();
      chmodProcess.waitFor(timeout, TimeUnit.SECONDS);
   }
   
   public File getLogDir() {
      return logDir;
   }

   public int getPort() {
      return port;
   }

   public int getAgentNum() {
      return agentNum;
   }

   public int getGameNum() {
      return gameNum;
   }

   public GameSetting getGameSetting() {
      return gameSetting;
   }

   public TcpipServer getServer() {
      return server;
   }

   public Thread getServerThread() {
      return serverThread;
   }

   public Map<String, Process> getProcessMap() {
      return processMap;
   }

   public Map<String, Counter<Role>> getWinCounterMap() {
      return winCounterMap;
   }

   public Map<String, Counter<Role>> getRoleCounterMap() {
      return roleCounterMap;
   }

   public boolean isRunning() {
      return isRunning;
   }

   @Override
   public void connected(Socket socket, Agent agent, String name) {
      connectTeamMap.put(agent, name);
      System.out.println(name + " connected");
   }

   @Override
   public void unconnected(Socket socket, Agent agent, String name) {
      disconnectTeamMap.put(agent, name);
      System.out.println(name + " disconnected");
   }

   public Map<Agent, String> getConnectTeamMap() {
      return connectTeamMap;
   }

   public Map<Agent, String> getDisconnectTeamMap() {
      return disconnectTeamMap;
   }

   public boolean isSuccessToFinish() {
      return isSuccessToFinish;
   }

}
