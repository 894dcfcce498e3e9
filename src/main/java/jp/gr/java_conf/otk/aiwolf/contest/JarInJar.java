/*
 * Finds the jar files packed inside a jar archive and copies them out as plain files so they can
 * go on a classpath. The ZipFile opened by the constructor supplies the entry list, and each copy
 * opens the archive again as a zip file system. close releases only that ZipFile, so instances
 * belong in try-with-resources.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class JarInJar implements Closeable {
   /** 扱う jar ファイル */
   private ZipFile zipFile;
   private File file;

   /**
    * コンストラクタ
    * 
    * @param fileName jarファイル名
    * @throws ZipException, IOException
    */
   public JarInJar(String fileName) throws ZipException, IOException {
     this(new File(fileName));
   }
   
   public JarInJar(File file) throws ZipException, IOException {
     zipFile = new ZipFile(file);
     this.file = file;
   }

   
   public List<File> extractJars(String outputDir) throws IOException {
      List<File> fileList = new ArrayList<File>();
      for (ZipEntry ze : getJarFileList()) {
         fileList.add(extract(ze, new File(outputDir)));
      }
      return fileList;
   }
   
   /**
    * 含まれている jar ファイルのリスト取得
    * 
    * @return jarファイルのリスト
    */
   public List<ZipEntry> getJarFileList() {
      List<ZipEntry> jarFileList = new ArrayList<ZipEntry>();
      Enumeration<? extends ZipEntry> e = zipFile.entries();
      while ( e.hasMoreElements() ) {
         ZipEntry entry = e.nextElement();
         // Keeps non-directory entries whose name ends in jar, wherever they sit in the archive,
         // such as lib/a.jar.
         if ( entry.isDirectory() || !entry.getName().endsWith("jar") ) {
            /* ディレクトリではなく、jar で終わるものだけ */
            continue;
         }
         jarFileList.add( entry );
      }
      return jarFileList;
   }
   
   /**
    * 指定した ZipEntry の内容をファイルとして展開する。
    * 展開先のディレクトリは、outputDir で指定する。
    * 
    * @param zipEntry 展開するエントリ
    * @param outputDir 展開先のディレクトリ
    * @return 展開したファイル
    * @throws IOException
    */
   public File extract(ZipEntry zipEntry, File outputDir) throws IOException {
      outputDir.mkdirs();
      // Only the base name is kept, so entries lib/a.jar and x/a.jar both land on outputDir/a.jar
      // and the later copy replaces the earlier one.
      File outputFile = new File ( 
         outputDir.getAbsolutePath()
         +"/"
         +new File(zipEntry.getName()).getName() );
      
      // Extracted files are removed when this JVM exits, not when the client process that uses
      // them ends.
      outputFile.deleteOnExit();
      Path zipfilePath = file.toPath();
      // A null class loader limits the lookup to installed providers, which include the built-in
      // zip file system.
      try (FileSystem fs = FileSystems.newFileSystem(zipfilePath, (ClassLoader) null)){
         Path outputPath = outputFile.toPath();
         Path pathInZipfile = fs.getPath(zipEntry.toString());          
         Files.copy(pathInZipfile,
                    outputPath,
                    StandardCopyOption.REPLACE_EXISTING);     
      }
      return outputFile;
   
   }

   @Override
   public void close() throws IOException {
      zipFile.close();
   }
}
