/*
 * Loads query definitions stored as .qry files in the configured query directory and runs them as
 * SQL selects through a JdbcProxy. A query table supplies the table name and optional source,
 * zoomarea and multi keys. executeQuery turns caller parameters into equality or IN conditions and
 * returns the coordinates and object id of matching rows as one flat Vector. searchDataset
 * separately searches gs_file by category, subcategory and keyword and keeps only rows whose model
 * belongs to the given product.
 */
import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryDB
{
  public QueryDB()
  {
  }

  /**
   * Unless fast boot is configured, reads every query file once with logging; the returned list is
   * discarded.
   */
  public static void initialize()
  {
    Log.message("initializing QueryDB ...");
    Log.incNestLevel();
    if (!ConfigDB.fastBoot())
    {
      getAllQueries(true);
    }
    Log.decNestLevel();
  }

  /**
   * Reads <queryDir>/<name>.qry; executeQuery treats a null result as an unknown query.
   */
  public static Hashtable getQuery(String name)
  {
    String fname = ConfigDB.getQueryDir()+"/"+name+".qry";
    return (Hashtable)(SerialInputStream.loadObject(fname));
  }

  /**
   * Loads each file with extension qry in the order File.list returns them, skipping files that
   * load as null.
   */
  public static Vector getAllQueries(boolean log)
  {
    Vector result = new Vector(10);
    String queryDir = ConfigDB.getQueryDir();
    File f = new File(queryDir);
    String qs[] = f.list();
    String fname = "";
    for (int count=0; count<qs.length; count++)
    {
      fname = queryDir+"/"+qs[count];
      if (FileUtil.getExtension(fname).compareTo("qry")==0)
      {
        if (log) Log.message("loading "+qs[count]+" ...");
        Hashtable q = (Hashtable)(SerialInputStream.loadObject(fname));
        if (q!=null)
        {
          result.add(q);
        }
      }
    }
    return result;
  }

  /**
   * Returns the "name" entry of each loaded query, leaving out queries that have none.
   */
  public static Vector getAllQueryNames()
  {
    Vector queries = getAllQueries(false);
    Vector query_names = new Vector(queries.size());
    for (int i=0; i<queries.size(); i++)
    {
      Hashtable v = (Hashtable)(queries.elementAt(i));
      String name = (String)(v.get("name"));
      if (name!=null) query_names.addElement(name);
    }
    return query_names;
  }

  /**
   * Doubles each single quote for use inside an SQL string literal, e.g. O'Neil becomes O''Neil;
   * strings without a quote are returned unchanged.
   */
  private static String prepareSelectStringValue(String s)
  {
    if (s.indexOf("'")!=-1)
    {
      String sn = "";
      for (int i=0; i<s.length(); i++)
      {
        if (s.charAt(i)=='\'') sn+="'";
        sn += s.charAt(i);
      }
      s = sn;
    }
    return s;
  }

  /**
   * Accepts only names starting with a letter or underscore followed by letters, digits, _, $, #
   * or dots, e.g. "t.col_1" passes while "1abc" and "a b" fail; null and empty give false.
   */
  private static boolean isColumnName(String s)
  {
    if (s==null || s.length()==0) return false;
    char c0 = s.charAt(0);
    if (!Character.isLetter(c0) && c0!='_') return false;
    for (int i=1; i<s.length(); i++)
    {
      char c = s.charAt(i);
      if (!Character.isLetterOrDigit(c) && c!='_' && c!='$' && c!='#' && c!='.') return false;
    }
    return true;
  }

  /**
   * Builds the select: zoomarea queries read a point (x,y), others a box (x1,y1,x2,y2), each with
   * objid. If any parameter name fails isColumnName the whole result is null; parameters with
   * empty values are skipped, and the rest are joined with "and" in Hashtable order.
   */
  private static String getSelectString(Hashtable query, Hashtable params, boolean zoomarea, boolean multi)
  {
    String table = (String)(query.get("table"));
    String select = "";
    if (zoomarea) select = "select x,y,objid from "+table+" where ";
    else select = "select x1,y1,x2,y2,objid from "+table+" where ";
    String where = null;
    Enumeration e = params.keys();
    while (e.hasMoreElements())
    {
      String attr = (String)(e.nextElement());
      if (!isColumnName(attr)) return null;
      String value = ((String)(params.get(attr))).trim();
      Vector values = StringUtil.toVector(value);
      if (value.equals("")) continue;
      String subquery = "";
      // With multi set and a value that StringUtil.toVector splits into several parts, e.g. v1 and
      // v2, the condition becomes attr in ('v1','v2'); otherwise the whole trimmed value is
      // compared with =.
      if (multi && values.size()>1)
      {
        subquery = attr+" in (";
        for (int i=0; i<values.size(); i++)
        {
          if (i>0) subquery += ",";
          subquery += "'"+prepareSelectStringValue((String)(values.elementAt(i)))+"'";
        }
        subquery += ")";
      }
      else subquery = attr+"='"+prepareSelectStringValue(value)+"'";
      if (where==null) where = subquery;
      else where = where+" and "+subquery;
    }
    // no criteria: all rows
    if (where==null) where = "1=1";
    return select+where;
  }

  public static Vector executeQuery(String name, Hashtable params)
  {
    Hashtable q = getQuery(name);
    if (q==null)
    {
      Log.error("unknown query "+name);
      return new Vector(1);
    }
    String source = (String)(q.get("source"));
    if (source==null)
    {
      source = ConfigDB.getJdbcSource();
      if (source==null)
      {
        Log.error("jdbc source unknown");
        return new Vector(1);
      }
    }
    // zoomarea is set when the query holds a Double under that key; multi only needs the key to be
    // present.
    boolean zoomarea = ((Double)(q.get("zoomarea")))!=null;
    boolean multi = q.get("multi")!=null;
    String select = getSelectString(q,params,zoomarea,multi);
    if (select==null)
    {
      Log.error("invalid attribute name in query "+name);
      return new Vector(1);
    }
    Log.message("executing query "+name+": "+select+" ...");
    // Results are flattened per row: x, y, objid for zoomarea queries, x1, y1, x2, y2, objid
    // otherwise, so two zoomarea rows give six elements.
    Vector results = new Vector(5);
    JdbcProxy db = new JdbcProxy();
    db.connect(source,ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());
    db.executeSelect(select);
    int count = 0;
    while (true)
    {
      Hashtable rec = db.readNextRecord();
      if (rec==null) break;
      if (zoomarea)
      {
        results.add(rec.get("x"));
        results.add(rec.get("y"));
      }
      else
      {
        results.add(rec.get("x1"));
        results.add(rec.get("y1"));
        results.add(rec.get("x2"));
        results.add(rec.get("y2"));
      }
      results.add(rec.get("objid"));
      count++;
      // Without multi only the first row is read.
      if (!multi) break;
    }
    db.disconnect();
    Log.message("query done, results="+count);
    return results;
  }


  /**
   * Filters gs_file on each non-empty argument, matching keyword as a substring through LIKE; all
   * three must be non-null since equals is called on them. Rows are kept only when their modelname
   * equals a model of the product, and an unknown product returns an empty Vector before any
   * connection is made.
   */
  public static Vector searchDataset(String category, String subcategory, String keyword, String product)
  {
    String source = ConfigDB.getJdbcSource();
    if (source==null)
    {
      Log.error("jdbc source unknown");
      return new Vector(1);
    }

    String where = "";
    if (!category.equals("")) where = "category='"+prepareSelectStringValue(category)+"'";
    if (!subcategory.equals(""))
    {
      if (where.equals("")) where = "subcategory='"+prepareSelectStringValue(subcategory)+"'";
      else where += " and subcategory='"+prepareSelectStringValue(subcategory)+"'";
    }
    if (!keyword.equals(""))
    {
      if (where.equals("")) where = "keywords like '%"+prepareSelectStringValue(keyword)+"%'";
      else where += " and keywords like '%"+prepareSelectStringValue(keyword)+"%'";
    }
    String select = "";
    if (where.equals("")) select = "select * from gs_file";
    else select = "select * from gs_file where "+where;

    Log.message("executing "+select+" ...");
    Vector results = new Vector(20);

    IServerProduct p = ProductDB.getProduct(product);
    if (p==null)
    {
      Log.error("unknown product "+product);
      return results;
    }
    Vector pmodels = p.getModels();

    JdbcProxy db = new JdbcProxy();
    db.connect(source,ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());
    db.executeSelect(select);
    int count1 = 0;
    int count2 = 0;
    while (true)
    {
      Hashtable rec = db.readNextRecord();
      if (rec==null) break;
      count1++;
      String modelname = (String)(rec.get("modelname"));
      for (int i=0; i<pmodels.size(); i++)
      {
        IServerModel m = (IServerModel)(pmodels.elementAt(i));
        if (m.getModelName().equals(modelname))
        {
          results.add(rec);
          count2++;
          break;
        }
      }
    }
    db.disconnect();
    Log.message("query done, results="+count1+", filtered="+count2);
    return results;
  }


}
