/*
 * Converts the outlines of characters 32 to 255 of a named system font into a line-based text file
 * named by -output. main checks the arguments, opens the stream, builds a size-1 Font and a render
 * context from an off-screen image, then writes a fixed header and three tables through writeln.
 * For the geometry table, describeChar sets the shared id to the character code and describeShape
 * flattens the glyph outline into straight segments that describeCurrentSegment prints. The static
 * out, id and nextid are shared state, so out must be open before any writeln.
 */
import ch.tormelia.util.ArgumentUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Hashtable;

class ttf2itf
{

  private static Hashtable args;
  private static BufferedImage image;
  private static Graphics2D graphics;
  private static Font currentFont;
  private static FontRenderContext fontRenderContext;

  private static int id = 0;
  /**
   * Counts contours across all glyphs, so each OBJE line written for a move-to carries a number
   * that is unique in the whole file.
   */
  private static int nextid = 0;

  private static FileOutputStream	out;
  
  private static void showUsage()
  {
    System.out.println ("ttf2itf Version 1.0c, (c) Sample Vendor 2000-2007");
    System.out.println ("");
    System.out.println ("usage: ttf2itf -font <font> -style (plain|italic|bold|bold,italic) -output <itf-file> [-stroke_tol <tolerance>]");
    // Exits with status 1, so main never continues past a failed check.
    System.exit (1);
  }

  private static void writeln (String s)
  {
    try
    {
    	// Each line ends in CR LF and is encoded with the platform default charset; write failures
    	// are silently dropped.
    	out.write((s + "\r\n").getBytes ());
    } catch (Exception e) {}
  }

  private static String formatDouble (double d)
  {
    String	value = "" + d;
    value = value.toLowerCase ();

//	Values written with a negative exponent become 0.0
    if (value.indexOf ("e-") < 0)
      return value;
    
    return "0.0";
  }

  private static void describeCurrentSegment (PathIterator pi)
  {
    double[] coords =  new double[6];    
    int type = pi.currentSegment (coords);
    switch (type)
    {
      case FlatteningPathIterator.SEG_MOVETO:
        nextid++;
        writeln ("OBJE " + nextid + " " + id);
        // Java2D y grows downward, so y is negated before it is written.
        writeln ("STPT " + formatDouble (coords[0]) + " " + formatDouble (-1.0 * coords[1]));
      break;

      case FlatteningPathIterator.SEG_LINETO:
        writeln ("LIPT " + formatDouble (coords[0]) + " " + formatDouble (-1.0 * coords[1]));
      break;

      // Curves are reduced to their end point; FlatteningPathIterator already replaces curves with
      // lines, so these cases are normally not reached here.
      case FlatteningPathIterator.SEG_QUADTO:
        writeln ("LIPT " + formatDouble (coords[2]) + " " + formatDouble (-1.0 * coords[3]));
      break;
      
      case FlatteningPathIterator.SEG_CUBICTO:
        writeln ("LIPT " + formatDouble (coords[4]) + " " + formatDouble (-1.0 * coords[5]));
      break;
               
      case FlatteningPathIterator.SEG_CLOSE:
        writeln ("ELIN");
      break;
    }
  }
  
  private static void describeShape (Shape s, double tolerance)
  {
    // tolerance is the largest allowed distance between a curve and its replacement lines; a
    // smaller value gives more LIPT lines.
    PathIterator pi = new FlatteningPathIterator (s.getPathIterator (null), tolerance);
        
    while (!pi.isDone ())
    {
      describeCurrentSegment (pi);
      pi.next ();
    }
  }

  private static void describeChar (char ch, double tolerance)
  {
    // Must be set before describeShape, because each move-to writes id as the owning character
    // code.
    id = ch;
    GlyphVector gv = currentFont.createGlyphVector (fontRenderContext, "" + ch);
    Shape s = gv.getOutline ();
    describeShape (s, tolerance);
  }
  
  public static void main (String[] argv)
  {
    args = ArgumentUtil.getArguments (argv);
    if (args.get ("font") == null) showUsage ();
    String font = (String) args.get ("font");

    if (args.get ("style") == null) showUsage ();
    String styles = (String) args.get ("style");
    int style = -1;
    
         // Comparison ignores case; any other value, such as "italic,bold", ends in showUsage.
         if (styles.toLowerCase ().equals ("plain"      )) style = Font.PLAIN;
    else if (styles.toLowerCase ().equals ("italic"     )) style = Font.ITALIC;
    else if (styles.toLowerCase ().equals ("bold"       )) style = Font.BOLD;
    else if (styles.toLowerCase ().equals ("bold,italic")) style = Font.BOLD + Font.ITALIC;
    else showUsage ();

    if (args.get ("output") == null) showUsage ();
    String output_file = (String) args.get ("output");
    
    try
    {
      out = new FileOutputStream (output_file);
    }
    catch (Exception e)
    {
      System.out.println ("can not create output file " + output_file + " " + e);
      System.exit (1);
    }

    double tolerance = 0.001;
    // A non-numeric value throws NumberFormatException after the output file has already been
    // created.
    if (args.get ("stroke_tol") != null) tolerance = Double.parseDouble ((String) args.get ("stroke_tol"));

    /* Get all fonts */
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment ();
    ge.getAllFonts ();

    image = new BufferedImage (100, 100, BufferedImage.TYPE_INT_RGB);

    graphics = (Graphics2D) image.getGraphics ();

    // Size 1 makes all metrics and outline coordinates fractions of the em.
    currentFont = new Font (font, style, 1);
    graphics.setFont (currentFont);

    fontRenderContext = graphics.getFontRenderContext ();

    writeln ("SCNT");
    writeln (font + " " + styles + " Font");
    writeln ("////");
    writeln ("MTID ExtendedSymbology");
    writeln ("MODL ExtendedSymbology");
    writeln ("TOPI ExtendedSigns");
    writeln ("TABL Font");
    
    writeln ("OBJE 1 " + font + " 1 0.333");
    
    writeln ("ETAB");
    
    writeln ("TABL FontChar");
    for (int i = 32; i <= 255; i++)
    {
      GlyphVector gv = currentFont.createGlyphVector (fontRenderContext, "" + (char) i);
      GlyphMetrics gm = gv.getGlyphMetrics (0);
      // Glyph box width plus left side bearing, e.g. width 0.4 and LSB 0.05 give 0.45.
      double advance = gm.getBounds2D ().getWidth () + gm.getLSB ();

//	space gets a fixed advance
      if (i == 32)
      {
      	advance = 0.5;
      }
      writeln ("OBJE " + i + " 1 " + i + " " + formatDouble (advance));
    }
    writeln ("ETAB");

    writeln ("TABL FontChar_Surface");
    // Starts at 33 and skips 160, so space and the non-breaking space get no surface row.
    for (int i = 33; i <= 255; i++)
      if (i != 160) writeln ("OBJE " + i + " " + i);
    writeln ("ETAB");
    
    writeln ("TABL FontChar_Surface_Geometry");
    for (int i = 32; i <= 255; i++)
      describeChar ((char) i, tolerance);
    writeln ("ETAB");

    writeln ("ETOP");

    writeln ("EMOD");
    writeln ("ENDE");
    
    try
    {
      // Close errors are ignored.
      out.close ();
    }
    catch (Exception e){}    
  }
}
