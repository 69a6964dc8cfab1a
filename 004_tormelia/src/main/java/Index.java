/*
 * Reads one grid-indexed graphics file. The header holds a maxI by maxJ grid of file offsets, then
 * model, topics, layer rectangle, object count, range and the grid's origin and cell size; each
 * offset points at a list of object positions with display ranges. mount reads the header under
 * the write lock, and dismount drops the grid. readObjects returns nothing unless the index is
 * mounted. It finds the grid cells that overlap a query box, keeps positions whose range holds the
 * box's area, and decodes each distinct object into a ClientGraphics subclass. Read and write
 * locks are counted by hand on this object's monitor.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * interface to a vector file.
 *
 */
public class Index implements Resource {
    private String model;
    private String topics;
    private String dname;           // datafile name
    private String iname;           // indexfile name
    private boolean mounted;
    /**
     * Grid size from the header; testPage walks i along X and j along Y.
     */
    private int maxI, maxJ;
    /**
     * Layer rectangle from the header, returned by getMinX through getMaxY.
     */
    private double minCoordX, minCoordY;
    private double maxCoordX, maxCoordY;
    /**
     * Grid rectangle used by testPage, returned by the getters ending in 2.
     */
    private double minX, minY;
    private double maxX, maxY;
    private double rasterSize;
    /**
     * File offset of each grid cell's position list; null when not mounted.
     */
    private int[][] indexPages;
    private double minRange, maxRange;
    private int objCount;
    /**
     * 1 while a writer holds the index, else 0; readLock counts current readers.
     */
    private int writeLock=0;
    private int readLock=0;

    public Index(String iname) {
        this.iname=iname;
        dname=FileUtil.getFileName2(iname);
        // Cuts at the last underscore and appends .itf, so a base name roads_3 gives roads.itf. A
        // name without an underscore makes substring throw.
        dname=dname.substring(0,dname.lastIndexOf("_"))+".itf";
        mounted=false;
    }
    public boolean containsTopic(String topic) {
        return StringUtil.isInStringList(topic,topics);
    }
    public void dismount() {
        // Waits until no reader or writer holds the index before the grid is cleared.
        setWriteLock();
        if (mounted) {
            indexPages=null;
            mounted=false;
            Log.message(getLayer()+"/"+model+"/"+
                    FileUtil.getFileName(iname)+".geo "+
                    minRange+" .. "+maxRange+" "+rasterSize);
            Log.message("   "+
                    minX+"/"+minY+" .. "+maxX+"/"+maxY+" dismounted.");
        }
        releaseWriteLock();
    }
    public void display() {
        Log.message("index information for "+iname);
        Log.message("datafile   = "+dname);
        Log.message("model      = "+model);
        Log.message("rastersize = "+rasterSize);
        Log.message("maxi       = "+maxI);
        Log.message("maxj       = "+maxJ);
        Log.message("range      = "+minX+"/"+minY+
                " .. "+maxX+"/"+maxY);
    }
    public String getDataFile() {
        return dname;
    }
    public String getDataIndexFile() {
        String diname=FileUtil.getFileName2(iname);
        // Same base as the data file, but with .idx.
        diname=diname.substring(0,diname.lastIndexOf("_"))+".idx";
        return diname;
    }
    public String getFileName() {
        return iname;
    }
    public String getLayer() {
        // Returns the grandparent directory's name. For "/data/layers/roads/m1/a_1.geo" the result is
        // "roads". Fewer than two slashes makes substring throw.
        int ind=iname.lastIndexOf("/");
        String dir=iname.substring(0,ind);
        int ind2=dir.lastIndexOf("/");
        String dir2=dir.substring(0,ind2);
        ind=dir2.lastIndexOf("/");
        String layer=dir2.substring(ind+1);
        return layer;
    }
    public double getMaxRange() {
        return maxRange;
    }
    public double getMaxX() {
        return maxCoordX;
    }
    public double getMaxX2() {
        return maxX;
    }
    public double getMaxY() {
        return maxCoordY;
    }
    public double getMaxY2() {
        return maxY;
    }
    public double getMinRange() {
        return minRange;
    }
    public double getMinX() {
        return minCoordX;
    }
    public double getMinX2() {
        return minX;
    }
    public double getMinY() {
        return minCoordY;
    }
    public double getMinY2() {
        return minY;
    }
    public String getModel() {
        return model;
    }
    public int getObjCount() {
        return objCount;
    }
    public String getTopicString() {
        return topics;
    }
    public boolean isMounted() {
        return mounted;
    }
    public void mount() {
        setWriteLock();
        try {
            readHeader();
            // Set only after the whole header was read. On an exception the index stays unmounted.
            mounted=true;
            Log.message(getLayer()+"/"+model+"/"+
                    FileUtil.getFileName(iname)+".geo "+
                    minRange+" .. "+maxRange+" "+rasterSize);
            Log.message("   "+
                    minX+"/"+minY+" .. "+maxX+"/"+maxY+" mounted.");
        }
        catch(Exception e) {
            Log.error("unable to mount index "+iname);
            Log.error(e.toString());
            mounted=false;
        }
        releaseWriteLock();
    }
    private void readHeader() throws IOException {
        RandomAccessFile f=new RandomAccessFile(new File(iname),"r");
        // i/j-index-cells:
        f.seek(0);
        // Two ints give the grid size, then maxI*maxJ offset ints follow in i-major order. For a 2
        // by 3 grid the offsets end at byte 32.
        maxI=f.readInt();
        maxJ=f.readInt();
        indexPages=new int[maxI][maxJ];
        for(int i=0;i<maxI;i++) {
            for(int j=0;j<maxJ;j++) {
                indexPages[i][j]=f.readInt();
            }
        }
        // skip the unused string preceding the model.
        IndexUtil.readString(f);
        // model.
        model=IndexUtil.readString(f);
        // topic string.
        topics=IndexUtil.readString(f);
        // layer rectangle.
        minCoordX=f.readDouble();
        minCoordY=f.readDouble();
        maxCoordX=f.readDouble();
        maxCoordY=f.readDouble();
        // objcount: number of objects in this file.
        objCount=f.readInt();
        // range: minrange,maxrange.
        minRange=f.readDouble();
        maxRange=f.readDouble();
        // index rect:
        rasterSize=f.readDouble();
        // Grid origin and extent: cell (i,j) starts at minX+i*rasterSize and minY+j*rasterSize.
        minX=f.readDouble();
        minY=f.readDouble();
        maxX=f.readDouble();
        maxY=f.readDouble();
        f.close();
    }
    private ClientIcon readIcon(IndexBuffer b) throws IOException {
        ClientIcon i=new ClientIcon();
        String iconset=b.readString();
        String icon=b.readString();
        // The icon path is symb/iconset/icon, expanded by FileUtil.
        String iconfile=FileUtil.expandPath("symb/"+
                iconset+"/"+icon);
        i.setIconFile(iconfile);
        double x=b.readDouble();
        i.setX(x);
        double y=b.readDouble();
        i.setY(y);
        return i;
    }
    private ClientGraphics readObject(
            RandomAccessFile f, int fpos) throws IOException {
        f.seek(fpos);
        // Each record starts with its byte length, which is passed to IndexBuffer along with the
        // file.
        IndexBuffer b = new IndexBuffer(f,f.readInt());
        int type=b.readInt();
        // Only types 1 to 10 pass; for others null is returned, and readObjects drops null
        // results.
        if (type<1||type>10) {
            Log.error("unknown graphic type "+type);
            return null;
        }
        int id=b.readInt();
        int color=b.readInt();
        float alpha=(float)b.readDouble();
        String oclass,url;
        // Types above 3 also carry an object class and a URL. The switch pairs 1/4, 2/5 and 3/6 as
        // the same shapes without and with them.
        if (type>3) {
            oclass=b.readString();
            url=b.readString();
        }
        else {
            oclass="";
            url="";
        }
        ClientGraphics g=null;
        switch(type) {
        case 1:
        case 4:
            g=readText(b);
            break;
        case 2:
        case 5:
            g=readPolyline(b);
            break;
        case 3:
        case 6:
            g=readPolygon(b);
            break;
        case 7:
            g=readRaster(b);
            break;
        case 8:
            g=readPointRate(b);
            break;
        case 9:
            g=readPolygonRate(b);
            break;
        case 10:
            g=readIcon(b);
            break;
        case 11:
            g=readIcon(b);
            break;
        default:
            Log.error("unknown graphic type "+type);
            break;
        }
        // The common attributes are set after the type reader; layer and model come from this
        // index.
        g.setId(id);
        g.setColor(color);
        g.setAlpha(alpha);
        g.setOClass(oclass);
        g.setURL(url);
        g.setLayer(getLayer());
        g.setModel(getModel());
        return g;
    }
    public Vector readObjects(double x1, double y1, double x2, double y2)  {
        // An unmounted index yields an empty vector, not null, and so does any exception below.
        if (!mounted) return new Vector(1);
        try {
            RandomAccessFile f=new RandomAccessFile(getFileName(),"r");
            // collect all positions, sort them, then read each
            // distinct position once in position order.
            int[] positions=new int[400000];
            // The query area selects objects by display range. A box from 0/0 to 100/50 has area
            // 5000, so only entries with mir<=5000<=mar are kept.
            double area=Math.abs((x2-x1)*(y2-y1));
            int p=0;
            for(int i=0;i<maxI;i++) {
                for(int j=0;j<maxJ;j++) {
                    if (testPage(i,j,x1,y1,x2,y2)) {
                        int[] pos=readPositions(f,i,j,area);
                        if (pos!=null) {
                            // Each list ends at the -1 marker that readPositions writes.
                            for(int k=0;k<pos.length&&pos[k]!=-1;k++) {
                                positions[p]=pos[k];
                                p++;
                            }
                        }
                    }
                }
            }
            // Sorting puts duplicate positions side by side and reads the file in ascending
            // offsets.
            QuickSort.sort(positions,0,p-1);
            Vector objects=new Vector(5000);
            int lastpos=-1;
            // read the objects at the unique positions.
            for(int i=0;i<p;i++) {
                // Comparing with the previous position is enough because the array is sorted.
                if (positions[i]!=lastpos) {
                    ClientGraphics g=readObject(f,positions[i]);
                    if (g!=null) {
                        objects.addElement(g);
                    }
                    lastpos=positions[i];
                }
            }
            f.close();
            positions=null;
            return objects;
        }
        catch (Exception e) {
            Log.error("Index.readObjects():",e);
        }
        return new Vector(1);
    }
    private ClientPointRate readPointRate(IndexBuffer b) 
            throws IOException {
        double x=b.readDouble();
        double y=b.readDouble();
        return new ClientPointRate(x,y);
    }
    private ClientPolygon readPolygon(IndexBuffer b) 
            throws IOException {
        ClientPolygon p=new ClientPolygon();
        for(;;) {
            // A polygon is a series of rings, each prefixed by its point count and ended by a zero
            // count, with points stored as x,y pairs.
            int pcount=b.readInt();
            if (pcount==0) break;
            double[] x=new double[pcount];
            double[] y=new double[pcount];
            for(int k=0;k<pcount;k++) {
                x[k]=b.readDouble();
                y[k]=b.readDouble();
            }
            p.append(x,y);
        }
        return p;
    }
    private ClientPolygonRate readPolygonRate(IndexBuffer b) 
            throws IOException {
        ClientPolygonRate pr=new ClientPolygonRate();
        for(;;) {
            // Same ring format as readPolygon.
            int pcount=b.readInt();
            if (pcount==0) break;
            double[] x=new double[pcount];
            double[] y=new double[pcount];
            for(int k=0;k<pcount;k++) {
                x[k]=b.readDouble();
                y[k]=b.readDouble();
            }
            pr.append(x,y);
        }
        return pr;
    }
    private ClientPolyline readPolyline(IndexBuffer b) 
            throws IOException {
        // A polyline has style, width and a single point list, with no zero terminator.
        int lstyle=b.readInt();
        double width=b.readDouble();
        int pcount=b.readInt();
        double[] x=new double[pcount];
        double[] y=new double[pcount];
        for(int i=0;i<pcount;i++) {
            x[i]=b.readDouble();
            y[i]=b.readDouble();
        }
        return new ClientPolyline(lstyle,(float)width,x,y);
    }
    private int[] readPositions(RandomAccessFile f, int i, int j,
            double area) 
            throws IOException {
        // A cell list starts with an entry count. Each entry is an int position plus two doubles,
        // 20 bytes, hence the 20*size buffer.
        f.seek(indexPages[i][j]);
        int size=f.readInt();
        if (size==0) return null;
        // A count as large as the file itself is rejected as invalid.
        if (size<0 || size>=f.length()) {
            Log.error("invalid position size "+size+" in "+getFileName());
            return null;
        }
        IndexBuffer b = new IndexBuffer(f,20*size);
        // One extra slot holds the -1 end marker.
        int[] positions=new int[size+1];
        int l=0;
        for(int k=0;k<size;k++) {
            // Each entry is written at l before the range test. A rejected entry is overwritten by
            // the next one, because l does not advance.
            positions[l]=b.readInt();
            double mir=b.readDouble();
            double mar=b.readDouble();
            // test object range, forget if outside.
            if (area<mir || area>mar) continue;
            l++;
        }
        positions[l]=-1;
        return positions;
    }
    private ClientRaster readRaster(IndexBuffer b) 
            throws IOException {
        ClientRaster r=new ClientRaster();
        // A raster has a grid size and a parameter string, then rings in the polygon format; its
        // file name comes from the data file.
        int gsize=b.readInt();
        String params=b.readString();
        for(;;) {
            int pcount=b.readInt();
            if (pcount==0) break;
            double[] x=new double[pcount];
            double[] y=new double[pcount];
            for(int k=0;k<pcount;k++) {
                x[k]=b.readDouble();
                y[k]=b.readDouble();
            }
            r.append(x,y);
        }
        r.setParams(params);
        r.setFName(FileUtil.getFileName(getDataFile()));
        r.setGridSize(gsize);
        return r;
    }
    private ClientText readText(IndexBuffer b) throws IOException {
        String txt = b.readString();
        String font= b.readString();
        double height = b.readDouble();
        double slant  = b.readDouble();
        double xscale = b.readDouble();
        int hali = b.readInt();
        // The int packs two digits: 23 gives vertical 3 and horizontal 2.
        int vali=hali%10;
        hali=(hali-vali)/10;
        double x = b.readDouble();
        double y = b.readDouble();
        double rot = b.readDouble();
        return new ClientText(txt,font,
                height,slant,xscale,hali,vali,x,y,rot);
    }
    public synchronized void releaseReadLock() {
        // An unmatched release is logged, and the count stays at zero.
        if (readLock>0) readLock--;
        else Log.error("ReadLock() error");
        Log.debug("releaseReadLock on "+iname);
    }
    public synchronized void releaseWriteLock() {
        // No notify is sent, so waiters see the change on their next one-second poll.
        writeLock=0;
    }
    public synchronized void setReadLock() {
        // Polls every second and ignores interrupts. The waiting thread gives up this monitor
        // while it waits, so that the lock can be released.
        while(writeLock==1) 
            try{wait(1000);} catch(InterruptedException e){}
        readLock++;
        Log.debug("setReadLock "+readLock+" on "+iname);
    }
    public synchronized void setWriteLock() {
        // A writer waits until there is neither a writer nor any reader, using the same one-second
        // poll.
        while(writeLock==1||readLock>0) 
            try{wait(1000);} catch(InterruptedException e){}
        writeLock=1;
    }
    // returns true if the given coordinates are
    // overlapping with the index page rect.
    private boolean testPage(int i,int j,
            double x1,double y1,double x2,double y2) {
        // With minX 100 and rasterSize 50, cell i=2 spans X 200 to 250.
        double xx1=minX+i*rasterSize;
        double yy1=minY+j*rasterSize;
        double xx2=xx1+rasterSize;
        double yy2=yy1+rasterSize;
        if (IndexUtil.boxOverlap(x1,y1,x2,y2,xx1,yy1,xx2,yy2))
            return true;
        else
            return false;
    }
}
