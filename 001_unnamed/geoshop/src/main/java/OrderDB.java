/*
 * Stores orders as serialized objects in the order directory, one file per order number, plus a
 * lastorder file that holds the last number issued. initialize must run first: it sets the
 * directory, loads the counter and, unless fast boot is on, reads every record once. write assigns
 * a new number, date and time. save then writes the file and, when ORDER_TO_DB is ON, replaces the
 * order's row in gs_order over JDBC. resetRead and readNext share the static orders and actorder
 * fields as a cursor over the directory listing.
 */
import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class OrderDB
{
  // local db
  private static String orderDir;
  /**
   * Holds the last order number handed out; nextOrderNo increments it and saves it before
   * returning.
   */
  private static Integer nextOrder;

  // access to orders
  static String[] orders;
  /**
   * Index into orders of the next directory entry that readNext examines; it is shared by every
   * caller of readNext.
   */
  static int actorder;

  // verify the contents of the orderfile
  //

  public static void verify ()
  {
    // Loading each record makes readNext log every numeric file that fails to load; the loaded
    // orders themselves are discarded.
    resetRead();
    while(true)
    {
      IServerOrder u = readNext();
      if (u == null) break;
    }
  }

  // load current order no
  //

  private static void loadOrderNo ()
  {
    if (FileUtil.fileExists(orderDir + "/lastorder"))
    {
      nextOrder = (Integer)SerialInputStream.loadObject(orderDir + "/lastorder");
      // A lastorder file that fails to load restarts numbering at zero, the same as a missing
      // file.
      if (nextOrder == null)
        nextOrder = new Integer(0);
    }
    else
      nextOrder = new Integer(0);
  }

  // initiate the orderdb
  //

  public static void initialize()
  {
    Log.message("initializing OrderDB ...");
    Log.incNestLevel();

    // initialize local objects
    orderDir = ConfigDB.getOrderDir();

    loadOrderNo();

    // verify db unless fast boot is available
    if (!ConfigDB.fastBoot()) verify();

    Log.decNestLevel();
  }

  // get next order no
  //

  private static int nextOrderNo ()
  {
    // bump order no
    nextOrder = new Integer(nextOrder.intValue() + 1);

    // save for later
    SerialOutputStream.saveObject(orderDir + "/lastorder",nextOrder);

    // The counter is saved before the number is returned, so numbering resumes after it; e.g. with
    // 41 stored, the call stores and returns 42.
    return nextOrder.intValue();
  }

  // read order record
  //

  public static IServerOrder read (int orderno)
  {
    // The order number is the file name inside the order directory; the cast expects loadObject to
    // yield an IServerOrder or null.
    return (IServerOrder)SerialInputStream.loadObject(orderDir + "/" + orderno);
  }

  // save order to db
  //

  // quote a string as sql literal, doubling embedded quotes; null is NULL
  private static String SqlString (String s)
  {
    // Example: O'Brien becomes 'O''Brien'.
    return s == null ? "NULL" : "'" + s.replace("'","''") + "'";
  }

  /**
   * The range text is built only for products without files and truncates coordinates to whole
   * numbers; e.g. minX 600000.7 and minY 200000.2 give 600000/200000. Products with files store an
   * empty string; getMaxRange works the same way.
   */
  private static String getMinRange (IServerOrder o)
  {
    IServerProduct p = o.getProduct();
    if (p.getFiles().size() == 0)
      return (long)p.getMinX() + "/" + (long)p.getMinY();
    else
      return "";
  }

  private static String getMaxRange (IServerOrder o)
  {
    IServerProduct p = o.getProduct();
    if (p.getFiles().size() == 0)
      return (long)p.getMaxX() + "/" + (long)p.getMaxY();
    else
      return "";
  }

  /**
   * Joins the strings of all models with commas; e.g. model A with topics t1 and t2 plus model B
   * with t3 gives A(t1,t2),B(t3).
   */
  private static String getTopics (IServerOrder o)
  {
    IServerProduct product = o.getProduct();
    Vector models = product.getModels();
    String result = "";

    for(Enumeration e = models.elements () ; e.hasMoreElements(); )
    {
      IServerModel m = (IServerModel)e.nextElement();
      String s = modelToString(m);

      if (result.compareTo("") == 0)
        result = s;
      else
        result += "," + s;
    }

    return result;
  }

  /**
   * A model with no topics yields its name followed by ().
   */
  private static String modelToString (IServerModel m)
  {
    String result = "";

    for (Enumeration e = m.getTopicNames() ; e.hasMoreElements() ; )
    {
      String s = (String)e.nextElement();

      if (result.compareTo("") == 0)
        result = s;
      else
        result += "," + s;
    }

    return m.getModelName() + "(" + result + ")";
  }

  /**
   * Codes 1 to 5 map to en, de, fr, it and es; any other code is stored as de.
   */
  private static String getLanguage (IServerOrder o)
  {
    if (o.getLanguage() == 1)
      return "en";
    else if (o.getLanguage() == 2)
      return "de";
    else if (o.getLanguage() == 3)
      return "fr";
    else if (o.getLanguage() == 4)
      return "it";
    else if (o.getLanguage() == 5)
      return "es";
    else
      return "de";
  }

  /**
   * Only shipping code 1 counts as EMAIL; every other code is stored as MAIL.
   */
  private static String getShipping (IServerOrder o)
  {
    if (o.getShipping () == 1)
      return "EMAIL";
    else
      return "MAIL";
  }

  public static void saveToDB (IServerOrder o)
  {
    // Unless ORDER_TO_DB is exactly ON, nothing is written here, and the order file alone holds
    // the record.
    if (!ConfigDB.getOptionNVL("ORDER_TO_DB","OFF").equals("ON")) return;

    JdbcProxy db = new JdbcProxy();
    db.connect(ConfigDB.getJdbcSource(),ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());

    // Deleting any existing row first lets this one method serve both new orders and updates.
    db.execSQL("delete from gs_order where orderno=" + o.getOrderNo());

    // Number, date, size and price are inlined without quotes; text passes through SqlString, so
    // null becomes NULL and embedded quotes are doubled.
    String sql = "insert into gs_order (OrderNo," +
                                      "OrderDate," +
                                      "OrderTime," +
                                      "OrderState," +
                                      "GS_User," +
                                      "GS_File," +
                                      "RangeMin," +
                                      "RangeMax," +
                                      "Topics," +
                                      "Language," +
                                      "Name1," +
                                      "Name2," +
                                      "Adr1," +
                                      "Adr2," +
                                      "ZIP," +
                                      "City," +
                                      "Country," +
                                      "Tel," +
                                      "Fax," +
                                      "EMail," +
                                      "Product," +
                                      "Shipping," +
                                      "OrderSize," +
                                      "Remark," +
                                      "Price" +
                                      ") values (" +
                                      o.getOrderNo() + "," +
                                      o.getDate() + "," +
                                      SqlString(o.getTime()) + "," +
                                      SqlString(o.getStatus()) + "," +
                                      SqlString(o.getUser()) + "," +
                                      SqlString(o.getFile()) + "," +
                                      SqlString(getMinRange(o)) + "," +
                                      SqlString(getMaxRange(o)) + "," +
                                      SqlString(getTopics(o)) + "," +
                                      SqlString(getLanguage(o)) + "," +
                                      SqlString(o.getName1()) + "," +
                                      SqlString(o.getName2()) + "," +
                                      SqlString(o.getAdr1()) + "," +
                                      SqlString(o.getAdr2()) + "," +
                                      SqlString(o.getZIP()) + "," +
                                      SqlString(o.getCity()) + "," +
                                      SqlString(o.getCountry()) + "," +
                                      SqlString(o.getTel()) + "," +
                                      SqlString(o.getFax()) + "," +
                                      SqlString(o.getEMail()) + "," +
                                      SqlString(o.getProduct().getName()) + "," +
                                      SqlString(getShipping(o)) + "," +
                                      o.getSize() + "," +
                                      SqlString(o.getRemark()) + "," +
                                      o.getPrice() +
                                    ")";
    db.execSQL(sql);
    db.disconnect();
  }

  // workhorse for write & update
  //

  private static boolean save (IServerOrder o)
  {
    if (SerialOutputStream.saveObject(orderDir + "/" + o.getOrderNo(),o))
    {
      // The row is written only after the file save succeeds, so a failed save leaves the table
      // untouched.
      saveToDB(o);
      return true;
    }
    else
    {
      Log.syserr("unable to save order " + o.getOrderNo());
      return false;
    }
  }

  // write order record
  // return orderno, -1 on error
  //

  public static synchronized long write (IServerOrder o)
  {
    o.setOrderNo(nextOrderNo());

    // set date & time
    Calendar c = Calendar.getInstance();
    // Packs the date as yyyymmdd, with one added because Calendar months start at zero; e.g. year
    // Y, month index 2 and day 5 give 10000*Y+305.
    o.setDate(10000*c.get(Calendar.YEAR)+100*(c.get(Calendar.MONTH)+1)+c.get(Calendar.DATE));
    o.setTime(SysUtil.getTime());

    // A failed save still uses up the number, because the counter was already bumped and saved.
    return save(o) ? o.getOrderNo() : -1;
  }

  // update order record
  //

  public static synchronized void update (IServerOrder o)
  {
    // Keeps the order's existing number; the save result is not passed on.
    save(o);
  }

  // delete order record
  //

  public static void delete (int orderno)
  {
    IServerOrder o = read(orderno);
    if (o == null) return;

    // delete tmp-directory if existing
    File f = new File(o.getFile());
    // The whole parent directory of the order's file is removed before the record file itself.
    String dir = f.getParent();
    FileUtil.deleteDirectory(dir);

    // delete the order-file
    FileUtil.deleteFile(orderDir + "/" + orderno);
  }

  // sequential read of orderdb
  //

  public static void resetRead ()
  {
    File f = new File(orderDir);
    // File.list returns null when the directory cannot be listed and gives no guaranteed order of
    // entries.
    orders = f.list();
    actorder = 0;
  }

  public static IServerOrder readNext()
  {
    while (actorder < orders.length)
    {
      // The index advances before parsing, so every entry is examined at most once per resetRead.
      String actfile = orders[actorder++];

      // parse order code
      int orderno;
      try
      {
        orderno = Integer.parseInt(actfile);
      }
      catch (Exception e)
      {
        // Non-numeric names such as lastorder are skipped without logging.
        continue; // no valid number
      }

      // found
      IServerOrder o = read(orderno);
      if (o != null) return o;

      // Numeric files that fail to load are logged and skipped, and the loop moves on to the next
      // entry.
      Log.error("invalid order record " + actfile);
    }

    return (IServerOrder)null;
  }
}
