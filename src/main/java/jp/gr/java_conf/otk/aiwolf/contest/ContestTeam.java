/*
 * Loads contest teams from a JSON array of objects and keeps only those whose active value is the
 * string true. Each object supplies name, lang, archive_file and class_name, which the launcher
 * uses to pick the runtime and locate the agent.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class ContestTeam {
   
   boolean isActive;
   String name;
   String lang;
   String className;
   String archiveName;
   
   public static List<ContestTeam> readTeamList(File file) throws IOException {
      StringBuffer buf = new StringBuffer();
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      while((line = reader.readLine()) != null) {
         buf.append(line + "\n");
      }
      reader.close();
      return jsonToTeamList(buf.toString());
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static List<ContestTeam> jsonToTeamList(String json) {
      List<ContestTeam> teamList = new ArrayList<>();
      try {
         Object[] teams = JSON.decode(json, Object[].class);
         for (Object o : teams) {
            ContestTeam team = new ContestTeam((Map) o);
            if (team.isActive) {
               teamList.add(team);
            }
         }
      }catch(JSONException e) {
         // The raw text goes to stderr before the decode error is rethrown, so a malformed teams
         // file can be located.
         System.err.println(json);
         throw e;
      }
      return teamList;
   }
   
   public ContestTeam(Map<String, String> map) {
      // The active key is required: a missing one throws NullPointerException, and any value other
      // than exactly "true" leaves the team inactive.
      if (map.get("active").equals("true"))
         isActive = true;
      name = map.get("name");
      lang = map.get("lang");
      archiveName = map.get("archive_file");
      className = map.get("class_name");
   }

   public String getName() {
      return name;
   }
   
   @Override
   public String toString() {
      // Returns only the name, which is what agents.log records for each set.
      return name;
   }

   public String getLang() {
      return lang;
   }

   public String getArchiveName() {
      return archiveName;
   }

   public String getClassName() {
      return className;
   }
}
