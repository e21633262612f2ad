/*
 * Serves HTML pages over one clustering result: a summary, a paged cluster list, the members of
 * one cluster with their distance from its representant, and a cluster size table. The constructor
 * stores the tool and the result, registers the four pages and then blocks in run(). Every page
 * reads the clusters from level group 1 of the result's hierarchy and addresses a cluster by its
 * position there, so the IDs the list links to are the ones the members page looks up.
 */
package beldetia.clustering.server.clustorServer;

import beldetia.clustering.backend.BM;
import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.clustering.backend.TreeNodeEntityGroup;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.server.Server;
import beldetia.clustering.server.ServerConnection;
import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.clustering.util.IntStat;
import beldetia.marvin.modelling.TextUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cluster browser: HTTP pages over the result of a clustering run (started by
 * <code>bm -s port</code>). The constructor serves until the exit page is confirmed
 * (<code>/exit?confirm=true</code>) and a further request arrives.
 * <p>
 * Pages: <code>/index</code> summary, <code>/list?first=&amp;count=</code> clusters with size
 * and representant, <code>/members?id=&amp;first=&amp;count=</code> the structures of a cluster
 * (when stored, see bm -l), <code>/stats</code> cluster size statistics.
 */
public class CS extends Server<Server.Session> {

	Log log = LogFactory.getLog(CS.class);

	/**
	 * Read by the pages while requests are served; both are set before run() is entered.
	 */
	final BM bm;
	final Clustor clust;

	/**
	 * Starts the server and returns when it stops.
	 *
	 * @param port listening port
	 * @param bm the command line tool holding the stored structures and descriptors
	 * @param clust the clustering result
	 */
	public CS(int port, BM bm, Clustor clust) throws IOException {
		super(port, new NewSessionCallback<Server.Session>() {
			public Server.Session initSession() {
				return new Server.Session();
			}
		});
		this.bm = bm;
		this.clust = clust;
		setEmptyRedirect("/index");
		setStaticAction("index", new IndexPage());
		setStaticAction("list", new ListPage());
		setStaticAction("members", new MembersPage());
		setStaticAction("stats", new StatsPage());
		// Called last so that bm, clust and the actions are in place before the first request; the
		// constructor does not return until serving stops.
		run();
	}

	/**
	 * Replaces & first, so the & of the entities added after it is not escaped again: "a<b"
	 * becomes "a&lt;b", not "a&amp;lt;b". Null gives an empty string, so a missing representant
	 * shows as an empty cell.
	 */
	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String menu(Action a) {
		return "<p><a href=\"/index\">Summary</a> | <a href=\"/list\">Clusters</a> | "
			+ "<a href=\"/stats\">Statistics</a> | <a href=\"/exit\">Stop server</a> &nbsp; "
			+ a.getSession().fontSizeChangeLinks(a) + "</p>";
	}

	TreeNodeEntityGroup clusters() {
		return clust.getHC().getLevelGroup(1);
	}

	/**
	 * Any RuntimeException while reading the property becomes null, so one cluster without a
	 * representant does not fail the whole page.
	 */
	String representant(EntityGroup g) {
		try {
			return clust.getClusterRepresentantSmi().getPropertyString(g.properties());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Summary of the clustering. */
	class IndexPage extends Action<Server.Session> {

		@Override
		public Action initClone() {
			return new IndexPage();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator h = conn.respondHTML(false, "Clustering: " + clust.getLongName());
			h.text(menu(this));
			h.h1(esc(clust.getLongName()));
			h.p(esc(clust.getClusteringSummary()));
			TreeNodeEntityGroup l = clusters();
			HTMLCreator.TablePrinter t = h.table();
			row(t, "Method", clust.getShortName());
			// A result without a descriptor shows "-" instead of failing on the null.
			row(t, "Descriptor", clust.getDesc() == null ? "-" : clust.getDesc().getFactory().getSummaryString());
			row(t, "Structures", "" + l.size());
			row(t, "Clusters", "" + l.getSubtreeCount());
			row(t, "Structures stored", clust.getHC().isStoringLeaves() ? "yes" : "no");
			t.close();
			h.close();
		}

		void row(HTMLCreator.TablePrinter t, String k, String v) {
			HTMLCreator.TableRow r = t.row();
			r.hcell(HTMLCreator.HAlign.left, esc(k));
			r.cell(HTMLCreator.HAlign.left, esc(v));
			r.close();
		}
	}

	/** Paged list of the clusters. */
	class ListPage extends Action<Server.Session> {

		/**
		 * Defaults: the list starts at cluster 0 and shows 50 clusters per page.
		 */
		Action.IParamDescriptor first = addIParamDescriptor("first", 0);
		Action.IParamDescriptor count = addIParamDescriptor("count", 50);

		@Override
		public Action initClone() {
			return new ListPage();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator h = conn.respondHTML(false, "Clusters");
			h.text(menu(this));
			TreeNodeEntityGroup l = clusters();
			int n = l.getSubtreeCount();
			// First is clamped to [0, n] and count to at least 1, so e never passes n. With n =
			// 120, first = 100, count = 50: f = 100, e = 120, heading "100 - 119 of 120", Previous
			// links to 50 and there is no Next. A first beyond n gives f = n and an empty table.
			int f = Math.max(0, Math.min(first.getCurrentValue(), n));
			int c = Math.max(1, count.getCurrentValue());
			int e = Math.min(n, f + c);
			h.h1("Clusters " + (n == 0 ? 0 : f) + " - " + (e - 1) + " of " + n);
			String nav = "";
			if (f > 0) {
				// Math.max keeps the link from going below 0: with f = 30 and c = 50 it links to
				// first = 0.
				nav += "<a href=\"" + first.getChangedLink("" + Math.max(0, f - c)) + "\">Previous</a> ";
			}
			if (e < n) {
				nav += "<a href=\"" + first.getChangedLink("" + e) + "\">Next</a>";
			}
			if (nav.length() > 0) {
				h.p(nav);
			}
			HTMLCreator.TablePrinter t = h.table();
			HTMLCreator.TableRow r = t.row();
			r.hcell("ID");
			r.hcell("Size");
			r.hcell("Representant");
			r.close();
			for (int i = f; i < e; i++) {
				EntityGroup g = l.getSubtree(i);
				r = t.row();
				// The ID is the position i in the level group, which MembersPage resolves with
				// getSubtree.
				r.cell(HTMLCreator.HAlign.right, "<a href=\"/members?id=" + i + "\">" + i + "</a>");
				r.cell(HTMLCreator.HAlign.right, "" + g.size());
				r.cell(HTMLCreator.HAlign.left, "<span class=\"smiles\">" + esc(representant(g)) + "</span>");
				r.close();
			}
			t.close();
			h.close();
		}
	}

	/** Structures of one cluster with their distance from the representant. */
	class MembersPage extends Action<Server.Session> {

		Action.IParamDescriptor id = addIParamDescriptor("id", 0);
		Action.IParamDescriptor first = addIParamDescriptor("first", 0);
		Action.IParamDescriptor count = addIParamDescriptor("count", 100);

		@Override
		public Action initClone() {
			return new MembersPage();
		}

		@Override
		public void execute(ServerConnection conn) {
			TreeNodeEntityGroup l = clusters();
			int gi = id.getCurrentValue();
			// Checked before any HTML is started, so an unknown id gets an error response instead
			// of a page.
			if (gi < 0 || gi >= l.getSubtreeCount()) {
				conn.respondError("404 No cluster " + gi);
				return;
			}
			EntityGroup g = l.getSubtree(gi);
			HTMLCreator h = conn.respondHTML(false, "Cluster " + gi);
			h.text(menu(this));
			h.h1("Cluster " + gi + " (size " + g.size() + ")");
			h.p("Representant: <span class=\"smiles\">" + esc(representant(g)) + "</span>");
			// Both are needed below: g.get for the members and storeMolSmi for their text; without
			// either only the representant is shown.
			if (!g.isGetSupported() || bm.storeMolSmi == null) {
				h.p("The structures of the clusters are not stored. Start bm with option -l to browse them.");
				h.close();
				return;
			}
			CDescriptor rd = null;
			ComparableDescriptor desc = null;
			HC.RetrieveDescriptor md = null;
			// Any RuntimeException here, also one thrown after rd was set, clears rd and so drops
			// the Distance column for the whole page; a null representant descriptor does the
			// same.
			try {
				rd = clust.getClusterRepresentantDescriptor().getPropertyObject(g.properties());
				desc = bm.getDesc();
				md = bm.getMolDescriptor();
			} catch (RuntimeException e) {
				rd = null;
			}
			int n = g.size();
			// Same paging as ListPage, over the members of this cluster, 100 per page by default.
			int f = Math.max(0, Math.min(first.getCurrentValue(), n));
			int c = Math.max(1, count.getCurrentValue());
			int e = Math.min(n, f + c);
			String nav = "";
			if (f > 0) {
				nav += "<a href=\"" + first.getChangedLink("" + Math.max(0, f - c)) + "\">Previous</a> ";
			}
			if (e < n) {
				nav += "<a href=\"" + first.getChangedLink("" + e) + "\">Next</a>";
			}
			if (nav.length() > 0) {
				h.p(nav);
			}
			HTMLCreator.TablePrinter t = h.table();
			HTMLCreator.TableRow r = t.row();
			r.hcell("#");
			r.hcell("Structure");
			// Header and cells are both keyed on rd, so the Distance column stays aligned with the
			// rows.
			if (rd != null) {
				r.hcell("Distance");
			}
			r.close();
			for (int i = f; i < e; i++) {
				Entity m = g.get(i);
				r = t.row();
				r.cell(HTMLCreator.HAlign.right, "" + i);
				r.cell(HTMLCreator.HAlign.left, "<span class=\"smiles\">" + esc(bm.storeMolSmi.getStructure(m)) + "</span>");
				if (rd != null) {
					CDescriptor d = md.getDescriptor(m);
					// A member without a descriptor shows "-" rather than a distance.
					r.cell(HTMLCreator.HAlign.right, d == null ? "-" : TextUtils.formatNumber(desc.calcDistance(rd, d), 4));
				}
				r.close();
			}
			t.close();
			h.close();
		}
	}

	/** Cluster size statistics. */
	class StatsPage extends Action<Server.Session> {

		@Override
		public Action initClone() {
			return new StatsPage();
		}

		@Override
		public void execute(ServerConnection conn) {
			HTMLCreator h = conn.respondHTML(false, "Cluster size statistics");
			h.text(menu(this));
			h.h1("Cluster size statistics");
			IntStat s = clusters().getSubtreeSizeStat(true);
			HTMLCreator.TablePrinter t = h.table();
			HTMLCreator.TableRow r = t.row();
			r.hcell("Size");
			r.hcell("Frequency");
			r.close();
			// One row per distinct value of the statistic, smallest first, as IntStat indexes its
			// sorted map: values 1, 1 and 3 give size 1 with frequency 2, then size 3 with
			// frequency 1.
			for (int i = 0; i < s.getFreqCount(); i++) {
				r = t.row();
				r.cell(HTMLCreator.HAlign.right, "" + s.getValsByIndex(i));
				r.cell(HTMLCreator.HAlign.right, "" + s.getFreqByIndex(i));
				r.close();
			}
			t.close();
			h.close();
		}
	}
}
