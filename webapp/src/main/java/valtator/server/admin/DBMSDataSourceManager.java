/*
 * Keeps database data sources as per-id Java source and class file pairs in the DataSource/aiuser
 * directory, loads each class with its own class loader, and holds one instance per id in a
 * concurrent map. handleTask runs the admin jobs after an authority check: list, create, update,
 * delete, export, import and history. Create and import both go through handleCreate, which backs
 * up the existing files, moves in or compiles the new ones, loads the class and encodes the
 * source, and restores the backups if any step fails. Export writes the class and source into a
 * zip whose class entry comment carries the modification time and subType, and import reads that
 * back. handleTask is synchronized, so file changes run one at a time, while getDBMSDataSource
 * reads the map without that lock.
 */
package valtator.server.admin;

import valtator.data.DBMSDataSource;
import valtator.data.impl.DriverDataSource;
import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.util.AIEncryptor;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DBMSDataSourceManager{
  private final AIServer server;
  private final valtator.compiler.Compiler compiler;
  /**
   * Keyed by the id that follows the first '_' in the class name. Written only under handleTask's
   * lock and read from any thread, so concurrency level 1 is enough.
   */
  private final Map<String,DBMSDataSource> dataSourceMap;
  private final ClassLoader contextLoader;
  private final File myHome,classDir;
  /**
   * Buffer size for the streams, the zip copies and the list StringBuilder.
   */
  private final int capa = 2048;
  /**
   * Class names are the prefix plus the id, so both data source kinds can be told apart by file
   * name alone.
   */
  private final String prefDRIVER="DriverDataSource_",prefWAS="WASDataSource_";

  public DBMSDataSourceManager(AIServer server, File baseDir, ClassLoader contextLoader, valtator.compiler.Compiler compiler){
    this.dataSourceMap = new ConcurrentHashMap<String,DBMSDataSource>(8,1f,1);
    this.server = server;
    this.myHome = new File(baseDir,"DataSource");
    this.classDir = new File(myHome,"aiuser");
    this.contextLoader = contextLoader;
    this.compiler = compiler;
    // Loads the existing data sources before any request can reach the map.
    loadAll();
  }

  public DBMSDataSource getDBMSDataSource(String id, int userId) throws Exception{
    return dataSourceMap.get(id);
  }

  /**
   * Unknown jobs do nothing. Only delete and import need ROLE_DATASOURCE; the other jobs pass -1
   * to testAuthority.
   */
  public synchronized void handleTask(String task, String job,HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response, boolean fromAIDesigner) throws Exception{
    if("list".equals(job)){
      server.testAuthority(-1,request);
      handleList(decoder,request,response);
    }else if("create".equals(job)){
      server.testAuthority(-1,request);
      handleCreate(true,decoder,request,response,null);
    }else if("update".equals(job)){
      server.testAuthority(-1,request);
      handleCreate(false,decoder,request,response,null);
    }else if("delete".equals(job)){
      server.testAuthority(ServerManager.ROLE_DATASOURCE,request);
      handleDelete(decoder,request,response);
    }else if("export".equals(job)){
      server.testAuthority(-1,request);
      handleExport(decoder,response,fromAIDesigner);
    }else if("import".equals(job)){
      server.testAuthority(ServerManager.ROLE_DATASOURCE,request);
      handleImport(decoder,request,response,fromAIDesigner);
    }else if("history".equals(job)){
      server.testAuthority(-1,request);
      handleHistory(decoder,response);
    }
  }

  /**
    * List are sent as xml,<br>
    * format: <br>
    * <code>
    *[for DRIVER]<br>
    * &#060;DataSourceList><br>
    *  &#060;DataSource type="RDBMS" id="${" status="${" subType="DRIVER" modTime="${" "><br>
    *    &#060;Driver class="${" url="${" user="${" passwd="${" host="${" port="${" db="${" ></br>
    *  &#060;/DataSource><br>
    *  :<br>
    *  :<br>
    *  &#060;DataSource type="RDBMS" id="${" status="${" subType="WAS" modTime="${" "><br>
    *    &#060;Source><br>
    *      &#060;[CDATA[${Java source"><br>
    *    &#060;/Source><br>
    *  &#060;/DataSource><br>
    *&#060;/DataSourceList><br>
    * </code>
    */
  private void handleList(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response) throws Exception{
    // Requests from AIDesigner act as a backup: connection checks are skipped, and account values
    // are encoded only when accountEncoding is "true". Other clients always get encoded values.
    boolean backup=false,expSQL=true;
    String agent = request.getHeader("User-Agent");
    if(agent != null && agent.startsWith("AIDesigner/")){
      expSQL="true".equals(decoder.getParameter("accountEncoding"));
      backup = true;
    }
    Protocol.initTextResponse(true,response);
    try{
      String status = null;
      // Each status check opens a real connection, so it is skipped for every entry once there are
      // more than five sources, or in backup mode.
      if(dataSourceMap.size() > 5 || backup)
        status = "Check skipped";
      OutputStream os = response.getOutputStream();
      os.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
      os.write("<DataSourceList>\n".getBytes("UTF-8"));
      StringBuilder sbuf = new StringBuilder(capa);
      String id;
      for(Map.Entry<String,DBMSDataSource> entry:dataSourceMap.entrySet()){
        id = entry.getKey();
        sbuf.append("  <DataSource type='RDBMS' id='").append(Utils.escapeToAttrValues(id));
        DBMSDataSource ds = entry.getValue();
        if(status == null){
          sbuf.append("' status='").append(getDataSourceStatus(ds,request));
        }else{
          sbuf.append("' status='").append(status);
        }
        sbuf.append("' subType='");
        if(ds instanceof DriverDataSource){
          Class dsClass = ds.getClass();
          // modTime comes from the class file, which is the same time that export puts in the zip
          // comment and that import's onNew option compares against.
          File classFile = new File(classDir,prefDRIVER+id+".class");
          sbuf.append("DRIVER' modTime='").append(classFile.lastModified()).append("'>\n");
          // The values are read by reflection from static fields of the loaded class; a missing
          // field throws an exception that is not an IOException, so it leaves this method
          // uncaught.
          sbuf.append("    <Driver class='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"driverClass")));
          sbuf.append("' url='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"jdbcURL")));
          if(expSQL) sbuf.append("' encoded='true");
          sbuf.append("' user='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"user")));
          String passwd = getFieldValue(dsClass,"passwd");
          // Only the password is re-encoded here; the other values are sent as read, with the
          // encoded flag telling the client about the password.
          if(passwd != null && expSQL) passwd = AIEncryptor.encryptURLSafe(passwd);
          sbuf.append("' passwd='").append(Utils.escapeToAttrValues(passwd));
          sbuf.append("' host='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"host")));
          sbuf.append("' port='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"port")));
          sbuf.append("' db='").append(Utils.escapeToAttrValues(getFieldValue(dsClass,"db")));
          sbuf.append("' />\n");
        }else{
          File classFile = new File(classDir,prefWAS+id+".class");
          sbuf.append("WAS' modTime='").append(classFile.lastModified()).append("'>\n");
          sbuf.append("    <Source><![CDATA[");
          // WAS sources are stored encoded on disk and are decoded to UTF-8 text before they are
          // embedded.
          sbuf.append(decodeSourceFile(new File(classDir,prefWAS+id+".java")));
          sbuf.append("]]></Source>\n");
        }
        sbuf.append("  </DataSource>\n");
        // Each entry is written and the builder cleared, so the buffer holds one data source at a
        // time.
        os.write(sbuf.toString().getBytes("UTF-8"));
        sbuf.setLength(0);
      }
      os.write("</DataSourceList>".getBytes("UTF-8"));
      os.flush();
      os.close();
    }catch(IOException e){
      //ignored
    }
  }

  /**
   * Returns "on" if a connection can be opened, otherwise the escaped exception text; any
   * connection that was opened is closed again.
   */
  private String getDataSourceStatus(DBMSDataSource ds, HttpServletRequest request){
    Connection conn = null;
    String status = "on";
    try{
      conn = ds.getConnection(server.context,request);
    }catch(Exception e){
      status = Utils.escapeToAttrValues(e.toString());
    }finally{
      if(conn!=null) try{conn.close();}catch(SQLException e){}
    }
    return status;
  }

  /**
    * 1.create request has file field "source"<br>
    * 2.There maybe a file field "class", it's optional; otherwise the source is compiled
    */
  private void handleCreate(boolean newRes, HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response, ImportData ipd) throws Exception{
    // decoder is null only on the import path, where ipd supplies the id and subType; for uploads
    // ipd is null.
    String id = decoder==null ? ipd.id : decoder.getParameter("id");
    // Only create rejects an existing id; update and import pass newRes false and overwrite.
    if(newRes && dataSourceMap.get(id) != null)
      throw new AIException("Duplicate dataSource ID",401,null);
    String subType = decoder==null ? ipd.subType : decoder.getParameter("subType");
    File[] files = configResourceFiles(id,subType);
    File sourceFile = files[0], classFile = files[1];
    String className;
    if("DRIVER".equals(subType))
      className = "aiuser."+prefDRIVER+id;
    else
      className = "aiuser."+prefWAS+id;
    File sourceBackup=null,classBackup=null;
    // Existing files are renamed to .backup so the catch block below can put them back; any older
    // backup is removed first because renameTo fails when the target exists.
    if(sourceFile.exists()){
      sourceBackup = new File(classDir,sourceFile.getName()+".backup");
      if(sourceBackup.exists()) sourceBackup.delete();
      sourceFile.renameTo(sourceBackup);
    }
    if(classFile.exists()){
      classBackup = new File(classDir,classFile.getName()+".backup");
      if(classBackup.exists()) classBackup.delete();
      classFile.renameTo(classBackup);
    }
    try{
      if(decoder != null){
        decoder.moveFile("source",sourceFile); //move the new DataSource file to sourceFile
        if(decoder.fileUploaded("class")){
          decoder.moveFile("class",classFile); //DataSource is supplied along with a class file
        }else{//compile
          if(compiler == null) throw new UnsupportedOperationException("Java Compiler not available");
          String javaVer = decoder.getParameter("javaVer");
          if(javaVer == null) javaVer = "1.5";
          // The compiler writes into classDir and returns the produced names; more than one means
          // the source declares extra classes, which this layout of one class file per id cannot
          // hold.
          String[] s = compiler.compile(new String[]{sourceFile.getName()}, classDir, javaVer);
          if(s.length>1)
            throw new IllegalArgumentException("Inner class not supported");
        }        
      }else{
        try{
          // The class and source are moved from the temp files that doImport unzipped;
          // lastModiTime -1 means the zip gave no time, so the file times are left as they are.
          IOUtils.moveFile(ipd.classTemp,classFile,true);
          IOUtils.moveFile(ipd.sourceTemp,sourceFile,true);
        }catch(IOException e){
          throw new IOException("File reName failed: "+e.getMessage());
        }
        if(ipd.lastModiTime != -1l){
          classFile.setLastModified(ipd.lastModiTime);
          sourceFile.setLastModified(ipd.lastModiTime);
        }
      }
      // A null loader makes loadOne create a new DataSourceClassLoader; a loader can define a
      // given class name only once, so replacing an id needs a fresh one.
      loadOne(className,null);//replace the old data source instance
      // Imported sources may already be encoded and are then left as they are; uploaded sources
      // are always encoded. An imported source shorter than 10 bytes makes encodedSource throw,
      // which rolls back below.
      encodeSourceFile(sourceFile,decoder==null);//===================encode the java source file
    }catch(Throwable t){//rollback; a new source leaves no files behind
      if(sourceBackup!=null && sourceBackup.exists()){
        if(sourceFile.exists()) sourceFile.delete();
        sourceBackup.renameTo(sourceFile);
      }else if(sourceFile.exists()) sourceFile.delete();
      if(classBackup!=null && classBackup.exists()){
        if(classFile.exists()) classFile.delete();
        classBackup.renameTo(classFile);
      }else if(classFile.exists()) classFile.delete();
      throw new Exception(t);
    }
    if(server.resSyncManager.syncSetted())
      server.resSyncManager.syncResource(new File[]{sourceFile,classFile},(byte)1,(byte)2);
    // History is written only when the session data array is present and a history manager is
    // available; the array is read at indexes 3 and 0.
    Object[] trans=(Object[])request.getAttribute(ServerManager.sessData);
    if((trans)!=null){
      HistoryDBManager mgr=server.getHistoryDBManager(this);
      if(mgr!=null){
        HistoryDBManager.History history;
        if(decoder==null) //import
          history = new HistoryDBManager.History(HistoryDBManager.S_DS, HistoryDBManager.T_IMPORT, id, (String)trans[3], (String)trans[0],null,null);
        else{//create or update
          byte actyp = newRes ? HistoryDBManager.T_CREATE : HistoryDBManager.T_UPDATE;
          String note=decoder.getParameter("note");
          history = new HistoryDBManager.History(HistoryDBManager.S_DS, actyp, id, (String)trans[3], (String)trans[0],null,note);
        }
        mgr.doInsert(history);
      }
    }
    // Import passes a null response and reports through doImport's return value instead.
    if(response!=null) Protocol.sendAIResponse(null,response); //writeClose
  }

  /**
   * Removes both files and any backups with no check that the id exists, then drops the map entry.
   */
  private void handleDelete(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response){
    String id = decoder.getParameter("id");
    File[] files = configResourceFiles(id,decoder.getParameter("subType"));
    File sourceFile = files[0], classFile = files[1];
    File sourceBackup = new File(classDir,sourceFile.getName()+".backup");
    File classBackup = new File(classDir,classFile.getName()+".backup");
    if(sourceFile.exists()) sourceFile.delete();
    if(classFile.exists()) classFile.delete();
    if(sourceBackup.exists()) sourceBackup.delete();
    if(classBackup.exists()) classBackup.delete();
    dataSourceMap.remove(id);
    if(server.resSyncManager.syncSetted())
      server.resSyncManager.syncResource(new File[]{sourceFile,classFile},(byte)1,(byte)3);
    Object[] trans=(Object[])request.getAttribute(ServerManager.sessData);
    if((trans)!=null){
      HistoryDBManager mgr=server.getHistoryDBManager(this);
      if(mgr!=null){
        String note=decoder.getParameter("note");
        HistoryDBManager.History history = new HistoryDBManager.History(HistoryDBManager.S_DS, HistoryDBManager.T_DELETE, id, (String)trans[3], (String)trans[0],null,note);
        mgr.doInsert(history);
      }
    }
    Protocol.sendAIResponse(null,response); //writeClose
  }

  private void handleHistory(HttpParameterDecoder decoder, HttpServletResponse response){
    // Source 1 selects data source entries, the same value handleCreate and handleDelete record
    // through HistoryDBManager.S_DS.
    String sql = "SELECT * FROM adm_history WHERE source = 1 ORDER BY t_date DESC";
    HistoryDBManager mgr=server.getHistoryDBManager(this);
    if(mgr!=null) mgr.writeHistory(sql,response);
    else   Protocol.sendAIErrorResponse(new AIException("History-DB not usable",505,null),null,response);
  }

  private void handleExport(HttpParameterDecoder decoder, HttpServletResponse response, boolean fromAIDesigner) throws IOException{
    String id = decoder.getParameter("id"), subType = decoder.getParameter("subType");
    DBMSDataSource ds = dataSourceMap.get(id);
    if(ds == null){
      // AIDesigner callers get an exception with a status code; other callers get the message as a
      // normal response.
      if(fromAIDesigner) throw new AIException("DataSource not found",404, null);
      else Protocol.sendAIResponse("DataSource not found",response);
      return;
    }
    File[] files = configResourceFiles(id,subType);
    File sourceFile = files[0], classFile = files[1];
    // The array is swapped so the class entry is written first; the loop below checks both files
    // before any zip is created.
    files[0] = classFile;
    files[1] = sourceFile;
    for(File check: files)
      if(!check.exists()){
        String msg = "File ["+check.getName()+"] not found";
        if(fromAIDesigner) throw new AIException(msg,500, null);
        else Protocol.sendAIResponse(msg,response);
        return;
      }
    File zip = File.createTempFile("exp",".zip",server.tempDir);
    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), capa));
    long time;
    byte[] buf = new byte[capa];
    for(File file: files){
      ZipEntry zip_entry = new ZipEntry(file.getName());
      if(file == classFile){
        time = file.lastModified();
        zip_entry.setTime(time);
        // The comment has the form "time|subType", e.g. "12345|DRIVER", which doImport parses back
        // into the time and the subType.
        zip_entry.setComment(Long.toString(time)+'|'+subType);
      }
      zos.putNextEntry(zip_entry);
      BufferedInputStream fbis = new BufferedInputStream(new FileInputStream(file),capa);
      int len;
      while((len = fbis.read(buf,0,capa)) != -1) zos.write(buf,0,len);
      zos.closeEntry();
      fbis.close();
    }
    zos.close();
    // The zip is a temp file in server.tempDir and is passed on to sendAIFileResponse.
    Protocol.sendAIFileResponse(zip,true,id+".zip","application/zip",response,true,true,-1);
  }

  private void handleImport(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response, boolean fromAIDesigner) throws IOException{
    String opt = decoder.getParameter("opt");
    // parameter dsZip is the zip that includes files to import
    File zip = File.createTempFile("dsExp", ".zip", server.uploadDir);
    decoder.moveFile("dsZip", zip);
    // A null result means the import succeeded; any other text is sent back as the message.
    String rmsg = doImportWrap(new ZipFile(zip),opt,request);
    zip.delete();
    if(!fromAIDesigner)
      server.setSuccessCookie(request,response);
    Protocol.sendAIResponse(rmsg,response);
  }

  /**
   * Turns any Throwable into its message, or "IOException" when it has none, and always closes the
   * zip.
   */
  private String doImportWrap(ZipFile zip, String opt, HttpServletRequest request){
    try{
      return doImport(zip,opt,request);
    }catch(Throwable t){
       String msg = t.getMessage();
       if(msg == null) msg = "IOException";
       return msg;
    }finally{//close zip, okay to continue on IOException
      try{zip.close();}catch(IOException e2){}
    }
  }

  /**
   * Reads a zip of one data source: a .class and a .java entry that share a base name, e.g.
   * DriverDataSource_sales.class and DriverDataSource_sales.java. Other extensions are skipped,
   * but their names must still match.
   */
  private String doImport(ZipFile zip, String opt, HttpServletRequest request) throws IOException{
    File classTemp=null,sourceTemp=null;
    String preid=null,id,subType=null;
    long lastModiTime=-1;
    byte[] buf = new byte[capa];
    Enumeration enu = zip.entries();
    while(enu.hasMoreElements()){
      ZipEntry entry = (ZipEntry)enu.nextElement();
      if(entry.isDirectory()) return cleanAndReturn("Directory not allowed",new File[]{classTemp,sourceTemp});
      String str = entry.getName();
      // A name with no '.' makes substring throw, which doImportWrap turns into the returned
      // message.
      id = str.substring(0,str.lastIndexOf('.'));
      // preid is the name without its extension, so the two entries must agree before anything is
      // imported.
      if(preid!=null && !preid.equals(id)){
        return cleanAndReturn("Mismatched file name",new File[]{classTemp,sourceTemp});
      }else  preid = id;
      File uploadFile;
      if(str.endsWith(".class")){
        uploadFile = classTemp = File.createTempFile("clss",null,server.uploadDir);
        lastModiTime = -1;
        String cmnt = entry.getComment();
        // subType comes only from the class entry comment. Without a comment it stays null and the
        // WAS prefix is assumed below.
        if(cmnt != null){//"<lastModiTime>|<dataSource_SubType>"
          int offset = cmnt.indexOf('|',0);
          subType = cmnt.substring(offset+1);
          try{
            lastModiTime = Long.parseLong(cmnt.substring(0,offset),10);
          }catch(NumberFormatException e){
            //ignored
          }
        }
        // A missing or unparsable time falls back to the zip entry's own time.
        if(lastModiTime == -1) lastModiTime = entry.getTime();
      }else if(str.endsWith(".java")){
        uploadFile = sourceTemp = File.createTempFile("java",null,server.uploadDir);
      }else continue;
      InputStream entryIS = zip.getInputStream(entry);
      BufferedOutputStream uploadBOS = new BufferedOutputStream(new FileOutputStream(uploadFile),capa);
      int len;
      while((len = entryIS.read(buf,0,capa)) != -1)
        uploadBOS.write(buf,0,len);
      entryIS.close(); uploadBOS.close();
    }
    File[] tmps={classTemp,sourceTemp};
    // Both entries must be present; any temp file already written is deleted.
    if(classTemp == null || sourceTemp == null){
      return cleanAndReturn("Not a zip or file missed",tmps);
    }
    // strip the class name prefix to get the data source id
    if("DRIVER".equals(subType))
      id = preid.substring(prefDRIVER.length());
    else
      id = preid.substring(prefWAS.length());
    boolean newRes = true;
    DBMSDataSource ds = dataSourceMap.get(id);
    if(ds != null){
      if("skip".equals(opt)) return cleanAndReturn("Skipped",tmps);
      // onNew imports only when the archived time is newer than the existing class file's time;
      // equal times are skipped.
      if("onNew".equals(opt) && lastModiTime <= configResourceFiles(id,subType)[1].lastModified())
        return cleanAndReturn("Skipped",tmps);
      newRes = false;
    }
    ImportData ipd = new ImportData();
    ipd.id = id;
    ipd.subType = subType;
    ipd.sourceTemp = sourceTemp;
    ipd.classTemp = classTemp;
    ipd.lastModiTime = lastModiTime;
    try{
      handleCreate(newRes,null,request,null,ipd);
    }catch(Exception e){
      return e.getMessage();
    }
    return null;
  }


  /**
   * Deletes each non-null temp file and returns the message unchanged, so callers can return it
   * directly.
   */
  private String cleanAndReturn(String msg, File[] tmps){
    for(File tmp: tmps)
        if(tmp != null) tmp.delete();
    return msg;
  }

  //Caution!!: unchecked exception might be thrown
  private String getFieldValue(Class c, String fn) throws Exception{
    Field f = c.getDeclaredField(fn);
    f.setAccessible(true); //Exception thrown here
    // Passing null to get means only static fields can be read.
    return (String)f.get(null); //Exception thrown also
  }

  /**
   * Returns the source file at index 0 and the class file at index 1. Any subType other than
   * "DRIVER", including null, selects the WAS prefix.
   */
  private File[] configResourceFiles(String id, String subType){
    File[] files = new File[2];
    if("DRIVER".equals(subType)){
      files[0] = resourceFile(prefDRIVER+id+".java");
      files[1] = resourceFile(prefDRIVER+id+".class");
    }else{
      files[0] = resourceFile(prefWAS+id+".java");
      files[1] = resourceFile(prefWAS+id+".class");
    }
    return files;
  }

  /**
   * Rejects names whose canonical parent is not classDir. E.g. id "a/b" gives the parent
   * DriverDataSource_a, not classDir, so the request fails with IllegalArgumentException.
   */
  private File resourceFile(String name){
    File f = new File(classDir,name);
    try{
      File parent = f.getCanonicalFile().getParentFile();
      if(parent == null || !parent.equals(classDir.getCanonicalFile()))
        throw new IllegalArgumentException("Invalid dataSource ID");
    }catch(IOException e){
      throw new IllegalArgumentException("Invalid dataSource ID");
    }
    return f;
  }

  private void loadAll(){
    // One loader is shared across startup, since each class name is defined only once in it.
    DataSourceClassLoader cl = new DataSourceClassLoader(classDir,contextLoader);
    String[] classFiles = classDir.list();
    // list returns null when classDir does not exist, so there is nothing to load.
    if(classFiles == null) return;
    for(String str:classFiles)
      if(str.endsWith(".class"))
        try{ loadOne("aiuser."+str.substring(0,str.length()-6),cl);
        }catch(Throwable t){
          // A class that fails to load is logged and skipped, so one bad data source does not stop
          // the rest.
          AIServer.serverLogger().error("DBMSDataSourceManager.loadAll",-1,t.getMessage(),t);
        }
  }

  /**
    * @param fcn the full class name
    * @param cl if null, a DataSourceClassLoader will be used
    */
  private void loadOne(String fcn, ClassLoader cl)throws Throwable{
    if(cl == null)
      cl = new DataSourceClassLoader(classDir,contextLoader);
    Class c = cl.loadClass(fcn); //might throws Throwable
    // fcn.substring(7) removes "aiuser.", e.g. "aiuser.WASDataSource_x" becomes the file
    // WASDataSource_x.java; a class without its source is refused.
    File sourceFile = new File(classDir,fcn.substring(7)+".java");
    if(!sourceFile.exists())
      throw new IllegalStateException("Source file not found; "+sourceFile.getName());
    DBMSDataSource ds = (DBMSDataSource)c.getConstructor().newInstance();
    // The id is everything after the first '_', e.g. "aiuser.DriverDataSource_sales" gives
    // "sales".
    String id = fcn.substring(fcn.indexOf('_',0)+1);
    DBMSDataSource old = dataSourceMap.put(id,ds);
    // When an id changes kind, the old kind's files are renamed to .backup, so loadAll no longer
    // finds two class files for the same id.
    if(old != null){//check old and new type
      String className = null, oldClassName = old.getClass().getName();
      if(fcn.startsWith("aiuser.DriverDataSource")){
        if(oldClassName.startsWith("aiuser.WASDataSource"))//prepare backup
          className = oldClassName.substring(7);
      }else if(oldClassName.startsWith("aiuser.DriverDataSource"))//prepare backup
        className = oldClassName.substring(7);
      if(className != null){
        String[] oldClassResNames={className+".class", className+".java"};
        for(String res: oldClassResNames){
          try{
            File oldRes = new File(classDir,res);
            if(oldRes.exists()){
              File backup = new File(classDir,res+".backup");
              if(backup.exists())
                backup.delete();
              oldRes.renameTo(backup);
            }
          }catch(SecurityException e){
            //ignored
          }
        }
      }
    }
  }

  //=======================Encode/Decode====================================///

  private void encodeSourceFile(File sourceFile, boolean indirect){
    byte[] src;
    try{ src = IOUtils.readFile(sourceFile);
    }catch(Exception e){ return; } //IOException or IllegalArgumentException

    // For imports, a source whose last five bytes are already zero counts as encoded and is kept.
    if(indirect && encodedSource(src)) return;
    //-------------------------------------------------------------
    long origModiTime = sourceFile.lastModified();
    File tmp = new File(classDir,sourceFile.getName()+".tmp");
    if(tmp.exists()) tmp.delete();
    boolean recover = false;
    try{
      // The plain source is kept as .tmp until the encoded file is written, and is renamed back if
      // encoding or writing fails; the file time is kept in both cases.
      if(sourceFile.renameTo(tmp)){
        recover = true;
        AIEncryptor enc = new AIEncryptor(5698);
        src = enc.encrypt(src);
        // Arrays.copyOf pads with five zero bytes, which is the marker that encodedSource checks
        // and decodeSourceFile strips.
        src = Arrays.copyOf(src,src.length+5);
        IOUtils.writeFile(sourceFile,src,false);
        sourceFile.setLastModified(origModiTime);
        recover = false;
      }
    }catch(Exception anye){
      if(recover && tmp.renameTo(sourceFile))
        sourceFile.setLastModified(origModiTime);
    }finally{
      if(tmp.exists())
        tmp.delete();
    }
  }

  private String decodeSourceFile(File file) throws IOException{
    byte[] plain = IOUtils.readFile(file);
    // Files without the marker are returned as plain UTF-8 text.
    if(encodedSource(plain)){
      plain = Arrays.copyOf(plain,plain.length-5);
      AIEncryptor dec = new AIEncryptor(5698);
      plain = dec.decrypt(plain);
    }
    return new String(plain,"UTF-8");
  }

  /**
   * True when the last five bytes are all zero. Inputs shorter than 10 bytes throw, so tiny files
   * count as neither form.
   */
  private boolean encodedSource(byte[] plain){
    if(plain.length < 10)
      throw new IllegalArgumentException("Not a dataSource file");
    for(int i=plain.length-1,stop=i-5; i>stop; i--)
      if(plain[i] != 0) return false;
    return true;
  }

  //=======================Nested====================================///

  private static class DataSourceClassLoader extends ClassLoader{
    private final File classDir;
    private DataSourceClassLoader(File classDir, ClassLoader parent){
      super(parent);
      this.classDir = classDir;
    }

    /**
     * Only aiuser classes are read from classDir and defined here; all other names go to the
     * parent. There is no cache, so asking one loader for the same aiuser class twice fails.
     */
    @Override
    public Class loadClass(String s)throws ClassNotFoundException{
      if(!s.startsWith("aiuser.")) return super.loadClass(s);
      byte[] bytes;
      try{
        bytes = IOUtils.readFile(new File(classDir,s.substring(7)+".class"));
        return defineClass(s,bytes,0,bytes.length);
      }catch(Throwable t){
        t.printStackTrace();
        // Read and define errors are printed and turned into ClassNotFoundException, which loadOne
        // and loadAll report.
        throw new ClassNotFoundException(t.getMessage());
      }
    }
  }

  /**
   * Carries the unzipped temp files, the id, the subType and the archived time from doImport to
   * handleCreate; lastModiTime -1 means no time was given.
   */
  private static class ImportData{
    private String id;
    private String subType;
    private File sourceTemp;
    private File classTemp;
    private long lastModiTime;
  }
}
