/*
 * Maintains the report-category tree in an XML document that serves as the in-memory store.
 * Category objects are built over that document's elements: one base category plus a list of
 * top-level categories, each addressed by a "|"-joined path. Every mutating method finds its
 * targets with findCategory, changes the Category tree and the document together, then calls
 * writeToFileAnyway. That call rewrites the whole file and, when a sync is set, hands it to the
 * resource sync. handleTask is the synchronized HTTP entry point: it checks authority, dispatches
 * list, history, create, rename and delete jobs, and records changes in the history database when
 * a session is present. The other package methods, used for report syncing and moves, do not take
 * this lock themselves.
 */
package valtator.server.admin.report;

import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.admin.HistoryDBManager;
import valtator.server.admin.ServerManager;
import valtator.server.util.Jdom2Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/** Manager of report-category and report-list. */
class CategoryManager {
    /**
     * Supplies the authority checks, the history database and the resource sync manager used after
     * each file write.
     */
    private final AIServer server;

    /** The category XML file. */
    private final File categoryFile;
    /** Files handed to the resource sync. */
    private final File[] updateFiles;
    /** The category root document. */
    private final Document categoryDoc;

    /** The root element. */
    private final Element rootElement;

    /** The base category. */
    private final Category baseCategory;
    /** The list of top categories. */
    private final List<Category> topList;

    /**
     * Element names of the category XML document.
     */
    static final String NM_Category = "Category";
    static final String NM_Report = "Report";
    static final String NM_RepList = "ReportList";
    static final String NM_CatList = "CategoryList";
    /**
     * Separator between category names in a path. For example, "Sales|Monthly" names child Monthly
     * of top category Sales. It also separates the report ids given to moveReportsTo.
     */
    static final String CAT_Sep = "|";

    /**
     * The root must hold exactly one element of this name; otherwise initDocument discards the
     * stored file.
     */
    private static final String NM_BaseCategory = "BaseCategory";

    /**
     * initDocument must run first, because rootElement, the base category and every top Category
     * are built from its nodes. Each top-level Category element becomes one entry of topList, in
     * document order.
     */
    CategoryManager(AIServer server, File categoryFile, Map<String, ReportInfo> reportMap) throws Exception {
        this.server = server;
        this.categoryFile = categoryFile;
        this.updateFiles = new File[1];
        updateFiles[0] = categoryFile;

        categoryDoc = initDocument(reportMap);
        rootElement = categoryDoc.getRootElement();
        baseCategory = new Category(rootElement.getChild(NM_BaseCategory), reportMap);
        topList = new LinkedList<Category>();
        for (Element catNode : rootElement.getChildren(NM_Category)) {
            topList.add(new Category(catNode, reportMap));
        }

        // Writes the loaded or freshly built document back at once, which also triggers a sync
        // when one is set. A write failure makes the constructor throw.
        writeToFileAnyway();
    }

// non-Sync
    /** Returns the base category (for REPORT). */
    Category getBaseCategory() {
        return this.baseCategory;
    }

// non-Sync
    private void addTopCategory(Category category) {
        // Makes the name unique among top categories by appending "-1" until no match is found.
        // For example, if "Sales" and "Sales-1" both exist, the new one becomes "Sales-1-1".
        boolean renamed = false;
        String newName = category.name;
        while (findTopCategory(newName) != null) {
            newName = newName + "-1";
            renamed = true;
        }
        if (renamed) {
            category.rename(newName);
        }
        topList.add(category);
        // Keeps the XML tree in step with topList so the next write persists the category; the
        // node is appended after the existing top categories.
        rootElement.addContent(category.node);
    }

// non-Sync
    private void deleteTopCategory(Category category) {
        // Detaches both the list entry and the node, so moveCategory can attach the same Category
        // elsewhere.
        topList.remove(category);
        this.rootElement.removeContent(category.node);
    }

// non-Sync
    private Category createCategory(final String parentPath, final String name) {
        // A null parentPath creates a top-level category, whose name may be changed by
        // addTopCategory. Otherwise the parent must exist, or null is returned and nothing is
        // written.
        if (name == null) {
            throw new IllegalArgumentException("Category name is null");
        }

        Category newCat;
        if (parentPath == null) {
            newCat = new Category(name);
            addTopCategory(newCat);
        } else {
            Category[] couple = findCategory(parentPath);
            if (couple == null) {
                return null;
            }
            newCat = couple[0].createChild(name);
        }

        writeToFileAnyway();
        return newCat;
    }

// non-Sync
    // return: deleted category-name or throw Exception
    private String deleteCategory(final String path) {
        // Throws IllegalArgumentException for a null or unknown path and
        // UnsupportedOperationException when isEmpty reports false. Only on success is the file
        // rewritten.
        if (path == null) {
            throw new IllegalArgumentException();
        }
        Category[] couple = findCategory(path);
        if (couple == null) {
            throw new IllegalArgumentException();
        }

        if (! couple[0].isEmpty()) {
            throw new UnsupportedOperationException();
        }

        String deletedName = couple[0].name;
        Category parent = couple[1];
        // A null parent means a top-level category. The delete passes true to removeChild, whereas
        // the moves pass false.
        if (parent == null) {
            deleteTopCategory(couple[0]);
        } else {
            parent.removeChild(couple[0], true);
        }
        writeToFileAnyway();
        return deletedName;
    }

// non-Sync
    // return: old name
    private String renameCategory(String path, String newName) {
        if (path == null || newName == null) {
            throw new IllegalArgumentException();
        }
        Category[] couple = findCategory(path);
        if (couple == null) {
            throw new IllegalArgumentException();
        }

        // Duplicates are checked only among siblings: top categories, or the children of the same
        // parent. Renaming to the current name also counts as a duplicate, since the category
        // finds itself.
        boolean dup = false;
        if (couple[1] == null) {
            dup = findTopCategory(newName) != null;
        } else {
            dup = couple[1].findChild(newName) != null;
        }
        if (dup) {
            throw new IllegalArgumentException("Duplicate name");
        }

        String oldName = couple[0].name;
        couple[0].rename(newName);
        writeToFileAnyway();
        return oldName;
    }

// non-Sync
    // return: specified ones moved-name
    String moveCategory(String src, String destParent) {
        // The returned name may differ from the source's last path element. For example, moving
        // "A|Sales" to top level while a top "Sales" exists makes it "Sales-1".
        if (src == null) {
            throw new IllegalArgumentException();
        }
        Category[] couple = findCategory(src);
        if (couple == null) {
            throw new IllegalArgumentException();
        }

        // A null destParent means top level, which is rejected when the category is already there.
        if (destParent == null) {
            if (couple[1] == null) {
                throw new IllegalArgumentException();
            }
            couple[1].removeChild(couple[0], false);
            addTopCategory(couple[0]);
        } else {
            Category[] destParCouple = findCategory(destParent);
            if (destParCouple == null) {
                throw new IllegalArgumentException();
            }
            // Moving a category to the parent it already has is rejected.
            if (destParCouple[0] == couple[1]) {
                throw new IllegalArgumentException();
            }
            // The source is detached from its old place before addChild attaches it under the
            // destination.
            if (couple[1] == null) {
                deleteTopCategory(couple[0]);
            } else {
                couple[1].removeChild(couple[0], false);
            }
            destParCouple[0].addChild(couple[0]);
        }

        writeToFileAnyway();
        return couple[0].name;
    }

// non-Sync
    void moveReportsTo(String src, String reportIds /*CAT_Sep splited*/, String dest) {
        // A null src or dest stands for the base category; any other path must exist, or
        // IllegalArgumentException is thrown.
        Category srcCat = null;
        if (src == null) {
            srcCat = baseCategory;
        } else {
            Category[] couple = findCategory(src);
            if (couple == null) {
                throw new IllegalArgumentException();
            }
            srcCat = couple[0];
        }

        Category destCat = null;
        if (dest == null) {
            destCat = baseCategory;
        } else {
            Category[] couple = findCategory(dest);
            if (couple == null) {
                throw new IllegalArgumentException();
            }
            destCat = couple[0];
        }

        // Same source and destination: no change and no file write.
        if (srcCat == destCat) { //do nothing
            return;
        }

        // A null reportIds moves every report; otherwise the "|"-separated ids are handed to the
        // source category.
        if (reportIds == null) {
            srcCat.moveAllReportsTo(destCat);
        } else {
            srcCat.moveReportsTo(reportIds, destCat);
        }
        writeToFileAnyway();
    }

    /** For Syncing 'localres' report. */
// non-Sync
    String getCategoryPath(ReportInfo reportInfo) {
        // The base category is searched first, and an empty path found there yields null. The top
        // categories are then searched deeply, and the first non-null path wins.
        String path = baseCategory.getCategoryPathDeeply(reportInfo, null);
        if (path != null && path.isEmpty()) {
            return null;
        }
        for (Category cat : topList) {
            path = cat.getCategoryPathDeeply(reportInfo, null);
            if (path != null) {
                return path;
            }
        }
        return null;
    }

// non-Sync
    /** For Syncing 'localres' report. */
    void addReport(ReportInfo reportInfo, String catPath, boolean hidden) {
        // Unlike moveReportsTo, an unknown catPath does not throw; the report falls back to the
        // base category.
        Category cat = null;
        if (catPath == null) {
            cat = this.baseCategory;
        } else {
            Category[] couple = findCategory(catPath);
            cat = (couple == null) ? this.baseCategory : couple[0];
        }
        cat.addReport(reportInfo, hidden);
        writeToFileAnyway();
    }

// non-Sync
    /** For Syncing 'localres' report. */
    void updateReport(ReportInfo reportInfo, ReportInfo oldReportInfo, String catPath, boolean hidden) {
        Category cat = null;
        if (catPath == null) {
            cat = this.baseCategory;
        } else {
            Category[] couple = findCategory(catPath);
            cat = (couple == null) ? this.baseCategory : couple[0];
        }
        // The old entry is removed from the category recorded in oldReportInfo before the new one
        // is added to the target, so the report can change category in one call.
        oldReportInfo.category.deleteReport(oldReportInfo);
        cat.addReport(reportInfo, hidden);
        writeToFileAnyway();
    }

// non-Sync
    /** For Syncing 'localres' report. */
    void deleteReport(ReportInfo reportInfo) { // only remove relation
        // Searches the base category, then each top category. The search stops after the first
        // removal, and the file is written only when something was removed.
        if (baseCategory.deleteReportDeeply(reportInfo)) {
            writeToFileAnyway();
            return;
        }
        for (Category cat : topList) {
            if (cat.deleteReportDeeply(reportInfo)) {
                writeToFileAnyway();
                return;
            }
        }
    }

// non-Sync
    // return symbol[categoryObject, parentCategoryObject]
    private Category[] findCategory(String path) {
        // A path without "|" is looked up among top categories only, and its parent slot is null.
        if (path.indexOf(CAT_Sep, 0) == -1) {
            Category cat = findTopCategory(path);
            return (cat == null) ? null : new Category[] {cat, null};
        }

        // Walks one level per token. For "A|B|C" it takes top A, child B of A, then child C of B,
        // and returns {C, B}. StringTokenizer skips empty tokens, so "A||B" resolves like "A|B".
        StringTokenizer st = new StringTokenizer(path, CAT_Sep);
        String token = st.nextToken();
        Category cat = findTopCategory(token);
        if (cat == null) {
            return null;
        }
        Category parentCat = cat;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            parentCat = cat;
            cat = parentCat.findChild(token);
            if (cat == null) {
                return null;
            }
        }
        return new Category[] {cat, parentCat};
    }

// non-Sync
    private Category findTopCategory(String name) {
        // Exact, case-sensitive name match; the first match in topList wins.
        for (Category cat : topList) {
            if (name.equals(cat.name)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Returns the stored document only when its root is ReportCategories with exactly one base
     * category. Any exception while parsing is caught and leads to the fresh document below.
     */
    private Document initDocument(Map<String, ReportInfo> reportMap) throws Exception {
        final String rootName = "ReportCategories";
        try {
            Document doc = Jdom2Parser.parse(categoryFile);
            if (doc.getRootElement().getName().equals(rootName) &&
                doc.getRootElement().getChildren(NM_BaseCategory).size() == 1) {
                return doc;
            }
        } catch (Exception e) {
        }

        // The fresh document has one base category with an empty name, holding every report id
        // from reportMap in the map's key order, and it overwrites the file.
        Element baseCatEl = new Element(NM_BaseCategory).setAttribute("name", "");
        Element repListEl = new Element(NM_RepList);
        for (String id : reportMap.keySet()) {
            repListEl.addContent(new Element(NM_Report).setAttribute("id", id));
        }
        baseCatEl.addContent(repListEl);
        Element rootElement = new Element(rootName);
        rootElement.addContent(baseCatEl);

        // Parses the written file back, so the document in use matches what is on disk.
        this.writeToFile(new Document(rootElement));
        return Jdom2Parser.parse(categoryFile);
    }

// non-Sync
    /** Writes category-info. <br>
     * This document will be used as a main memory also. <br>
     * In order to make it a reliable state, whenever a category is modified, a repository is written in XML file.
     */
    void writeToFileAnyway() { // name should be expressed all-of.
        // Turns an IOException into an unchecked IllegalStateException, so callers abort after the
        // in-memory change but before the sync.
        try {
            writeToFile(null);
        } catch (IOException e) {
            throw new IllegalStateException("Category file not written; " + e, e);
        }

        // The sync runs only after the write succeeded.
        if (server.resSyncManager.syncSetted()) {
            server.resSyncManager.syncResource(updateFiles, (byte)3, (byte)2);
        }
    }

// non-Sync
    /** The standard xml output method; writes the given document, or the category document if null. */
    private void writeToFile(Document doc) throws IOException {
        // A null argument selects the live category document; initDocument passes its new document
        // instead.
        if (doc == null) {
            doc = categoryDoc;
        }
        // FileOutputStream truncates the file, so the whole document is rewritten each time. The
        // "\n" separator makes the output identical on every platform.
        try (FileOutputStream fos = new FileOutputStream(categoryFile)) {
            Format format = Format.getPrettyFormat();
            format.setLineSeparator("\n");
            XMLOutputter xmlOutputter = new XMLOutputter(format);
            xmlOutputter.output(doc, fos);
        }
    }

    /** params: job, decoder(null possible), request, response, fromAIDesigner. */
    synchronized void handleTask(String job, HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response, boolean fromAIDesigner) throws Exception {
        // Read jobs ("list", "dbHistory") use the authority check with -1. Every other job needs
        // ROLE_CATEGORY. A job other than create, rename or delete passes that check but sends no
        // response.
        if ("list".equals(job)) {
            server.testAuthority(-1, request);
            handleList(decoder, response);
            return;
        }
        if ("dbHistory".equals(job)) {
            server.testAuthority(-1, request);
            handleHistory(response);
            return;
        }

        // Write-Task
        server.testAuthority(ServerManager.ROLE_CATEGORY, request);
        if ("create".equals(job)) {
            handleCreate(decoder, request, response);
        } else if ("rename".equals(job)) {
            handleRename(decoder, request, response);
        } else if ("delete".equals(job)) {
            handleDelete(decoder, request, response);
        }
    }

    private void handleCreate(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response) {
        final String reqName = decoder.getParameter("name");
        Category cat = createCategory(decoder.getParameter("parentPath"), reqName);
        if (cat == null) {
            throw new IllegalArgumentException("Non-existent parentPath");
        }
        String newName = null;
        // The response carries the category's final name only when addTopCategory changed it;
        // otherwise it carries null.
        if (! cat.name.equals(reqName)) {
            newName = cat.name;
        }

        Object[] sessionData = (Object[]) request.getAttribute(ServerManager.sessData);
        if (sessionData != null) {
            HistoryDBManager db = server.getHistoryDBManager(this);
            if (db != null) {
                String oldN, newN;
                // Without renaming, history stores the requested name and no second name. With
                // renaming, history stores the actual name first and the requested name second.
                if (newName == null) {
                    oldN = reqName;
                    newN = null;
                } else {
                    oldN = newName;
                    newN = reqName;
                }
                db.doInsert(new HistoryDBManager.History(HistoryDBManager.S_CATE, HistoryDBManager.T_CREATE, oldN, (String)sessionData[3],
                    (String)sessionData[0], newN, null));
            }
        }

        Protocol.sendAIResponse(newName, response);
    }

    private void handleRename(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response) {
        String pathPara = decoder.getParameter("path");
        // The history row puts the new name first and the old name returned by renameCategory
        // second.
        String oldName = this.renameCategory(pathPara, decoder.getParameter("newName"));
        Object[] sessionData = (Object[]) request.getAttribute(ServerManager.sessData);
        if (sessionData != null) {
            HistoryDBManager db = server.getHistoryDBManager(this);
            if (db != null) {
                db.doInsert(new HistoryDBManager.History(HistoryDBManager.S_CATE, HistoryDBManager.T_RENAME, decoder.getParameter("newName"),
                    (String)sessionData[3], (String)sessionData[0], oldName, null));
            }
        }
        Protocol.sendAIResponse(null, response);
    }

    private void handleDelete(HttpParameterDecoder decoder, HttpServletRequest request, HttpServletResponse response) {
        String deletedCat = null;
        // A missing or unknown path is caught here: no history row is written, yet a normal
        // response is still sent. A non-empty category's UnsupportedOperationException is not
        // caught.
        try {
            deletedCat = deleteCategory(decoder.getParameter("path"));
        } catch (IllegalArgumentException e) {
        }
        Object[] sessionData = (Object[]) request.getAttribute(ServerManager.sessData);
        if (sessionData != null && deletedCat != null) {
            HistoryDBManager db = server.getHistoryDBManager(this);
            if (db != null) {
                db.doInsert(new HistoryDBManager.History(HistoryDBManager.S_CATE, HistoryDBManager.T_DELETE, deletedCat,
                    (String)sessionData[3], (String)sessionData[0], null, null));
            }
        }
        Protocol.sendAIResponse(null, response);
    }

    private void handleList(HttpParameterDecoder decoder, HttpServletResponse response) {
        // Writes the XML prolog and root by hand, then the base category, then each top category
        // in list order. The buffer is flushed after each category. An IOException ends the output
        // silently.
        Protocol.initTextResponse(true, response); // XML
        try {
            OutputStream out = response.getOutputStream();
            out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
            out.write("<ReportCategories ver='101'>\n".getBytes("UTF-8"));
            StringBuilder sbuf = new StringBuilder(256);
            baseCategory.encodeBaseCategory(sbuf, out);
            out.write(sbuf.toString().getBytes("UTF-8"));
            sbuf.setLength(0);
            for (Category cat : topList) {
                cat.encodeDeeply(sbuf, out);
                out.write(sbuf.toString().getBytes("UTF-8"));
                sbuf.setLength(0);
            }
            out.write("</ReportCategories>".getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (IOException e) {
        }
    }

    private void handleHistory(HttpServletResponse response) {
        final String query = "SELECT * FROM adm_history WHERE source = 3 ORDER BY t_date DESC";
        HistoryDBManager manager = server.getHistoryDBManager(this);
        // Without a history database, an AIException is sent as the error response instead of the
        // rows.
        if (manager != null) {
            manager.writeHistory(query, response); //out param

        } else {
            Protocol.sendAIErrorResponse(new AIException("History-DB not usable", 505, null), null, response); //out param
        }
        return;
    }

}
