/*
 * Holds the state of a small platform game and advances it in fixed substeps. step clamps the
 * frame time and turns a jump press into a short buffer. It then runs integrate for movement,
 * jumping, gravity and block collisions, and finally calls collect. collect sets bits in stars and
 * friends and switches to WIN once every bit is set.
 */
package com.elsalor.aventura;

public final class Game {
    public static final int TITLE = 0, PLAY = 1, PAUSE = 2, WIN = 3;
    public static final float SPEED = 8.2f, ACCEL = 76f, BRAKE = 96f, JUMP_SPEED = 9.4f;
    public float x, y = 0, z = 10, vy, vx, vz, moveX, moveZ, heading = 180;
    public float time, stride, landing, messageTime, burstTime, burstX, burstY, burstZ;
    public String message = "";
    public int mode = TITLE, stars, friends, event;
    public boolean grounded = true, jump, jumpHeld, dirty;
    /**
     * coyote is the time left to jump after leaving the ground, jumpBuffer is how long a press
     * stays valid, and cut records that the rise was already shortened.
     */
    private float coyote = 0.10f, jumpBuffer;
    private boolean cut;

    // [x, z, width, depth, height]
    public static final float[][] BLOCKS = {
        {8,  -6, 3.0f, 3.0f, 0.7f}, {11, -8, 3.0f, 3.0f, 1.4f},
        {8, -11, 3.4f, 3.4f, 2.1f}
    };
    // [x, z]
    public static final float[][] FRIENDS = {{-11,-9}, {8,-11}, {-5,-14}};
    // [x, y, z]
    public static final float[][] STARS = {
        {0,0.8f,7}, {-2,0.8f,4}, {2,0.8f,1}, {-5,0.8f,0},
        {-8,0.8f,-3}, {-11,0.8f,-7}, {5,0.8f,-3},
        {8,1.5f,-6}, {11,2.2f,-8}, {8,2.9f,-11},
        {2,0.8f,-12}, {-4,0.8f,-13}
    };

    public void reset() {
        x=0; y=0; z=10; vx=vy=vz=0; stars=friends=0; heading=180;
        stride=landing=0; grounded=true; mode=PLAY; stop(); coyote=0.10f; dirty=true;
        message="¡Corre, salta y encuentra a tus amigos!"; messageTime=5;
    }
    public int starCount() { return Integer.bitCount(stars); }
    public int friendCount() { return Integer.bitCount(friends); }
    /**
     * Each entry of STARS and FRIENDS owns one bit, so 4095 is all 12 star bits and 7 is all three
     * friends.
     */
    public boolean complete() { return stars == 4095 && friends == 7; }
    public void stop() { vx=vz=moveX=moveZ=0; jump=jumpHeld=false; jumpBuffer=0; }
    public void restore(int savedStars, int savedFriends) {
        stars = savedStars & 4095; friends = savedFriends & 7;
    }

    public void step(float delta) {
        delta = clamp(delta, 0, 0.12f);
        // PAUSE freezes time; TITLE and WIN still advance it but skip play.
        if (mode == PAUSE) return;
        time += delta; if (mode != PLAY) return;
        if (jump) { jumpBuffer = 0.14f; jump = false; }
        // At most 0.12 s is split into frames of 1/120 s, so a step runs at most 15 of them; a
        // 0.02 s step runs as 0.00833, 0.00833 and 0.00333.
        while (delta > 1e-6f) {
            float frame = Math.min(delta, 1f / 120f);
            integrate(frame);
            delta -= frame;
        }
        collect();
    }

    private void integrate(float dt) {
        messageTime = Math.max(0, messageTime - dt);
        landing = Math.max(0, landing - 4 * dt);
        burstTime = Math.max(0, burstTime - dt);
        float length = (float) Math.sqrt(moveX*moveX + moveZ*moveZ);
        // Deadzone of 0.12 rescaled to 0..1: a length of 0.56 gives 0.44/0.88 = 0.5, which is half
        // of SPEED.
        float amount = length > .12f ? clamp((length-.12f)/.88f, 0, 1) : 0;
        float tx = length>0 ? moveX/length*amount*SPEED : 0;
        float tz = length>0 ? moveZ/length*amount*SPEED : 0;
        float rate = amount == 0 ? BRAKE : ACCEL;
        vx = approach(vx, tx, rate*dt); vz = approach(vz, tz, rate*dt);
        if (amount > 0) {
            float target = (float) Math.toDegrees(Math.atan2(moveX, moveZ));
            // Wraps the difference into -180..180 so the turn goes the short way; heading 350 with
            // target 10 gives 20.
            float turn = (target - heading + 540) % 360 - 180;
            heading = ((heading + clamp(turn, -1100*dt, 1100*dt)) + 360) % 360;
        }
        coyote = grounded ? 0.10f : Math.max(0, coyote-dt);
        jumpBuffer = Math.max(0, jumpBuffer-dt);
        // A press up to 0.14 s before landing, or up to 0.10 s after leaving ground, still jumps.
        if (jumpBuffer > 0 && coyote > 0) {
            vy = JUMP_SPEED; grounded = false; jumpBuffer = coyote = 0; cut = false; event = 1;
        }
        // Releasing jump while rising cuts the upward speed once to 62%, and falling uses stronger
        // gravity than rising.
        if (!jumpHeld && !cut && vy > 0) { vy *= .62f; cut = true; }
        float old = y; vy -= (vy > 0 ? 26 : 38) * dt; y += vy * dt;
        float nx = clamp(x+vx*dt, -17.2f, 17.2f), nz = clamp(z+vz*dt, -17.2f, 17.2f);
        // The axes move separately, so a block stops only the blocked axis and the player slides
        // along its side.
        if (!blocked(nx, z, y)) { stride += Math.abs(nx-x); x = nx; } else vx = 0;
        if (!blocked(x, nz, y)) { stride += Math.abs(nz-z); z = nz; } else vz = 0;
        float ground = 0;
        // A block counts as ground only while falling from at or above its top minus 0.045, so
        // running into its side does not snap onto it.
        for (float[] b : BLOCKS) if (Math.abs(x-b[0]) < b[2]/2+.24f && Math.abs(z-b[1]) < b[3]/2+.24f
                && old >= b[4]-.045f && vy <= 0) ground = Math.max(ground, b[4]);
        if (y <= ground) {
            // Landing strength scales with impact speed: vy -6 gives 0.5, and -12 or faster gives
            // 1.
            if (!grounded && vy < -3) landing = Math.min(1, -vy/12);
            y = ground; vy = 0; grounded = true;
        } else grounded = false;
    }

    private void collect() {
        for (int i=0;i<STARS.length;i++) {
            float[] s = STARS[i]; int bit = 1<<i;
            if ((stars & bit) == 0 && distance(x,z,s[0],s[2]) < 1f
                    && Math.abs(y+.65f-s[1]) < 1.2f) {
                stars |= bit; dirty = true; event = 2; message = "¡Una estrella más!"; messageTime = 2;
                burstTime = .65f; burstX = s[0]; burstY = s[1] + .5f; burstZ = s[2];
            }
        }
        for (int i=0;i<FRIENDS.length;i++) {
            int bit = 1<<i;
            if ((friends & bit) == 0 && distance(x,z,FRIENDS[i][0],FRIENDS[i][1]) < 1.45f
                    && Math.abs(y - (i == 1 ? 2.1f : 0)) < .7f) {
                friends |= bit; dirty = true; event = 3;
                message = FOUND[i]; messageTime = 3.5f; burstTime = .65f;
                burstX = x; burstY = y + 1f; burstZ = z;
            }
        }
        if (complete()) { mode = WIN; stop(); event = 4; dirty = true; }
    }

    /**
     * Heights below a block's top minus 0.06 collide within its footprint widened by 0.25.
     */
    private boolean blocked(float px, float pz, float py) {
        for (float[] b : BLOCKS) if (py < b[4] - .06f &&
                Math.abs(px-b[0]) < b[2]/2+.25f && Math.abs(pz-b[1]) < b[3]/2+.25f) return true;
        return false;
    }
    /**
     * Returns the highest block top within the widened footprint that is at most 0.06 above py, or
     * 0 if there is none.
     */
    public float floorAt(float px, float pz, float py) {
        float ground = 0;
        for (float[] b : BLOCKS) if (b[4] <= py+.06f &&
                Math.abs(px-b[0]) < b[2]/2+.25f && Math.abs(pz-b[1]) < b[3]/2+.25f) ground = Math.max(ground, b[4]);
        return ground;
    }
    private static final String[] FOUND = {
        "¡Lila ya está contigo!", "¡Encontraste a Coco!", "¡Milo está a salvo!"
    };
    /**
     * Moves v toward t by at most step without overshooting it.
     */
    private static float approach(float v, float t, float step) {
        return v<t ? Math.min(v+step,t) : Math.max(v-step,t);
    }
    private static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b,v)); }
    public static float distance(float ax, float az, float bx, float bz) {
        float dx=ax-bx, dz=az-bz; return (float) Math.sqrt(dx*dx+dz*dz);
    }
}
