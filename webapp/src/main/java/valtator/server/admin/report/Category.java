/*
 * Keeps a tree of named report categories in step with a JDOM element tree: each Category holds
 * its ReportInfo list and child categories next to the ReportList and CategoryList elements under
 * its node, and the mutators change both sides together. One constructor loads an existing
 * element, dropping Report entries whose id is absent from the map and adding any missing list
 * elements; the other builds a new subtree. Adding a report sets its category back-pointer. The
 * encode methods write XML text to an OutputStream through a shared StringBuilder.
 */
package valtator.server.admin.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Element;

class Category {
	
	String name;
	final Element node;
	
	private final LinkedList<ReportInfo> reportList;
	private final Element reportListEle;
	private final List<Category> categoryList;
	private final Element categoryListEle;
	
	Category(Element ele, Map<String,ReportInfo> reportMap) {
		
		this.node = ele;
		name = ele.getAttributeValue("name");
		
		reportList = new LinkedList();
		
		Element e = ele.getChild("ReportList");
		if(e == null) {
			e = new Element("ReportList");
			ele.addContent(e);
		}
		else {
			// iter.remove deletes the stale Report element from the document itself, not just from
			// the in-memory list.
			Iterator<Element> iter = e.getChildren("Report").iterator();
			while(iter.hasNext()) {
				Element rele = iter.next();
				ReportInfo rinf = reportMap.get(rele.getAttributeValue("id"));
				if(rinf == null) {
					iter.remove();
				}
				else {
					rinf.category = this;
					reportList.add(rinf);
				}
			}
			if(! reportList.isEmpty()) {
				// Loaded reports are ordered by ReportInfo's natural order.
				Collections.sort(reportList);
			}
		}
		reportListEle = e;
		
		categoryList = new LinkedList();
		
		e = ele.getChild("CategoryList");
		if(e == null) {
			e = new Element("CategoryList");
			ele.addContent(e);
		}
		else {
			Iterator<Element> iter = e.getChildren("Category").iterator();
			while(iter.hasNext()) {
				Element cele = iter.next();
				// Recursion builds the whole subtree, with each child sharing the same report map.
				categoryList.add(new Category(cele, reportMap));
			}
		}
		categoryListEle = e;
		
	}
	
	Category(String name) {
		
		this.name = name;
		
		this.node = new Element("Category").setAttribute("name", name);
		
		reportList = new LinkedList();
		categoryList = new LinkedList();
		
		reportListEle = new Element("ReportList");
		categoryListEle = new Element("CategoryList");
		
		node.addContent(reportListEle);
		node.addContent(categoryListEle);
	}
	
	/**
	 * The element is always appended at the end of ReportList, so element order can differ from
	 * list order.
	 */
	void addReport(ReportInfo ri, boolean insert) {
		
		addReportInfo(ri, insert);
		
		Element e = new Element("Report");
		e.setAttribute("id", ri.reportID);
		reportListEle.addContent(e);
	}
	
	private void addReportInfo(ReportInfo ri, boolean insert) {
		
		// With insert, the new report goes before the first entry whose modTime is not greater
		// than its own, which keeps a newest-first list in order; e.g. list 30,20,10 plus a new 20
		// gives 30, new 20, 20, 10, and a report older than all goes last.
		if(insert) {
			if(! reportList.isEmpty()) {
				boolean inserted = false;
				ListIterator<ReportInfo> iter = reportList.listIterator();
				ReportInfo _ri;
				while(iter.hasNext()) {
					_ri = iter.next();
					if(ri.modTime >= _ri.modTime) {
						iter.previous();
						iter.add(ri);
						inserted = true;
						break;
					}
				}
				if(! inserted) {
					reportList.add(ri);
				}
			}
			else {
				reportList.add(ri);
			}
		}
		else {
			// Without insert, the report goes first regardless of modTime.
			reportList.addFirst(ri);
		}
		ri.category = this;
	}
	
	boolean deleteReport(ReportInfo ri) {
		return removeReport(ri.reportID) != null;
	}
	
	/**
	 * Depth-first search; it stops at the first category that held the report.
	 */
	boolean deleteReportDeeply(ReportInfo ri) {
		if(deleteReport(ri))  return true;
		if(categoryList.isEmpty()) {
			return false;
		}
		for(Category cat : categoryList) {
			if(cat.deleteReportDeeply(ri)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first matching report and returns {ReportInfo, its Element or null}, or
	 * null when the id is not in this category's own list.
	 */
	private Object[] removeReport(String id) {
		
		Object[] array = null;
		Iterator<ReportInfo> riter = reportList.iterator();
		ReportInfo ri;
		Iterator<Element> ereiter;
		Element e;
		while(riter.hasNext()) {
			ri = riter.next();
			if(id.equals(ri.reportID)) {
				
				riter.remove();
				
				e = null;
				ereiter = reportListEle.getChildren("Report").iterator();
				while(ereiter.hasNext()) {
					e = ereiter.next();
					if(id.equals(e.getAttributeValue("id"))) {
						ereiter.remove();
						break;
					}
					e = null;
				}
				
				array = new Object[]{ri, e};
				
				break;
			}
		}
		return array;
	}
	
	void moveReportsTo(String idJoined, Category targetCategory) {
		
		// Ids are '|'-separated, e.g. "r1|r2"; ids not held directly by this category are skipped.
		StringTokenizer st = new StringTokenizer(idJoined, "|");
		Object[] o;
		while(st.hasMoreTokens()) {
			o = removeReport(st.nextToken());
			if(o != null && o[1] != null) {
				targetCategory.addReportInfo((ReportInfo)o[0], true);
				targetCategory.reportListEle.addContent((Element)o[1]);
			}
		}
	}
	
	/**
	 * Reports are reinserted by modTime, then the elements are moved in document order.
	 */
	void moveAllReportsTo(Category targetCategory) {
		
		Iterator<ReportInfo> riter = reportList.iterator();
		ReportInfo ri;
		while(riter.hasNext()) {
			ri = riter.next();
			riter.remove();
			targetCategory.addReportInfo(ri, true);
		}
		
		Iterator<Element> eliter = reportListEle.getChildren("Report").iterator();
		Element e;
		while(eliter.hasNext()) {
			e = eliter.next();
			eliter.remove();
			targetCategory.reportListEle.addContent(e);
		}
		
	}
	
	/**
	 * The path joins names with '|', e.g. root "A" with child "B" gives "A|B"; null means the
	 * report is in neither this category nor any descendant.
	 */
	String getCategoryPathDeeply(ReportInfo ri, String parentPath) {
		
		String path = name;
		if(parentPath != null) {
			path = parentPath +"|"+ name;
		}
		
		if(reportList.contains(ri)) {
			return path;
		}
		if(categoryList.isEmpty()) {
			return null;
		}
		String _path;
		for(Category cat : categoryList) {
			_path = cat.getCategoryPathDeeply(ri, path);
			if(_path != null) {
				return _path;
			}
		}
		return null;
	}
	
	void rename(String newName) {
		name = newName;
		node.setAttribute("name", name);
	}
	
	Category findChild(String name) {
		if(categoryList.isEmpty()) {
			return null;
		}
		for(Category cat : categoryList) {
			if(name.equals(cat.name)) {
				return cat;
			}
		}
		return null;
	}
	
	Category createChild(String name) {
		Category cat = new Category(name);
		addChild(cat);
		return cat;
	}
	
	/**
	 * A clashing name gets "-1" appended until unique, e.g. "X" becomes "X-1", then "X-1-1".
	 */
	void addChild(Category cat) {
		boolean renamed = false;
		String name = cat.name;
		while(findChild(name) != null) {
			name += "-1";
			renamed = true;
		}
		if(renamed) {
			cat.rename(name);
		}
        categoryList.add(cat);
		categoryListEle.addContent(cat.node);
	}
	
	/**
	 * With failIfNonEmpty, a category that still holds reports or children is refused with
	 * UnsupportedOperationException and nothing is removed.
	 */
	void removeChild(Category cat, boolean failIfNonEmpty) {
		if(failIfNonEmpty && ! cat.isEmpty()) {
			throw new UnsupportedOperationException();
		}
		categoryList.remove(cat);
		categoryListEle.removeContent(cat.node);
	}
	
	boolean isEmpty() {
		return (reportList.isEmpty() && categoryList.isEmpty());
	}
	
	void encodeDeeply(StringBuilder buf, OutputStream out) throws IOException {
		
		buf.append("<Category name='").append(escapeAttr(name)).append("'");
		
		// A category with no reports and no children is written as a self-closing tag.
		if(isEmpty()) {
			buf.append("/>\n");
			return;
		}
		buf.append(">\n");
		
		if(! reportList.isEmpty()) {
			encodeReportList(buf, out);
		}
		if(! categoryList.isEmpty()) {
			buf.append("<CategoryList>\n");
			for(Category child : categoryList) {
				child.encodeDeeply(buf, out);
			}
			buf.append("</CategoryList>\n");
		}
		
		buf.append("</Category>\n");
	}
	
	void encodeBaseCategory(StringBuilder buf, OutputStream out) throws IOException {
		
		// Writes only this category's own reports under an empty name; child categories are left
		// out.
		buf.append("<BaseCategory name=''>\n");
		
		if(! reportList.isEmpty()) {
			encodeReportList(buf, out);
		}
		
		buf.append("</BaseCategory>\n");
	}
	
	private void encodeReportList(StringBuilder buf, OutputStream out) throws IOException {
		
		buf.append("<ReportList>\n");
		
		for(ReportInfo ri : reportList) {
			
			buf.append("<Report id='").append(escapeAttr(ri.reportID));
			if(ri.title != null) {
				buf.append("' title='").append(escapeAttr(ri.title));
			}
			buf.append("' modTime='").append(ri.modTime);
			buf.append("'/>\n");
			
			// The buffer is flushed to out after each report, so everything appended after the
			// last report, including any outer tags, stays in buf for the caller to write.
			out.write(buf.toString().getBytes("UTF-8"));
			buf.setLength(0);
		}
		
		buf.append("</ReportList>\n");
	}
	
	/**
	 * Escapes the five XML special characters for use inside a single-quoted attribute; null is
	 * returned unchanged.
	 */
	private static String escapeAttr(String s) {
		if(s == null)  return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0, len = s.length(); i < len; i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");  break;
				case '>':  sb.append("&gt;");  break;
				case '\'': sb.append("&apos;");  break;
				case '"':  sb.append("&quot;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
