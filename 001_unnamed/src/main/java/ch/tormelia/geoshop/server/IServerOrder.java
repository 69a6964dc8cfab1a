/*
 * Holds one product order as a serializable ORDER object with two groups of fields: the orderer's
 * address, language and shipping choice, which come from the client, and the number, date, time,
 * status, user, result file, size, price and currency, which the server fills in through setters.
 * The address group has no setters here; it is set only by readFrom or by the copy constructor.
 * writeTo and readFrom use the same field names, so a name changed in one must be changed in the
 * other.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * An order of a product: the orderer's address and delivery choices as the client sends
 * them, and what the server adds (number, date, status, user, price, result file).
 * Languages 1-5, shipping 1 = EMAIL.
 */
public class IServerOrder implements Serial {
  private int orderno;
  private int date;
  private String time;
  private String status;
  private String user;
  /**
   * The full user record, sent alongside the plain user name held in user.
   */
  private IServerUser userdef;
  private String file;
  private IServerProduct product;
  private String server;
  /**
   * These defaults of 1 hold for an order built with the no-argument constructor when the client
   * sends no language or shipping field.
   */
  private int language = 1;
  private int shipping = 1;
  private String name1, name2, adr1, adr2, zip, city, country, tel, fax, email, remark;
  private long size;
  private double price;
  private String currency;

  public IServerOrder() {}

  /**
   * A copy of the order's address and delivery choices and product, for another server.
   */
  public IServerOrder(IServerOrder o) {
    // Only client-side fields are copied; number, date, time, status, user, userdef, file, server,
    // size, price and currency start at zero or null, so the copy carries none of the original's
    // server-side state. The product reference is shared, not duplicated.
    product = o.product;
    language = o.language;
    shipping = o.shipping;
    name1 = o.name1;
    name2 = o.name2;
    adr1 = o.adr1;
    adr2 = o.adr2;
    zip = o.zip;
    city = o.city;
    country = o.country;
    tel = o.tel;
    fax = o.fax;
    email = o.email;
    remark = o.remark;
  }

  public void setOrderNo(int orderno) { this.orderno = orderno; }

  public int getOrderNo() { return orderno; }

  /** yyyymmdd */
  public void setDate(int date) { this.date = date; }

  public int getDate() { return date; }

  public void setTime(String time) { this.time = time; }

  public String getTime() { return time; }

  public void setStatus(String status) { this.status = status; }

  public String getStatus() { return status; }

  public void setUser(String user) { this.user = user; }

  public String getUser() { return user; }

  public void setUserDef(IServerUser userdef) { this.userdef = userdef; }

  public IServerUser getUserDef() { return userdef; }

  public void setFile(String file) { this.file = file; }

  public String getFile() { return file; }

  public void setProduct(IServerProduct product) { this.product = product; }

  public IServerProduct getProduct() { return product; }

  public void setServer(String server) { this.server = server; }

  public String getServer() { return server; }

  public int getLanguage() { return language; }

  public int getShipping() { return shipping; }

  public String getName1() { return name1; }

  public String getName2() { return name2; }

  public String getAdr1() { return adr1; }

  public String getAdr2() { return adr2; }

  public String getZIP() { return zip; }

  public String getCity() { return city; }

  public String getCountry() { return country; }

  public String getTel() { return tel; }

  public String getFax() { return fax; }

  public String getEMail() { return email; }

  public String getRemark() { return remark; }

  /**
   * readFrom casts the size value to Long, matching the Long that writeTo writes.
   */
  public void setSize(long size) { this.size = size; }

  public long getSize() { return size; }

  public void setPrice(double price) { this.price = price; }

  public double getPrice() { return price; }

  /**
   * The currency has no getter here; it travels only through writeTo and readFrom.
   */
  public void setCurrency(String currency) { this.currency = currency; }

  /**
   * A product, a name and an e-mail address are needed to take the order.
   */
  public boolean orderInfoIsComplete() {
    // Empty strings count as missing: with name1 or email set to "" the result is false even
    // though neither is null. The address fields, language and shipping are not checked.
    return product != null && name1 != null && name1.length() > 0 && email != null && email.length() > 0;
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    o.openComplexObject("ORDER");
    o.write2("orderno", new Integer(orderno));
    o.write2("date", new Integer(date));
    o.write2("time", time);
    o.write2("status", status);
    o.write2("user", user);
    o.write2("userdef", userdef);
    o.write2("file", file);
    o.write2("product", product);
    o.write2("server", server);
    o.write2("language", new Integer(language));
    o.write2("shipping", new Integer(shipping));
    o.write2("name1", name1);
    o.write2("name2", name2);
    o.write2("adr1", adr1);
    o.write2("adr2", adr2);
    o.write2("zip", zip);
    o.write2("city", city);
    o.write2("country", country);
    o.write2("tel", tel);
    o.write2("fax", fax);
    o.write2("email", email);
    o.write2("remark", remark);
    // size and price are boxed as Long and Double, and readFrom unboxes them with the same types;
    // a type changed here must be changed there too.
    o.write2("size", new Long(size));
    o.write2("price", new Double(price));
    o.write2("currency", currency);
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // Reads name-value pairs until a closing brace or the end of input; fields may come in any
    // order and absent ones keep their current value, so language and shipping stay 1 unless sent.
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      // The value is read before the name is matched, so an unknown name still consumes its value
      // and the next readNextToken lands on the following name.
      Object v = i.read();
      if (t.compareTo("orderno") == 0) orderno = ((Integer) v).intValue();
      else if (t.compareTo("date") == 0) date = ((Integer) v).intValue();
      else if (t.compareTo("time") == 0) time = (String) v;
      else if (t.compareTo("status") == 0) status = (String) v;
      else if (t.compareTo("user") == 0) user = (String) v;
      else if (t.compareTo("userdef") == 0) userdef = (IServerUser) v;
      else if (t.compareTo("file") == 0) file = (String) v;
      else if (t.compareTo("product") == 0) product = (IServerProduct) v;
      else if (t.compareTo("server") == 0) server = (String) v;
      else if (t.compareTo("language") == 0) language = ((Integer) v).intValue();
      else if (t.compareTo("shipping") == 0) shipping = ((Integer) v).intValue();
      else if (t.compareTo("name1") == 0) name1 = (String) v;
      else if (t.compareTo("name2") == 0) name2 = (String) v;
      else if (t.compareTo("adr1") == 0) adr1 = (String) v;
      else if (t.compareTo("adr2") == 0) adr2 = (String) v;
      else if (t.compareTo("zip") == 0) zip = (String) v;
      else if (t.compareTo("city") == 0) city = (String) v;
      else if (t.compareTo("country") == 0) country = (String) v;
      else if (t.compareTo("tel") == 0) tel = (String) v;
      else if (t.compareTo("fax") == 0) fax = (String) v;
      else if (t.compareTo("email") == 0) email = (String) v;
      else if (t.compareTo("remark") == 0) remark = (String) v;
      else if (t.compareTo("size") == 0) size = ((Long) v).longValue();
      else if (t.compareTo("price") == 0) price = ((Double) v).doubleValue();
      else if (t.compareTo("currency") == 0) currency = (String) v;
    }
    return this;
  }
}
