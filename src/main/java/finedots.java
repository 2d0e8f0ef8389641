/*
 * Cycles through a set of text messages, morphing each into the next by switching scattered pixels
 * over several steps. init reads the applet parameters, measures every message, draws each with
 * its own font and colours into an off-screen image and grabs its pixels into dt. run copies the
 * first message into isle, wraps it in a MemoryImageSource and keeps replacing pixels with those
 * of the next message, calling repaint each step. update flushes that image into offi, which paint
 * draws, while the mouse handlers use crr to pick the status text, cursor and link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.StringTokenizer;

public class finedots extends Applet implements Runnable { 

    Thread rn;

    /**
     * durum is 1 once run has started animating, and paint draws only then; init sets it to 2 when
     * the info parameter is absent or differs, which makes every message render as an error line.
     */
    int i,j,t,num,durum,dly,fd,ci=1,md,md2,
        yspace,yoffset,cit,wp=100,tm,crr=1,w,h,sc,xoffset,inout;

    Image oi,gci,offi;

    String bs="";
    String regcode="";
    String target_frame="_self";
    String infostr="";
    String ialign="",ivalign="";
    String links[],stb[];


    /**
     * dt[k] holds the w*h pixels of message k; messages are numbered from 1, so row 0 stays
     * unused.
     */
    int dt[][];
    MemoryImageSource MIS;

    /**
     * isle is the pixel buffer on screen; ait records, per pixel, which message that pixel
     * currently shows.
     */
    int isle[],ait[],linked[];

    boolean rg=false,whb=false;

    URL u;
    Graphics offg,offg2;
    int vi[],lnc[],ysize[],maxas[],maxdes[];
    Color bgc[],ftc[];
    Font nf[];
    FontMetrics fmetrics[];
    String str[];

    PixelGrabber pg;
    StringTokenizer st1,st2,st3;
    Frame frm;
    Container container;

    public void init() {
	w=-1;
	h=-1;
	whb =false;
	// fi falls back to the default when a parameter is missing or not a number, so a missing delay
	// gives a 1000 ms hold.
	dly = fi(getParameter("transition_delay"),10,100);
	wp =fi(getParameter("delay"),10,1000);
	sc =fi(getParameter("step_count"),10,20);
	xoffset =fi(getParameter("xoffset"),10,0);
	yspace =fi(getParameter("yspace"),10,0);
	yoffset =fi(getParameter("yoffset"),10,0);
	i=1;
	regcode = getParameter("regcode");
	if((regcode!=null)&&(regcode.equals(new String("REGCODE_PLACEHOLDER")))) rg=true;
	target_frame = getParameter("target_frame");
	infostr =getParameter("info");
	ivalign =getParameter("text_valign");
	ialign =getParameter("text_align");
	// Counts text1, text2 and so on up to the first missing one; i ends one past the last, hence
	// the decrement.
	while (true) {
	    bs=getParameter("text"+i);
	    if (bs==null) break;
	    i++;
	}
	i--;
	if(i<0)i=0;
	num=i;
	str= new String[num+1];
	links= new String[num+1];
	stb= new String[num+1];
	linked = new int[num+1];
	bgc = new Color[num+1];
	ftc = new Color[num+1];
	nf = new Font[num+1];
	lnc = new int[num+1];
	ysize = new int[num+1];
	vi = new int[num+1];
	maxas = new int[num+1];
	maxdes = new int[num+1];
	fmetrics = new FontMetrics[num+1];
	for(i=1;i<=num;i++) {
	    str[i]=getParameter("text"+i);
	    links[i]=getParameter("link"+i);
	    stb[i]=getParameter("status_bar_msg"+i);
	    String bx="",bx1="",bx2="";
	    bx2=getParameter("font"+i);
	    st1 =new StringTokenizer(bx2==null?"":bx2,",");
	    bx=st1.hasMoreTokens()?st1.nextToken():Font.DIALOG;
	    // The font parameter is "name,style,size", so "Serif,1,14" gives bold 14-point Serif;
	    // missing parts become Dialog, plain and 12.
	    nf[i] = new Font(bx,fi(st1.hasMoreTokens()?st1.nextToken():"",10,Font.PLAIN),fi(st1.hasMoreTokens()?st1.nextToken():"",10,12));
	    fmetrics[i] = getFontMetrics(nf[i]);
	    bx1=getParameter("color"+i);
	    st2 =new StringTokenizer(bx1==null?"":bx1,",");
	    // The color parameter is two hex values, background then foreground, such as
	    // "000000,ffff00"; each defaults to white and black.
	    bgc[i]= new Color(fi(st2.hasMoreTokens()?st2.nextToken():"",16,0xffffff));
	    ftc[i]= new Color(fi(st2.hasMoreTokens()?st2.nextToken():"",16,0x000000));
	    if(links[i]==null) linked[i]=0;
	    else {
		linked[i]=1;
		if(links[i].equals("") || links[i].equals(" ") || links[i].equals("no")) linked[i]=0;
	    }
	}

	for(i=1;i<=num;i++) {
	    st3=new StringTokenizer(str[i],"#");	    
	    lnc[i]=st3.countTokens();
	    maxas[i]=fmetrics[i].getMaxAscent();
	    maxdes[i]=fmetrics[i].getMaxDecent();
	    // Block height: 3 lines with ascent 12, descent 4 and yspace 2 give 16*3+2*2=52.
	    ysize[i]=(maxas[i]+maxdes[i])*lnc[i]+yspace*(lnc[i]-1);
	}
	show();
	String sab="",sib="";
	int flg=1;
	sab=getParameter("applet_width");
	if((sab==null)||(sab.trim().equals(""))) flg=0;
	sib=getParameter("applet_height");
	if((sib==null)||(sib.trim().equals(""))) flg=0;
	try{
	    if(flg==1)
		{
		    w=Integer.parseInt(sab,10);
		    h=Integer.parseInt(sib,10);
		}
	    else
		{
		    w=size().width;
		    h=size().height;
		}
	} catch(Exception e) {
	    w=size().width;
	    h=size().height;
	}
	container=getParent();
	while(true)
	    {
		if(!(container instanceof Frame)) container=container.getParent();
		else break;
	    }
	frm=(Frame)container;

	dt= new int [num+1][w*h];
	isle= new int [w*h];
	ait= new int[w*h];
	if(infostr==null)
	    {
		durum=2;
		repaint();
	    }
	else if(!infostr.equals("Applet by Jane Doe,applets.example"))
	    {
		durum=2;
		repaint();
	    }
	gci=createImage(w,h);
	offg=gci.getGraphics();
	for(i=1;i<=num;i++) {
	    offg.setFont(nf[i]);
	    offg.setColor(bgc[i]);
	    offg.fillRect(0,0,w,h);
	    offg.setColor(ftc[i]);
	    vi[i]=yoffset;
	    if((ivalign!=null))
		{
		    if(ysize[i]<h)
			{
			    if(ivalign.equals("center"))
				vi[i]=yoffset+((h-yoffset-ysize[i])/2);
			    if(ivalign.equals("bottom"))
				vi[i]=h-ysize[i];
			}
		}
	    String pstr="";
	    st3=new StringTokenizer(str[i],"#");	    
	    int ioffset=xoffset;
	    for(j=1;j<=lnc[i];j++)
		{
		    pstr=st3.nextToken();
		    // vi is the baseline: the ascent is added before drawing and the descent plus yspace
		    // after, ready for the next line.
		    vi[i]+=maxas[i];
		    if((ialign!=null))
			{
			    int lw;
			    lw=fmetrics[i].stringWidth(pstr);
			    if(lw<=w)
				{
				    if(ialign.equals("center"))
					ioffset=xoffset+((w-xoffset-lw)/2);
				    if(ialign.equals("right"))
					ioffset=w-lw;
				}
			    
			    else
				{
				    if(ialign.equals("center"))
					ioffset=((w-lw)/2);
				    if(ialign.equals("right"))
					ioffset=w-lw;
				}
			}
		    else
			{
			    ioffset=xoffset;
			}
		    if(durum==2) offg.drawString("Info parameter error!",ioffset,vi[i]);
		    else
			offg.drawString(pstr,ioffset,vi[i]);
		    vi[i]+=maxdes[i]+yspace;
		}
	    // Row stride w stores pixel (x,y) at y*w+x in dt[i], the layout that isle and the
	    // MemoryImageSource share.
	    pg= new PixelGrabber(gci.getSource(),0,0,w,h,dt[i],0,w);
	    try {
		pg.grabPixels();
	    } catch(Exception ei){}
	}
	offg.dispose();
	offi=createImage(w,h);
	offg2=offi.getGraphics();
	// Set last, so painting and mouse handlers ignore events until all buffers exist.
	whb=true;

    }

    /**
     * Returns def when bstr is null or not a number in the given radix.
     */
    public int fi(String bstr,int radix,int def) {
	int bbx=0;
	try {
	    bbx=Integer.parseInt(bstr,radix);
	}
	catch(Exception e){bbx=def;}
	return bbx;
    }
    
    /**
     * Shows the status message of the message that crr points at.
     */
    public void ssts() {
	if(whb)
	    {
		if(!rg)
		    {
			showStatus("  Unregistered version of FineDots Java applet. URL: applets.example");
			return;
		    }
		if(stb[crr]!=null) showStatus(stb[crr]);
	    }
    }

    public boolean mouseEnter(Event evnt, int x, int y) {
	if(whb)
	    {
		if(durum!=1) return true;
		if(num<=0) return true;
		inout=1;
		ssts();
		repaint();
		if(linked[crr]==0) return true;
		frm.setCursor(Frame.HAND_CURSOR);
	    }
	return true;
    }
        
    public boolean mouseExit(Event evnt, int x, int y) {
		inout=0;
		showStatus("");
		frm.setCursor(Frame.DEFAULT_CURSOR);
		return true;
    }

    public boolean mouseUp(Event evnt, int x, int y) {
	if(whb)
	    {
		if(num<=0) return true;
		if(linked[crr]==0) return true;
		try {
		    if(links[crr].startsWith("http://"))
			u=new URL(links[crr]);
		    else
			u=new URL(getCodeBase(),links[crr]);
		} catch(Exception e){return true;}
		getAppletContext().showDocument(u,target_frame);
	    }
	return true;
    }

    public void update(Graphics g) {
	if(whb)
	    {
		if(durum==1)
		    {
			// flush makes the image re-read isle, so the pixels changed by run show up in offi.
			oi.flush();
			offg2.drawImage(oi,0,0,null); 
		    }
		paint(g);
	    }
    }

    public void paint(Graphics g) {
	if(whb)
	    {
		if(durum==1)
		    {
			g.drawImage(offi,0,0,this); 
		    }  
	    }
    }
    
    public void start() {
	if(rn==null) { 
	    rn=new Thread(this); 
	    rn.start(); 
	}
    }
        
    public void stop() { 
	if(rn!=null) {
	    rn.stop(); 
	    rn=null; 
	}
    }
        
    public void run() {
	if(num<=0) return;
	for(i=0;i<w*h;i++) {
	    isle[i]=dt[1][i];
	    ait[i]=1;
	}
	MIS = new MemoryImageSource(w,h,isle,0,w);
	oi=createImage(MIS);
	durum=1;
	repaint();
	fd=sc;
	i=0;
	ci=0;
	cit=-1;
	long dj=1;
	int mj=0,mj2=0;
	while (true) {
	    // The first sleep after ci changes uses wp to hold the finished message; later sleeps use
	    // dly between transition steps.
	    if(cit!=ci) {
		cit=ci;
		tm=wp;
	    }
	    else
		tm=dly;
	    try{
		Thread.sleep(tm);	
	    } catch(java.lang.InterruptedException e){e.printStackTrace();}
	    // md is the current message and md2 the next, wrapping: with num=3 and ci=2, md=3 and
	    // md2=1.
	    md=(ci%num)+1;
	    md2=(md%num)+1;
	    i=0;
	    mj=0;
	    mj2=0;
	    // Halfway through the steps crr moves to the incoming message, so the cursor, status text
	    // and click target follow the text that now dominates.
	    if(fd<sc/2)
		{
		    crr=md2;
		    if(inout==1)
			{
			    ssts();
			    if(linked[crr]==1)
				frm.setCursor(Frame.HAND_CURSOR);
			    else
				frm.setCursor(Frame.DEFAULT_CURSOR);
			}
		}
	    else
		crr=md;
	    // switch a randomly chosen pixel of the current text to the next text, then jump sc pixels ahead
	    dj=Math.round(Math.ceil(Math.random()*fd));
	    // Counts pixels still showing md from position i and switches the dj-th one. fd starts at
	    // sc and falls by 1 each step, so dj is drawn from 1..fd and the switches grow denser; at
	    // fd=1 dj is 1.
	    for(mj2=0;(i+mj2)<(w*h);) {
		if(ait[i+mj2]==md) mj++;
		if(mj>=dj) {
		    isle[i+mj2]=dt[md2][i+mj2];
		    ait[i+mj2]=md2;
		    i+=sc;
		    mj2=0;
		    mj=0;
		    dj=Math.round(Math.ceil(Math.random()*fd));
		}
		else {
		    mj2++;
		}
	    }
	    // After sc steps fd reaches 0: the pass restarts for the following pair of messages.
	    fd--;
	    if(fd==0){
		fd=sc;
		ci++;
	    }
	    repaint();
	}
    }
}
