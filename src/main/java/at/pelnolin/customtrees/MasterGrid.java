/*
 * Builds one tree as a block grid: each cell holds a byte material code, with x and z in [-extent,
 * extent) and y in [-depth, height). A generator first records a trunk spine with
 * stem(record=true) or spine(), and most later calls read it. root and rootsUneven store ground
 * contacts and tips in touches and ends, which underground() then sends below grade. The crown is
 * a node skeleton: seedLimb, majorLimb and seedChain seed it, colonize grows it toward sampled
 * points, and finishSkeleton draws wood and leaves from it. Surface passes such as barkPass, moss,
 * trunkVines and drapes then decorate the result, and every write goes through put or putLeaf.
 */
package at.pelnolin.customtrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntConsumer;

/** Voxel core shared by the master-tree generators. */
class MasterGrid {
    /**
     * Material codes stored in grid; EMPTY is 0, so a freshly allocated grid reads as all empty
     * without being filled.
     */
    static final byte EMPTY=0, LOG=1, BARK=2, ROOT=3, LEAF=4, VINE=5, HANG=6, CARPET=7, LEAF2=8, LEAF3=9;
    static final byte SNOW=10, FROG=11, TERRA=12, CHAR1=13, CHAR2=14, LIGHT=15, NEST=16, HEART=17,
                      UPVINE=18, PETAL=19, GLOWV=20, COCOA=21, SPOT=22, MOSSB=23;
    static final byte RDIRT=24, HROOT=25, FALLEN=26;
    static final byte PROPAGULE=27;
    /**
     * One past the highest code (PROPAGULE = 27), so it equals the number of material codes.
     */
    static final int KINDS=28;

    /**
     * Root shapes chosen in root(); any other value falls through to the SURFACE curve in its
     * default branch.
     */
    static final int SURFACE=0, FIN=1, ARCH=2;

    static final double TAU=Math.PI*2;

    /**
     * Test that colonize applies to each sampled attraction point, in block coordinates centred on
     * the trunk axis.
     */
    interface Envelope { boolean inside(double x,double y,double z); }

    final long seed;
    /**
     * size is the grid width in x and z (two times extent); depth is the number of layers below
     * grade.
     */
    final int height, radius, extent, depth, size;
    /**
     * hs and rs compare the tree to a height of 160 and a radius of 44; colonize and drapes scale
     * their counts and lengths by them.
     */
    final double scale, hs, rs;
    /**
     * Layout matches index(): y is the outermost axis, then x, then z.
     */
    final byte[] grid;
    /**
     * Parallel to grid; holds the limb id of each LEAF cell written by putLeaf with a nonzero
     * owner, and 0 otherwise.
     */
    final byte[] owner;
    /**
     * Two separate streams, so the draws made underground never shift the sequence that shapes the
     * tree above grade.
     */
    final Random random, under;

    /**
     * Both lists hold {x, z, heading, radius}. root() fills them and underground() consumes them.
     */
    final List<double[]> touches=new ArrayList<>();
    final List<double[]> ends=new ArrayList<>();
    /**
     * While true, put drops every write at y >= 0; only underground() sets it, and it clears it
     * again when done.
     */
    private boolean belowOnly;

    /**
     * Counts of writes dropped because they fell outside the grid (clipped) or at or above height
     * (clippedTop).
     */
    int clipped, clippedTop, thinned;
    /**
     * Fraction of leaf cells that tube and cluster skip by hash, leaving gaps in the foliage.
     */
    double leafHoles=0.08;

    /**
     * Per-layer trunk centre and radius, indexed by y from 0; spineTop stays -1 until a spine is
     * recorded, and underground() checks for that.
     */
    double[] spineX, spineZ, spineR;
    int spineBottom, spineTop=-1;

    /**
     * Crown skeleton stored as parallel arrays, indexed by node. addNode doubles them all together
     * when they fill up.
     */
    double[] nx=new double[4096],ny=new double[4096],nz=new double[4096],nt=new double[4096],nr=new double[4096];
    int[] npar=new int[4096],nlimb=new int[4096],nchild=new int[4096];
    boolean[] nseed=new boolean[4096],nhidden=new boolean[4096];
    /**
     * Number of live skeleton nodes; indices below it are valid.
     */
    int nodes;

    MasterGrid(long seed,int height,int radius,double scale,int extent,int depth){
        this.seed=seed;this.height=height;this.radius=radius;this.scale=scale;this.extent=extent;this.depth=depth;
        this.size=extent*2;
        long cells=(long)size*size*(height+depth);
        // Example: extent 100, height 200 and depth 20 give 200·200·220 = 8.8 million cells. The
        // cap keeps the int cast valid, and it also bounds the two byte arrays allocated next.
        if(cells>160_000_000L)throw new IllegalArgumentException("master tree grid too large: "+cells);
        this.grid=new byte[(int)cells];
        this.owner=new byte[(int)cells];
        this.random=new Random(seed^0x5DEECE66DL);
        this.under=new Random((seed*-7046029254386353131L)^0x2545F4914F6CDD1DL);
        // A tree of height 160 gives hs = 1, and radius 44 gives rs = 1.
        this.hs=height/160.0;
        this.rs=radius/44.0;
        this.spineX=new double[height];this.spineZ=new double[height];this.spineR=new double[height];
    }

    // ---- geometry ---------------------------------------------------------

    void stem(double bx,double bz,int y0,int y1,double tx,double tz,double r0,double r1,
              double flare,double flareLen,double taper,int lobes,double lobeAmp,
              double twist,double gnarl,double fissure,boolean hollow,boolean record,int salt){
        // Draws a trunk one layer at a time from y0 up to y1, cut off below height. The centre
        // moves from (bx, bz) to (tx, tz) with weight u^1.6, plus gnarl noise that fades in over
        // the first third. The radius tapers from r0 to r1 and gets a flare at the base. When
        // record is true the spine arrays are filled as it goes.
        if(record){spineBottom=y0;spineTop=Math.min(y1,height-1);}
        double theta0=random.nextDouble()*TAU;
        // Clamped to at least 1, so y0 == y1 does not divide by zero.
        int span=Math.max(1,y1-y0);
        int fissures=11+random.nextInt(5);
        for(int y=y0;y<=y1&&y<height;y++){
            double u=(double)(y-y0)/span;
            double w=Math.pow(u,1.6);
            double g=Math.min(1.0,u*3.0);
            double cx=bx+(tx-bx)*w+gnarl*(noise(y*0.035,0,0,salt)-0.5)*2.0*g;
            double cz=bz+(tz-bz)*w+gnarl*(noise(0,y*0.035,0,salt+1)-0.5)*2.0*g;
            // Example: r0 = 10, r1 = 2, taper 1 and u = 0.5 give 2 + 8·0.5 = 6. The flare term
            // adds flare·0.6 at y0 and decays with e-folding length flareLen.
            double rt=r1+(r0-r1)*Math.pow(1.0-u,taper)+flare*0.6*Math.exp(-(y-y0)/flareLen);
            // The y >= 0 test is needed because the spine arrays start at 0, while y0 may lie
            // below grade.
            if(record&&y>=0){spineX[y]=cx;spineZ[y]=cz;spineR[y]=rt;}
            double theta=theta0+twist*TAU*u+1.2*(noise(y*0.04,5,0,salt)-0.5);
            double amp=lobeAmp*(1.0+1.4*Math.exp(-(y-y0)/flareLen));
            // Bounding radius for the scan. It covers the largest lobe swell plus noise, so no
            // cell inside rb is missed.
            double rmax=rt*(1.0+amp)+2.0;
            // A hollow trunk stays solid in its first 5 layers, its last 6 layers and wherever it
            // is thinner than 5, so the tube is closed at both ends.
            boolean solid=!hollow||y-y0<5||(y1-y)<6||rt<5.0;
            double shell=2.4+rt*0.08;
            for(int x=(int)Math.floor(cx-rmax);x<=(int)Math.ceil(cx+rmax);x++)
            for(int z=(int)Math.floor(cz-rmax);z<=(int)Math.ceil(cz+rmax);z++){
                double px=x-cx,pz=z-cz;
                double d=Math.sqrt(px*px+pz*pz);
                if(d>rmax)continue;
                double phi=Math.atan2(pz,px);
                // Two ridge patterns with different lobe counts and twist rates are overlaid,
                // giving a buttressed outline that rotates up the trunk.
                double rb=rt*(1.0+amp*ridge(lobes,phi-theta)+amp*0.45*ridge(lobes+1,phi+theta*0.8+1.3));
                double groove=Math.cos(fissures*(phi-theta*0.5)+3.0*noise(y*0.05,salt,0,90));
                // Where the groove wave exceeds 0.72, the radius is cut by up to fissure, making
                // narrow vertical cracks.
                if(groove>0.72)rb-=fissure*(groove-0.72)/0.28;
                rb+=1.4*(noise(x*0.17,y*0.09,z*0.17,salt+3)-0.5);
                // In a hollow layer only the outer shell, of thickness shell, is filled with LOG.
                if(d<=rb&&(solid||d>=rb-shell))put(x,y,z,LOG);
            }
        }
    }

    void spine(double r,int top){
        // Marks a straight, constant-radius spine on the axis without drawing anything, for trunks
        // built some other way.
        spineBottom=0;spineTop=Math.min(height-1,top);
        for(int y=0;y<height;y++){spineX[y]=0;spineZ[y]=0;spineR[y]=r;}
    }

    void burls(int count){
        for(int i=0;i<count;i++){
            // Height falls between spineBottom+3 and about 8 below spineTop. The max(1, …) keeps
            // nextInt valid on a short spine.
            int y=spineBottom+3+random.nextInt(Math.max(1,spineTop-spineBottom-8));
            double a=random.nextDouble()*TAU;
            // Centred at 92% of the trunk radius, so each sphere sits partly sunk into the bark.
            double r=spineR[y]*0.92,s=1.4+random.nextDouble()*2.2;
            sphere(spineX[y]+Math.cos(a)*r,y,spineZ[y]+Math.sin(a)*r,s,LOG);
        }
    }

    void strand(double cx,double cz,int y,double r,int salt){
        // Fills one lobed, noisy disc of LOG at height y; rmax leaves room for the 12% ridge swell
        // and the noise.
        double rmax=r*1.25+1.0;
        for(int x=(int)Math.floor(cx-rmax);x<=cx+rmax;x++)
        for(int z=(int)Math.floor(cz-rmax);z<=cz+rmax;z++){
            double px=x-cx,pz=z-cz,d=Math.hypot(px,pz);
            // Angle plus height in the surface term, so the ripple varies along the strand.
            double rb=r*(1.0+0.12*ridge(5,Math.atan2(pz,px)+y*0.05))+1.0*(noise(x*0.2,y*0.1,z*0.2,salt)-0.5);
            if(d<=rb)put(x,y,z,LOG);
        }
    }

    void rootsUneven(int count,double reachLo,double reachHi,double startLo,double startHi,double r0,int style){
        // Same as the full form with gapWidth 0, so roots can take any heading.
        rootsUneven(count,reachLo,reachHi,startLo,startHi,r0,style,0,0);
    }

    // gapWidth>0 leaves one sector root-free around gapAngle.
    void rootsUneven(int count,double reachLo,double reachHi,double startLo,double startHi,double r0,int style,
                     double gapAngle,double gapWidth){
        // Each root turns the heading by TAU/count times a factor between 0.35 and 1.65, averaging
        // about one full turn over all roots.
        double a=random.nextDouble()*TAU;
        for(int j=0;j<count;j++){
            a+=TAU/count*(0.35+1.3*random.nextDouble());
            if(gapWidth>0){
                // IEEEremainder gives the signed angle to gapAngle within ±π. A heading inside the
                // gap is moved to the nearer edge plus 0.05–0.2 rad, and a zero difference goes to
                // the positive side.
                double d=Math.IEEEremainder(a-gapAngle,TAU);
                if(Math.abs(d)<gapWidth/2)a=gapAngle+Math.copySign(gapWidth/2+0.05+0.15*random.nextDouble(),d==0?1:d);
            }
            int y=(int)Math.round(startLo+(startHi-startLo)*random.nextDouble());
            // Clamped to [max(0, spineBottom), spineTop−2], so the spine arrays are read only
            // where the trunk exists.
            y=Math.max(Math.max(0,spineBottom),Math.min(spineTop-2,y));
            // The root starts at 72% of the trunk radius, buried inside the trunk wood.
            double sr=spineR[y]*0.72;
            // The exponent 0.7 skews reach toward reachHi.
            double reach=reachLo+(reachHi-reachLo)*Math.pow(random.nextDouble(),0.7);
            root(spineX[y]+Math.cos(a)*sr,y,spineZ[y]+Math.sin(a)*sr,a,
                 reach,r0*(0.7+0.5*random.nextDouble()),style,0);
        }
    }

    void root(double sx,double sy,double sz,double a,double reach,double r0,int style,int level){
        // Follows a cubic Bézier from the start point to p3 on the ground, reach blocks out along
        // heading a. The style sets the control points: FIN drops steeply near the trunk, while
        // ARCH first rises above the start height. Each step draws a tube from the previous
        // sample. A root at level 0 forks once, and its fork (level 1) never forks again.
        double cx=Math.cos(a),cz=Math.sin(a);
        // Horizontal unit vector at right angles to the heading, used to swing the root sideways.
        double px=-cz,pz=cx;
        double[] p0={sx,sy,sz};
        double[] p3={sx+cx*reach,0,sz+cz*reach};
        double[] p1,p2;
        switch(style){
            case FIN:p1=new double[]{sx+cx*reach*0.18,sy*0.62,sz+cz*reach*0.18};
                   p2=new double[]{sx+cx*reach*0.55,sy*0.1,sz+cz*reach*0.55};break;
            case ARCH:p1=new double[]{sx+cx*reach*0.35,sy*1.05,sz+cz*reach*0.35};
                   p2=new double[]{sx+cx*reach*0.85,sy*0.55,sz+cz*reach*0.85};break;
            default:p1=new double[]{sx+cx*reach*0.2,sy*0.7,sz+cz*reach*0.2};
                   p2=new double[]{sx+cx*reach*0.5,sy*0.12+1.0,sz+cz*reach*0.5};
        }
        double wander=reach*0.07*(random.nextDouble()+0.4);
        double ph=random.nextDouble()*TAU;
        // About 1.4 samples per block of reach, plus 8; reach 20 gives 36 steps.
        int steps=(int)(reach*1.4)+8;

        double lx=sx,ly=sy,lz=sz,lr=r0;
        // The fork falls 42–60% of the way along; -1 never matches a step, so forks do not fork
        // again.
        int forkAt=level==0?(int)(steps*(0.42+0.18*random.nextDouble())):-1;
        boolean touched=false;
        for(int s=1;s<=steps;s++){
            double t=(double)s/steps;
            double[] p=bezier(p0,p1,p2,p3,t);
            // The sideways swing is multiplied by t, so it starts at zero at the trunk.
            double off=wander*Math.sin(t*TAU*1.3+ph)*t;
            double x=p[0]+px*off, z=p[2]+pz*off, y=p[1];
            // A half-sine hump over the last third lifts the root by up to 1 + 0.3·r0 at t ≈ 0.83
            // and returns to 0 at the tip, so the root surfaces before it ends.
            if(style!=ARCH&&t>0.66)y+=(1.0+r0*0.3)*Math.sin(Math.PI*(t-0.66)/0.34);
            // Radius falls from r0 at the trunk to 0.7 at the tip.
            double r=0.7+(r0-0.7)*Math.pow(1.0-t,0.85);
            // ARCH: thin or low stretches become ROOT, the rest stays LOG.
            byte m=(style==ARCH&&(r<1.7||y<3.0))?ROOT:LOG;
            tube(lx,ly,lz,lr,x,y,z,r,m,0);
            // Only the first sample below 1.5 is recorded, once per root.
            if(!touched&&y<1.5){
                touched=true;
                touches.add(new double[]{x,z,a,r});    // where this root meets the ground -> start of its dive
            }
            // FIN hangs a web from every raised sample down to y 0, making a plank buttress.
            // SURFACE adds legs only where the root is within 2.5 radii of the ground.
            if(style==FIN&&y>0.5)tube(x,y,z,Math.max(0.6,r*0.5),x,0,z,Math.max(0.6,r*0.62),LOG,0);
            else if(style==SURFACE&&y<r*2.5&&y>0.5)tube(x,y,z,r*0.75,x,0,z,r*0.85,LOG,0); // leg down to grade
            if(s==forkAt){
                double side=random.nextBoolean()?1.0:-1.0;
                // The fork takes 90% of the remaining reach plus 4, at 70% of the current radius,
                // turned 0.35–0.65 rad to a random side.
                root(x,y,z,a+side*(0.35+0.3*random.nextDouble()),reach*(1.0-t)*0.9+4.0,r*0.7,style,level+1);
            }
            lx=x;ly=y;lz=z;lr=r;
        }
        // Forks reach this as well, so every root and every fork adds its own tip.
        ends.add(new double[]{lx,lz,a,lr});            // tip position and heading -> start of its dive
    }

    // Roots below grade: every ground contact and root tip dives down, and the trunk base gets a taproot.
    void underground(){
        // With no layers below grade there is nothing to draw, and touches and ends stay unused.
        if(depth<=0)return;
        belowOnly=true;
        // Contact points dive 4–10 blocks outward and 50–95% of depth down; roots thicker than 2
        // get two levels of forks, the rest one.
        for(double[] t:touches)
            dive(t[0],0.5,t[1],t[2],4.0+under.nextDouble()*6.0,Math.max(0.9,t[3]*0.8),
                 depth*(0.5+0.45*under.nextDouble()),t[3]>2.0?2:1);
        // Tips dive thinner and shallower, and never fork.
        for(double[] e:ends)
            dive(e[0],0.5,e[1],e[2],3.0+under.nextDouble()*4.0,0.9,
                 depth*(0.3+0.4*under.nextDouble()),0);
        if(spineTop>=0){
            int base=Math.max(0,spineBottom);
            double bx=spineX[base],bz=spineZ[base],br=spineR[base];
            // spineBottom <= 0 means the trunk reaches the ground, so 6–9 evenly spaced dives of
            // radius 2.6 leave from 60% of its base radius.
            if(spineBottom<=0){
                // A trunk standing on the ground dives from a ring around its base.
                int n=6+under.nextInt(4);
                double phase=under.nextDouble()*TAU;
                for(int k=0;k<n;k++){
                    double a=phase+k*TAU/n+(under.nextDouble()-0.5)*0.4;
                    dive(bx+Math.cos(a)*br*0.6,0.5,bz+Math.sin(a)*br*0.6,a,
                         br*0.5+3.0+under.nextDouble()*3.0,2.6,depth*(0.65+0.35*under.nextDouble()),1);
                }
                // Central taproot narrowing from 55% of the base radius to 1.0 at the lowest
                // layer, with its end shifted up to one block sideways.
                tube(bx,0,bz,br*0.55,bx+(under.nextDouble()-0.5)*2,-depth+1,bz+(under.nextDouble()-0.5)*2,
                     1.0,ROOT,0);
            }else{
                // A raised trunk gets only a thin taproot.
                tube(bx,0,bz,Math.max(1.5,br*0.35),bx,-depth+1,bz,0.9,ROOT,0);
            }
        }
        // Must be reset, or every later put above grade would be dropped.
        belowOnly=false;
    }

    // A winding root underground, kept inside the grid margin.
    private void dive(double x,double y,double z,double a,double len,double r,double down,int forks){
        // About one step per 1.2 blocks of path and at least 4; len 6 with down 8 gives hypot 10
        // and 9 steps.
        int steps=Math.max(4,(int)Math.ceil(Math.hypot(len,down)/1.2));
        double lx=x,ly=y,lz=z,lr=r,ang=a;
        // The fork falls within one step of the middle, never before step 1; forks counts down
        // through the recursion.
        int forkAt=forks>0?Math.max(1,steps/2-1+under.nextInt(3)):-1;
        for(int s=1;s<=steps;s++){
            double t=(double)s/steps;
            // The heading drifts by up to ±0.175 rad each step.
            ang+=(under.nextDouble()-0.5)*0.35;
            double rr=0.55+(r-0.55)*(1.0-t);
            // x and z are clamped so the tube plus 2 blocks of margin stays inside ±extent.
            double lim=extent-Math.ceil(rr)-2;
            double x2=Math.max(-lim,Math.min(lim,lx+Math.cos(ang)*len/steps));
            double z2=Math.max(-lim,Math.min(lim,lz+Math.sin(ang)*len/steps));
            // Depth is measured from the dive's start height y, not from the previous sample, and
            // reaches the full down at t = 1.
            double y2=y-down*Math.pow(t,0.85);
            tube(lx,ly,lz,lr,x2,y2,z2,rr,ROOT,0);   // below grade
            if(s==forkAt){
                double side=under.nextBoolean()?1.0:-1.0;
                dive(x2,y2,z2,ang+side*(0.6+0.5*under.nextDouble()),
                     len*(1.0-t)*0.9+1.5,rr*0.8,Math.max(1.5,down*(1.0-t)*0.9+under.nextDouble()*2.0),forks-1);
            }
            lx=x2;ly=y2;lz=z2;lr=rr;
        }
    }

    // ---- attraction-point crown skeleton -----------------------------------

    int addNode(double x,double y,double z,int parent,int limb,boolean isSeed){
        // When the arrays are full, all ten are doubled together so indices stay aligned. nt and
        // nr are not set here; callers and finishSkeleton fill them.
        if(nodes==nx.length){
            int n=nodes*2;
            nx=Arrays.copyOf(nx,n);ny=Arrays.copyOf(ny,n);nz=Arrays.copyOf(nz,n);nt=Arrays.copyOf(nt,n);nr=Arrays.copyOf(nr,n);
            npar=Arrays.copyOf(npar,n);nlimb=Arrays.copyOf(nlimb,n);nchild=Arrays.copyOf(nchild,n);
            nseed=Arrays.copyOf(nseed,n);nhidden=Arrays.copyOf(nhidden,n);
        }
        nx[nodes]=x;ny[nodes]=y;nz[nodes]=z;npar[nodes]=parent;nlimb[nodes]=limb;nseed[nodes]=isSeed;
        // A parent always has a lower index than its child; finishSkeleton's reverse and forward
        // passes depend on this.
        if(parent>=0)nchild[parent]++;
        return nodes++;
    }

    void seedLimb(double[] p0,double[] p1,double[] p2,double[] p3,int limb){
        // Walks the curve at 240 parameter steps and adds a node each time the arc length reaches
        // 2.2 blocks, plus the end point. The first node has no parent, so each limb is its own
        // skeleton root.
        final double step=2.2;
        double acc=0;
        double[] last=p0;
        int prev=addNode(p0[0],p0[1],p0[2],-1,limb,true);
        List<Integer> chain=new ArrayList<>(List.of(prev));
        for(int i=1;i<=240;i++){
            double[] p=bezier(p0,p1,p2,p3,i/240.0);
            acc+=Math.sqrt(sq(p[0]-last[0])+sq(p[1]-last[1])+sq(p[2]-last[2]));
            last=p;
            if(acc>=step||i==240){
                prev=addNode(p[0],p[1],p[2],prev,limb,true);
                chain.add(prev);acc=0;
            }
        }
        // nt runs from 0 at the trunk to 1 at the limb tip; finishSkeleton tapers seed radii by
        // it.
        for(int i=0;i<chain.size();i++)nt[chain.get(i)]=(double)i/Math.max(1,chain.size()-1);
    }

    void majorLimb(double a,int ys,double dist,double yt,double sweep,double droop,int id){
        // Clamp into the stem's span so the limb never starts above the trunk top.
        ys=Math.max(spineBottom+2,Math.min(spineTop-1,ys));
        // p0 sits 45% of the trunk radius out along a, and p3 lies dist out at height yt. p1 rises
        // by sweep·(yt−ys), and p2 sags droop·dist below yt. j shifts p1 and p2 to opposite sides
        // by up to dist/8, giving a slight S-bend.
        double cx=Math.cos(a),cz=Math.sin(a);
        double px=-cz,pz=cx;
        double[] p0={spineX[ys]+cx*spineR[ys]*0.45,ys,spineZ[ys]+cz*spineR[ys]*0.45};
        double j=(random.nextDouble()-0.5)*dist*0.25;
        double[] p1={p0[0]+cx*dist*0.3+px*j,ys+(yt-ys)*sweep,p0[2]+cz*dist*0.3+pz*j};
        double[] p3={spineX[ys]+cx*dist,yt,spineZ[ys]+cz*dist};
        double[] p2={p3[0]-cx*dist*0.25-px*j,yt-droop*dist,p3[2]-cz*dist*0.25-pz*j};
        seedLimb(p0,p1,p2,p3,id);
    }

    // Hidden trunk column: a node every 3 blocks along the stem curve, so colonisation can grow from the
    // trunk without the column itself being drawn.
    void seedChain(double bx,double bz,double tx,double tz,int y0,int y1,int from,int limb){
        // Follows the same u^1.6 easing as stem, without the gnarl noise. Nodes are marked hidden,
        // and nt holds the height fraction.
        int prev=-1;
        for(int y=Math.max(y0,from);y<=y1;y+=3){
            double u=(double)(y-y0)/Math.max(1,y1-y0);
            double w=Math.pow(u,1.6);
            prev=addNode(bx+(tx-bx)*w,y,bz+(tz-bz)*w,prev,limb,true);
            nhidden[prev]=true;nt[prev]=u;
        }
    }

    void colonize(Envelope env,double yMin,double yMax,double rMax,int count,double trop,double wobble){
        // Attraction points are sampled within radius rMax of the trunk axis and kept where the envelope accepts them.
        count=(int)(count*Math.max(0.25,rs*rs*Math.min(1.3,hs)));
        final double step=2.2;
        // di is the radius within which a point pulls a node, at least 12 (radius 44 gives 16.72);
        // dk is the distance at which a node consumes a point.
        final double di=Math.max(12.0,radius*0.38), dk=4.6;
        final double di2=di*di,dk2=dk*dk;
        double[] ax=new double[count],ay=new double[count],az=new double[count];
        int n=0;
        // Rejection sampling with up to 60 tries per point, so points can end up fewer than count.
        for(int tries=0;tries<count*60&&n<count;tries++){
            double x=(random.nextDouble()*2-1)*rMax;
            double z=(random.nextDouble()*2-1)*rMax;
            double y=yMin+random.nextDouble()*(yMax-yMin);
            if(x*x+z*z>rMax*rMax||!env.inside(x,y,z))continue;
            ax[n]=x;ay[n]=y;az[n]=z;n++;
        }
        final int points=n;
        // Bucket grid with cells di wide over the whole grid, plus a margin of two cells per axis.
        int gx=(int)Math.ceil(size/di)+2,gy=(int)Math.ceil((height+depth)/di)+2;
        // Counting sort: start[c+1] counts points per cell, the prefix sum turns the counts into
        // offsets, and items then lists point ids grouped by cell.
        int[] cellOf=new int[points], start=new int[gx*gy*gx+1], items=new int[points];
        for(int p=0;p<points;p++){cellOf[p]=cell(ax[p],ay[p],az[p],di,gx,gy);start[cellOf[p]+1]++;}
        for(int c=0;c<gx*gy*gx;c++)start[c+1]+=start[c];
        int[] fill=Arrays.copyOf(start,start.length);
        for(int p=0;p<points;p++)items[fill[cellOf[p]]++]=p;
        boolean[] alive=new boolean[points];Arrays.fill(alive,true);
        int[] closest=new int[points];Arrays.fill(closest,-1);
        // Starting cd at di² means only nodes closer than di can ever claim a point.
        double[] cd=new double[points];Arrays.fill(cd,di2);
        // Because buckets are di wide, every point within di of the node lies in the surrounding
        // 3×3×3 cells. A point within dk dies; otherwise the node claims it if it is closer than
        // the current claimant.
        IntConsumer update=node->{
            int cx=(int)Math.floor((nx[node]+extent)/di);
            int cy=(int)Math.floor((ny[node]+depth)/di);
            int cz=(int)Math.floor((nz[node]+extent)/di);
            for(int x1=cx-1;x1<=cx+1;x1++)for(int y1=cy-1;y1<=cy+1;y1++)for(int z1=cz-1;z1<=cz+1;z1++){
                if(x1<0||y1<0||z1<0||x1>=gx||y1>=gy||z1>=gx)continue;
                int c1=(x1*gy+y1)*gx+z1;
                for(int i1=start[c1];i1<start[c1+1];i1++){
                    int p1=items[i1];
                    if(!alive[p1])continue;
                    double d2=sq(ax[p1]-nx[node])+sq(ay[p1]-ny[node])+sq(az[p1]-nz[node]);
                    if(d2<dk2)alive[p1]=false;
                    else if(d2<cd[p1]){cd[p1]=d2;closest[p1]=node;}
                }
            }
        };
        // Register every visible node and every other hidden trunk node.
        for(int i=0;i<nodes;i++)if(!nhidden[i]||i%2==0)update.accept(i);
        double[] sx=new double[0], sy=new double[0], sz=new double[0];
        // Radius 44 gives 44·1.6/2.2 + 40 = 72 iterations at most.
        int maxIter=(int)(radius*1.6/step)+40;
        for(int iter=0;iter<maxIter&&nodes<90_000;iter++){
            // Fresh arrays start at zero, and each touched node is reset to zero after growing, so
            // an all-zero entry means no pull yet this round.
            if(sx.length<nodes){sx=new double[nodes*2];sy=new double[nodes*2];sz=new double[nodes*2];}
            List<Integer> touched=new ArrayList<>();
            for(int p=0;p<points;p++){
                if(!alive[p]||closest[p]<0)continue;
                int node=closest[p];
                double d=Math.sqrt(cd[p]);
                // The 1e-9 added to the x sum keeps pulls that cancel out from returning the sum
                // to exactly zero, which would add the same node to touched twice.
                if(sx[node]==0&&sy[node]==0&&sz[node]==0)touched.add(node);
                sx[node]+=(ax[p]-nx[node])/d+1e-9;sy[node]+=(ay[p]-ny[node])/d;sz[node]+=(az[p]-nz[node])/d;
            }
            // No alive point has a claimant left, so growth has stopped.
            if(touched.isEmpty())break;
            Collections.sort(touched);       // node-index order, so spawn order is deterministic
            int first=nodes;
            for(int node:touched){
                double len=Math.sqrt(sq(sx[node])+sq(sy[node])+sq(sz[node]));
                // Normalised mean pull direction, with trop added to its vertical part to bias
                // growth up or down.
                double dx=sx[node]/len,dy=sy[node]/len+trop,dz=sz[node]/len;
                // Jitter comes from hash of node and iteration rather than from random, so it is
                // fixed for a given seed.
                dx+=wobble*(hash(node,iter,1,50)-0.5);dy+=wobble*(hash(node,iter,2,50)-0.5);dz+=wobble*(hash(node,iter,3,50)-0.5);
                sx[node]=sy[node]=sz[node]=0;
                double l=Math.sqrt(dx*dx+dy*dy+dz*dz);
                // A node with 4 children grows no more; its claimed points wait for other nodes.
                if(l<1e-6||nchild[node]>=4)continue;
                double x=nx[node]+dx/l*step,y=ny[node]+dy/l*step,z=nz[node]+dz/l*step;
                // Children are kept between y 2 and height−3.
                if(y<2||y>height-3)continue;
                addNode(x,y,z,node,nlimb[node],false);
            }
            // Only new nodes need scanning; earlier claims remain valid because a point's cd can
            // only shrink.
            for(int i=first;i<nodes;i++)update.accept(i);
        }
    }

    private int cell(double x,double y,double z,double di,int gx,int gy){
        // Clamps to the bucket grid, so sampled points outside it still get a valid cell.
        int cx=(int)Math.floor((x+extent)/di), cy=(int)Math.floor((y+depth)/di), cz=(int)Math.floor((z+extent)/di);
        cx=Math.max(0,Math.min(gx-1,cx));cy=Math.max(0,Math.min(gy-1,cy));cz=Math.max(0,Math.min(gx-1,cz));
        return(cx*gy+cy)*gx+cz;
    }

    // Pipe-model radii: r_parent^e = sum of r_child^e with e = 2.4, normalised to the mean root radius.
    void finishSkeleton(double limbR,double leaf,double flat,double holes,boolean drawSeeds){
        // The reverse pass finishes every child before its parent. A leaf node gets 1, and a
        // parent with two leaf children gets 2^(1/2.4) ≈ 1.335.
        final double e=2.4;
        double[] acc=new double[nodes];
        for(int i=nodes-1;i>=0;i--){
            nr[i]=acc[i]==0?1.0:Math.pow(acc[i],1.0/e);
            if(npar[i]>=0)acc[npar[i]]+=Math.pow(nr[i],e);
        }
        double sum=0;int roots=0;
        for(int i=0;i<nodes;i++)if(npar[i]<0){sum+=nr[i];roots++;}
        // Mean over the parentless nodes, but at least 1.
        double mean=Math.max(1.0,sum/Math.max(1,roots));
        for(int i=0;i<nodes;i++){
            // Radii become limbR·(r/mean)^1.45, capped at 1.2·limbR. Seed nodes also taper from
            // 1.2·limbR at nt 0 to 0.55·limbR at nt 1. The forward pass keeps every child no
            // thicker than its final parent.
            nr[i]=Math.min(limbR*1.2,limbR*Math.pow(nr[i]/mean,1.45));
            if(nseed[i])nr[i]=Math.min(nr[i],limbR*(1.2-0.65*nt[i]));
            if(npar[i]>=0)nr[i]=Math.min(nr[i],nr[npar[i]]);
        }
        for(int i=0;i<nodes;i++){
            int p=npar[i];
            // Only branches at least 0.62 thick get wood.
            if(p>=0&&!nhidden[i]&&nr[i]>=0.62)
                tube(nx[p],ny[p],nz[p],Math.max(0.72,nr[p]),nx[i],ny[i],nz[i],Math.max(0.72,nr[i]),LOG,0);
        }
        // Leaf clusters at the tips; some thin interior nodes get a smaller spray.
        leafHoles=holes;
        // Hidden nodes drawn no wood above, but a hidden node without children still gets a
        // cluster.
        for(int i=0;i<nodes;i++){
            if(nhidden[i]&&nchild[i]>0)continue;    // hidden trunk column: no leaves along it
            // Leaves are owned per limb.
            int own=nlimb[i]%120+1;
            // Tips get a full cluster of 0.8–1.2·leaf; an interior node thinner than 1 has a 30%
            // chance of one at 0.7·leaf.
            if(nchild[i]==0){
                double r=leaf*(0.8+0.4*hash(i,0,0,60));
                cluster(nx[i],ny[i]+r*flat*0.3,nz[i],r,flat,own);
            }else if(nr[i]<1.0&&hash(i,0,0,61)<0.3){
                cluster(nx[i],ny[i]+1.0,nz[i],leaf*0.7,flat,own);
            }
        }
    }

    /**
     * nchild and nhidden must be cleared because addNode and seedChain only add to or set them;
     * the other arrays are overwritten as nodes are reused.
     */
    void resetSkeleton(){nodes=0;Arrays.fill(nchild,0);Arrays.fill(nhidden,false);}

    // A spruce branch from the trunk at height y: a drooping limb wrapped in leaves, with paired side fronds
    // and a leaf knot at the tip.
    void spruceBranch(int y,double a,double len,double rel,int own){
        // Droop falls from 34% of len at rel 0 to 14% at rel 1, and lift curls the tip up by t⁴.
        // Example: len 16 at rel 0 gives droop 5.44, lift 2.72, base radius 2.13 and 12 steps.
        double dx=Math.cos(a),dz=Math.sin(a);
        double r=spineR[y];
        double droop=len*(0.34-0.2*rel),lift=len*0.17;
        double rb0=0.9+len/13.0;
        double lx=spineX[y]+dx*r*0.5,ly=y,lz=spineZ[y]+dz*r*0.5,lr=rb0;
        int steps=(int)(len/1.6)+2;
        double wob=random.nextDouble()*TAU;
        for(int s=1;s<=steps;s++){
            double t=(double)s/steps,d=r*0.5+(len+r*0.5)*t;
            double side=Math.sin(t*3.0+wob)*len*0.05;
            double x=spineX[y]+dx*d-dz*side,z=spineZ[y]+dz*d+dx*side;
            double yy=y-droop*Math.pow(t,1.3)+lift*Math.pow(t,4.0);
            double rr=Math.max(0.72,rb0*(1.0-t*0.75));
            tube(lx,ly,lz,lr,x,yy,z,rr,LOG,0);
            // A leaf sleeve surrounds the limb beyond its first 12%, so the trunk end stays bare.
            if(t>0.12)tube(lx,ly,lz,1.6+0.8*(1.0-t),x,yy,z,1.5+0.8*(1.0-t),LEAF,own);
            if(s%2==0&&t>0.15&&t<0.96){
                // Paired side fronds, each with a few hanging leaves under its end.
                for(int sgn=-1;sgn<=1;sgn+=2){
                    // Fronds leave both sides at 0.95–1.2 rad from the branch heading and grow
                    // shorter toward the tip.
                    double la=a+sgn*(0.95+0.25*hash(s,sgn,own,70));
                    double ll=1.5+len*(1.0-t)*0.42;
                    double ex=x+Math.cos(la)*ll,ez=z+Math.sin(la)*ll,ey=yy-ll*0.45;
                    // Only fronds longer than 5 get a wooden core, covering their first 60%.
                    if(ll>5.0)tube(x,yy,z,0.72,x+Math.cos(la)*ll*0.6,yy-ll*0.25,z+Math.sin(la)*ll*0.6,0.72,LOG,0);
                    tube(x,yy,z,1.4,ex,ey,ez,1.1,LEAF,own);
                    // Zero to five single leaves hang below each frond's end.
                    int hang=(int)(hash(s,sgn,own,71)*6.0);
                    for(int k=1;k<=hang;k++)putLeaf((int)Math.floor(ex),(int)Math.floor(ey)-1-k,(int)Math.floor(ez),own);
                }
            }
            lx=x;ly=yy;lz=z;lr=rr;
        }
        cluster(lx,ly+0.5,lz,2.6,0.8,own);   // tip knot
    }

    // ---- root network -----------------------------------------------------

    // Aerial roots dropped from mid-height branch nodes away from the trunk, at least 8 blocks apart;
    // most reach the ground, the rest end in midair.
    void aerialRoots(int count,boolean mangrove){
        // Candidates are visible nodes of radius 0.9–3.2, between 30% and 72% of the height, and
        // from trunk radius + 7 out to 85% of radius. nr must already hold finishSkeleton's
        // results.
        double minH=height*0.30,maxH=height*0.72;
        double inner=spineR[Math.max(spineBottom,0)]+7.0;
        double spacing=sq(8.0);
        List<Integer>candidates=new ArrayList<>();
        for(int i=0;i<nodes;i++){
            double d=Math.sqrt(nx[i]*nx[i]+nz[i]*nz[i]);
            if(!nhidden[i]&&nr[i]>=0.9&&nr[i]<=3.2&&ny[i]>=minH&&ny[i]<=maxH&&d>=inner&&d<=radius*0.85)
                candidates.add(i);
        }
        // Shuffling with random makes the pick order depend only on the seed.
        Collections.shuffle(candidates,random);
        List<double[]>chosen=new ArrayList<>();
        for(int i:candidates){
            if(chosen.size()>=count)break;
            boolean near=false;
            // Spacing is checked only against roots already chosen, so a candidate skipped for
            // being near does not block others.
            for(double[]c:chosen)if(sq(c[0]-nx[i])+sq(c[1]-nz[i])<spacing){near=true;break;}
            if(near)continue;
            chosen.add(new double[]{nx[i],nz[i]});
            // 72% reach the ground at thickness 0.75–2.15; the rest are 0.72 thick and stop at
            // 35–75% of their start height.
            boolean ground=random.nextDouble()<0.72;
            double r=ground?0.75+random.nextDouble()*1.4:0.72;
            double end=ground?0.0:ny[i]*(0.35+0.4*random.nextDouble());
            double x=nx[i],z=nz[i];
            for(double y=ny[i];y>end;){
                // Descends up to 4 blocks per segment, and noise shifts x and z by up to ±0.6.
                double ny2=Math.max(end,y-4),x2=x+(noise(x*0.3,ny2*0.1,z*0.3,91)-0.5)*1.2;
                double z2=z+(noise(z*0.3,ny2*0.1,x*0.3,92)-0.5)*1.2;
                // Mangrove roots turn to ROOT near the ground or where thin.
                tube(x,y,z,r,x2,ny2,z2,r,mangrove&&(ny2<4||r<1.2)?ROOT:LOG,0);
                x=x2;z=z2;y=ny2;
            }
            if(ground&&r>1.2)sphere(x,0.5,z,r*1.9,mangrove?ROOT:LOG);   // mound where a thick root meets the ground
        }
    }

    // ---- surfaces ---------------------------------------------------------

    // Turn LOG into BARK where the block above, or below above grade, is not wood.
    void barkPass(){
        // Runs from y 0, so roots below grade stay LOG. Cells outside the grid read as EMPTY, so
        // the top layer always barks. BARK counts as wood, so cells already changed do not affect
        // their neighbours.
        for(int y=0;y<height;y++)for(int x=-extent;x<extent;x++)for(int z=-extent;z<extent;z++){
            int i=index(x,y,z);
            if(grid[i]!=LOG)continue;
            if(!wood(at(x,y+1,z))||(y>0&&!wood(at(x,y-1,z))))grid[i]=BARK;
        }
    }

    void moss(double threshold,double maxY){
        // Puts CARPET on the empty cell above wood from y 6 up to min(height−1, maxY). Noise stays
        // below 1, so a threshold of 1 or more places none.
        for(int y=6;y<Math.min(height-1,maxY);y++)for(int x=-extent;x<extent;x++)for(int z=-extent;z<extent;z++){
            if(wood(at(x,y,z))&&at(x,y+1,z)==EMPTY&&noise(x*0.11,y*0.11,z*0.11,41)>threshold)
                put(x,y+1,z,CARPET);
        }
    }

    // Vines on air blocks with trunk wood as an orthogonal neighbour, within the spine's span, scattered by noise.
    void trunkVines(double density){
        // Scans a square of half-width 1.6·r + 3 around each spine layer, so only the trunk region
        // is vined.
        for(int y=Math.max(1,spineBottom);y<=spineTop;y++){
            double r=spineR[y]*1.6+3.0;
            for(int x=(int)Math.floor(spineX[y]-r);x<=(int)Math.ceil(spineX[y]+r);x++)
            for(int z=(int)Math.floor(spineZ[y]-r);z<=(int)Math.ceil(spineZ[y]+r);z++){
                if(!inBounds(x,y,z)||at(x,y,z)!=EMPTY)continue;
                if(!(wood(at(x+1,y,z))||wood(at(x-1,y,z))||wood(at(x,y,z+1))||wood(at(x,y,z-1))))continue;
                // Noise stays below 1, so density 0 places no vines, and higher density lowers the
                // bar.
                if(noise(x*0.16,y*0.045,z*0.16,31)>1.0-density)
                    put(x,y,z,VINE);
            }
        }
    }

    // Hanging columns below the lowest leaves.
    // beside=false: the column hangs straight down from the leaf block. beside=true: it starts in an empty cell
    // beside it. Length scales with tree height.
    void drapes(byte material,double prob,int minLen,int maxLen,double edgeFrom,boolean beside,
                // 0 = uniform; else patchy masses: only columns under noise > clump, density ramping up
                double clump,double clear){
        // For each column outside edgeFrom·radius and the clear distance, finds the lowest leaf at
        // y >= 3. It then rolls prob·weight and hangs a column of material down from there. The
        // column stops at any filled cell or at y 2.
        final int[][] dirs={{1,0},{-1,0},{0,1},{0,-1}};
        double scaleLen=Math.max(0.4,hs);
        for(int x=-extent;x<extent;x++)for(int z=-extent;z<extent;z++){
            double dist=Math.sqrt(sq(x)+sq(z))/radius;
            if(dist<edgeFrom||Math.hypot(x,z)<clear)continue;   // skip the inner zone and the clearing round the trunk
            int low=-1;
            // Scans upward from y 1, so low is the lowest LEAF, LEAF2 or LEAF3 block in the
            // column.
            for(int y=1;y<height;y++){byte b=at(x,y,z);if(b==LEAF||b==LEAF2||b==LEAF3){low=y;break;}}
            if(low<3)continue;
            double c=noise(x*0.14,0,z*0.14,33);
            double weight;
            if(clump>0){
                double big=noise(x*0.045,0,z*0.045,37);
                if(big<clump)continue;
                // Clumped weight runs from 1.2 at the clump threshold to 3.2 at the noise maximum;
                // uniform weight runs 0.4–1.8.
                weight=1.2+2.0*(big-clump)/Math.max(0.05,1.0-clump);
            }else weight=0.4+1.4*c;
            if(hash(x,low,z,34)>=prob*weight)continue;
            // Example: minLen 4, maxLen 10, hash 0.5, hs 1 and c 0.5 give 7·1·1.0 = 7 blocks.
            int len=(int)Math.round((minLen+hash(x,low,z,35)*(maxLen-minLen))*scaleLen*(0.6+0.8*c));
            int cx=x,cz=z,y0=low-1;
            if(beside){
                // hash is below 1, so the index is 0–3 and picks a face neighbour.
                int[] d=dirs[(int)(hash(x,low,z,36)*4)];
                cx=x+d[0];cz=z+d[1];y0=low;
                if(!inBounds(cx,y0,cz)||at(cx,y0,cz)!=EMPTY)continue;
            }
            for(int n=0;n<len;n++){
                int y=y0-n;
                if(y<2||at(cx,y,cz)!=EMPTY)break;
                put(cx,y,cz,material);
            }
        }
    }

    /**
     * A tube with equal ends is a ball of radius r.
     */
    void sphere(double cx,double cy,double cz,double r,byte m){tube(cx,cy,cz,r,cx,cy,cz,r,m,0);}

    void tube(double ax,double ay,double az,double ar,double bx,double by,double bz,double br,byte m,int own){
        // Fills a cone-capped capsule. For each cell in the box it projects the point onto the
        // segment, clamps t to [0, 1] and tests against the radius interpolated at t. y is tested
        // at the cell centre, x and z at the cell corner. Non-wood stops at grade, while wood
        // reaches −depth.
        double dx=bx-ax,dy=by-ay,dz=bz-az,len2=dx*dx+dy*dy+dz*dz;
        double mr=Math.max(ar,br);
        int x0=(int)Math.floor(Math.min(ax,bx)-mr),x1=(int)Math.floor(Math.max(ax,bx)+mr);
        int y0=Math.max(wood(m)?-depth:0,(int)Math.floor(Math.min(ay,by)-mr)),y1=(int)Math.floor(Math.max(ay,by)+mr);
        int z0=(int)Math.floor(Math.min(az,bz)-mr),z1=(int)Math.floor(Math.max(az,bz)+mr);
        for(int x=x0;x<=x1;x++)for(int y=y0;y<=y1;y++)for(int z=z0;z<=z1;z++){
            double px=x-ax,py=y+0.5-ay,pz=z-az;
            // A zero-length segment uses t 0, which makes the capsule a sphere.
            double t=len2<1e-9?0:Math.max(0,Math.min(1,(px*dx+py*dy+pz*dz)/len2));
            double r=ar+(br-ar)*t;
            if(sq(px-dx*t)+sq(py-dy*t)+sq(pz-dz*t)>r*r)continue;
            // LEAF goes through the holes test and putLeaf's owner rules; every other material
            // goes through put.
            if(m==LEAF){if(hash(x,y,z,7)<leafHoles)continue;putLeaf(x,y,z,own);}
            else put(x,y,z,m);
        }
    }

    void cluster(double cx,double cy,double cz,double r,double flat,int own){
        // Ellipsoid with radius r across and r·flat up; scaling dy by 1.35 below the centre
        // flattens the underside.
        double ry=r*flat;
        cy=Math.min(cy,height-1-ry*0.95);   // keep the cluster below the top of the grid
        for(int x=(int)Math.floor(cx-r*1.3);x<=(int)Math.ceil(cx+r*1.3);x++)
        for(int y=Math.max(0,(int)Math.floor(cy-ry*1.3));y<=(int)Math.ceil(cy+ry*1.3);y++)
        for(int z=(int)Math.floor(cz-r*1.3);z<=(int)Math.ceil(cz+r*1.3);z++){
            double dx=(x-cx)/r,dy=(y+0.5-cy)/ry,dz=(z-cz)/r;
            if(dy<0)dy*=1.35;
            double d2=dx*dx+dy*dy+dz*dz;
            // d² > 1.7 removes cells beyond the largest noisy edge (1.27) cheaply before the
            // square root.
            if(d2>1.7)continue;
            // The noise gives the edge a radius of 0.72–1.27 times the ellipsoid, making the
            // outline lumpy.
            if(Math.sqrt(d2)>0.72+0.55*noise(x*0.23,y*0.23,z*0.23,11))continue;
            if(hash(x,y,z,13)<leafHoles)continue;
            putLeaf(x,y,z,own);
        }
    }

    // ---- voxel helpers ----------------------------------------------------

    final boolean inBounds(int x,int y,int z){
        // Half-open ranges: x and z in [−extent, extent), y in [−depth, height).
        return x>=-extent&&x<extent&&z>=-extent&&z<extent&&y>=-depth&&y<height;
    }
    /**
     * Example: extent 100 and depth 20 put (0, 0, 0) at (20·200 + 100)·200 + 100 = 820100.
     */
    final int index(int x,int y,int z){return((y+depth)*size+(x+extent))*size+(z+extent);}
    /**
     * Cells outside the grid read as EMPTY, so edge tests treat the outside as air.
     */
    final byte at(int x,int y,int z){return inBounds(x,y,z)?grid[index(x,y,z)]:EMPTY;}
    /**
     * Writes directly, without put's priority rules or clip counters.
     */
    final void set(int x,int y,int z,byte m){if(inBounds(x,y,z))grid[index(x,y,z)]=m;}

    static boolean wood(byte b){return b==LOG||b==BARK||b==ROOT;}
    static boolean leafy(byte b){return b==LEAF||b==LEAF2||b==LEAF3||b==VINE||b==HANG||b==SNOW||b==GLOWV||b==HROOT||b==PROPAGULE;}
    static boolean leaves(byte b){return b==LEAF||b==LEAF2||b==LEAF3;}
    static boolean decoration(byte b){return b==FROG||b==TERRA||b==CHAR1||b==CHAR2;}

    void put(int x,int y,int z,byte m){
        // Non-wood is dropped below grade; wood may reach −depth.
        if(y<(wood(m)?-depth:0))return;
        if(belowOnly&&y>=0)return;
        // Checked before the bounds test, so writes above the grid count toward clippedTop rather
        // than clipped.
        if(y>=height){clippedTop++;return;}
        if(!inBounds(x,y,z)){clipped++;return;}
        int i=index(x,y,z);
        byte c=grid[i];
        // Wood replaces anything but wood and decorations; everything else only fills empty cells.
        grid[i]=wood(m)?((!wood(c)&&!decoration(c))?m:c):(c==EMPTY?m:c);
    }

    void putLeaf(int x,int y,int z,int own){
        // Leaves never go below grade and only fill empty cells.
        if(y<0)return;    // no leaves below grade
        if(y>=height){clippedTop++;return;}
        if(!inBounds(x,y,z)){clipped++;return;}
        int i=index(x,y,z);
        if(grid[i]!=EMPTY)return;
        // Keep limbs' leaf masses apart: skip a cell touching a leaf owned by another limb.
        if(own!=0)for(int[]d:NEIGHBOURS){
            int ax=x+d[0],ay=y+d[1],az=z+d[2];
            if(inBounds(ax,ay,az)){
                int j=index(ax,ay,az);
                // A face neighbour holding another limb's owned leaf blocks the cell, so different
                // limbs' masses stay at least one cell apart; owner 0 skips the check.
                if(grid[j]==LEAF&&owner[j]!=0&&owner[j]!=own)return;
            }
        }
        grid[i]=LEAF;
        owner[i]=(byte)own;
    }

    /**
     * The six face directions used by putLeaf.
     */
    static final int[][] NEIGHBOURS={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    // Clear leafy blocks within r of the segment from a to b.
    void clearLeaves(double ax,double ay,double az,double bx,double by,double bz,double r){
        // Samples cell centres on all three axes with a constant radius, and empties anything
        // leafy() accepts, including vines and snow. owner is left as it was.
        double dx=bx-ax,dy=by-ay,dz=bz-az,len2=dx*dx+dy*dy+dz*dz;
        for(int x=(int)Math.floor(Math.min(ax,bx)-r);x<=Math.max(ax,bx)+r;x++)
        for(int y=(int)Math.floor(Math.min(ay,by)-r);y<=Math.max(ay,by)+r;y++)
        for(int z=(int)Math.floor(Math.min(az,bz)-r);z<=Math.max(az,bz)+r;z++){
            if(!inBounds(x,y,z))continue;
            double px=x+0.5-ax,py=y+0.5-ay,pz=z+0.5-az;
            double t=len2<1e-9?0:Math.max(0,Math.min(1,(px*dx+py*dy+pz*dz)/len2));
            if(sq(px-dx*t)+sq(py-dy*t)+sq(pz-dz*t)>r*r)continue;
            int i=index(x,y,z);
            if(leafy(grid[i]))grid[i]=EMPTY;
        }
    }

    void bezierTube(double[] p0,double[] p1,double[] p2,double[] p3,double r0,double r1,byte m){
        // Draws the curve as 60 straight pieces. Piece i runs from the radius at t−1/60 to the
        // radius at t, so the joins match.
        double[] last=p0;int steps=60;
        for(int i=1;i<=steps;i++){
            double t=(double)i/steps;
            double[] p=bezier(p0,p1,p2,p3,t);
            tube(last[0],last[1],last[2],r0+(r1-r0)*(t-1.0/steps),p[0],p[1],p[2],r0+(r1-r0)*t,m,0);
            last=p;
        }
    }

    // ---- maths ------------------------------------------------------------

    static double sq(double v){return v*v;}
    /**
     * Maps the cosine to [−1, 1] with sharpened peaks: 1 at angle 0, −1 at half a lobe, and
     * 2·0.5^2.2 − 1 ≈ −0.56 at a quarter lobe.
     */
    static double ridge(int lobes,double angle){return 2.0*Math.pow((1.0+Math.cos(lobes*angle))/2.0,2.2)-1.0;}

    /**
     * Cubic Bernstein weights, which sum to 1; t 0 returns a and t 1 returns d.
     */
    static double[] bezier(double[] a,double[] b,double[] c,double[] d,double t){
        double u=1-t;
        double w0=u*u*u,w1=3*u*u*t,w2=3*u*t*t,w3=t*t*t;
        return new double[]{a[0]*w0+b[0]*w1+c[0]*w2+d[0]*w3,a[1]*w0+b[1]*w1+c[1]*w2+d[1]*w3,
                            a[2]*w0+b[2]*w1+c[2]*w2+d[2]*w3};
    }

    static long mix(long h){
        // Shift-xor and multiply rounds that spread input bits across the whole long for hash.
        h^=h>>>33;h*=-49064778989728563L;h^=h>>>33;h*=-4265267296055464877L;h^=h>>>33;
        return h;
    }

    final double hash(int x,int y,int z,int salt){
        // Depends only on seed, coordinates and salt, and draws nothing from random, so results do
        // not depend on call order.
        long h=mix(seed+x*-7046029254386353131L+y*-4417276706812531889L+z*1609587929392839161L+salt*2870177450012600261L);
        // The top 53 bits become a double in [0, 1).
        return(h>>>11)*(1.0/(1L<<53));
    }

    final double noise(double x,double y,double z,int salt){
        // Value noise: floor handles negative inputs, and smoothstep-weighted trilinear blending
        // of corner hashes keeps results in [0, 1).
        int xi=(int)Math.floor(x),yi=(int)Math.floor(y),zi=(int)Math.floor(z);
        double fx=x-xi,fy=y-yi,fz=z-zi;
        fx=fx*fx*(3-2*fx);fy=fy*fy*(3-2*fy);fz=fz*fz*(3-2*fz);
        double c00=lerp(hash(xi,yi,zi,salt),hash(xi+1,yi,zi,salt),fx);
        double c10=lerp(hash(xi,yi+1,zi,salt),hash(xi+1,yi+1,zi,salt),fx);
        double c01=lerp(hash(xi,yi,zi+1,salt),hash(xi+1,yi,zi+1,salt),fx);
        double c11=lerp(hash(xi,yi+1,zi+1,salt),hash(xi+1,yi+1,zi+1,salt),fx);
        return lerp(lerp(c00,c10,fy),lerp(c01,c11,fy),fz);
    }

    /**
     * Plain linear interpolation: t 0 gives a, t 1 gives b.
     */
    static double lerp(double a,double b,double t){return a+(b-a)*t;}
}
