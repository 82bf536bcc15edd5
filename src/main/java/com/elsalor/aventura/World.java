/*
 * Draws the game scene each frame with the OpenGL ES 1.0 fixed-function pipeline. onSurfaceCreated
 * sets up lights, fog and material, then builds the meshes and loads the capybara model.
 * onSurfaceChanged sets the projection, and onDrawFrame advances the game while holding a lock on
 * it, places the camera and calls drawWorld. Nearly every shape is a unit mesh placed by obj,
 * which reads the shared opacity field; shadow lowers that field and changes blend, depth and
 * lighting state, then restores them. The gl field is captured only in onSurfaceCreated, so that
 * callback must run before the others.
 */
package com.elsalor.aventura;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.io.IOException;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renderizado OpenGL ES 1.0 de la escena. */
public final class World implements GLSurfaceView.Renderer, Nubi.Painter {
    /**
     * gl is the context saved at surface creation; every helper uses it rather than the callback
     * argument. last holds the nanoTime of the previous frame and is used to compute dt.
     */
    final Game game; final AssetManager assets; GL10 gl; long last;
    Mesh cube,sphere,smallSphere,cone,disk,star,round,ring,grassA,grassB; ObjModel capibaraModel;
    /**
     * Each row is filled in the constructor. In tree, a variant above .48 selects the smooth
     * two-sphere crown.
     */
    final float[][] trees = new float[38][4]; // x,z,size,variant
    /**
     * cx, cy and cz are the eased camera target. An oldMode of -1 means no frame has been drawn
     * yet, which forces the camera to snap.
     */
    float cx=0,cz=10,cy=0; int oldMode=-1;
    /**
     * This is the alpha that obj passes to glColor4f. shadow lowers it and must set it back to 1.
     */
    float opacity=1f;

    /**
     * The fixed seed 427 gives the same layout on every run. The first 20 trees get x in [-17,17)
     * and alternate between z near -17 and z near 16. The rest alternate x near -16 or 16, with z
     * in [-15,13). Sizes range from 1.3 to 2.1.
     */
    public World(Game game, AssetManager assets){this.game=game;this.assets=assets;Random r=new Random(427);
        // Árboles repartidos por los bordes del mapa.
        for(int i=0;i<trees.length;i++){float x,z;if(i<20){x=-17+r.nextFloat()*34;z=(i%2==0?-17:16)+r.nextFloat();}else{x=(i%2==0?-16:16)+r.nextFloat();z=-15+r.nextFloat()*28;}trees[i]=new float[]{x,z,1.3f+r.nextFloat()*.8f,r.nextFloat()};}
    }
    /**
     * Both lights are directional because the fourth position component is set to 0 each frame.
     * The fog color is close to the clear color, so far hills fade into the sky between 35 and 88
     * units.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config){
        this.gl=gl; gl.glClearColor(.4f,.77f,.96f,1); gl.glEnable(GL10.GL_DEPTH_TEST); gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_LIGHTING);gl.glEnable(GL10.GL_LIGHT0);gl.glEnable(GL10.GL_COLOR_MATERIAL);gl.glEnable(GL10.GL_NORMALIZE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_DIFFUSE,new float[]{.76f,.71f,.62f,1},0);gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_SPECULAR,new float[]{.30f,.28f,.23f,1},0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK,GL10.GL_SPECULAR,new float[]{.32f,.32f,.32f,1},0);gl.glMaterialf(GL10.GL_FRONT_AND_BACK,GL10.GL_SHININESS,36);
        gl.glEnable(GL10.GL_LIGHT1);gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_DIFFUSE,new float[]{.22f,.28f,.34f,1},0);
        gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT,new float[]{.42f,.43f,.40f,1},0);
        gl.glEnable(GL10.GL_FOG);gl.glFogf(GL10.GL_FOG_MODE,GL10.GL_LINEAR);gl.glFogf(GL10.GL_FOG_START,35);gl.glFogf(GL10.GL_FOG_END,88);
        gl.glFogfv(GL10.GL_FOG_COLOR,new float[]{.40f,.77f,.96f,1},0);
        cube=Mesh.cube();sphere=Mesh.sphere(12,20);smallSphere=Mesh.sphere(6,10);cone=Mesh.cone();disk=Mesh.disk();star=Mesh.star();round=Mesh.rounded();ring=Mesh.ring();grassA=Mesh.grass(0);grassB=Mesh.grass(1);last=System.nanoTime();
        // A failed model load throws an exception here, which stops rendering.
        try{capibaraModel=new ObjModel(assets);}catch(IOException e){throw new IllegalStateException("No se pudo cargar el capibara",e);}
    }
    /**
     * fovy is 51 degrees and the planes are at .15 and 110. For example, a 1080x1920 surface gives
     * an aspect of .5625.
     */
    @Override public void onSurfaceChanged(GL10 g,int w,int h){gl.glViewport(0,0,w,h);gl.glMatrixMode(GL10.GL_PROJECTION);gl.glLoadIdentity();GLU.gluPerspective(gl,51,(float)w/h,.15f,110);gl.glMatrixMode(GL10.GL_MODELVIEW);}
    /**
     * dt is in seconds. Holding the game lock keeps the step and all drawing of its state together
     * against other threads that lock game.
     */
    @Override public void onDrawFrame(GL10 g){long n=System.nanoTime();float dt=(n-last)/1e9f;last=n;synchronized(game){game.step(dt);gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);gl.glLoadIdentity();
        // TITLE uses a fixed overview camera. Otherwise the camera follows the player and snaps
        // to it on the first frame after TITLE or at start-up. From then on it eases by e = 1 -
        // exp(-dt*12), with dt capped at .12: at 60 fps e is about .18, and at the cap it is about
        // .76. Camera height tracks only 35% of game.y.
        if(game.mode==Game.TITLE){GLU.gluLookAt(gl,12,12,24,0,0,0,0,1,0);}
        else{if(oldMode==Game.TITLE||oldMode==-1){cx=game.x;cz=game.z;cy=game.y;}float e=1-(float)Math.exp(-Math.min(dt,.12f)*12);cx+=(game.x-cx)*e;cz+=(game.z-cz)*e;cy+=(game.y*.35f-cy)*e;GLU.gluLookAt(gl,cx,cy+7.8f,cz+11.5f,cx,cy+.7f,cz-2f,0,1,0);}
        // This is recorded after the camera update so the next frame can detect leaving TITLE.
        oldMode=game.mode;
        // The lights are positioned after gluLookAt, so the current modelview places them in world
        // space.
        gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_POSITION,new float[]{-15,30,20,0},0);gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_POSITION,new float[]{18,10,-15,0},0);
        drawWorld();}}
    /**
     * Shadows do not write depth, so anything drawn later still covers them.
     */
    void drawWorld(){
        // Suelo principal y biomas.
        obj(cube,0,-2.30f,0,160,.25f,160,0,0x38BDD8);obj(round,0,-1.10f,0,39,2.6f,39,0,0xDAAA6C);obj(cube,0,-.07f,0,37.9f,.18f,37.9f,0,0x83CD42);
        // Dos capas de hierba.
        obj(grassA,0,.025f,0,1,1,1,0,0x83CD42);obj(grassB,0,.026f,0,1,1,1,0,0x88D348);
        // Fourteen bumps run along z=18.6, from x=-17 up to x=16.8 in steps of 2.6.
        for(int i=0;i<14;i++)obj(round,-17+i*2.6f,-.30f,18.6f,2.5f,.5f,.65f,0,0x6EB935);
        // The path steps from z=11 down to z=-12, swaying up to 2 units in x.
        for(int i=0;i<11;i++)obj(disk,(float)Math.sin(i*.67)*2,.032f,11-i*2.3f,2.3f,1,1.65f,0,0xDFD6A4);
        for(int i=0;i<5;i++){obj(disk,-3-i*2,.036f,-1-i*1.7f,1.5f,1,1.3f,0,0xDFD6A4);obj(disk,3+i*1.3f,.035f,-2-i,1.55f,1,1.3f,0,0xDFD6A4);}
        // Estanque con reflejos, nenúfar y piedras alrededor.
        obj(disk,-9,.040f,6,4.4f,1,3.4f,0,0xFFE8A9);obj(disk,-9,.055f,6,3.9f,1,2.9f,0,0x3ED4DB);obj(disk,-9,.060f,6,3.25f,1,2.3f,0,0x4DDFE5);obj(ring,-9,.074f,6,2.1f+(float)Math.sin(game.time)*.1f,1,1.25f,0,0xB2F7ED);
        obj(disk,-10,.081f,5.4f,1.2f,1,.07f,0,0xD6FFF0);obj(disk,-8,.085f,6.8f,.8f,1,.05f,0,0xD6FFF0);
        obj(disk,-10,.090f,7.0f,.6f,1,.42f,-20,0x43A96F);flower(-10,.1f,7.0f,0xFFD4DD,.7f);
        // Eight stones sit at angles of i*2.4 radians on an ellipse with radii 4.1 and 3.1 around
        // the pond center at (-9,6).
        for(int i=0;i<8;i++){double a=i*2.4;obj(sphere,-9+(float)Math.cos(a)*4.1f,.15f,6+(float)Math.sin(a)*3.1f,.35f,.25f,.30f,0,0xE8DAB8);}
        // Colinas y nubes al fondo.
        for(int i=0;i<10;i++)obj(sphere,-45+i*10,0,-36-(i%3)*4,8,8+(i%3)*4,7,0,i%2==0?0x6CDCA5:0x68CFC0);for(int i=0;i<5;i++){obj(sphere,-30+i*15,16+(i%2)*3,-27-(i%2)*5,3.4f,1.1f,1.7f,0,0xF7F6DC);obj(sphere,-27.9f+i*15,16.6f+(i%2)*3,-27-(i%2)*5,2f,1.35f,1.7f,0,0xF7F6DC);}
        // Árboles de dos variantes.
        for(float[] t:trees) tree(t[0],t[1],t[2],t[3]>.48f);
        // Flores dispersas, fuera del camino central.
        for(int i=0;i<46;i++){float x=(float)Math.sin(i*32.31)*14,z=(float)Math.cos(i*11.41)*14;if(Math.abs(x)<3)continue;int ci=i%3;flower(x,0,z,ci==0?0xFFD25B:ci==1?0xFF8FB1:0xF9FBF1,.6f);}
        // Plataformas con borde de hierba.
        for(float[] b:Game.BLOCKS){shadow(b[0]+.3f,b[1]+.3f,b[2]*.7f,b[3]*.65f,0);obj(round,b[0],b[4]/2,b[1],b[2],b[4],b[3],0,0xDDB278);obj(round,b[0],b[4]-.09f,b[1],b[2]+.1f,.35f,b[3]+.1f,0,0x90DB48);for(int k=0;k<3;k++)obj(round,b[0]-.9f+k*.9f,b[4]*.45f,b[1]+b[3]/2-.035f,.46f,.22f,.13f,0,0xEFC892);}
        // Manta a rayas, caja y pelota.
        obj(cube,5,.045f,8,3.3f,.09f,2.5f,0,0xDE9B8A);for(int i=0;i<4;i++)obj(cube,4+i*.7f,.096f,8,.3f,.02f,2.5f,0,0xFFE9BF);obj(cube,6,.3f,8.5f,.7f,.55f,.55f,0,0xB28C62);obj(sphere,5,.24f,7.8f,.24f,.24f,.24f,0,0xDE705D);
        // Dos carteles.
        sign(-2,8);sign(5,-5);
        // A set bit i in game.stars hides star i. Each remaining star bobs by ±.14, turns at 65
        // degrees per second, and has a sparkle orbiting it at radius .65.
        for(int i=0;i<Game.STARS.length;i++) if((game.stars&(1<<i))==0){float[] s=Game.STARS[i];float yy=(float)Math.sin(game.time*2.5+i)*.14f;shadow(s[0],s[2],.38f,.3f,s[1]-.8f);obj(star,s[0],s[1]+.5f+yy,s[2],.49f,.49f,.49f,i*30+game.time*65,0xFFD644);obj(sphere,s[0]+(float)Math.cos(game.time*3+i)*.65f,s[1]+.65f,s[2]+(float)Math.sin(game.time*3+i)*.65f,.045f,.045f,.045f,0,0xFFF8C6);}
        // A set friend bit means that friend is drawn in a row at z=6.3, from x=3.2 with a spacing
        // of 1.5. Otherwise the friend stands at its FRIENDS position, with friend 1 raised to
        // y=2.1, and a small star floats above it.
        for(int i=0;i<Game.FRIENDS.length;i++){boolean g=(game.friends&(1<<i))!=0;float x=g?3.2f+i*1.5f:Game.FRIENDS[i][0],z=g?6.3f:Game.FRIENDS[i][1],y=g?0:(i==1?2.1f:0);bunny(x,y,z,i);if(!g)obj(star,x,y+2.6f+(float)Math.sin(game.time*2+i)*.12f,z,.24f,.24f,.24f,45*game.time,0xFFF3C7);}
        // Cuatro libélulas simples con alas.
        for(int i=0;i<4;i++){float x=-6+(float)Math.sin(game.time*.55+i*2)*3,z=3+(float)Math.cos(game.time*.5+i*2)*3,y=1.6f+(float)Math.sin(game.time*1.2+i)*.4f;float flap=.1f+Math.abs((float)Math.sin(game.time*10+i))*.12f;obj(sphere,x-.13f,y,z,flap,.025f,.16f,-25,0xFFCA68);obj(sphere,x+.13f,y,z,flap,.025f,.16f,25,0xFFCA68);obj(sphere,x,y,z,.04f,.04f,.15f,0,0x795445);}
        // p = .65 - burstTime. The 12 stars are 30 degrees apart, spread to radius 3.5p, and rise
        // by 2p - 3p², which peaks at p=1/3. For example, burstTime .45 gives p=.2, radius .7 and
        // height .28. They shrink as burstTime falls.
        if(game.burstTime>0){float p=.65f-game.burstTime;for(int i=0;i<12;i++){float r=p*3.5f;obj(star,game.burstX+(float)Math.cos(i*.5236f)*r,game.burstY+p*2-p*p*3,game.burstZ+(float)Math.sin(i*.5236f)*r,game.burstTime*.16f,game.burstTime*.16f,game.burstTime*.16f,p*240+i*30,0xFFF0A1);}}
        capybara();}
    /**
     * speed reaches 1 at a horizontal speed of 2 and is 0 in the air; for example, s=1 gives .5.
     * squash is 1.03 in the air and 1-landing*.15 on the ground. For example, landing .5 gives
     * squash .925 and a width of 1.0375.
     */
    void capybara(){boolean title=game.mode==Game.TITLE;float x=title?5:game.x,z=title?10:game.z,y=title?0:game.y,s=(float)Math.sqrt(game.vx*game.vx+game.vz*game.vz);float step=game.stride*1.7f,speed=game.grounded?Math.min(1,s/2):0,bob=(float)Math.abs(Math.sin(step))*speed*.065f+(float)Math.sin(game.time*2.2f)*.016f,leftStep=(float)Math.sin(step)*speed,rightStep=(float)Math.sin(step+Math.PI)*speed,squash=game.grounded?1-game.landing*.15f:1.03f;
        // On the ground the body leans by -s*.35 degrees. In the air it pitches by -vy*1.15,
        // clamped to [-10,12]; for example, vy=5 gives -5.75.
        shadow(x,z,.62f,.72f,game.floorAt(x,z,y));gl.glPushMatrix();gl.glTranslatef(x,y,z);gl.glRotatef(title?-32:game.heading,0,1,0);if(title)gl.glScalef(1.9f,1.9f,1.9f);gl.glScalef(1+(1-squash)*.5f,squash,1+(1-squash)*.5f);gl.glRotatef(game.grounded?-s*.35f:Math.max(-10,Math.min(12,-game.vy*1.15f)),1,0,0);
        // On the title screen the model gets speed 0 and is treated as grounded, so it stands
        // idle.
        if(capibaraModel!=null){gl.glPushMatrix();gl.glTranslatef(0,bob*.25f,0);gl.glScalef(1.88f,1.88f,1.88f);capibaraModel.draw(gl,step,title?0:s,title||game.grounded,game.vy,game.time);gl.glPopMatrix();}else Nubi.draw(this,sphere,round,leftStep,rightStep,bob);gl.glPopMatrix();
        // Above speed 5, three dust puffs appear behind the heading; .0174533 converts degrees to
        // radians. Each puff's phase t cycles from 0 to 1, offset by .33 per puff, moving from .7
        // to 1.5 units back while shrinking.
        if(!title&&game.grounded&&s>5){for(int k=0;k<3;k++){float hr=(game.heading+180)*.0174533f,t=(game.time*4+k*.33f)%1,ss=.12f*(1-t);obj(sphere,game.x+(float)Math.sin(hr)*(.7f+t*.8f),game.y+.1f+t*.13f,game.z+(float)Math.cos(hr)*(.7f+t*.8f),ss,ss*.6f,ss,0,0xE8EAC2);}}
    }
    /**
     * Every part scales by s from the base point (x,y,z).
     */
    void flower(float x,float y,float z,int c,float s){
        obj(round,x,y+.3f*s,z,.065f*s,.6f*s,.065f*s,0,0x42A557);
        obj(sphere,x+.15f*s,y+.22f*s,z,.22f*s,.045f*s,.09f*s,-25,0x62BD58);
        for(int i=0;i<5;i++){double a=i*Math.PI*2/5;obj(sphere,x+(float)Math.cos(a)*.19f*s,y+.57f*s,z+(float)Math.sin(a)*.19f*s,.17f*s,.065f*s,.17f*s,0,c);}
        obj(sphere,x,y+.62f*s,z,.11f*s,.08f*s,.11f*s,0,0xFFD34D);
    }
    void sign(float x,float z){obj(cube,x,.57f,z,.13f,1.1f,.13f,0,0xA07B51);obj(cube,x,1.12f,z,1.1f,.52f,.15f,0,0xE9C991);obj(star,x,1.14f,z+.095f,.19f,.19f,.1f,0,0xAF8251);}
    /**
     * The smooth variant has two stacked spheres. The other has a crown, a side lump and three
     * orange fruits.
     */
    void tree(float x,float z,float s,boolean smooth){shadow(x,z,.9f*s,.65f*s,0);obj(round,x,.6f*s,z,.38f*s,1.2f*s,.38f*s,0,0xB48A5D);
        obj(round,x,.15f*s,z,.55f*s,.28f*s,.55f*s,0,0xAC7D4C);
        if(smooth){obj(sphere,x,1.35f*s,z,.9f*s,.92f*s,.9f*s,0,0x42AA58);obj(sphere,x,2.05f*s,z,.63f*s,.78f*s,.63f*s,0,0x5EC56B);} else{obj(sphere,x,1.7f*s,z,1.05f*s,.95f*s,1.02f*s,0,0x58BC51);obj(sphere,x-.48f*s,1.6f*s,z+.30f*s,.72f*s,.67f*s,.70f*s,0,0x7BD75B);for(int i=0;i<3;i++)obj(sphere,x+(i-1)*.55f*s,(1.6f+(i%2)*.36f)*s,z+.88f*s,.15f*s,.17f*s,.15f*s,0,0xFFAA43);}
    }
    /**
     * The color table has three entries, so i must be between 0 and 2.
     */
    void bunny(float x,float y,float z,int i){int[] c={0xCEACD6,0xEAA68A,0x98C5CE};shadow(x,z,.42f,.30f,y);obj(sphere,x,y+.45f,z,.35f,.43f,.30f,0,c[i]);
        obj(sphere,x,y+.90f,z,.35f,.32f,.31f,0,c[i]);obj(sphere,x-.17f,y+1.32f,z,.1f,.38f,.1f,-12,c[i]);obj(sphere,x+.17f,y+1.32f,z,.1f,.38f,.1f,12,c[i]);obj(sphere,x-.13f,y+.94f,z+.29f,.041f,.051f,.035f,0,0x344C40);obj(sphere,x+.13f,y+.94f,z+.29f,.041f,.051f,.035f,0,0x344C40);obj(sphere,x,y+.8f,z+.3f,.11f,.09f,.06f,0,0xFFF0DA);}
    /**
     * Depth writes are turned off so later geometry is not hidden behind the shadow. Lighting is
     * off so the color stays flat.
     */
    void shadow(float x,float z,float sx,float sz,float y){gl.glEnable(GL10.GL_BLEND);gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);gl.glDepthMask(false);gl.glDisable(GL10.GL_LIGHTING);
        // Sombra suave por elipses concéntricas.
        for(int i=0;i<3;i++){opacity=.055f;float s=1.20f-i*.19f;obj(disk,x,y+.033f,z,sx*s,1,sz*s,0,0x314B46);}
        // Later obj calls depend on these defaults being restored.
        opacity=1;gl.glEnable(GL10.GL_LIGHTING);gl.glDepthMask(true);gl.glDisable(GL10.GL_BLEND);}
    /**
     * This is also the painter callback for Nubi. The transforms apply in the order scale, then Y
     * rotation in degrees, then translation. Each mesh is a triangle list of m.count vertices.
     */
    @Override public void obj(Mesh m,float x,float y,float z,float sx,float sy,float sz,float ry,int color){
        // Any sphere whose largest scale is below .34 uses the 6x10 mesh to save vertices.
        if(m==sphere&&Math.max(sx,Math.max(sy,sz))<.34f)m=smallSphere;
        // The color is unpacked as 0xRRGGBB; for example, 0x83CD42 becomes (.514, .804, .259).
        gl.glPushMatrix();gl.glTranslatef(x,y,z);if(ry!=0)gl.glRotatef(ry,0,1,0);gl.glScalef(sx,sy,sz);gl.glColor4f(((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f,opacity);gl.glVertexPointer(3,GL10.GL_FLOAT,0,m.v);gl.glNormalPointer(GL10.GL_FLOAT,0,m.n);gl.glDrawArrays(GL10.GL_TRIANGLES,0,m.count);gl.glPopMatrix();}
}
