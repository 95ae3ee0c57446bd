/*
 * Holds the metadata of one report file, read from the head of that file when it is constructed.
 * The constructor stores the id, modification time and revised flag, then lets configMetaField
 * scan the file. A second line starting with "<!--<" yields only a title. Otherwise a "<Meta"
 * block is gathered and parsed by configMetaField2 into creator, time, title, version, ids, note
 * and an Update history list. compareTo sorts newest first, and any read or parse failure leaves
 * the unset fields null.
 */
package valtator.server.admin.report;

import valtator.server.util.Jdom2Parser;
import valtator.server.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

public class ReportInfo implements Comparable{
	final String reportID;
	final long modTime;
	final boolean revised;
	String title;
	String creator;
	String ctime;
	String dVersion;
	String dsIDs;
	String note;
	List<Update> updateList;
	Category category;
	
	ReportInfo(String reportID, long modTime, boolean revised, File rptFile){
		this.reportID = reportID;
		this.modTime = modTime;
		this.revised = revised;
		if(rptFile!=null) configMetaField(rptFile);
	}
	
	/**
	 * Orders by descending modTime so sorted lists put the newest report first, e.g. 200 against
	 * 100 returns -1; an argument that is not a ReportInfo throws ClassCastException.
	 */
	public int compareTo(Object o){
		ReportInfo rptInfo = (ReportInfo)o;
		if(modTime<rptInfo.modTime) return 1;
		if(modTime>rptInfo.modTime) return -1;
		return 0;
	}
	
	private void configMetaField(File rptFile){
		BufferedReader reader = null;
		String str;
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(rptFile), "UTF-8"), 512);
			// The first line is skipped unread; every check below looks only at the second and
			// later lines.
			reader.readLine();
			str = reader.readLine();
			// A file with fewer than two lines gives a null str here, and the resulting
			// NullPointerException is swallowed by the outer catch.
			if(str.startsWith("<!--<")) {
				// title is the text between the second '<' and the following '>'
				try{
					// Index 4 is the '<' right after "<!--", so "<!--<Sales>" gives idx 4, idx2 10
					// and the title "Sales".
					int idx = str.indexOf('<', 4);
					if(idx!=-1){
						int idx2 = str.indexOf('>', idx+1);
						if(idx2!=-1){
							title = Utils.escapeToAttrValues(str.substring(idx+1, idx2));
						}
					}
				}catch(Exception ex){
				}
				// Files in this comment form carry only a title, so no Meta parsing follows.
				return;
			}
				
			boolean found = false;
			// Only the third to twelfth lines are searched; a file that ends sooner throws on the
			// null line and nothing is set.
			for(int i=0; i<10; i++){
				str = reader.readLine();
				if(str.startsWith("<Meta")){
					found = true;
					break;
				}
			}
			if(!found) return;
	
			StringBuilder strBuf = new StringBuilder(512);
			strBuf.append(str);
			// The closing line must come within 100 more lines, otherwise no field is set.
			for(int i=0; i<100; i++){
				str = reader.readLine();
				if(str==null) return;
				strBuf.append(str);
				if(str.startsWith("</Meta>")){
					configMetaField2(strBuf.toString());
					return;
				}
			}
			
		}catch(Exception ex){
		}finally{
			if(reader!=null) try{ reader.close(); }catch(IOException ex){}
		}
	}
	
	private void configMetaField2(String metaStr){
		try{
			// readLine drops line terminators and nothing is appended between lines, so line
			// breaks inside attribute values do not reach the parser.
			Document doc = Jdom2Parser.parse(new StringReader(metaStr));
			Element metaElem = doc.getRootElement();
			creator = metaElem.getAttributeValue("creator");
			ctime = metaElem.getAttributeValue("ctime");
			title = metaElem.getAttributeValue("title");
			if(title!=null) title = Utils.escapeToAttrValues(title);
			dVersion = metaElem.getAttributeValue("dVer");
			dsIDs = metaElem.getAttributeValue("dsIDs");
			note = metaElem.getAttributeValue("note");
			if(note!=null) note = Utils.escapeMultiLineText(note);
			
			Element historyElem = metaElem.getChild("History");
			if(historyElem!=null){
				List upList = historyElem.getChildren("Up");
				// updateList stays null when there is no History element or it has no Up child, so
				// readers must handle null.
				if(!upList.isEmpty()){
					updateList = new LinkedList<Update>();
					Iterator<Element> it = upList.iterator();
					while(it.hasNext()){
						Element upElem = it.next();
						Update update = new Update(upElem.getAttributeValue("U"), upElem.getAttributeValue("T"), upElem.getAttributeValue("C"));
						updateList.add(update);
					}
				}
			}
		
		}catch(Exception ex){
		}
	}

	
	static class Update{
		final String updator;
		final String utime;
		final String comment;
		
		private Update(String updator, String utime, String comment){
			this.updator = updator;
			this.utime = utime;
			if(comment!=null) comment = Utils.escapeMultiLineText(comment);
			this.comment = comment;
		}
	}
}
